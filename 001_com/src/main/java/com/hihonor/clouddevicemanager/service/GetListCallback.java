package com.hihonor.clouddevicemanager.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface GetListCallback extends IInterface {

    void onError(String str) throws RemoteException;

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
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.hihonor.clouddevicemanager.service.GetListCallback");
                    obtain.writeStringList(list);
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.hihonor.clouddevicemanager.service.GetListCallback
            public void onError(String reason) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.hihonor.clouddevicemanager.service.GetListCallback");
                    obtain.writeString(reason);
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
