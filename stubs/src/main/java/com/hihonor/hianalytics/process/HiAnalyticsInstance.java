/*
 * Stand-in for the analytics SDK's HiAnalyticsInstance: events are recorded in memory per event
 * type and printed to the log when reported; nothing is sent. Built by the nested builder "a":
 * b sets the configuration, a creates the instance.
 */
package com.hihonor.hianalytics.process;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public interface HiAnalyticsInstance {
    void setAppid(String appId);

    void onEvent(int type, String eventId, LinkedHashMap<String, String> data);

    void onReport(int type);

    class a {
        private final Context context;

        private com.hihonor.hianalytics.process.a config;

        public a(Context context) {
            this.context = context;
        }

        public a b(com.hihonor.hianalytics.process.a config) {
            this.config = config;
            return this;
        }

        public HiAnalyticsInstance a() {
            return new Recorder(config);
        }
    }

    final class Recorder implements HiAnalyticsInstance {
        private final com.hihonor.hianalytics.process.a config;

        private final List<String> pending = new ArrayList<>();

        private String appId;

        Recorder(com.hihonor.hianalytics.process.a config) {
            this.config = config;
        }

        @Override
        public void setAppid(String appId) {
            this.appId = appId;
        }

        @Override
        public synchronized void onEvent(int type, String eventId, LinkedHashMap<String, String> data) {
            pending.add(type + " " + eventId + " " + data);
        }

        @Override
        public synchronized void onReport(int type) {
            for (String event : pending) {
                Log.i("HiAnalytics", appId + " report " + event);
            }
            pending.clear();
        }
    }
}
