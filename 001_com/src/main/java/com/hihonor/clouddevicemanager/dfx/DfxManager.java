/*
 * Holds the application context for the reporting package, enables the shared DfxEventReporter on
 * init and disables it on release. FaultReporter reads getContext to decide whether to build a
 * report at all.
 */
package com.hihonor.clouddevicemanager.dfx;

import android.content.Context;

/**
 * Switches the cloud device manager's event reporting on while a DeviceConfig lives.
 */
public final class DfxManager {
    private static volatile Context appContext;

    private DfxManager() {
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DfxEventReporter.getInstance(appContext).setEnabled(true);
    }

    public static void release() {
        // Before any init there is no context, so release does nothing; after release the context
        // stays set, so FaultReporter still builds maps but report discards them.
        if (appContext != null) {
            DfxEventReporter.getInstance(appContext).setEnabled(false);
        }
    }

    static Context getContext() {
        return appContext;
    }
}
