/*
 * Defines a Binder callback that reports printer capability results across processes: the success
 * call carries an HnPrinterInfo, and the failure call carries a reason string. A sender gets an
 * ICapabilitiesCallback from Stub.asInterface, which returns the receiving object itself when it
 * is in the same process and otherwise wraps the IBinder in Proxy. Proxy writes the interface
 * token and the arguments into a Parcel and sends them under a transaction code. On the receiving
 * side, Stub.onTransact checks the token, reads the arguments in the same order and calls the
 * implementation. A process-wide default implementation, which can be set once, receives calls
 * that the remote side does not handle.
 */
package com.hihonor.print.service;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.print.HnPrinterInfo;

public interface ICapabilitiesCallback extends android.os.IInterface {
    public void onCapabilitieSuc(com.hihonor.print.HnPrinterInfo printerInfo) throws android.os.RemoteException;

    public void onCapabilitieFail(java.lang.String failReason) throws android.os.RemoteException;

    public abstract static class Stub extends android.os.Binder implements ICapabilitiesCallback {
        /**
         * These codes are used by onTransact and the Proxy methods, and must match the process
         * on the other end.
         */
        static final int TRANSACTION_onCapabilitieFail = 2;
        static final int TRANSACTION_onCapabilitieSuc = 1;
        /**
         * This is the interface token that opens every request and is checked by enforceInterface,
         * so both processes must use the same string. It is also the key under which
         * attachInterface registers the local object.
         */
        private static final java.lang.String DESCRIPTOR = "com.hihonor.print.service.ICapabilitiesCallback";

        public Stub() {
            // Registering under DESCRIPTOR makes queryLocalInterface on this binder return this
            // object, so asInterface can skip Parcel marshalling for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICapabilitiesCallback asInterface(android.os.IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A null binder gives null. A binder with no matching local interface, or one of
            // another type, is wrapped in a Proxy, so every call on it goes through transact.
            return (localInterface == null || !((localInterface instanceof ICapabilitiesCallback))) ? new Proxy(iBinder) : (ICapabilitiesCallback) localInterface;
        }

        public static ICapabilitiesCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(ICapabilitiesCallback iCapabilitiesCallback) {
            // Only one default can ever be installed: once a non-null one is stored, any further
            // call throws, even with null. A null argument on the first call returns false and
            // leaves the slot empty, so a later call can still succeed.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iCapabilitiesCallback != null) {
                Proxy.sDefaultImpl = iCapabilitiesCallback;
                return true;
            } else {
                return false;
            }
        }

        @Override // android.os.IInterface
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is checked first and code 2 next. INTERFACE_TRANSACTION answers with
            // DESCRIPTOR without an interface check, and every other code falls through to
            // Binder's own handling.
            if (code != TRANSACTION_onCapabilitieSuc) {
                if (code != TRANSACTION_onCapabilitieFail) {
                    if (code != android.os.IBinder.INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                onCapabilitieFail(data.readString());
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // Reads the presence flag written by Proxy: a nonzero value means an HnPrinterInfo
            // follows, and 0 delivers null to the implementation.
            onCapabilitieSuc(data.readInt() != 0 ? HnPrinterInfo.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ICapabilitiesCallback {
            /**
             * This field is shared by every Proxy of this interface and stays null until
             * Stub.setDefaultImpl stores a value.
             */
            public static ICapabilitiesCallback sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.hihonor.print.service.ICapabilitiesCallback
            public void onCapabilitieSuc(com.hihonor.print.HnPrinterInfo hnPrinterInfo) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A leading 1 or 0 lets the receiver tell a present object from null. The
                    // flag-then-body order must match the reads in onTransact.
                    if (hnPrinterInfo != null) {
                        data.writeInt(1);
                        hnPrinterInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The default receives the call locally only when transact returns false (the
                    // remote did not handle the code) and a default is set. Otherwise
                    // readException rethrows any exception the remote wrote into the reply.
                    if (this.mRemote.transact(TRANSACTION_onCapabilitieSuc, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onCapabilitieSuc(hnPrinterInfo);
                    }
                } finally {
                    // Both parcels return to the pool whether the call completes or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.hihonor.print.service.ICapabilitiesCallback
            public void onCapabilitieFail(java.lang.String failReason) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The reason is written with no presence flag, so onTransact reads it back
                    // with a single readString.
                    data.writeString(failReason);
                    if (this.mRemote.transact(TRANSACTION_onCapabilitieFail, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onCapabilitieFail(failReason);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * This no-op implementation ignores both callbacks, and asBinder returns null, so it has no
     * binder to pass to another process.
     */
    public static class Default implements ICapabilitiesCallback {
        @Override // android.os.IInterface
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override // com.hihonor.print.service.ICapabilitiesCallback
        public void onCapabilitieFail(java.lang.String failReason) throws android.os.RemoteException {
        }

        @Override // com.hihonor.print.service.ICapabilitiesCallback
        public void onCapabilitieSuc(com.hihonor.print.HnPrinterInfo hnPrinterInfo) throws android.os.RemoteException {
        }
    }
}
