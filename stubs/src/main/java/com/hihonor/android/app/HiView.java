/*
 * Stand-in for the vendor framework's HiView event log: reported events are printed to the log.
 */
package com.hihonor.android.app;

import android.util.Log;

public class HiView {
    private HiView() {
    }

    public static void report(HiEvent event) {
        if (event != null) {
            Log.i("HiView", "report " + event);
        }
    }
}
