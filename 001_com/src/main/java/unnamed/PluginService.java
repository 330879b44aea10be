package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the plugin service; each proxy call is one synchronous transaction selected
 * by an int code.
 */
public interface PluginService extends IInterface {
    IBinder getDefaultBinder() throws RemoteException;
    String getPluginName(int i) throws RemoteException;
    String getPluginStatus(int i) throws RemoteException;
    IBinder openPluginBinder(int i) throws RemoteException;

    public static abstract class Stub extends Binder implements PluginService {
        public static final int DEFAULT_FLAGS = 0;

        /**
         * Returns null for a null binder, the local object when it lives in this process, and
         * otherwise a proxy.
         */
        public static PluginService asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This descriptor must match the token the proxy writes, or the remote side rejects
            // the call.
            IInterface iInterfaceQueryLocalInterface = obj.queryLocalInterface("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof PluginService)) {
                return new Proxy(obj);
            }
            return (PluginService) iInterfaceQueryLocalInterface;
        }

        private static final class Proxy implements PluginService {
            private IBinder remote;

            Proxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getPluginName(int i) throws RemoteException {
                // Both parcels are recycled in finally, even when transact or readException
                // throws.
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    // Writes the interface token, then the index; the remote side must read them
                    // in this order.
                    parcelObtain.writeInterfaceToken("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
                    parcelObtain.writeInt(i);
                    // Code 5 selects getPluginName; codes must stay in step with the remote
                    // implementation.
                    if (!this.remote.transact(5, parcelObtain, parcelObtain2, 0)) {
                        int i2 = DEFAULT_FLAGS;
                    }
                    // readException rethrows any exception the remote side wrote, before the
                    // result is read.
                    parcelObtain2.readException();
                    return parcelObtain2.readString();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override
            public String getPluginStatus(int i) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
                    parcelObtain.writeInt(i);
                    // Code 4 selects getPluginStatus.
                    if (!this.remote.transact(4, parcelObtain, parcelObtain2, 0)) {
                        int i2 = DEFAULT_FLAGS;
                    }
                    parcelObtain2.readException();
                    return parcelObtain2.readString();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override
            public IBinder openPluginBinder(int i) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
                    parcelObtain.writeInt(i);
                    // Code 1 selects openPluginBinder; the reply carries a strong binder, which
                    // may be null.
                    if (!this.remote.transact(1, parcelObtain, parcelObtain2, 0)) {
                        int i2 = DEFAULT_FLAGS;
                    }
                    parcelObtain2.readException();
                    return parcelObtain2.readStrongBinder();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }

            @Override
            public IBinder getDefaultBinder() throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("com.hihonor.aipluginengine.pdk.pluginservice.IPluginService");
                    // Code 2 sends nothing beyond the interface token.
                    if (!this.remote.transact(2, parcelObtain, parcelObtain2, 0)) {
                        int i = DEFAULT_FLAGS;
                    }
                    parcelObtain2.readException();
                    return parcelObtain2.readStrongBinder();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }
        }
    }
}
