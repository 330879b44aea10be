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
         * This string is the interface token. Proxy writes it and onTransact checks it with
         * enforceInterface, so both sides must hold the identical string or every call is
         * rejected.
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
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object to callers in the same process.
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
            // A binder from this process yields the Stub itself, so calls run directly without
            // parceling. Any other binder is wrapped in a Proxy.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof HealthClearCallback) {
                return (HealthClearCallback) iface;
            }

            return new HealthClearCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * In this method the first int holds the transaction code, reply is the incoming request
         * parcel, and obj is the parcel written back. The last int is only passed on to super.
         */
        @Override
        public boolean onTransact(int mRemote, Parcel reply, Parcel obj, int code) throws RemoteException {
            switch (mRemote) {
                case INTERFACE_TRANSACTION: {
                    // A descriptor query carries no token, so it is answered without
                    // enforceInterface.
                    obj.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    reply.enforceInterface(DESCRIPTOR);
                    onSuccess();
                    obj.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailed: {
                    reply.enforceInterface(DESCRIPTOR);
                    // Parcels carry no field names. The read order uniqueID, errorCode, errorMsg
                    // must match the write order in Proxy.onFailed exactly.
                    String uniqueID = reply.readString();
                    int errorCode = reply.readInt();
                    String errorMsg = reply.readString();
                    onFailed(uniqueID, errorCode, errorMsg);
                    obj.writeNoException();
                    return true;
                }
            }

            // Codes not handled above fall back to Binder's default handling.
            return super.onTransact(mRemote, reply, obj, code);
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
                Parcel reply = Parcel.obtain();
                Parcel obj = Parcel.obtain();
                try {
                    reply.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking call. readException rethrows any exception the
                    // remote side wrote into its reply.
                    mRemote.transact(TRANSACTION_onSuccess, reply, obj, 0);
                    obj.readException();
                } finally {
                    // The parcels are recycled in finally so both pooled parcels go back even when
                    // transact or readException throws.
                    obj.recycle();
                    reply.recycle();
                }
            }

            public void onFailed(String uniqueID, int errorCode, String errorMsg) throws RemoteException {
                Parcel reply = Parcel.obtain();
                Parcel obj = Parcel.obtain();
                try {
                    reply.writeInterfaceToken(DESCRIPTOR);
                    reply.writeString(uniqueID);
                    reply.writeInt(errorCode);
                    reply.writeString(errorMsg);
                    mRemote.transact(TRANSACTION_onFailed, reply, obj, 0);
                    obj.readException();
                } finally {
                    obj.recycle();
                    reply.recycle();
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
