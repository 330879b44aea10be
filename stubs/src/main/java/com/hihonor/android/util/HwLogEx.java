/*
 * Stand-in for the vendor framework's HwLogEx: its statistics log line is printed to the log.
 */
package com.hihonor.android.util;

import android.util.Log;

public class HwLogEx {
    private HwLogEx() {
    }

    public static void dubaid(String tag, String msg) {
        Log.i("HwLogEx", tag + ": " + msg);
    }
}
