package com.hihonor.print.ui.util;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts inside the app.
 */
public final class LocalBroadcastUtil {
    /**
     * Action of sendPrintState; the extra EXTRA_IS_PRINTING tells whether a job is printing.
     */
    public static final String ACTION_PRINT_STATE = "com.hihonor.printassistant.ACTION_PRINT_STATE";
    public static final String EXTRA_IS_PRINTING = "isPrinting";

    private LocalBroadcastUtil() {
    }

    /**
     * Tells the app's own receivers whether a print job is running.
     *
     * @param context context
     * @param isPrinting whether a job is printing
     */
    public static void sendPrintState(Context context, boolean isPrinting) {
        Intent intent = new Intent(ACTION_PRINT_STATE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_IS_PRINTING, isPrinting);
        context.sendBroadcast(intent);
    }
}
