/*
 * Defines a Binder callback with two methods that delivers either a list of strings or an error
 * string, following the standard AIDL pattern. Stub is the receiving side: its onTransact unpacks
 * the parcels and calls the implementation. StubProxy is the sending side and packs the arguments
 * into parcels. Transaction code 1 means onListReceived and 2 means onError. Both sides write or
 * check the same descriptor string, so the codes and the descriptor must stay identical on each
 * end.
 */
package com.hihonor.clouddevicemanager.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface GetListCallback extends IInterface {

    void onError(String reason) throws RemoteException;

    void onListReceived(List<String> list) throws RemoteException;

    public static abstract class Stub extends Binder implements GetListCallback {
        /**
         * Registers this object under the descriptor, so that asInterface in the same process can
         * hand it back directly.
         */
        public Stub() {
            attachInterface(this, "com.hihonor.clouddevicemanager.service.GetListCallback");
        }

        /**
         * Returns null for a null binder and the local object when the binder lives in this
         * process. Otherwise it wraps the binder in a StubProxy that marshals each call across
         * processes.
         */
        public static GetListCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.hihonor.clouddevicemanager.service.GetListCallback");
            if (iInterface == null || !(iInterface instanceof GetListCallback)) {
                return new StubProxy(obj);
            }
            return (GetListCallback) iInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws if the parcel's token does not match the descriptor,
                    // before the implementation runs.
                    data.enforceInterface("com.hihonor.clouddevicemanager.service.GetListCallback");
                    onListReceived(data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.hihonor.clouddevicemanager.service.GetListCallback");
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query. Any code other than 1, 2 and this one
                // falls through to Binder's default handling.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.hihonor.clouddevicemanager.service.GetListCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class StubProxy implements GetListCallback {
            private IBinder remote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            StubProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // com.hihonor.clouddevicemanager.service.GetListCallback
            public void onListReceived(List<String> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.GetListCallback");
                    data.writeStringList(list);
                    // Flag 0 makes the call synchronous: it blocks until the remote onTransact
                    // returns, and readException then rethrows any exception the remote side wrote
                    // into the reply.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are recycled in finally, even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.clouddevicemanager.service.GetListCallback
            public void onError(String reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.GetListCallback");
                    data.writeString(reason);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
