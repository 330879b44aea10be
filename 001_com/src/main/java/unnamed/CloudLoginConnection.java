/*
 * Keeps a CloudLoginConnector's binding state in step with the cloud login service's lifecycle. On
 * connect it takes the owner's lock, marks the owner bound, turns the binder into the service
 * interface, and notifies the owner's listener only after unlocking. Binding death, a null binding
 * and a disconnect all follow one order: the listener is notified first, then bound and the
 * service reference are cleared under the lock.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.hihonor.clouddevicemanager.service.ICloudLoginService;

final class CloudLoginConnection implements ServiceConnection {
    final CloudLoginConnector owner;

    CloudLoginConnection(CloudLoginConnector owner) {
        this.owner = owner;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        Log.e("CloudDeviceManager", componentName + " Service onBindingDied");
        CloudLoginConnector owner = this.owner;
        if (owner.listener != null) {
            owner.listener.onServiceDisconnected();
        }
        // The lock covers bound and loginService together, so code holding it never sees one
        // cleared without the other.
        owner.lock.lock();
        try {
            owner.bound = false;
            owner.loginService = null;
        } finally {
            owner.lock.unlock();
        }
    }

    @Override
    public final void onNullBinding(ComponentName componentName) {
        Log.e("CloudDeviceManager", componentName + " Service onNullBinding");
        CloudLoginConnector owner = this.owner;
        if (owner.listener != null) {
            owner.listener.onServiceDisconnected();
        }
        owner.lock.lock();
        try {
            owner.bound = false;
            owner.loginService = null;
        } finally {
            owner.lock.unlock();
        }
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        Log.i("CloudDeviceManager", "CloudLoginService onServiceConnected");
        CloudLoginConnector owner = this.owner;
        owner.lock.lock();
        try {
            owner.bound = true;
            // asInterface gives null for a null binder. In that case the method returns from
            // inside the try: the finally still unlocks, bound stays true, and the listener is not
            // told about a connection.
            owner.loginService = ICloudLoginService.Stub.asInterface(service);

            if (owner.loginService == null) {
                Log.e("CloudDeviceManager", "onServiceConnected cloudLoginService null");
                return;
            }
        } finally {
            owner.lock.unlock();
        }
        // The listener is notified only after the lock is released.
        if (owner.listener != null) {
            owner.listener.onServiceConnected();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Log.i("CloudDeviceManager", "CloudLoginService onServiceDisconnected");
        CloudLoginConnector owner = this.owner;
        if (owner.listener != null) {
            owner.listener.onServiceDisconnected();
        }
        owner.lock.lock();
        try {
            owner.bound = false;
            owner.loginService = null;
        } finally {
            owner.lock.unlock();
        }
    }
}
