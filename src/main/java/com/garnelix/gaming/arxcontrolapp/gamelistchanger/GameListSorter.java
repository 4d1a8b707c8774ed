/*
 * Sorts a game list in place by up to two map keys, comparing their String values with or without
 * case and in either direction. apply hands the list to Collections.sort with this object as the
 * comparator, so the constructor's settings fix the order for every call.
 */
package com.garnelix.gaming.arxcontrolapp.gamelistchanger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GameListSorter implements GameListChanger, Comparator<Map<String, Object>> {
    public GameListSorter(String primarySortKey, String secondKey, boolean caseSensitive,
                          boolean accending)
    {
        mKeys = new String[] { primarySortKey, secondKey };
        mCaseSensitive = caseSensitive;
        // -1 for descending and +1 for ascending; every nonzero result is multiplied by it.
        mReverse = (!accending ? -1 : +1);
    }

    @Override
    public List<Map<String, Object>> apply(List<Map<String, Object>> list) {
        Collections.sort(list, this);
        return list;
    }

    @Override
    public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
        String lhv, rhv;
        int diff = 0;
        for (String k : mKeys) {
            // A null key ends the comparison, so passing null as the second key sorts by the first
            // key alone.
            if (k == null)
                break;
            lhv = (String)lhs.get(k);
            rhv = (String)rhs.get(k);
            // Missing values sort first when ascending. If both are missing, diff is still 0 here
            // and the second key is never consulted.
            if (lhv == null) {
                if (rhv != null) diff = -1;
                diff *= mReverse;
                break;
            }
            else if (rhv == null) {
                diff = mReverse;
                break;
            }
            if (mCaseSensitive) {
                diff = lhv.compareTo(rhv) * mReverse;
                if (diff != 0)
                    break;
            }
            else {
                diff = lhv.compareToIgnoreCase(rhv) * mReverse;
                if (diff != 0)
                    break;
            }
        }
        return diff;
    }

    private final String[] mKeys;
    private final int mReverse;
    private final boolean mCaseSensitive;
}
