package com.hihonor.hwddmp.utils;

import android.content.Context;

/**
 * Where the nearby services are bound: they run in this app.
 */
public final class NearbyBindUtils {
    private NearbyBindUtils() {
    }

    public static String getPackageName(Context context) {
        Context ctx = context != null ? context : SystemUtils.getMyContext();
        return ctx == null ? "" : ctx.getPackageName();
    }
}
