/*
 * Defines a one-method Binder callback that delivers a single result string, which the login
 * service's requests use to answer their callers. Stub sends transaction 1 to onRequestResult
 * after checking the token, and Proxy sends that same code with the token and the string.
 */
package com.hihonor.clouddevicemanager.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRequestCallback extends IInterface {

    /**
     * Callback the request result
     *
     * @param requestResult the request data
     */
    void onRequestResult(String requestResult) throws RemoteException;

    abstract class Stub extends Binder implements IRequestCallback {
        public Stub() {
            // This descriptor is the token both sides write and check. It differs from the
            // interface's own name, so peers must use this exact string.
            attachInterface(this, "com.hihonor.clouddevicemanager.service.RequestCallback");
        }

        public static IRequestCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.hihonor.clouddevicemanager.service.RequestCallback");
            // Wraps a binder from another process in a Proxy; a local Stub is returned directly.
            if (iin == null || !(iin instanceof IRequestCallback)) {
                return new Proxy(obj);
            }
            return (IRequestCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Reads the result string, which may be null, and hands it to the implementation.
                case 1:
                    data.enforceInterface("com.hihonor.clouddevicemanager.service.RequestCallback");
                    onRequestResult(data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.hihonor.clouddevicemanager.service.RequestCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IRequestCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.hihonor.clouddevicemanager.service.IRequestCallback
            public final void onRequestResult(String requestResult) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.RequestCallback");
                    _data.writeString(requestResult);
                    // Code 1 with flags 0 blocks until the receiving stub returns. readException
                    // rethrows any failure it reported, and finally recycles both pooled parcels.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
