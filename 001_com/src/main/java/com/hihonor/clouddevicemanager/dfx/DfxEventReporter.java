/*
 * Forwards maintenance events to HiAnalytics as flat string maps, but only while the shared
 * instance is enabled. DfxManager switches the enabled flag through setEnabled on init and
 * release, and FaultReporter builds the maps it hands to report. While disabled, report drops
 * every map, so events raised before init or after release are lost rather than queued.
 */
package com.hihonor.clouddevicemanager.dfx;

import android.content.Context;

import com.hihonor.hianalytics.v2.HiAnalytics;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the cloud device manager's events (register results, faults) to the analytics service
 * while DfxManager has it enabled.
 */
public final class DfxEventReporter {
    private static final String TAG = "DfxEventReporter";

    /**
     * Operation type passed as the first argument of HiAnalytics.onEvent for every event this
     * class sends.
     */
    private static final int OPERATION_MAINTENANCE = 1;

    private static final String EVENT_ID = "CLOUD_DEVICE_MANAGER";

    private static volatile DfxEventReporter instance;

    private final Context context;

    /**
     * Volatile because DfxManager may switch it on one thread while report reads it on another; it
     * starts false, so nothing is sent until setEnabled(true) runs.
     */
    private volatile boolean enabled;

    private DfxEventReporter(Context context) {
        this.context = context;
    }

    public static DfxEventReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (DfxEventReporter.class) {
                if (instance == null) {
                    // Only the first call's context is kept; later callers get the same instance
                    // whatever context they pass.
                    instance = new DfxEventReporter(context == null ? null : context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Each entry becomes one field of the event; null keys and values are sent as empty text.
     */
    public void report(Map<?, ?> reportMap) {
        if (reportMap == null || !enabled) {
            return;
        }
        // Copying into a LinkedHashMap keeps the caller's entry order and turns every key and
        // value into text, e.g. an Integer 7 becomes "7".
        LinkedHashMap<String, String> event = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : reportMap.entrySet()) {
            event.put(entry.getKey() == null ? "" : String.valueOf(entry.getKey()),
                    entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        LogUtil.i(TAG, new String[] {"report: " + event});
        HiAnalytics.onEvent(OPERATION_MAINTENANCE, EVENT_ID, event);
        // Each call records exactly one event and then calls onReport, so every report call
        // triggers its own report.
        HiAnalytics.onReport();
    }
}
