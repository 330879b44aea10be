/*
 * Builds the fixed 22-entry integer lookup table behind PrintableStatusMapper.secondaryStatusMap.
 */
package jp.co.fenrovex.android.print.ij.util;

import java.util.HashMap;

class SecondaryCodeMap extends HashMap<Integer, Integer> {
    /**
     * Java evaluates arguments first, so the innermost call runs first: it puts 1 under key 1 and
     * returns 2 as the next key. Traced through, keys 1–7 map to themselves, key 8 to 15, keys
     * 9–15 to 8–14, key 16 to 16, keys 18, 25, 26, 29 and 38 to 17–21, and the final put stores 39
     * to 22. Keys such as 17 or 19 have no entry, so get returns null for them.
     */
    public SecondaryCodeMap() {
        // Each call stores its value under the key returned by the call nested in it
        put(CodeMapHelper.putEntry(21, this,
                CodeMapHelper.putEntry(20, this,
                CodeMapHelper.putEntry(19, this,
                CodeMapHelper.putEntry(18, this,
                CodeMapHelper.putEntry(17, this,
                CodeMapHelper.putEntry(16, this,
                CodeMapHelper.putEntry(14, this,
                CodeMapHelper.putEntry(13, this,
                CodeMapHelper.putEntry(12, this,
                CodeMapHelper.putEntry(11, this,
                CodeMapHelper.putEntry(10, this,
                CodeMapHelper.putEntry(9, this,
                CodeMapHelper.putEntry(8, this,
                CodeMapHelper.putEntry(15, this,
                CodeMapHelper.putEntry(7, this,
                CodeMapHelper.putEntry(6, this,
                CodeMapHelper.putEntry(5, this,
                CodeMapHelper.putEntry(4, this,
                CodeMapHelper.putEntry(3, this,
                CodeMapHelper.putEntry(2, this,
                CodeMapHelper.putEntry(1, this, 1, 2), 3), 4), 5), 6), 7),
                8), 9), 10), 11), 12), 13), 14), 15), 16), 18), 25), 26), 29), 38), 39), 22);
    }
}
