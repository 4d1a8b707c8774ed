/*
 * Keeps only the game maps whose String value under one key contains a given text, ignoring case,
 * removing the rest in place from the list it returns.
 */
package com.garnelix.gaming.arxcontrolapp.gamelistchanger;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class TextMatchFilter implements GameListChanger {

    public TextMatchFilter(String keyName, CharSequence substringMatch) {

        mKey = keyName;
        // Lowercased once here, and each value is lowercased in apply, so "ark" matches "Dark".
        mTest = substringMatch.toString().toLowerCase();
    }


    @Override
    public List<Map<String, Object>> apply(List<Map<String, Object>> list) {
        ListIterator<Map<String,Object>> iter = list.listIterator();
        Map<String, Object> dat;
        boolean filtered;
        String val;
        while (iter.hasNext()) {
            dat = iter.next();
            val = (String)dat.get(mKey);

            // A null value counts as no match and removes the entry; a non-String value fails the
            // cast with ClassCastException.
            filtered = (val == null || !val.toLowerCase().contains(mTest));

            if (filtered) {
                iter.remove();
            }
        }
        return list;
    }

    private final String mKey;
    private final CharSequence mTest;

}
