/*
 * Binds to a system service found by its action and keeps the resulting IBinder for one registered
 * callback. bind stores the callback and resolves the action to a component whose app carries
 * FLAG_SYSTEM. It then adds the environment flag, country code and caller's package name as extras
 * and requests the bind with auto-create. The ServiceConnection stores the binder and reports
 * connects and disconnects to the callback. unbind releases the connection and clears both binder
 * and callback; binder and callback are read and written only while holding lock.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * describe: 远端服务连接器
 */
public final class RemoteServiceConnector {

    private static final String TAG = "RmtSvcConn";

    private final Context context;

    private final String packageName;

    private final int envFlag;

    private final String countryCode;

    private ConnectionCallback2 listener;

    /**
     * Guards binder and listener so the connection callbacks and bind and unbind always see them
     * as a consistent pair.
     */
    private final Object lock = new Object();

    private IBinder binder;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder paramIBinder) {
            DeviceManagerSdkLog.info(TAG, "service connected");
            synchronized (lock) {
                // The callback runs while lock is held, so bind and unbind on other threads wait
                // until it returns.
                binder = paramIBinder;
                if (listener != null) {
                    listener.onConnected(binder);
                }
            }
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            synchronized (lock) {
                // A disconnect is reported only if a binder was stored; a repeat disconnect, or
                // one after unbind cleared the binder, stays silent.
                if (binder != null) {
                    binder = null;
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                    DeviceManagerSdkLog.error(TAG, "Connection to data service is disconnected unexpectedly.");
                }
            }
        }
    };

    /**
     * describe: ServiceConnection的数据下发接口
     */
    public interface ConnectionCallback2 {

        void onConnected(IBinder iBinder);

        void onDisconnected();
    }

    /**
     * envFlag stays 1; it and the caller's country code go out as extras on every bind. No package
     * is named: the service is found by its action.
     */
    public RemoteServiceConnector(Context context, String countryCode) {
        this.context = context;
        this.packageName = null;
        envFlag = 1;
        this.countryCode = countryCode;
        binder = null;
    }

    public final void unbind() {
        // unbindService throws IllegalArgumentException when this connection is not bound, for
        // example after a failed bind or on a second unbind. The exception is logged and the state
        // below is still cleared.
        try {
            context.unbindService(this.connection);
        } catch (IllegalArgumentException e) {
            DeviceManagerSdkLog.info(TAG, "unbind service catch an exception");
        }
        synchronized (lock) {
            // With listener cleared, no later connection callback reaches the old caller.
            binder = null;
            listener = null;
        }
    }

    public final boolean bind(ConnectionCallback2 connectionCallback) {
        Context ctx = context;
        if (ctx == null) {
            DeviceManagerSdkLog.error(TAG, "open, context is null.");
            return false;
        }
        // Stored before the service is resolved, so even when bind returns false the callback
        // stays registered until unbind or the next bind replaces it.
        synchronized (lock) {
            this.listener = connectionCallback;
        }
        String servicePackage = packageName;
        if (TextUtils.equals("outDevice", "inDevice") && (servicePackage == null || servicePackage.isEmpty())) {
            servicePackage = DeviceManagerPackageUtils.getServicePackageName(ctx, false);
        }
        PackageManager packageManager = ctx.getPackageManager();
        Intent intent = null;
        if (packageManager != null) {
            intent = new Intent("com.hihonor.devicemanager.CLOUD_DEVICE_MANAGER_SERVICE");
            intent.setPackage(servicePackage);
            // MATCH_SYSTEM_ONLY limits the query to system apps, and the FLAG_SYSTEM test rejects
            // any other match. With no accepted match, intent becomes null and bind returns false.
            ResolveInfo resolveService = packageManager.resolveService(intent, PackageManager.MATCH_ALL | PackageManager.MATCH_SYSTEM_ONLY);
            if (resolveService != null
                    && (resolveService.serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                ServiceInfo serviceInfo = resolveService.serviceInfo;
                // Making the intent explicit binds exactly the component that passed the check.
                intent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
            } else {
                intent = null;
            }
        }
        if (intent == null) {
            DeviceManagerSdkLog.error(TAG, "Failed to find the target service.");
            return false;
        }
        DeviceManagerSdkLog.info(TAG, context.getPackageName() + ",bind service:" + intent.getComponent().toString());
        try {
            String cloudAccountInfo = "";
            if (!TextUtils.isEmpty(cloudAccountInfo)) {
                intent.putExtra("accountInfo", cloudAccountInfo);
            }
            intent.putExtra("envFlag", this.envFlag);
            intent.putExtra("countryCode", this.countryCode);
            intent.putExtra("pkgName", context.getPackageName());
            // True means only that the request was accepted; the binder arrives later through
            // onServiceConnected. A false result, or a RuntimeException such as SecurityException,
            // makes bind return false.
            if (context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            DeviceManagerSdkLog.error(TAG, "Failed to bind to the target service.");
            return false;
        } catch (RuntimeException e) {
            DeviceManagerSdkLog.error(TAG, "Failed to bind service, error: " + e.getMessage());
            return false;
        }
    }
}
