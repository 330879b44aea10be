/*
 * Defines the three notifications a resource service sends to a client about a download (progress,
 * final result and state change) together with their Binder plumbing. Stub is the receiving side:
 * onTransact reads the arguments back in the order Proxy wrote them and calls the matching
 * abstract method. Proxy is the sending side, and every call it makes is one-way, so the sender
 * does not wait and gets no return value. asInterface hands back the local object directly when
 * the binder is in the same process, and otherwise wraps it in a Proxy.
 */
package com.hihonor.hwddmp.resourcemanage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResourceCallback extends IInterface {
    void onProcess(int downloadId, int totalBytes, int writtenBytes) throws RemoteException;

    void onResult(int downloadId, int result) throws RemoteException;

    void onState(DownloadInfo downloadInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements IResourceCallback {
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.resourcemanage.IResourceCallback";
        /**
         * These codes are the only link between Stub and Proxy. Changing a value on one side
         * without the other would send a call to the wrong method.
         */
        static final int TRANSACTION_onProcess = 2;
        static final int TRANSACTION_onResult = 3;
        static final int TRANSACTION_onState = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder whose local interface is missing or of another type
         * is treated as remote.
         */
        public static IResourceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IResourceCallback)) {
                return new Proxy(obj);
            }
            return (IResourceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Every known code checks the interface token first. IBinder.INTERFACE_TRANSACTION is
         * answered with the descriptor. Other codes fall through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onState) {
                if (code != TRANSACTION_onProcess) {
                    if (code != TRANSACTION_onResult) {
                        if (code != INTERFACE_TRANSACTION) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    // No reply is written for the three callbacks, because Proxy sends them
                    // one-way with a null reply parcel.
                    onResult(data.readInt(), data.readInt());
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read as downloadId, totalBytes, writtenBytes, the same order
                // Proxy.onProcess writes them.
                onProcess(data.readInt(), data.readInt(), data.readInt());
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // A leading nonzero int means a DownloadInfo follows. Zero means the sender passed
            // null, and onState receives null.
            onState(data.readInt() != 0 ? DownloadInfo.CREATOR.createFromParcel(data) : null);
            return true;
        }

        private static class Proxy implements IResourceCallback {
            /**
             * The remote binder that every call is sent through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onProcess(int downloadId, int totalBytes, int writtenBytes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(downloadId);
                    _data.writeInt(totalBytes);
                    _data.writeInt(writtenBytes);
                    // FLAG_ONEWAY makes transact return without waiting, and there is no reply
                    // parcel. An exception inside the receiver never reaches this caller.
                    this.mRemote.transact(Stub.TRANSACTION_onProcess, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onResult(int downloadId, int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(downloadId);
                    _data.writeInt(result);
                    this.mRemote.transact(Stub.TRANSACTION_onResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * A null info is encoded as a single 0 marker with no DownloadInfo body, which Stub
             * decodes back to null.
             */
            public void onState(DownloadInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        // Writes the download id and the JSON-packed fields, which
                        // DownloadInfo.CREATOR reads back on the receiving side.
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_onState, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
