/*
 * Carries measurement readings back to whoever started a measurement, over Binder: readings arrive
 * through onDataChanged and onProgressChanged, and errors through onFailed. The sender calls a
 * Proxy, which writes each call into a Parcel and transacts it under numbers 1 to 3. The
 * receiver's Stub reads the parcel back and invokes its own implementation. A HealthData value may
 * be null, so it travels behind an int presence marker, and both data methods use exactly the same
 * layout, differing only in transaction number.
 */
package com.hihonor.hwddmp.health.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.hwddmp.health.data.HealthData;

/**
 * 开始测量回调对象
 */
public interface HealthDataCallback extends IInterface {
    /**
     * Binder 端实现，分发远程调用
     */
    public static abstract class Stub extends Binder implements HealthDataCallback {
        /**
         * Must match on both sides, because enforceInterface rejects any parcel not starting with
         * this token.
         */
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.health.callback.HealthDataCallback";

        /**
         * onDataChanged
         */
        static final int TRANSACTION_onDataChanged = 1;

        /**
         * onProgressChanged
         */
        static final int TRANSACTION_onProgressChanged = 2;

        /**
         * onFailed
         */
        static final int TRANSACTION_onFailed = 3;

        /**
         * Cretaes a new Stub object
         */
        public Stub() {
            // Attaching the descriptor is what lets asInterface hand back this very object to a
            // caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 由 IBinder 返回 HealthDataCallback 对象
         *
         * @param obj binder 对象
         * @return 本地对象或远程代理，obj 为 null 时返回 null
         */
        public static HealthDataCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof HealthDataCallback) {
                return (HealthDataCallback) iface;
            }

            // Reached only when queryLocalInterface finds no matching local object, so the result
            // forwards every call through the binder.
            return new HealthDataCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The first int is the transaction code, data is the request parcel, and reply is the
         * answer parcel.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Declared once outside the switch so that both data cases and the failure case can
            // reuse them; each case assigns them before use.
            String uniqueID;
            HealthData healthData;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDataChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    uniqueID = data.readString();
                    // Any non-zero marker counts as present, though Proxy only writes 1 or 0; for
                    // example, a null healthData is sent as 0 and arrives here as null without any
                    // further read.
                    if (0 != data.readInt()) {
                        // CREATOR reads the fields that HealthData.writeToParcel wrote on the
                        // sending side, so those two must stay in step.
                        healthData = HealthData.CREATOR.createFromParcel(data);
                    } else {
                        healthData = null;
                    }
                    onDataChanged(uniqueID, healthData);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgressChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    uniqueID = data.readString();
                    // Same marker handling as onDataChanged; only the method called afterwards
                    // differs.
                    if (0 != data.readInt()) {
                        healthData = HealthData.CREATOR.createFromParcel(data);
                    } else {
                        healthData = null;
                    }
                    onProgressChanged(uniqueID, healthData);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    uniqueID = data.readString();
                    // Failure has no marker and reads string, int, string, the order
                    // Proxy.onFailed writes.
                    int errorCode = data.readInt();
                    String errorMsg = data.readString();
                    onFailed(uniqueID, errorCode, errorMsg);
                    reply.writeNoException();
                    return true;
                }
            }

            // Unrecognised codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements HealthDataCallback {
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

            public void onDataChanged(String uniqueID, HealthData healthData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uniqueID);
                    // The marker is written before the object so the receiver knows whether to
                    // read a HealthData at all; leaving it out would shift every following read.
                    if (healthData != null) {
                        data.writeInt(1);
                        // Flag 0 asks for an ordinary write rather than the return-value form.
                        healthData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The sender blocks until the receiver's handler returns, once for every
                    // reading sent.
                    mRemote.transact(TRANSACTION_onDataChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels are released even if transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onProgressChanged(String uniqueID, HealthData healthData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uniqueID);
                    if (healthData != null) {
                        data.writeInt(1);
                        healthData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onProgressChanged, data, reply, 0);
                    reply.readException();
                } finally {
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
                    // readException rethrows any exception the receiver reported instead of the
                    // no-exception marker that Stub writes.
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
     * @param healthData 健康数据
     * @throws RemoteException 异常抛出
     */
    public void onDataChanged(String uniqueID, HealthData healthData) throws RemoteException;

    /**
     * onProgressChanged
     *
     * @param uniqueID uniqueID
     * @param healthData healthData
     * @throws RemoteException RemoteException
     */
    public void onProgressChanged(String uniqueID, HealthData healthData) throws RemoteException;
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
