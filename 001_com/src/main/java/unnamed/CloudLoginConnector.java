/*
 * Binds to a remote cloud login service and forwards device operations to it. The constructor
 * builds a CloudLoginConnection around this instance, and bindService hands that connection to
 * Context.bindService. configDevice and updateProtocolConfig use loginService only when it is set
 * and otherwise report the service as not ready. unbindService clears loginService and bound, so
 * calls made after it take the not-ready path.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.hihonor.clouddevicemanager.dfx.FaultType;
import com.hihonor.clouddevicemanager.service.ICloudLoginService;
import com.hihonor.clouddevicemanager.service.IOperationCallback;

import java.util.concurrent.locks.ReentrantLock;

public final class CloudLoginConnector {
    private Context context;
    private ServiceConnection connection;
    /**
     * Told of connection changes; bindService also calls onServiceDisconnected when the bind
     * request is refused.
     */
    LoginServiceListener listener;
    ICloudLoginService loginService;
    /**
     * Guards loginService and bound in bindService, configDevice and unbindService.
     */
    final ReentrantLock lock = new ReentrantLock();
    boolean bound = false;

    public interface LoginServiceListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public CloudLoginConnector(Context context, LoginServiceListener loginServiceListener) {
        this.context = context;
        this.listener = loginServiceListener;
        this.connection = new CloudLoginConnection(this);
    }

    /**
     * Reports a FaultType as code and message through the remote callback's onFailure. A
     * RemoteException from that call is only logged, so reporting a failure never throws to its
     * caller.
     */
    private static void notifyFailure(IOperationCallback callback, FaultType faultType) {
        try {
            callback.onFailure(faultType.getErrorCode(), faultType.getErrorMessage());
        } catch (RemoteException e) {
            CommonHelpers.logException(e, new StringBuilder("notifyOperationFail: Exception: "), "CloudDeviceManager");
        }
    }

    public final void bindService() throws IllegalArgumentException {
        if (this.context == null) {
            Log.e("CloudDeviceManager", "bindLoginService context null");
            throw new IllegalArgumentException("bindLoginService context null");
        }
        Intent intent = new Intent("com.hihonor.iconnect.CloudLoginService");
        // Setting the package makes the intent explicit, which Android requires for bindService.
        intent.setPackage(AppIdentityUtils.getAppPackage(this.context));
        intent.putExtra("envValue", 1);
        intent.putExtra("countryCode", "CN");
        intent.putExtra("appChannel", 1);
        intent.putExtra("loadStrategy", 4);
        // A true result only means the bind request was accepted.
        if (this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
            return;
        }
        // On a refused bind the listener is told and the state is cleared. With no listener, the
        // fields are left as they were.
        if (this.listener != null) {
            Log.e("CloudDeviceManager", "bind LoginService fail");
            this.listener.onServiceDisconnected();
            ReentrantLock reentrantLock = this.lock;
            reentrantLock.lock();
            try {
                this.bound = false;
                this.loginService = null;
            } finally {
                reentrantLock.unlock();
            }
        }
    }

    public final void configDevice(String devId, String opKey, IOperationCallback callback) {
        Log.i("CloudDeviceManager", "enter ConfigDevice");
        try {
            Log.e("CloudDeviceManager", " getLoginService");
            ReentrantLock reentrantLock = this.lock;
            reentrantLock.lock();
            // The service reference is copied under the lock and the remote call is made after
            // unlocking, so the lock is never held across the IPC.
            ICloudLoginService service = null;
            try {
                service = this.loginService;
            } finally {
                reentrantLock.unlock();
            }
            // If the service is unbound or not yet connected, the callback gets
            // CLOUD_LOGIN_SERVICE_NOT_READY_FAULT instead of an exception.
            if (service == null) {
                Log.e("CloudDeviceManager", "ConfigDevice: not ready!");
                notifyFailure(callback, FaultType.CLOUD_LOGIN_SERVICE_NOT_READY_FAULT);
                return;
            }
            service.startOperation("HONOR_PRINT_ASSISTANT", devId, opKey, 1, callback);
        } catch (RemoteException e) {
            // A RemoteException from startOperation is logged and reported as
            // REMOTE_EXCEPTION_FAULT on the same callback.
            CommonHelpers.logException(e, new StringBuilder("ConfigDevice: Exception: "), "CloudDeviceManager");
            notifyFailure(callback, FaultType.REMOTE_EXCEPTION_FAULT);
        }
    }

    public final void unbindService() {
        Log.i("CloudDeviceManager", "unbindLoginService");
        if (this.context == null) {
            Log.e("CloudDeviceManager", "unbindLoginService context null");
            return;
        }
        if (!this.bound) {
            Log.w("CloudDeviceManager", "Service bound fail, cannot unbind");
            return;
        }
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            this.loginService = null;
            // Context.unbindService throws IllegalArgumentException for a connection it does not
            // hold. That exception is logged, and the finally block still clears bound.
            this.context.unbindService(this.connection);
        } catch (IllegalArgumentException e) {
            Log.e("CloudDeviceManager", "unbindLoginService illegal argument exception" + e.getLocalizedMessage());
        } finally {
            this.bound = false;
            reentrantLock.unlock();
        }
    }

    @WorkerThread
    public final boolean updateProtocolConfig() {
        // Returns the remote isLoggedIn result. False also covers the not-ready and
        // RemoteException cases, so callers cannot tell these apart.
        ICloudLoginService service = this.loginService;
        if (service == null) {
            Log.e("CloudDeviceManager", "updateProtocolConfig: not ready");
            return false;
        }
        try {
            return service.isLoggedIn();
        } catch (RemoteException e) {
            CommonHelpers.logException(e, new StringBuilder("updateProtocolConfig: error"), "CloudDeviceManager");
            return false;
        }
    }
}
