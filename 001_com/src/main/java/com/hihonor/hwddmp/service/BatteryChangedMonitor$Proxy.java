/*
 * Proxy for calling BatteryChangedMonitor's static methods through RObject. Each method sends the
 * monitor's class name, the method name, the parameter types and the arguments through
 * invokeStatic, then reduces the reply to a boolean. Both constructors pass the "SPE" tag to
 * RObject. The second constructor also passes the monitor's class name with empty parameter and
 * argument arrays.
 */
package com.hihonor.hwddmp.service;

import android.content.Context;

import com.hihonor.hwddmp.RObject;
import com.hihonor.hwddmp.sessionservice.Session;

/**
 * Remote proxy of BatteryChangedMonitor.
 */
public class BatteryChangedMonitor$Proxy extends RObject {

    public BatteryChangedMonitor$Proxy(Context context, Session session, long sessionId) {
        super(context, session, "SPE", sessionId);
    }

    /**
     * Add a Callback.
     *
     * @param callback listen the battery change
     * @return true if regist success, false if fail
     */
    public boolean addCallback(final BatteryStateListener callback) {
        Object result = invokeStatic(BatteryChangedMonitor.class.getName(), "addCallback",
            new Class<?>[]{BatteryStateListener.class}, new Object[]{callback});
        // Any reply that is not a Boolean, including null, is reported as failure, so callers
        // cannot tell a refused add from a failed call.
        if (result instanceof Boolean) {
            return (boolean) result;
        }
        return false;
    }

    public boolean removeCallback(final BatteryStateListener callback) {
        Object result = invokeStatic(BatteryChangedMonitor.class.getName(), "removeCallback",
            new Class<?>[]{BatteryStateListener.class}, new Object[]{callback});
        // The reply is handled as in addCallback: anything other than a Boolean becomes false.
        if (result instanceof Boolean) {
            return (boolean) result;
        }
        return false;
    }

    public BatteryChangedMonitor$Proxy(
        Context context, String srcDeviceId, String targetDeviceId) {
        super(context, srcDeviceId, targetDeviceId, "SPE",
            BatteryChangedMonitor.class.getName(), new Class<?>[]{}, new Object[]{});
    }
}
