package com.hihonor.controlcenter_aar.bean;

import android.text.TextUtils;

/**
 * Checks on the devices and businesses the control centre links.
 */
public final class LinkDevice {
    private LinkDevice() {
    }

    /**
     * A business info counts when it names both its business and its device.
     */
    public static boolean isValidBusinessInfo(HnBusinessInfo info) {
        return info != null && !TextUtils.isEmpty(info.getBusinessId()) && !TextUtils.isEmpty(info.getDeviceId());
    }
}
