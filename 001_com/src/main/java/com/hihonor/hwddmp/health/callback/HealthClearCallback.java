/*
 * Carries the outcome of a history-clearing request across a Binder connection between processes.
 * The receiving side subclasses Stub, whose onTransact decodes each incoming transaction and calls
 * onSuccess or onFailed. The sending side obtains a Proxy from asInterface, which packs the same
 * calls into Parcels and transacts them on the remote binder. Both sides depend on the same
 * descriptor, transaction numbers and field order, so a change to any of them must be made to Stub
 * and Proxy together.
 */
package com.hihonor.hwddmp.health.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 清除历史数据执行结果回调对象
 */
public interface HealthClearCallback extends IInterface {
    /**
     * Binder 端实现，分发远程调用
     */
    public static abstract class Stub extends Binder implements HealthClearCallback {
        /**
         * Proxy writes this as the interface token and Stub checks it with enforceInterface, so a
         * parcel stamped with any other string is rejected before its fields are read.
         */
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.health.callback.HealthClearCallback";

        /**
         * onSuccess
         */
        static final int TRANSACTION_onSuccess = 1;

        /**
         * onFailed
         */
        static final int TRANSACTION_onFailed = 2;

        /**
         * Cretaes a new Stub object
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return the object
            // itself, which is how asInterface avoids a proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 由 IBinder 返回 HealthClearCallback 对象
         *
         * @param obj binder 对象
         * @return 本地对象或远程代理，obj 为 null 时返回 null
         */
        public static HealthClearCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof HealthClearCallback) {
                return (HealthClearCallback) iface;
            }

            // Only reached when no matching local object is found for the binder, so every call on
            // the result goes through transact.
            return new HealthClearCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * In this method the first int holds the transaction code, data is the incoming request
         * parcel, and reply is the parcel written back. The last int is only passed on to super.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read string, int, string, mirroring the write order in
                    // Proxy.onFailed; changing the order on either side alone would misread the
                    // parcel.
                    String uniqueID = data.readString();
                    int errorCode = data.readInt();
                    String errorMsg = data.readString();
                    onFailed(uniqueID, errorCode, errorMsg);
                    reply.writeNoException();
                    return true;
                }
            }

            // Any code not handled above falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements HealthClearCallback {
            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: the caller blocks until the remote
                    // onTransact finishes, and readException then rethrows any exception the
                    // remote side wrote in place of writeNoException.
                    mRemote.transact(TRANSACTION_onSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact throws, returning them to the
                    // pool, and they must not be touched afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFailed(String uniqueID, int errorCode, String errorMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uniqueID);
                    data.writeInt(errorCode);
                    data.writeString(errorMsg);
                    mRemote.transact(TRANSACTION_onFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * 操作成功回调函数
     *
     * @throws RemoteException 异常抛出
     */
    public void onSuccess() throws RemoteException;

    /**
     * 操作失败回调函数
     *
     * @param uniqueID id
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     * @throws RemoteException 异常抛出
     */
    public void onFailed(String uniqueID, int errorCode, String errorMsg) throws RemoteException;
}
