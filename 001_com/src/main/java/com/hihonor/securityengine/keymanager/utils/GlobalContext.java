package com.hihonor.securityengine.keymanager.utils;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * context manager
 *
 */
public class GlobalContext {
    private static final String TAG = "GlobalContext";

    /**
     * The field keeps whatever context it is given until setContext replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    private GlobalContext() {

    }

    /**
     * get the stored context
     *
     * @return the context set by setContext, or null if none was set
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * set the context
     *
     * @param context the context to store
     */
    public static void setContext(Context context) {
        HnLog.info(TAG, "setContext");
        // Overwrites any earlier value without checks, so passing null clears it.
        sContext = context;
    }

}
