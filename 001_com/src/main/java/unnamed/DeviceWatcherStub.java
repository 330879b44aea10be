/*
 * Receives device-change notifications over Binder for the device watcher interface and hands each
 * non-null one to a new thread running a DeviceChangeTask with kind 0.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.devicemanager.notification.DeviceChangeNotification;

/**
 * DeviceWatcher stub
 */
public abstract class DeviceWatcherStub extends Binder implements IInterface {
    public DeviceWatcherStub() {
        // Registering the descriptor lets queryLocalInterface return this object to same-process
        // callers.
        attachInterface(this, "com.hihonor.devicemanager.device.IDeviceWatcher");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            data.enforceInterface("com.hihonor.devicemanager.device.IDeviceWatcher");
            // A leading zero int marks an absent notification; otherwise the notification is
            // unparceled from the rest of data.
            DeviceChangeNotification deviceChangeNotification = data.readInt() != 0
                    ? DeviceChangeNotification.CREATOR.createFromParcel(data)
                    : null;
            // Subclasses must be ObserverStub instances, or this cast throws before the reply is
            // written.
            DeviceObserverHub.ObserverStub observerStub = (DeviceObserverHub.ObserverStub) this;
            if (deviceChangeNotification == null) {
                DeviceManagerSdkLog.info("Watcher", "notification is null, no need to notify.");
            } else {
                // Dispatch runs on its own thread, so the binder call returns without waiting for
                // the handlers.
                new Thread(new DeviceChangeTask(0, observerStub, deviceChangeNotification)).start();
            }
            reply.writeNoException();
            return true;
        } else if (code != 1598968902) {
            return super.onTransact(code, data, reply, flags);
        } else {
            reply.writeString("com.hihonor.devicemanager.device.IDeviceWatcher");
            return true;
        }
    }
}
