/*
 * Plain stand-in for the control bus of the service process engine (SPE): the receiving end of
 * the sessions that remote objects (RObject) are called over. The engine is not rebuilt (see
 * spe.ServiceProcessEngine): a dispatched session is logged and served no call.
 */
package com.hihonor.hwddmp;

import com.hihonor.hwddmp.sessionservice.Session;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

public class CtrlBus {
    private static final String TAG = "CtrlBus";

    /**
     * Hands a session that a peer opened to the bus.
     */
    public static void dispatchSession(CtrlBus bus, Session session) {
        if (bus == null || session == null) {
            return;
        }
        LogUtil.i(TAG, "session from " + CommonUtils.toSecureStringDeviceID(session.getPeerDeviceId())
                + " has no engine to serve it");
    }
}
