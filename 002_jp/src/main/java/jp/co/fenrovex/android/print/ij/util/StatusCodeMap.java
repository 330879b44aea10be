/*
 * Builds the fixed 36-entry integer lookup table behind PrintableStatusMapper.statusMap.
 */
package jp.co.fenrovex.android.print.ij.util;

import java.util.HashMap;

class StatusCodeMap extends HashMap<Integer, Integer> {
    /**
     * Java evaluates arguments first, so the innermost call runs first: it puts 1 under key 1 and
     * returns 3 as the next key. Values then climb by one while the keys follow the chain of
     * returned numbers. Keys 3–19 map to 2–18, key 2 to 19, and keys 22–29 to 20–27. Keys 78, 49,
     * 82, 79, 80, 34, 43 and 47 map to 28–35 in that order, and the final put stores 81 to 36.
     * Keys such as 20, 21 or 30 have no entry, so get returns null for them.
     */
    public StatusCodeMap() {
        // Each call stores its value under the key returned by the call nested in it
        put(MapEntryHelper.putEntry(35, this,
                MapEntryHelper.putEntry(34, this,
                MapEntryHelper.putEntry(33, this,
                MapEntryHelper.putEntry(32, this,
                MapEntryHelper.putEntry(31, this,
                MapEntryHelper.putEntry(30, this,
                MapEntryHelper.putEntry(29, this,
                MapEntryHelper.putEntry(28, this,
                MapEntryHelper.putEntry(27, this,
                MapEntryHelper.putEntry(26, this,
                MapEntryHelper.putEntry(25, this,
                MapEntryHelper.putEntry(24, this,
                MapEntryHelper.putEntry(23, this,
                MapEntryHelper.putEntry(22, this,
                MapEntryHelper.putEntry(21, this,
                MapEntryHelper.putEntry(20, this,
                MapEntryHelper.putEntry(19, this,
                MapEntryHelper.putEntry(18, this,
                MapEntryHelper.putEntry(17, this,
                MapEntryHelper.putEntry(16, this,
                MapEntryHelper.putEntry(15, this,
                MapEntryHelper.putEntry(14, this,
                MapEntryHelper.putEntry(13, this,
                MapEntryHelper.putEntry(12, this,
                MapEntryHelper.putEntry(11, this,
                MapEntryHelper.putEntry(10, this,
                MapEntryHelper.putEntry(9, this,
                MapEntryHelper.putEntry(8, this,
                MapEntryHelper.putEntry(7, this,
                MapEntryHelper.putEntry(6, this,
                MapEntryHelper.putEntry(5, this,
                MapEntryHelper.putEntry(4, this,
                MapEntryHelper.putEntry(3, this,
                MapEntryHelper.putEntry(2, this,
                MapEntryHelper.putEntry(1, this, 1, 3), 4), 5), 6), 7), 8),
                9), 10), 11), 12), 13), 14), 15), 16), 17), 18), 19), 2), 22), 23), 24), 25), 26), 27), 28), 29), 78),
                49), 82), 79), 80), 34), 43), 47), 81), 36);
    }
}
