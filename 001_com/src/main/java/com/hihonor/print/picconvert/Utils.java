/*
 * Static helpers that read an input stream fully into a byte array, then close it, and format an
 * int as uppercase hex of exactly a given width.
 */
package com.hihonor.print.picconvert;

import com.hihonor.print.util.HnLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";

    private static final int BUFFER_SIZE = 1024;

    private static final int INVALID_BYTE = -1;

    private static final String ZERO_STR = "0";

    public static byte[] streamToBytes(InputStream inputStream)
            throws IOException, OutOfMemoryError {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads up to 1024 bytes per pass until read returns -1; an IOException here propagates
        // before the close below, leaving the stream open.
        while ((len = inputStream.read(buffer)) != INVALID_BYTE) {
            bos.write(buffer, 0, len);
        }
        try {
            inputStream.close();
        } catch (IOException exception) {
            // A failed close is only logged, so the bytes already read are still returned.
            HnLog.e(TAG, "streamToBytes IOException:" + exception.getLocalizedMessage());
        }
        return bos.toByteArray();
    }

    /**
     * Example: toHex(255, 4) pads "FF" to "00FF"; negative numbers start as eight two's-complement
     * digits.
     */
    public static String toHex(int number, int minLength) {
        String hex = Integer.toHexString(number).toUpperCase(Locale.US);
        if (hex.length() < minLength) {
            while (hex.length() < minLength) {
                hex = Utils.ZERO_STR.concat(hex);
            }
        } else if (hex.length() > minLength) {
            // Keeps only the low-order digits, so toHex(0x12345, 2) returns "45".
            hex = hex.substring((hex.length() - minLength));
        } else {
            HnLog.d(TAG, "hex.length equals" + minLength);
        }
        return hex;
    }
}
