package jp.co.fenrovex.android.print.ij.util;

/**
 * <pre>Helper class to put entry following the pattern.
 * Map#put(key1, value)
 * Map#put(key2, value)
 * ...
 * </pre>
 */
public final class CodeMapHelper {

    /**
     * Put entry in to map
     *
     * @return the key of the next entry
     */
    public static Integer putEntry(int value, SecondaryCodeMap m, Integer key, int nextValue) {
        // Stores value under key and returns nextValue, which becomes the key of the enclosing
        // call.
        m.put(key, value);
        return nextValue;
    }
}
