/*
 * Exposes the heart-rate controller through the fitness device manager API. A lazily created
 * singleton owns one HrpController and one FitnessMessagePublisher. The controller's data and
 * status callbacks are forwarded to the publisher, which holds the data and connect callbacks
 * registered by key. Connect, disconnect and machine-control calls go straight to the controller.
 */
package com.hihonor.hwddmp.fitness.hrp;

import android.os.Bundle;
import android.text.TextUtils;

import com.hihonor.hwddmp.fitness.callback.CallbackForManagerAndController;
import com.hihonor.hwddmp.fitness.callback.ConnectCallback;
import com.hihonor.hwddmp.fitness.callback.DataCallback;
import com.hihonor.hwddmp.fitness.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.fitness.common.BaseDeviceManagerApi;
import com.hihonor.hwddmp.fitness.common.FitnessMessagePublisher;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * HrpDeviceManager
 */
public class HrpDeviceManager implements BaseDeviceManagerApi {

    private static final String TAG = "HrpDeviceManager";
    private static final Object LOCK = new Object();
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile HrpDeviceManager sInstance;
    /**
     * The bridge reads mFitnessMessagePublisher only when it is called, so declaring the publisher
     * after it works as long as nothing is reported during construction, and the controller's
     * constructor reports nothing.
     */
    private final CallbackForManagerAndController mCallbackForManagerAndController = new CallbackForManagerAndController() {
        @Override
        public void notifyDataChange(String mac, String dataType, Bundle bundle) {
            mFitnessMessagePublisher.onDataChanged(mac, dataType, bundle);
        }

        @Override
        public void notifyStatusChanged(int status) {
            mFitnessMessagePublisher.onStatusChanged(status);
        }
    };
    private final FitnessMessagePublisher mFitnessMessagePublisher = new FitnessMessagePublisher();
    /**
     * All connects and disconnects share this controller, which keeps a single session field, so a
     * new connect replaces the tracked session.
     */
    private final HrpController mHrpController = new HrpController(mCallbackForManagerAndController);

    private HrpDeviceManager() {

    }

    /**
     * Single instance
     *
     * @return sInstance
     */
    public static HrpDeviceManager getInstance() {
        // Fast path without locking once the instance exists; the second null check under the lock
        // stops two threads from each creating one.
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new HrpDeviceManager();
            }
        }

        return sInstance;
    }

    @Override
    public boolean connect(String mac, String type) {
        if (TextUtils.isEmpty(mac)) {
            LogUtil.e(TAG, "connect device error");
            return false;
        }
        LogUtil.i(TAG, "connect device");
        // Returning true only means the request was passed on; the outcome arrives as status
        // updates through the publisher.
        mHrpController.openSession(mac);
        return true;
    }

    @Override
    public boolean disconnect(String mac, String type) {
        // The address is only checked for emptiness; the controller closes its current session
        // whatever address is given.
        if (TextUtils.isEmpty(mac)) {
            LogUtil.e(TAG, "disconnect device error");
            return false;
        }
        LogUtil.i(TAG, "disconnect device");
        mHrpController.closeSession();
        return true;
    }

    @Override
    public void removeConnectCallback(String key) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.e(TAG, "remove connect callback error");
        }
        LogUtil.i(TAG, "remove connect callback " + "Key = " + key);
        mFitnessMessagePublisher.unregisterConnectCallBack(key);
    }

    @Override
    public void removeDataCallback(String key) {
        LogUtil.i(TAG, "remove data callback " + "Key = " + key);
        mFitnessMessagePublisher.unregisterDataCallBack(key);
    }

    @Override
    public void sendExtendCmdToEquip(String extendCmd, String cmd, ExtendCmdCallback cb) {
        // Extended commands are not supported, and the callback is never invoked.
        LogUtil.i(TAG, "not support ! extend cmd = " + extendCmd);
    }

    @Override
    public void setConnectCallback(String key, ConnectCallback connectCallback) {
        if (TextUtils.isEmpty(key) || connectCallback == null) {
            LogUtil.e(TAG, "set connect callback error");
        }
        LogUtil.i(TAG, "connect callback " + "Key = " + key);
        mFitnessMessagePublisher.registerConnectCallBack(key, connectCallback);
    }

    @Override
    public void setDataCallback(String key, DataCallback callback) {
        LogUtil.i(TAG, "set data callback" + "Key = " + key);
        mFitnessMessagePublisher.registerDataCallBack(key, callback);
    }

    @Override
    public void setFitnessMachineControl(int type, int opcode, int[] payload) {
        LogUtil.i(TAG, "cmd = " + type + ", opcode = " + opcode);
        mHrpController.setFitnessMachineControl(type, opcode, payload);
    }
}
