/*
 * Binder interface with one method, onUpdate. Stub registers itself under the interface
 * descriptor, so a local lookup with that descriptor returns the object itself. onTransact answers
 * the descriptor query and maps transaction code 1 to onUpdate. Any other code goes to Binder's
 * default handling.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceUpdateCallback extends IInterface {
    void onUpdate() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IDeviceUpdateCallback{
        public Stub() {
            attachInterface(this, "com.hihonor.devicemanager.callback.IDeviceUpdateCallback");
        }

        // Return the binder of the current Binder object
        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.hihonor.devicemanager.callback.IDeviceUpdateCallback");
                    return true;
                case 1:
                    // Rejects a parcel whose interface token does not match the descriptor before
                    // anything is read.
                    data.enforceInterface("com.hihonor.devicemanager.callback.IDeviceUpdateCallback");
                    // The caller's map is read but not kept, because onUpdate takes no arguments.
                    data.readHashMap(getClass().getClassLoader());
                    onUpdate();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
