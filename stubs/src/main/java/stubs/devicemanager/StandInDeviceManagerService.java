package stubs.devicemanager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device-manager service, another program that the client SDK
 * com.hihonor.devicemanager.DeviceManager2 binds (action
 * "com.hihonor.devicemanager.CLOUD_DEVICE_MANAGER_SERVICE", interface token
 * "com.hihonor.devicemanager.device.IDeviceManager"). It speaks the SDK's binder transactions and
 * manages no devices of its own: the device list is empty, there is no local device, watchers and
 * proxy registrations are kept and answered. A test or run declares it for the action (for
 * example with Robolectric's ShadowPackageManager).
 */
public class StandInDeviceManagerService extends Service {
    public static final String ACTION = "com.hihonor.devicemanager.CLOUD_DEVICE_MANAGER_SERVICE";

    static final String DESCRIPTOR = "com.hihonor.devicemanager.device.IDeviceManager";

    /**
     * The service version this stand-in reports to the SDK.
     */
    static final int SERVICE_VERSION = 1;

    private static final int GET_DEVICES = 2;
    private static final int UPDATE_DEVICE = 5;
    private static final int WATCH_DEVICE = 7;
    private static final int UNWATCH_DEVICE = 8;
    private static final int GET_PROPERTY = 11;
    private static final int GET_LOCAL_DEVICE = 13;
    private static final int SEND_BUNDLE = 14;
    private static final int REGISTER_PROXY = 21;
    private static final int UNREGISTER_PROXY = 22;

    /**
     * Transaction the SDK's register callback binder (TaskHandler) takes for a success.
     */
    private static final int PROXY_RESULT_SUCCESS = 1;

    /**
     * Watcher binders by client name, proxy devices by id.
     */
    final Map<String, IBinder> watchers = new ConcurrentHashMap<>();
    final Map<String, Boolean> proxies = new ConcurrentHashMap<>();

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < GET_DEVICES || code > UNREGISTER_PROXY) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case GET_DEVICES:
                    reply.writeNoException();
                    reply.writeInt(0); // an empty typed list
                    return true;
                case GET_LOCAL_DEVICE:
                case UPDATE_DEVICE:
                case GET_PROPERTY:
                    reply.writeNoException();
                    reply.writeInt(0); // nothing written back
                    return true;
                case SEND_BUNDLE:
                    return sendBundle(data, reply);
                case WATCH_DEVICE:
                case UNWATCH_DEVICE:
                    return watch(code == WATCH_DEVICE, data, reply);
                default:
                    return registerProxy(code == REGISTER_PROXY, data, reply);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Answers the SDK's bundle queries in place: service version, whether the service is usable
     * and the udid of a node (the node id itself here).
     */
    private boolean sendBundle(Parcel data, Parcel reply) {
        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        bundle.setClassLoader(getClassLoader());
        Bundle version = bundle.getBundle("serviceVersionKey");
        if (version != null) {
            version.putInt("serviceVersionValue", SERVICE_VERSION);
        }
        if (bundle.containsKey("checkServiceUsableKey")) {
            bundle.putBoolean("checkServiceUsableKey", true);
        }
        Bundle udid = bundle.getBundle("getUdid");
        if (udid != null) {
            udid.putString("udid", udid.getString("nodeId"));
        }
        reply.writeNoException();
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
        return true;
    }

    /**
     * Watch and unwatch requests carry the client's name, a watch id, the watcher binder and
     * flags; watchers are kept by client name.
     */
    private boolean watch(boolean add, Parcel data, Parcel reply) {
        if (data.readInt() != 0) {
            String clientName = data.readString();
            data.readString();
            IBinder watcher = data.readStrongBinder();
            if (clientName != null) {
                if (add && watcher != null) {
                    watchers.put(clientName, watcher);
                } else if (!add) {
                    watchers.remove(clientName);
                }
            }
        }
        reply.writeNoException();
        return true;
    }

    /**
     * A proxy request carries the device id and the binder the result goes to.
     */
    private boolean registerProxy(boolean register, Parcel data, Parcel reply) throws RemoteException {
        String deviceId = null;
        IBinder callback = null;
        if (data.readInt() != 0) {
            deviceId = data.readString();
            callback = data.readStrongBinder();
        }
        if (deviceId != null) {
            if (register) {
                proxies.put(deviceId, Boolean.TRUE);
            } else {
                proxies.remove(deviceId);
            }
        }
        reply.writeNoException();
        if (callback != null) {
            Parcel result = Parcel.obtain();
            try {
                callback.transact(PROXY_RESULT_SUCCESS, result, null, IBinder.FLAG_ONEWAY);
            } finally {
                result.recycle();
            }
        }
        return true;
    }
}
