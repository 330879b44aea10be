/*
 * Stand-in for the analytics SDK's static HiAnalytics entry: events are recorded in memory and
 * printed to the log when reported; nothing is sent.
 */
package com.hihonor.hianalytics.v2;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HiAnalytics {
    private static final List<String> PENDING = new ArrayList<>();

    private HiAnalytics() {
    }

    public static void onEvent(int type, String eventId, LinkedHashMap<String, String> data) {
        synchronized (PENDING) {
            PENDING.add(type + " " + eventId + " " + data);
        }
    }

    public static void onReport() {
        synchronized (PENDING) {
            for (String event : PENDING) {
                Log.i("HiAnalytics", "report " + event);
            }
            PENDING.clear();
        }
    }
}
