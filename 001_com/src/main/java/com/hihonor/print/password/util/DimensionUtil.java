package com.hihonor.print.password.util;

import android.content.Context;
import android.content.res.Resources;

import com.hihonor.print.util.HnLog;

/**
 * Converts dp to pixels and reads dimensions of the system's resources.
 */
public class DimensionUtil {
    private static final String TAG = "DimensionUtil";

    private DimensionUtil() {
    }

    /**
     * dp to pixels with the screen's density
     *
     * @param dp value in dp
     * @return value in pixels
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A dimension of the system's resources, in pixels
     *
     * @param context context
     * @param resId resource id
     * @return the dimension, or 0 when the system has no such resource
     */
    public static int getSystemDimen(Context context, int resId) {
        try {
            return context.getResources().getDimensionPixelSize(resId);
        } catch (Resources.NotFoundException e) {
            HnLog.w(TAG, "getSystemDimen: no resource " + resId);
            return 0;
        }
    }
}
