/*
 * Stand-in for the vendor network kit's IoUtils: closes a stream, ignoring errors.
 */
package com.hihonor.framework.common;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    private IoUtils() {
    }

    public static void closeSecure(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.w("IoUtils", "close failed", e);
        }
    }
}
