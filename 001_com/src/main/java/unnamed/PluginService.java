/*
 * Client side of a Binder interface to a plugin service, following the standard AIDL stub and
 * proxy pattern. Stub.asInterface returns the local implementation when the binder lives in this
 * process and otherwise wraps the binder in a Proxy. Each Proxy method writes the interface
 * descriptor and, except for getDefaultBinder, a model id into a Parcel, and sends it with a fixed
 * transaction code. It then rethrows any exception carried in the reply and reads a string or
 * binder result. The codes used are 1 for openPluginBinder, 2 for getDefaultBinder, 4 for
 * getPluginStatus and 5 for getPluginName.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PluginService extends IInterface {
    IBinder getDefaultBinder() throws RemoteException;
    String getPluginName(int modelId) throws RemoteException;
    String getPluginStatus(int modelId) throws RemoteException;
    IBinder openPluginBinder(int modelId) throws RemoteException;

    public static abstract class Stub extends Binder implements PluginService {
        public static final int DEFAULT_FLAGS = 0;

        public static PluginService asInterface(final IBinder binder) {
            // A null binder yields null rather than a proxy.
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
            // queryLocalInterface finds an object only when this process registered one under the
            // descriptor; anything else goes over IPC through a Proxy.
            if (localInterface == null || !(localInterface instanceof PluginService)) {
                return new Proxy(binder);
            }
            return (PluginService) localInterface;
        }

        private static final class Proxy implements PluginService {
            /**
             * Every call goes through this binder, and asBinder returns it.
             */
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getPluginName(int modelId) throws RemoteException {
                // Both parcels come from the platform pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Writes the interface token, then the model id; the remote side must read them
                    // in this order.
                    data.writeInterfaceToken("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
                    data.writeInt(modelId);
                    // Flag 0 makes this a blocking two-way call. Code 5 must match the number the
                    // service assigns to getPluginName.
                    if (!this.remote.transact(5, data, reply, 0)) {
                        int i2 = DEFAULT_FLAGS;
                    }
                    // readException rethrows any exception the remote side wrote, before the
                    // result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPluginStatus(int modelId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
                    data.writeInt(modelId);
                    if (!this.remote.transact(4, data, reply, 0)) {
                        int i2 = DEFAULT_FLAGS;
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder openPluginBinder(int modelId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
                    data.writeInt(modelId);
                    // The reply carries a binder instead of a string; readStrongBinder yields null
                    // if the service wrote none.
                    if (!this.remote.transact(1, data, reply, 0)) {
                        int i2 = DEFAULT_FLAGS;
                    }
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder getDefaultBinder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Only the descriptor is written, because this call takes no model id.
                    data.writeInterfaceToken("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
                    if (!this.remote.transact(2, data, reply, 0)) {
                        int i = DEFAULT_FLAGS;
                    }
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
