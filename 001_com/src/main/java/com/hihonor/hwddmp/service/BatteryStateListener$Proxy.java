/*
 * Each method packs its argument types and values and passes them, with the method name, to the
 * inherited invoke, which uses the session and session id given at construction. The three boolean
 * methods read the reply through isTrue, while onTriggerQuitNetworking discards it.
 */
package com.hihonor.hwddmp.service;

import android.content.Context;

import com.hihonor.hwddmp.RObject;
import com.hihonor.hwddmp.sessionservice.Session;

/**
 * A BatteryStateListener that lives on another device: each call is carried over the session to
 * the listener there. A call that gets no Boolean answer counts as not handled.
 */
public class BatteryStateListener$Proxy extends RObject implements BatteryStateListener {
    public BatteryStateListener$Proxy(Context context, Session session, long sessionId) {
        super(context, session, "SPE", sessionId);
    }

    @Override
    public boolean onStateChanged(String deviceId, int level, boolean isCharging) {
        // The int and boolean arguments are autoboxed into the Object array. The Class array still
        // names int.class and boolean.class, matching the interface signature.
        return isTrue(invoke("onStateChanged", new Class<?>[]{String.class, int.class, boolean.class},
            new Object[]{deviceId, level, isCharging}));
    }

    @Override
    public boolean onNameChanged(String deviceId, String deviceName) {
        return isTrue(invoke("onNameChanged", new Class<?>[]{String.class, String.class},
            new Object[]{deviceId, deviceName}));
    }

    @Override
    public boolean onScreenChanged(String deviceId, boolean isScreenOn) {
        return isTrue(invoke("onScreenChanged", new Class<?>[]{String.class, boolean.class},
            new Object[]{deviceId, isScreenOn}));
    }

    @Override
    public void onTriggerQuitNetworking(String srcDeviceId, String targetDeviceId, int linkType) {
        invoke("onTriggerQuitNetworking", new Class<?>[]{String.class, String.class, int.class},
            new Object[]{srcDeviceId, targetDeviceId, linkType});
    }

    /**
     * null, any non-Boolean and Boolean.FALSE all give false; only a Boolean holding true gives
     * true.
     */
    private static boolean isTrue(Object result) {
        return result instanceof Boolean && (Boolean) result;
    }
}
