/*
 * Reports the progress and outcome of an operation across processes through three callbacks: a
 * success call with no data, a failure call with an int code and a message, and a progress call
 * with an int. Stub.asInterface returns the local object for same-process callers and wraps any
 * other binder in Proxy. Each Proxy method writes the interface token and its arguments, then
 * sends them under that method's transaction code. Stub.onTransact matches the code, checks the
 * token, reads the arguments in the same order and calls the implementation. A static default that
 * can be set only once receives calls the remote side reports as unhandled.
 */
package com.hihonor.print.service;

import android.os.IInterface;
import android.os.Parcel;

public interface IHnConfigCallback extends android.os.IInterface {
    public void onSuccess() throws android.os.RemoteException;

    public void onFailure(int code, java.lang.String errorString) throws android.os.RemoteException;

    public void onProcess(int process) throws android.os.RemoteException;


    public static abstract class Stub extends android.os.Binder implements IHnConfigCallback {
        /**
         * Proxy writes this token, onTransact enforces it and attachInterface registers the local
         * object under it, so it must match in both processes.
         */
        private static final java.lang.String DESCRIPTOR = "com.hihonor.print.service.IHnConfigCallback";
        /**
         * These values are used by onTransact and the Proxy methods, and must match the process
         * on the other end.
         */
        static final int TRANSACTION_onFailure = 2;
        static final int TRANSACTION_onProcess = 3;
        static final int TRANSACTION_onSuccess = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so
            // asInterface can avoid Parcels within one process.
            this.attachInterface(this,DESCRIPTOR);
        }

        public static IHnConfigCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Only a local interface that implements IHnConfigCallback is returned directly. A
            // null local interface, or one of another type, leads to a new Proxy.
            if (localInterface != null && localInterface instanceof IHnConfigCallback) {
                return (IHnConfigCallback)localInterface;
            }
            return new Proxy(obj);
        }

        public static IHnConfigCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IHnConfigCallback impl) {
            // After a non-null default is installed, any later call throws, even one that passes
            // null. A first call with null returns false and leaves the slot open.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override  // android.os.IInterface
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override  // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            // Codes 1 to 3 map to onSuccess, onFailure and onProcess. INTERFACE_TRANSACTION
            // returns DESCRIPTOR without enforcing the token, and unknown codes go to Binder's own
            // handling.
            if (code == TRANSACTION_onSuccess) {
                data.enforceInterface(DESCRIPTOR);
                onSuccess();
                reply.writeNoException();
                return true;
            }else if(code == TRANSACTION_onFailure) {
                data.enforceInterface(DESCRIPTOR);
                // The int is read before the string, matching the order in which Proxy.onFailure
                // writes them.
                this.onFailure(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }else if(code == TRANSACTION_onProcess) {
                data.enforceInterface(DESCRIPTOR);
                // The progress value is passed through as read, with no range check.
                this.onProcess(data.readInt());
                reply.writeNoException();
                return true;
            }else if(code == android.os.IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHnConfigCallback {
            /**
             * This field is shared by every Proxy and stays null until Stub.setDefaultImpl
             * installs a default.
             */
            public static IHnConfigCallback sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            @Override  // android.os.IInterface
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                // This returns the same string as DESCRIPTOR, written out directly.
                return "com.hihonor.print.service.IHnConfigCallback";
            }

            @Override  // com.hihonor.print.service.IHnConfigCallback
            public void onSuccess() throws android.os.RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The default is called locally only when transact returns false and a default
                    // is set. In every other case, readException rethrows any exception the remote
                    // recorded in the reply.
                    if (!this.mRemote.transact(TRANSACTION_onSuccess, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSuccess();
                    } else {
                        reply.readException();
                    }
                }finally {
                    // Reply and data are recycled whether the call returns or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override  // com.hihonor.print.service.IHnConfigCallback
            public void onFailure(int errorCode, String errorString) throws android.os.RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The code is written before the message. Swapping these two writes would
                    // break the read order in onTransact.
                    data.writeInt(errorCode);
                    data.writeString(errorString);
                    if (!this.mRemote.transact(TRANSACTION_onFailure, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFailure(errorCode, errorString);
                    } else {
                        reply.readException();
                    }
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override  // com.hihonor.print.service.IHnConfigCallback
            public void onProcess(int processSize) throws android.os.RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(processSize);
                    // This uses the same fallback rule as onSuccess: the default is called only
                    // for an unhandled transaction when one is installed.
                    if (!this.mRemote.transact(TRANSACTION_onProcess, data, reply, 0) && IHnConfigCallback.Stub.getDefaultImpl() != null) {
                        IHnConfigCallback.Stub.getDefaultImpl().onProcess(processSize);
                    } else {
                        reply.readException();
                    }
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * This no-op implementation ignores all three callbacks, and asBinder returns null, so it has
     * no binder to send to another process.
     */
    public static class Default implements IHnConfigCallback {
        @Override  // com.hihonor.print.service.IHnConfigCallback
        public void onSuccess() throws android.os.RemoteException {
        }

        @Override  // com.hihonor.print.service.IHnConfigCallback
        public void onFailure(int errorCode, String errorString) throws android.os.RemoteException {
        }

        @Override  // com.hihonor.print.service.IHnConfigCallback
        public void onProcess(int process) throws android.os.RemoteException {
        }

        @Override  // android.os.IInterface
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
