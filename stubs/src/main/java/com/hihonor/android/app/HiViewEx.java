/*
 * Stand-in for the vendor framework's HiViewEx: an event built from JSON, with the app's package and
 * version added, is printed to the log when reported.
 */
package com.hihonor.android.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

public class HiViewEx {
    private HiViewEx() {
    }

    public static HiEventEx byJson(int id, JSONObject json) {
        return new HiEventEx(id, json);
    }

    public static void report(HiEventEx event) {
        if (event != null) {
            Log.i("HiViewEx", "report " + event);
        }
    }

    public static class HiEventEx {
        private final int id;

        private final JSONObject json;

        private String appInfo = "";

        HiEventEx(int id, JSONObject json) {
            this.id = id;
            this.json = json;
        }

        public HiEventEx putAppInfo(Context context) {
            if (context != null) {
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    version = "unknown";
                }
                appInfo = context.getPackageName() + " " + version;
            }
            return this;
        }

        @Override
        public String toString() {
            return "HiEventEx{" + id + " " + appInfo + " " + json + "}";
        }
    }
}
