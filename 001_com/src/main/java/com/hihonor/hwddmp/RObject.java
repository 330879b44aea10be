/*
 * Plain stand-in for the remote-object layer of the service process engine (SPE): a proxy of an
 * object that lives on another device and is called over a session. The engine is not rebuilt
 * (see spe.ServiceProcessEngine): no call reaches a remote object, every call answers null, and a
 * proxy's death recipients are told when its device's objects are cleared.
 */
package com.hihonor.hwddmp;

import android.content.Context;

import com.hihonor.hwddmp.sessionservice.Session;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RObject {
    private static final String TAG = "RObject";

    private static final List<RObject> LIVE_OBJECTS = new CopyOnWriteArrayList<>();

    private final List<DeathRecipient> deathRecipients = new CopyOnWriteArrayList<>();

    private final String deviceId;

    private final String engineName;

    /**
     * A proxy of the object at the other end of an open session.
     */
    protected RObject(Context context, Session session, String engineName, long sessionId) {
        this.deviceId = session == null ? "" : session.getPeerDeviceId();
        this.engineName = engineName;
        LIVE_OBJECTS.add(this);
    }

    /**
     * A proxy of a new object of the class, made on the target device.
     */
    protected RObject(Context context, String srcDeviceId, String targetDeviceId, String engineName,
            String className, Class<?>[] parameterTypes, Object[] args) {
        this.deviceId = srcDeviceId;
        this.engineName = engineName;
        LIVE_OBJECTS.add(this);
    }

    /**
     * The device the remote object lives on.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Calls a method of the remote object.
     *
     * @return its result; null, since no remote engine answers
     */
    protected Object invoke(String methodName, Class<?>[] parameterTypes, Object[] args) {
        LogUtil.w(TAG, engineName + ": no remote engine for " + methodName);
        return null;
    }

    /**
     * Calls a static method of a class on the remote device.
     *
     * @return its result; null, since no remote engine answers
     */
    protected Object invokeStatic(String className, String methodName, Class<?>[] parameterTypes, Object[] args) {
        LogUtil.w(TAG, engineName + ": no remote engine for " + methodName);
        return null;
    }

    public void linkToDeath(DeathRecipient recipient, int flags) {
        if (recipient != null) {
            deathRecipients.add(recipient);
        }
    }

    /**
     * Drops the remote objects of the device (it went away) and tells their death recipients.
     */
    public static void clearCtrlBusByDeviceId(String deviceId) {
        for (RObject object : LIVE_OBJECTS) {
            if (object.deviceId != null && object.deviceId.equals(deviceId)) {
                LIVE_OBJECTS.remove(object);
                for (DeathRecipient recipient : object.deathRecipients) {
                    recipient.robjectDied();
                }
            }
        }
    }

    /**
     * Told when the remote object is gone.
     */
    public interface DeathRecipient {
        void robjectDied();
    }
}
