/*
 * Binds the device monitor service in this app's own package and forwards connect, verify and
 * cloud device list calls to it through its binder interface. The binder arrives in
 * onServiceConnected and is cleared in onServiceDisconnected or unbindDevMonitor, all under one
 * lock. Each forwarding method takes a snapshot of the binder through getService and makes the
 * remote call outside the lock. A call made while no binder is held returns without effect, or
 * null for getNodeIdBydeviceId, and a RemoteException is logged and swallowed. Forwarded calls
 * only take effect after bindDevMonitor has run and the listener has heard of the connection.
 */
package com.hihonor.hwddmp.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.discover.ConnectInfo;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.service.IConnectCallback;
import com.hihonor.hwddmp.service.IDeviceMonitorService;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.List;

/**
 * Client of the device monitor service (DeviceMonitorService): binds it in this package and
 * forwards connect, disconnect, verify and cloud device list calls to it. Calls made while it is
 * not bound are logged and dropped.
 */
public class DeviceManager {
    private static final String TAG = "DeviceManager";

    /**
     * Intent action of the service; bindDevMonitor limits the intent to this app's own package, so
     * only a service in this package is bound.
     */
    private static final String ACTION_NAME = "com.hihonor.hwddmp.DeviceMonitorService";

    private final Context mContext;

    private final ServiceConnectionListener mListener;

    /**
     * Guards mService and isBound between the binding callbacks and the public methods.
     */
    private final Object lock = new Object();

    /**
     * Null until onServiceConnected, and null again after a disconnect or unbind; read only
     * through getService.
     */
    private IDeviceMonitorService mService;

    /**
     * True after bindService returns true, which only means binding has started; unbindDevMonitor
     * uses it to avoid unbinding twice.
     */
    private boolean isBound;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            synchronized (lock) {
                LogUtil.i(TAG, "onServiceConnected: " + componentName);
                mService = IDeviceMonitorService.Stub.asInterface(binder);
            }
            // The listener is called after the lock is released, so the listener code does not run
            // inside it.
            if (mListener != null) {
                mListener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (lock) {
                LogUtil.i(TAG, "onServiceDisconnected");
                // Called when the service process goes away; the binding stays registered, and the
                // system may later call onServiceConnected again.
                mService = null;
            }
            if (mListener != null) {
                mListener.onServiceDisconnected();
            }
        }
    };

    /**
     * Hears the binding of the device monitor service.
     */
    public interface ServiceConnectionListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public DeviceManager(Context context, ServiceConnectionListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Binds the service; the listener hears when it is connected.
     */
    public boolean bindDevMonitor() {
        Intent intent = new Intent(ACTION_NAME);
        // Android refuses implicit service intents, so the package is set here, which also keeps
        // the bind inside this app.
        intent.setPackage(SystemUtils.getSelfPackageName());
        synchronized (lock) {
            // A false result means the service could not be bound, and the listener then hears
            // nothing.
            isBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        LogUtil.i(TAG, "bindDevMonitor: " + isBound);
        return isBound;
    }

    public void unbindDevMonitor() {
        synchronized (lock) {
            if (!isBound) {
                return;
            }
            // State is cleared first, under the lock, so calls racing with this unbind see no
            // service; unbindService itself does not trigger onServiceDisconnected.
            isBound = false;
            mService = null;
        }
        try {
            // unbindService throws IllegalArgumentException when the connection is not registered
            // with the context; that exception is logged rather than passed on.
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "unbindDevMonitor: " + e.getMessage());
        }
    }

    public void connectDevice(String packageName, int requestId, DeviceInfo deviceInfo, IConnectCallback callback) {
        // Every forwarding method follows this pattern: take a snapshot of the binder, return if
        // it is unbound, make the remote call and log any RemoteException.
        IDeviceMonitorService service = getService("connectDevice");
        if (service == null) {
            return;
        }
        try {
            service.connectDevice(packageName, requestId, deviceInfo, callback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "connectDevice: " + e.getMessage());
        }
    }

    public void disconnectDevice(String packageName, ConnectInfo connectInfo) {
        IDeviceMonitorService service = getService("disconnectDevice");
        if (service == null) {
            return;
        }
        try {
            service.disconnectDevice(packageName, connectInfo);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "disconnectDevice: " + e.getMessage());
        }
    }

    /**
     * Verifies (binds) a found device, with a PIN when it needs one and the verify type in extInfo.
     */
    public void verifyDevice(String module, DeviceInfo deviceInfo, String pin, String extInfo,
        VerifyCallback callback) {
        IDeviceMonitorService service = getService("verifyDevice");
        if (service == null) {
            return;
        }
        try {
            // Goes to the service's common verify entry and passes pin and extInfo unchanged.
            service.verifyDeviceCommon(module, deviceInfo, pin, extInfo, callback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "verifyDevice: " + e.getMessage());
        }
    }

    public void deleteCloudDevice(String deviceId) {
        IDeviceMonitorService service = getService("deleteCloudDevice");
        if (service == null) {
            return;
        }
        try {
            service.deleteCloudDevice(deviceId);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "deleteCloudDevice: " + e.getMessage());
        }
    }

    /**
     * The node id of a cloud device id; null when it is not known or the service is not bound.
     */
    public String getNodeIdBydeviceId(String deviceId) {
        IDeviceMonitorService service = getService("getNodeIdBydeviceId");
        if (service == null) {
            return null;
        }
        try {
            // Can still return null when the service returns null for an unknown id.
            return service.getNodeIdBydeviceId(deviceId);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "getNodeIdBydeviceId: " + e.getMessage());
            return null;
        }
    }

    public void initCloudeDevList(String packageName, List<String> devList, boolean isAdd) {
        IDeviceMonitorService service = getService("initCloudeDevList");
        if (service == null) {
            return;
        }
        try {
            service.initCloudeDevList(packageName, devList, isAdd);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "initCloudeDevList: " + e.getMessage());
        }
    }

    public void refreshCloudeDevInfo(String devInfo, boolean isTrustList) {
        IDeviceMonitorService service = getService("refreshCloudeDevInfo");
        if (service == null) {
            return;
        }
        try {
            service.refreshCloudeDevInfo(devInfo, isTrustList);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "refreshCloudeDevInfo: " + e.getMessage());
        }
    }

    public void setDeviceDeleting(String deviceId, boolean isDeleting) {
        IDeviceMonitorService service = getService("setDeviceDeleting");
        if (service == null) {
            return;
        }
        try {
            service.setDeviceDeleting(deviceId, isDeleting);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "setDeviceDeleting: " + e.getMessage());
        }
    }

    /**
     * Returns the binder held at the time of the call. The caller uses it after the lock is
     * released, so a disconnect right afterwards makes that remote call fail with a
     * RemoteException.
     */
    private IDeviceMonitorService getService(String caller) {
        synchronized (lock) {
            if (mService == null) {
                LogUtil.e(TAG, caller + ": service not bound");
            }
            return mService;
        }
    }
}
