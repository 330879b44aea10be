/*
 * Stand-in for the vendor network kit's ContextHolder: the application context of this process.
 */
package com.hihonor.framework.common;

import android.app.ActivityThread;
import android.content.Context;

public class ContextHolder {
    private ContextHolder() {
    }

    public static Context getAppContext() {
        return ActivityThread.currentApplication();
    }
}
