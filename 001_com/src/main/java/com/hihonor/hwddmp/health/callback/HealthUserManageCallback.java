/*
 * Defines a Binder callback that reports the outcome of a user-management request, tagged with an
 * id string: either a list of ExtUserInfo records or an error code and message. The Stub is the
 * receiving side, where onTransact reads the arguments out of the incoming Parcel and calls the
 * matching abstract method. The Proxy is the sending side and writes the interface token and
 * arguments in exactly the order onTransact reads them. asInterface chooses between the two, so
 * callers in the same process call the object directly.
 */
package com.hihonor.hwddmp.health.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.hwddmp.health.data.ExtUserInfo;

import java.util.List;

public interface HealthUserManageCallback extends IInterface {

    public static abstract class Stub extends Binder implements HealthUserManageCallback {
        /**
         * The Proxy writes this string as the interface token and enforceInterface checks it in
         * onTransact, so both ends must use the same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.health.callback.HealthUserManageCallback";

        /**
         * These codes are the ones passed to transact() in Proxy and tested in onTransact().
         */
        static final int TRANSACTION_onFailed = 2;

        /**
         * Proxy and onTransact must agree on both codes; swapping them would route success data
         * into the failure reader.
         */
        static final int TRANSACTION_onSuccess = 1;

        private static class Proxy implements HealthUserManageCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.hihonor.hwddmp.health.callback.HealthUserManageCallback
            public void onFailed(String id, int errorCode, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    data.writeInt(errorCode);
                    data.writeString(errorMessage);
                    // Flags of 0 make this a blocking two-way call, and readException then
                    // rethrows any exception the receiving side recorded in the reply.
                    this.mRemote.transact(TRANSACTION_onFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.hwddmp.health.callback.HealthUserManageCallback
            public void onSuccess(String id, List<ExtUserInfo> userInfoList) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    data.writeTypedList(userInfoList);
                    this.mRemote.transact(TRANSACTION_onSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static HealthUserManageCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // When the binder lives in this process, queryLocalInterface returns the Stub itself
            // and no parceling happens; otherwise calls go through a Proxy.
            if (localInterface == null || !(localInterface instanceof HealthUserManageCallback)) {
                return new Proxy(binder);
            }
            return (HealthUserManageCallback) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 goes to onSuccess, code 2 to onFailed, INTERFACE_TRANSACTION answers with the
            // descriptor, and any other code falls through to Binder.
            if (code != TRANSACTION_onSuccess) {
                if (code != TRANSACTION_onFailed) {
                    if (code != Binder.INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read as string, int, string, the same order the Proxy writes them.
                onFailed(data.readString(), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            onSuccess(data.readString(), data.createTypedArrayList(ExtUserInfo.CREATOR));
            reply.writeNoException();
            return true;
        }
    }

    void onFailed(String id, int errorCode, String errorMessage) throws RemoteException;

    void onSuccess(String id, List<ExtUserInfo> userInfoList) throws RemoteException;
}
