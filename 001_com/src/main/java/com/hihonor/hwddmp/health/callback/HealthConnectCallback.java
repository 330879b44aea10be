/*
 * Reports whether a connection attempt succeeded, over Binder, so the party that connects and the
 * party waiting for the result may live in different processes. Stub turns incoming transactions
 * into onSuccess or onFailed calls on the local implementation. Proxy turns those same calls made
 * by the sender into transactions on the remote binder. Unlike the clear-result callback, failure
 * carries only an error code and a message, with no device id.
 */
package com.hihonor.hwddmp.health.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 健康服务连接结果回调对象
 */
public interface HealthConnectCallback extends IInterface {
    /**
     * Binder 端实现，分发远程调用
     */
    public static abstract class Stub extends Binder implements HealthConnectCallback {
        /**
         * Must be identical on both ends: Proxy stamps it into each request and Stub's
         * enforceInterface compares it before decoding.
         */
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.health.callback.HealthConnectCallback";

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
            // attachInterface ties the descriptor to this object, so asInterface returns it
            // directly when handed this binder in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 由 IBinder 返回 HealthConnectCallback 对象
         *
         * @param obj binder 对象
         * @return 本地对象或远程代理，obj 为 null 时返回 null
         */
        public static HealthConnectCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null local interface means the caller holds a Stub in its own process, so
            // calls then run directly with no parceling.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof HealthConnectCallback) {
                return (HealthConnectCallback) iface;
            }

            return new HealthConnectCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Here the first int is the transaction code, data is the request being read, and reply is
         * the answer being written.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query so a peer can check which interface
                    // this binder implements.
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
                    // The int code is read before the message string, matching Proxy.onFailed,
                    // which writes them in that order.
                    int errorCode = data.readInt();
                    String errorMsg = data.readString();
                    onFailed(errorCode, errorMsg);
                    reply.writeNoException();
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements HealthConnectCallback {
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
                    // onSuccess sends only the interface token, but the reply is still read so
                    // that an exception thrown by the remote implementation is rethrown here.
                    mRemote.transact(TRANSACTION_onSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally keeps the pooled parcels from leaking when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFailed(int errorCode, String errorMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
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
     * 连接成功回调函数
     *
     * @throws RemoteException 异常抛出
     */
    public void onSuccess() throws RemoteException;

    /**
     * 连接失败回调函数
     *
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     * @throws RemoteException 异常抛出
     */
    public void onFailed(int errorCode, String errorMsg) throws RemoteException;
}
