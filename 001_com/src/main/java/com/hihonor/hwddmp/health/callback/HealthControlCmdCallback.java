/*
 * Delivers the result of a device control command over Binder, with three outcomes: success with a
 * JSON result, failure with an error code, and progress updates while the command runs. A sender
 * obtains a Proxy through asInterface, and each call is marshalled into a Parcel under transaction
 * number 1, 2 or 3. The receiver's Stub reads the fields back in the same order and calls the
 * matching method on its own implementation. Every outcome carries the command's unique id, but
 * its position differs: it comes first for success and second for failure and progress.
 */
package com.hihonor.hwddmp.health.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 控制命令执行结果回调对象
 */
public interface HealthControlCmdCallback extends IInterface {
    /**
     * Binder 端实现，分发远程调用
     */
    public static abstract class Stub extends Binder implements HealthControlCmdCallback {
        /**
         * Stub checks this token on every incoming call and Proxy writes it first in every
         * outgoing parcel, so both must use this exact string.
         */
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.health.callback.HealthControlCmdCallback";

        /**
         * onSuccess
         */
        static final int TRANSACTION_onSuccess = 1;

        /**
         * onFailed
         */
        static final int TRANSACTION_onFailed = 2;

        /**
         * onProcess
         */
        static final int TRANSACTION_onProcess = 3;

        /**
         * Cretaes a new Stub object
         */
        public Stub() {
            // Binding the descriptor to this object lets an in-process asInterface lookup find it
            // without a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 由 IBinder 返回 HealthControlCmdCallback 对象
         *
         * @param obj binder 对象
         * @return 本地对象或远程代理，obj 为 null 时返回 null
         */
        public static HealthControlCmdCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof HealthControlCmdCallback) {
                return (HealthControlCmdCallback) iface;
            }

            // A binder from another process gets wrapped in a new Proxy on each call to
            // asInterface, and the wrapper holds no state but the binder.
            return new HealthControlCmdCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The first int is the transaction code, data is the incoming request, and reply carries
         * the answer back.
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
                    // The unique id is read before the result JSON, the same order Proxy.onSuccess
                    // writes them.
                    String uniqueID = data.readString();
                    String resultJson = data.readString();
                    onSuccess(uniqueID, resultJson);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    // For failure the error code comes first, then the unique id, then the
                    // message; this differs from the success layout, so the two cases cannot share
                    // decoding.
                    int errorCode = data.readInt();
                    String uniqueID = data.readString();
                    String errorMsg = data.readString();
                    onFailed(errorCode, uniqueID, errorMsg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    // Progress uses the same int-then-two-strings layout as failure, the int being
                    // the value Proxy.onProcess received as process.
                    int percent = data.readInt();
                    String uniqueID = data.readString();
                    String extra = data.readString();
                    onProcess(percent, uniqueID, extra);
                    reply.writeNoException();
                    return true;
                }
            }

            // Codes other than the interface query and 1 to 3 are left to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements HealthControlCmdCallback {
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

            public void onSuccess(String uniquePID, String resultJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Despite the parameter name, this string lands in the slot Stub reads as the
                    // unique id.
                    data.writeString(uniquePID);
                    data.writeString(resultJson);
                    // Flag 0 makes this a blocking call, and readException rethrows any exception
                    // the receiver reported in place of writeNoException.
                    mRemote.transact(TRANSACTION_onSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            public void onFailed(int errorCode, String uniqueID, String errorMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(uniqueID);
                    data.writeString(errorMsg);
                    mRemote.transact(TRANSACTION_onFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onProcess(int process, String uniqueID, String extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(process);
                    data.writeString(uniqueID);
                    data.writeString(extra);
                    // Each progress update is a full synchronous round trip, so a sender issuing
                    // many updates waits on the receiver each time.
                    mRemote.transact(TRANSACTION_onProcess, data, reply, 0);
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
     * @param uniqueID id
     * @throws RemoteException 异常抛出
     */
    public void onSuccess(String uniqueID, String resultJson) throws RemoteException;

    /**
     * 操作失败回调函数
     *
     * @param errorCode 错误码
     * @param uniqueID id
     * @param errorMsg 错误信息
     * @throws RemoteException 异常抛出
     */
    public void onFailed(int errorCode, String uniqueID, String errorMsg) throws RemoteException;

    /**
     * Reports progress of a running command; the first argument travels as a plain int that Stub
     * hands over unchanged as percent, followed by the unique id and an extra string.
     */
    public void onProcess(int process, String uniqueID, String extra) throws RemoteException;
}
