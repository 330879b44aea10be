/*
 * Stand-in for the vendor framework's ActivityManagerEx: the windowing mode of an activity, as its
 * configuration reports it.
 */
package com.hihonor.android.app;

import android.app.Activity;

public class ActivityManagerEx {
    private ActivityManagerEx() {
    }

    public static int getActivityWindowMode(Activity activity) {
        return activity.getResources().getConfiguration().windowConfiguration.getWindowingMode();
    }
}
