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
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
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
