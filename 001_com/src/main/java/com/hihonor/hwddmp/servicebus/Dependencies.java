package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.content.Intent;

import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Services of other system apps the data bus starts on demand.
 */
public final class Dependencies {
    private static final String TAG = "Dependencies";
    private static final String GROUP_MANAGE_PKG = "com.hihonor.devicegroupmanage";
    private static final String GROUP_MANAGE_ACTION = "com.hihonor.devicegroupmanage.START";

    private Dependencies() {
    }

    /**
     * Starts the device group manager, which must be running before its auth channel is used.
     */
    public static void startGroupManageService(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "startGroupManageService: no context");
            return;
        }
        Intent intent = new Intent(GROUP_MANAGE_ACTION);
        intent.setPackage(GROUP_MANAGE_PKG);
        try {
            if (context.startService(intent) == null) {
                LogUtil.e(TAG, "startGroupManageService: service not found");
            }
        } catch (SecurityException | IllegalStateException e) {
            LogUtil.e(TAG, "startGroupManageService: " + e.getMessage());
        }
    }
}
