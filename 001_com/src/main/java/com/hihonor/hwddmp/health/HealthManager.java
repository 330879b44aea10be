/*
 * Client-side front end for a bound Android health service, reached through the IHealthService
 * binder interface. A caller gets the shared manager, calls bindService, and waits for its
 * HealthBindCallback to be told the service is connected. mServiceConnection fills in
 * mHealthService when the connection comes up and clears it on disconnect or binder death;
 * unbindService also clears it. Every device operation follows the same path: check the required
 * arguments, take a local copy of mHealthService, forward the call with the caller's callback, and
 * turn a null argument, a missing connection or a RemoteException into -1. Any other value is
 * whatever the service itself returns, and results arrive later through the callbacks passed in.
 */
package com.hihonor.hwddmp.health;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.hihonor.hwddmp.health.callback.HealthClearCallback;
import com.hihonor.hwddmp.health.callback.HealthConnectCallback;
import com.hihonor.hwddmp.health.callback.HealthControlCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthDataCallback;
import com.hihonor.hwddmp.health.callback.HealthDeviceCapacityCallback;
import com.hihonor.hwddmp.health.callback.HealthDeviceStateListener;
import com.hihonor.hwddmp.health.callback.HealthEquipmentInfoCallback;
import com.hihonor.hwddmp.health.callback.HealthExtendCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthHistoryDataCallback;
import com.hihonor.hwddmp.health.callback.HealthInfoManageCallback;
import com.hihonor.hwddmp.health.callback.HealthUserManageCallback;
import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.ExtUserInfo;
import com.hihonor.hwddmp.health.data.UserInfo;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.List;

public class HealthManager {
    private static final String TAG = "HealthManager";
    /**
     * Intent action used together with this app's own package name in bindService to find the
     * service.
     */
    private final String HEALTH_SERVICE_ACTION = "com.hihonor.hwddmp.health.HealthService";
    /**
     * volatile, so the double-checked creation in getInstance shows a fully built object to other
     * threads.
     */
    private static volatile HealthManager instance;

    private Context context;
    /**
     * null means not connected. It is written by the connection callbacks, by binder death and by
     * unbindService, and each forwarding method reads it once into a local variable.
     */
    private volatile IHealthService mHealthService = null;
    /**
     * Callback from the most recent bindService call; later calls replace it, and only this one is
     * told about connects and disconnects.
     */
    private HealthBindCallback healthBindCallback;

    /**
     * Only the application context is kept, so a long-lived manager does not hold on to the
     * Activity or Service context it was created with.
     */
    public HealthManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * getInstance
     *
     * @param context context input
     * @return HealthManager
     */
    public static HealthManager getInstance(Context context) {
        // A null context gives null rather than an exception, so callers must check the result.
        if (context == null) {
            LogUtil.e(TAG, "invalid context");
            return null;
        }
        // The first non-null context creates the instance; later calls return that same object and
        // ignore the context they pass.
        if (instance == null) {
            synchronized (HealthManager.class) {
                if (instance == null) {
                    instance = new HealthManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * bind health service
     *
     * @param healthBindCallback healthBindCallback
     * @return boolean
     */
    public synchronized boolean bindService(HealthBindCallback healthBindCallback) {
        // A null callback is refused before anything is stored, so the earlier callback stays in
        // place.
        if (healthBindCallback == null) {
            LogUtil.e(TAG, "callback null");
            return false;
        }
        this.healthBindCallback = healthBindCallback;
        // When a connection already exists, the new callback is told at once, on the calling
        // thread, and no second bind is made.
        if (this.mHealthService != null) {
            LogUtil.i(TAG, "service has already been banded");
            this.healthBindCallback.onServiceConnected();
            return true;
        }
        LogUtil.i(TAG, "bind health service");

        Intent intent = new Intent();
        intent.setAction(HEALTH_SERVICE_ACTION);
        // Limiting the intent to this app's own package means only a service in that package can
        // match the action.
        intent.setPackage(SystemUtils.getSelfPackageName());
        try {
            // BIND_AUTO_CREATE starts the service if needed. A true result only means the bind
            // request was accepted; the connection is reported later through
            // mServiceConnection.onServiceConnected, and until then every device method returns
            // -1.
            if (!context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                LogUtil.e(TAG, "failed to bind health service");
                // A refused bind is reported as a disconnect, so the caller hears back through the
                // same callback it would use for a lost connection.
                this.healthBindCallback.onServiceDisconnected();
                return false;
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "can't find health service or no permission");
            return false;
        }
        return true;
    }

    /**
     * unbind health service
     *
     * @return boolean
     */
    public boolean unbindService() {
        // Holds the same lock as bindService, so a bind and an unbind cannot interleave.
        synchronized (this) {
            LogUtil.i(TAG, "unbind health service");
            try {
                // Android throws IllegalArgumentException when this connection is not currently
                // bound; that case returns false and leaves mHealthService as it was.
                context.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "service has not been banded");
                return false;
            }
            // The field is cleared here because an explicit unbind does not invoke
            // onServiceDisconnected, so the callback is not told either.
            mHealthService = null;
            return true;
        }
    }

    /**
     * clearHistoryData
     *
     * @param productId      productId
     * @param deviceId       deviceId
     * @param healthCallback healthCallback
     * @return int
     */
    public int clearHistoryData(final String productId, final String deviceId,
            HealthClearCallback healthCallback) {
        LogUtil.i(TAG, "clearHistoryData");
        // All three arguments are required; the first null found gives -1 without touching the
        // service.
        if (productId == null || deviceId == null || healthCallback == null) {
            LogUtil.e(TAG, "clearHistoryData: invalid param");
            return -1;
        }
        // The local copy matters because binder death or unbind can set the field to null between
        // the check and the call; working on the copy avoids a NullPointerException in that
        // window.
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            // The service's own return value passes straight back to the caller; only local
            // failures are mapped to -1.
            return healthService.clearHistoryData(productId, deviceId, healthCallback);
        } catch (RemoteException e) {
            // A RemoteException, for example when the service process has died, is logged and
            // turned into -1; the caller's callback is not told.
            LogUtil.e(TAG, "clearHistoryData RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * clearHistoryDataWithCondition
     *
     * @param productId      productId
     * @param deviceId       deviceId
     * @param conditions     conditions
     * @param healthCallback healthCallback
     * @return int
     */
    public int clearHistoryDataWithCondition(final String productId, final String deviceId,
            HealthClearCallback healthCallback, final String conditions) {
        LogUtil.i(TAG, "clearHistoryDataWithCondition");
        // conditions is not checked and may reach the service as null; only productId, deviceId
        // and the callback are required.
        if (productId == null || deviceId == null || healthCallback == null) {
            LogUtil.e(TAG, "clearHistoryDataWithCondition: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            Log.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.clearHistoryDataWithCondition(productId, deviceId,
                    healthCallback, conditions);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "clearHistoryDataWithCondition RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * connect device
     *
     * @param productId productId
     * @param deviceId  deviceId
     * @param callback  callback
     * @return int
     */
    public int connect(final String productId, final String deviceId,
            HealthConnectCallback callback) {
        LogUtil.i(TAG, "connect");
        // Unlike bindService, connect reports a device link, and its outcome comes back through
        // the HealthConnectCallback rather than the return value.
        if (productId == null || deviceId == null || callback == null) {
            LogUtil.e(TAG, "connect: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.connect(productId, deviceId, callback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "connect RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * controlCmd
     *
     * @param productId productId
     * @param deviceId  deviceId
     * @param sessionId sessionId
     * @param data data
     * @param healthCallback healthCallback
     * @return int
     */
    public int controlCmd(final String productId, final String deviceId, final String sessionId,
            final String data, HealthControlCmdCallback healthCallback) {
        LogUtil.i(TAG, "controlCmd");
        // productId is not checked here and may be passed on as null; deviceId, sessionId and the
        // callback are what this command requires. data is passed through unchecked.
        if (deviceId == null || sessionId == null || healthCallback == null) {
            LogUtil.e(TAG, "controlCmd: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            Log.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.controlCmd(productId, deviceId, sessionId, data,
                    healthCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "controlCmd RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * disconnect device
     *
     * @param productId productId
     * @param deviceId  deviceId
     * @param callback  callback
     * @return int
     */
    public int disConnect(final String productId, final String deviceId,
            HealthConnectCallback callback) {
        LogUtil.i(TAG, "disConnect");
        // Needs the same three non-null arguments as connect, and the same callback type receives
        // the outcome.
        if (productId == null || deviceId == null || callback == null) {
            LogUtil.e(TAG, "disConnect fail for input null");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.disConnect(productId, deviceId, callback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "disConnect RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * extendCmd
     *
     * @param productId productId
     * @param deviceId  deviceId
     * @param sessionId sessionId
     * @param data data
     * @param healthCallback healthCallback
     * @return int
     */
    public int extendCmd(final String productId, final String deviceId, final String sessionId,
            final String data, HealthExtendCmdCallback healthCallback) {
        LogUtil.i(TAG, "extendCmd");
        // Checks the same arguments as controlCmd (productId and data unchecked) but passes a
        // HealthExtendCmdCallback to the service.
        if (deviceId == null || sessionId == null || healthCallback == null) {
            LogUtil.e(TAG, "extendCmd: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.extendCmd(productId, deviceId, sessionId, data,
                    healthCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "extendCmd RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * getDeviceCapacity
     *
     * @param productId            productId
     * @param deviceId             deviceId
     * @param healthDeviceCapacityCallback healthDeviceCapacityCallback
     * @return int
     */
    public int getDeviceCapacity(final String productId, final String deviceId,
            HealthDeviceCapacityCallback healthDeviceCapacityCallback) {
        // productId is logged before the null check, so a null value shows up in the log as the
        // text null.
        LogUtil.i(TAG, "getDeviceCapacity, productId: " + productId);
        if (productId == null || deviceId == null || healthDeviceCapacityCallback == null) {
            LogUtil.e(TAG, "getDeviceCapacity: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.getDeviceCapacity(productId, deviceId, healthDeviceCapacityCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "getDeviceCapacity RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * getEquipmentInfo
     *
     * @param productId productId
     * @param deviceId  deviceId
     * @param callback  callback
     * @return int
     */
    public int getEquipmentInfo(final String productId, final String deviceId,
            HealthEquipmentInfoCallback callback) {
        LogUtil.i(TAG, "getEquipmentInfo");
        // Any null argument returns -1 before the service copy is read, so a caller cannot tell a
        // bad argument from a missing connection by the result alone.
        if (productId == null || deviceId == null || callback == null) {
            LogUtil.e(TAG, "connect: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.getEquipmentInfo(productId, deviceId, callback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "getEquipmentInfo RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * getHistoryData
     *
     * @param productId                   productId
     * @param deviceId                    deviceId
     * @param historyHealthDataCallback historyHealthDataCallback
     * @return int
     */
    public int getHistoryData(final String productId, final String deviceId,
            HealthHistoryDataCallback historyHealthDataCallback) {
        LogUtil.i(TAG, "getHistoryData");
        // The history records are delivered through the callback; the int result only reports
        // whether the request was sent.
        if (productId == null || deviceId == null || historyHealthDataCallback == null) {
            LogUtil.e(TAG, "getHistoryData: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.getHistoryData(productId, deviceId, historyHealthDataCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "getHistoryData RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * getHistoryDataWithCondition
     *
     * @param productId                   productId
     * @param deviceId                    deviceId
     * @param historyHealthDataCallback historyHealthDataCallback
     * @param conditions conditions
     * @return int
     */
    public int getHistoryDataWithCondition(final String productId, final String deviceId,
            HealthHistoryDataCallback historyHealthDataCallback, final String conditions) {
        LogUtil.i(TAG, "getHistoryDataWithCondition");
        // Same checks as getHistoryData; conditions is optional as far as this method is concerned
        // and is forwarded as given.
        if (productId == null || deviceId == null || historyHealthDataCallback == null) {
            LogUtil.e(TAG, "getHistoryDataWithCondition: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            Log.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.getHistoryDataWithCondition(productId, deviceId,
                    historyHealthDataCallback, conditions);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "getHistoryDataWithCondition RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * manageParameter
     *
     * @param productId            productId
     * @param deviceId             deviceId
     * @param sessionId            sessionId
     * @param deviceParamInfo      deviceParamInfo
     * @param healthInfoManageCallback healthInfoManageCallback
     * @return int
     */
    public int manageParameter(final String productId, final String deviceId,
            final String sessionId, DeviceParameter deviceParamInfo,
            HealthInfoManageCallback healthInfoManageCallback) {
        LogUtil.i(TAG, "manageParameter");
        // deviceParamInfo and productId are not checked, so either may reach the service as null.
        if (deviceId == null || sessionId == null || healthInfoManageCallback == null) {
            LogUtil.e(TAG, "manageParameter: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.manageParameter(productId, deviceId, sessionId, deviceParamInfo,
                    healthInfoManageCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "manageParameter RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * manageUser
     *
     * @param productId            productId
     * @param deviceId             deviceId
     * @param sessionId            sessionId
     * @param userInfo             userInfo
     * @param healthInfoManageCallback healthInfoManageCallback
     * @return int
     */
    public int manageUser(final String productId, final String deviceId, final String sessionId,
            UserInfo userInfo, HealthInfoManageCallback healthInfoManageCallback) {
        LogUtil.i(TAG, "manageUser");
        // userInfo and productId are passed through unchecked; deviceId, sessionId and the
        // callback must be non-null.
        if (deviceId == null || sessionId == null || healthInfoManageCallback == null) {
            LogUtil.e(TAG, "manageUser: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.manageUser(productId, deviceId, sessionId, userInfo,
                    healthInfoManageCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "manageUser RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * manageUserList
     *
     * @param productId            productId
     * @param deviceId             deviceId
     * @param sessionId            sessionId
     * @param userInfoList         userInfoList
     * @param healthUserManageCallback healthUserManageCallback
     * @return int
     */
    public int manageUserList(final String productId, final String deviceId,
            final String sessionId, List<ExtUserInfo> userInfoList,
            HealthUserManageCallback healthUserManageCallback) {
        LogUtil.i(TAG, "manageUser");
        // Takes a list of ExtUserInfo and a HealthUserManageCallback; the list itself, including
        // an empty or null list, is forwarded without checks.
        if (deviceId == null || sessionId == null || healthUserManageCallback == null) {
            LogUtil.e(TAG, "manageUser: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            Log.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.manageUserList(productId, deviceId, sessionId, userInfoList,
                    healthUserManageCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "manageUser RemoteException: " + e.getMessage());
            return -1;
        }
    }


    /**
     * registerDeviceStateListener
     *
     * @param productId                  productId
     * @param deviceId                   deviceId
     * @param healthDeviceStateListener healthDeviceStateListener
     * @return int
     */
    public int registerDeviceStateListener(final String productId, final String deviceId,
            HealthDeviceStateListener healthDeviceStateListener) {
        LogUtil.i(TAG, "registerDeviceStateListener");
        // The listener is registered for one productId and deviceId pair;
        // unregisterDeviceStateListener takes that same pair to remove it.
        if (productId == null || deviceId == null || healthDeviceStateListener == null) {
            LogUtil.e(TAG, "connect: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.registerDeviceStateListener(productId, deviceId,
                    healthDeviceStateListener);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "registerDeviceStateListener RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * startMeasure
     *
     * @param productId    productId
     * @param deviceId     deviceId
     * @param healthCallback healthCallback
     * @return int
     */
    public int startMeasure(final String productId, final String deviceId,
            HealthDataCallback healthCallback) {
        LogUtil.i(TAG, "startMeasure");
        // Measurement results arrive through the HealthDataCallback; stopMeasure takes the same
        // callback type.
        if (productId == null || deviceId == null || healthCallback == null) {
            LogUtil.e(TAG, "startMeasure: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.startMeasure(productId, deviceId, healthCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "startMeasure RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * stopMeasure
     *
     * @param productId    productId
     * @param deviceId     deviceId
     * @param healthCallback healthCallback
     * @return int
     */
    public int stopMeasure(final String productId, final String deviceId,
            HealthDataCallback healthCallback) {
        LogUtil.i(TAG, "stopMeasure");
        // Requires the same three non-null arguments as startMeasure.
        if (productId == null || deviceId == null || healthCallback == null) {
            LogUtil.e(TAG, "stopMeasure: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.stopMeasure(productId, deviceId, healthCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "stopMeasure RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * unregisterDeviceStateListener
     *
     * @param productId productId
     * @param deviceId  deviceId
     * @return int
     */
    public int unregisterDeviceStateListener(final String productId, final String deviceId) {
        LogUtil.i(TAG, "unregisterDeviceStateListener");
        // No listener is passed in, so only productId and deviceId are checked.
        if (productId == null || deviceId == null) {
            LogUtil.e(TAG, "connect: invalid param");
            return -1;
        }
        IHealthService healthService = this.mHealthService;
        if (healthService == null) {
            LogUtil.e(TAG, "HealthService is not connected");
            return -1;
        }
        try {
            return healthService.unregisterDeviceStateListener(productId, deviceId);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "unregisterDeviceStateListener RemoteException: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Created once per manager and passed to both bindService and unbindService; Android uses the
     * same object to match the unbind to the bind.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.i(TAG, "onServiceConnected");
            // asInterface wraps the raw binder in the IHealthService interface that every
            // forwarding method calls.
            IHealthService healthService = IHealthService.Stub.asInterface(service);
            // The field is set before linkToDeath, so the service is already usable when the bind
            // callback is told further down.
            mHealthService = healthService;
            // register a DeathRecipient callback to the health service binder Object .
            try {
                // The death recipient clears the field when the service process dies. It does not
                // call healthBindCallback; the caller only hears about the loss through
                // onServiceDisconnected.
                healthService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtil.i(TAG, "binder died");
                        IHealthService healthService = mHealthService;
                        if (healthService != null) {
                            // The recipient unlinks itself from the binder held in the field at
                            // that moment before clearing it, so it will not be called again for
                            // that binder.
                            healthService.asBinder().unlinkToDeath(this, 0);
                            mHealthService = null;
                        }

                    }
                }, 0);
                // The bind callback is told only after linkToDeath succeeds, so a connected report
                // always comes with death monitoring in place.
                if (healthBindCallback != null) {
                    LogUtil.i(TAG, "inform service connection");
                    healthBindCallback.onServiceConnected();
                }
            } catch (RemoteException e) {
                // linkToDeath throws RemoteException when the binder is already dead; the field is
                // cleared and the bind callback is not told, so the caller only learns of it from
                // a later -1 result.
                LogUtil.e(TAG, "occur remote exception when call binder linkToDeath");
                mHealthService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.i(TAG, "onServiceDisconnected");
            // Clearing the field first means any device call made from inside the callback below
            // already sees no connection and returns -1.
            mHealthService = null;
            if (healthBindCallback != null) {
                healthBindCallback.onServiceDisconnected();
            }
        }
    };
}
