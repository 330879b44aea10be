package com.hihonor.print.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.hihonor.print.util.HnLog;

/**
 * Broadcasts between the preview and an agent that asked for printing (call type AGENT_PRINT):
 * the preview reports the link status, the agent asks it to print.
 */
public final class PrintBroadcastUtil {
    /**
     * The agent sends this to start printing.
     */
    public static final String ACTION_AGENT_TO_PRINT = "com.hihonor.printassistant.ACTION_AGENT_TO_PRINT";

    /**
     * The preview sends this with the link status (EXTRA_STATUS_TYPE, EXTRA_STATUS_NAME).
     */
    public static final String ACTION_PRINT_LINK_STATUS = "com.hihonor.printassistant.ACTION_PRINT_LINK_STATUS";
    public static final String EXTRA_STATUS_TYPE = "type";
    public static final String EXTRA_STATUS_NAME = "status";

    private static final String TAG = "PrintBroadcastUtil";
    private static final String PERMISSION = "com.hihonor.printassistant.permission.RECEIVE_BROADCAST";

    private PrintBroadcastUtil() {
    }

    /**
     * The states reported to the agent.
     */
    public enum LinkStatus {
        PRINTER_FOUND(0),
        PRINTER_NOT_FOUND(1),
        PRINTER_CONVERT_FAIL(2);

        private final int mValue;

        LinkStatus(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    /**
     * Reports the link status to the agent.
     *
     * @param context context
     * @param type LinkStatus value
     * @param name LinkStatus name
     */
    public static void sendPrintStatus(Context context, int type, String name) {
        Intent intent = new Intent(ACTION_PRINT_LINK_STATUS);
        intent.putExtra(EXTRA_STATUS_TYPE, type);
        intent.putExtra(EXTRA_STATUS_NAME, name);
        context.sendBroadcast(intent, PERMISSION);
    }

    /**
     * Listens for the agent's print request.
     *
     * @param context context
     * @param receiver receiver
     */
    public static void registerAgentBroadCast(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_AGENT_TO_PRINT);
        context.registerReceiver(receiver, filter, PERMISSION, null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Stops listening.
     *
     * @param context context
     * @param receiver receiver
     */
    public static void unregisterBroadCast(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            HnLog.w(TAG, "receiver was not registered");
        }
    }
}
