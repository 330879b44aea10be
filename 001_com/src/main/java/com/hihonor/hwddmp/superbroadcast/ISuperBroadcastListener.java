/*
 * Binder interface for a listener with two callbacks: one carries a byte array and one signals
 * enable. Stub receives transactions and dispatches them to the abstract methods by transaction
 * code. Proxy writes each call into a Parcel and sends it one-way, so no reply is read and the
 * caller does not wait for the receiver. asInterface returns the local object when the binder
 * lives in the same process, and otherwise wraps it in a Proxy.
 */
package com.hihonor.hwddmp.superbroadcast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISuperBroadcastListener extends IInterface {
    void onDataReceived(byte[] vCard) throws RemoteException;

    void onEnable() throws RemoteException;

    abstract class Stub extends Binder implements ISuperBroadcastListener {
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.superbroadcast.ISuperBroadcastListener";

        /**
         * Transaction codes must match on the sending and receiving sides; reordering them would
         * route calls to the wrong method.
         */
        static final int TRANSACTION_onDataReceived = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_onEnable = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object directly for
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        private static class Proxy implements ISuperBroadcastListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDataReceived(byte[] vCard) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The token must come first, because onTransact's enforceInterface reads and
                    // checks it before the payload.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(vCard);
                    // FLAG_ONEWAY with a null reply returns once the call is queued, without
                    // waiting for the receiver.
                    mRemote.transact(TRANSACTION_onDataReceived, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel goes back even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onEnable() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onEnable, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public static ISuperBroadcastListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof ISuperBroadcastListener)) {
                return (ISuperBroadcastListener) iInterface;
            }
            // A remote binder gets a Proxy that sends its calls across.
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * onTransact
         *
         * @param code code
         * @param data Parcel
         * @param reply Parcel
         * @param flags flags
         * @return boolean
         * @throws RemoteException RemoteException
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onDataReceived:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray returns null when the sender wrote a null array.
                    byte[] optionsBytes = data.createByteArray();
                    this.onDataReceived(optionsBytes);
                    return true;
                case TRANSACTION_onEnable:
                    data.enforceInterface(DESCRIPTOR);
                    this.onEnable();
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query, which callers use to learn which
                    // interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    break;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
