package jp.co.fenrovex.android.print.ij.util;

/**
 * <pre>Helper class to put entry following the pattern.
 * Map#put(key1, value)
 * Map#put(key2, value)
 * ...
 * </pre>
 */
public final class MapEntryHelper {

    /**
     * Put entry in to map
     *
     * @return the key of the next entry
     */
    public static Integer putEntry(int value, StatusCodeMap m, Integer key, int nextValue) {
        // Stores value under key and returns nextValue, which the enclosing call then uses as its
        // key.
        m.put(key, value);
        return nextValue;
    }
}
