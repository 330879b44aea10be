/*
 * Acts as the process-wide entry point for a jump-rope device. It owns one RopeController for the
 * device session and one FitnessMessagePublisher that holds client callbacks keyed by operator
 * token. Connect, control and extended-command requests are checked and passed down to the
 * controller. The controller reports back through the CallbackForManagerAndController adapter,
 * which relays status and data changes to the publisher for delivery to the registered callbacks.
 * Both collaborators are created once in the private constructor, so every public method works on
 * the same pair.
 */
package com.hihonor.hwddmp.fitness.rope;

import android.os.Bundle;
import android.text.TextUtils;

import com.hihonor.hwddmp.fitness.callback.CallbackForManagerAndController;
import com.hihonor.hwddmp.fitness.callback.ConnectCallback;
import com.hihonor.hwddmp.fitness.callback.DataCallback;
import com.hihonor.hwddmp.fitness.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.fitness.common.BaseDeviceManagerApi;
import com.hihonor.hwddmp.fitness.common.FitnessMessagePublisher;
import com.hihonor.hwddmp.utils.LogUtil;

public class RopeDeviceManager implements BaseDeviceManagerApi {
    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance published by another thread.
     */
    private static volatile RopeDeviceManager sInstance = null;

    private static final Object LOCK = new Object();

    private static final String TAG = "RopeDeviceManager";

    private RopeController mRopeController;

    private FitnessMessagePublisher mFitnessMessagePublisher;

    /**
     * Adapter handed to the controller in init; it is the only path by which controller events
     * reach the publisher, and it drops events while the publisher is null.
     */
    private final CallbackForManagerAndController mCallbackForManagerAndController =
            new CallbackForManagerAndController() {
                @Override
                public void notifyStatusChanged(int state) {
                    if (mFitnessMessagePublisher != null) {
                        mFitnessMessagePublisher.onStatusChanged(state);
                    }
                }

                @Override
                public void notifyDataChange(String operatorToken, String dataSourceKey, Bundle data) {
                    if (mFitnessMessagePublisher != null) {
                        mFitnessMessagePublisher.onDataChanged(operatorToken, dataSourceKey, data);
                    }
                }
            };

    /**
     * Double-checked locking: once the instance exists, the fast path returns without locking. The
     * second check inside LOCK stops two racing first callers from each building an instance, and
     * with it a second controller and publisher.
     */
    public static RopeDeviceManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new RopeDeviceManager();
            }
            return sInstance;
        }
    }

    private RopeDeviceManager() {
        init();
    }

    /**
     * The null checks make init idempotent, so running it again keeps the existing controller and
     * registered callbacks rather than replacing them.
     */
    private void init() {
        LogUtil.d(TAG, "init()");
        if (mFitnessMessagePublisher == null) {
            mFitnessMessagePublisher = new FitnessMessagePublisher();
        }
        if (mRopeController == null) {
            mRopeController = new RopeController(mCallbackForManagerAndController);
        }
    }

    /**
     * Returns true as soon as openSession is requested; the connection outcome arrives later
     * through notifyStatusChanged to the connect callbacks, not through this return value.
     */
    @Override
    public boolean connect(String macAddress, String bluetoothClassName) {
        if (TextUtils.isEmpty(macAddress)) {
            LogUtil.e(TAG, "connect device error");
            return false;
        }
        if (mRopeController == null) {
            LogUtil.e(TAG, "connect device inner error");
            return false;
        }
        LogUtil.i(TAG, "connect device");
        mRopeController.openSession(macAddress);
        return true;
    }

    /**
     * Only the emptiness of macAddress is checked; closeSession takes no address, so the
     * controller's current session is closed whichever non-empty address is passed.
     */
    @Override
    public boolean disconnect(String macAddress, String bluetoothClassName) {
        if (TextUtils.isEmpty(macAddress)) {
            LogUtil.e(TAG, "disconnect device error");
            return false;
        }
        if (mRopeController == null) {
            LogUtil.e(TAG, "disconnect device inner error");
            return false;
        }
        LogUtil.i(TAG, "disconnect device");
        mRopeController.closeSession();
        return true;
    }

    @Override
    public void removeConnectCallback(String operatorToken) {
        if (TextUtils.isEmpty(operatorToken)) {
            LogUtil.e(TAG, "remove connect callback error");
        }
        LogUtil.i(TAG, "remove connect callback " + "Key = " + operatorToken);
        if (mFitnessMessagePublisher != null) {
            mFitnessMessagePublisher.unregisterConnectCallBack(operatorToken);
        }
    }

    @Override
    public void removeDataCallback(String operatorToken) {
        LogUtil.i(TAG, "remove data callback " + "Key = " + operatorToken);
        if (mFitnessMessagePublisher != null) {
            mFitnessMessagePublisher.unregisterDataCallBack(operatorToken);
        }
    }

    /**
     * An empty cmd or param returns without calling callback, so the caller gets no reply for a
     * rejected request.
     */
    @Override
    public void sendExtendCmdToEquip(String cmd, String param, ExtendCmdCallback callback) {
        LogUtil.i(TAG, "extend cmd = " + cmd);
        if (TextUtils.isEmpty(cmd) || TextUtils.isEmpty(param)) {
            return;
        }

        if (mRopeController != null) {
            mRopeController.sendExtendCmdToEquip(cmd, param, callback);
        }
    }

    @Override
    public void setConnectCallback(String operateToken, ConnectCallback callback) {
        if (TextUtils.isEmpty(operateToken) || callback == null) {
            LogUtil.e(TAG, "set connect callback error");
        }
        LogUtil.i(TAG, "connect callback " + "Key = " + operateToken);
        if (mFitnessMessagePublisher != null) {
            mFitnessMessagePublisher.registerConnectCallBack(operateToken, callback);
        }
    }

    @Override
    public void setDataCallback(String operateToken, DataCallback callback) {
        LogUtil.i(TAG, "set data callback" + "Key = " + operateToken);
        if (mFitnessMessagePublisher != null) {
            mFitnessMessagePublisher.registerDataCallBack(operateToken, callback);
        }
    }

    /**
     * Passed through unchecked; validating the value array, null included, is left to the
     * controller.
     */
    @Override
    public void setFitnessMachineControl(int cmd, int opCode, int[] value) {
        LogUtil.i(TAG, "cmd = " + cmd + ", opcode = " + opCode);
        if (mRopeController != null) {
            mRopeController.setFitnessMachineControl(cmd, opCode, value);
        }
    }

}
