/*
 * Removes, in place, every game map with no non-null value under the marker key, and returns the
 * same list.
 */
package com.garnelix.gaming.arxcontrolapp.gamelistchanger;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SupportedGamesFilter implements GameListChanger {

    public SupportedGamesFilter(String supportedMarkerKey)
    {
        mKey = supportedMarkerKey;
    }


    @Override
    public List<Map<String, Object>> apply(List<Map<String, Object>> list) {
        ListIterator<Map<String,Object>> iter = list.listIterator();
        Map<String, Object> dat;
        Object val;
        while (iter.hasNext()) {
            dat = iter.next();
            val = dat.get(mKey);
            // Map.get gives null both when the key is absent and when it maps to null, so both
            // cases drop the entry.
            if (val == null) {
                iter.remove();
            }
        }
        return list;
    }

    private final String mKey;
}
