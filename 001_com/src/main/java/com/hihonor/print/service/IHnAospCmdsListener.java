/*
 * Delivers one notification across processes that tells a listener the print document Uri for a
 * print job, passed as a PrintJobInfo and a Uri. Stub.asInterface returns the local listener when
 * it is in the same process and otherwise wraps the binder in Proxy. Proxy writes both arguments
 * into a Parcel after the interface token, and Stub.onTransact reads them back in that order
 * before calling onUpdatePrintDocumentUri. A static default that can be set once takes calls the
 * remote side did not handle.
 */
package com.hihonor.print.service;

import android.net.Uri;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.print.PrintJobInfo;

public interface IHnAospCmdsListener extends android.os.IInterface {
    public void onUpdatePrintDocumentUri(android.print.PrintJobInfo printJobInfo, Uri uri) throws android.os.RemoteException;

    public abstract static class Stub extends android.os.Binder implements IHnAospCmdsListener {
        /**
         * Used by onTransact and the Proxy; must match the process on the other end.
         */
        static final int TRANSACTION_onUpdatePrintDocumentUri = 1;
        /**
         * Both sides write and enforce this token, and attachInterface registers the local object
         * under it, so the string must be identical in each process.
         */
        private static final java.lang.String DESCRIPTOR = "com.hihonor.print.service.IHnAospCmdsListener";

        public Stub() {
            // After this registration, queryLocalInterface on this binder returns the object
            // itself, which lets same-process callers bypass Parcels.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHnAospCmdsListener asInterface(android.os.IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A null binder yields null. A binder whose local interface is absent or of another
            // type is wrapped in a Proxy.
            return (localInterface == null || !((localInterface instanceof IHnAospCmdsListener))) ? new Proxy(iBinder) : (IHnAospCmdsListener) localInterface;
        }

        public static IHnAospCmdsListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IHnAospCmdsListener iHnAospCmdsListener) {
            // After a non-null default is stored, any later call throws. Passing null first
            // returns false and stores nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iHnAospCmdsListener != null) {
                Proxy.sDefaultImpl = iHnAospCmdsListener;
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
            // Only code 1 invokes the listener. INTERFACE_TRANSACTION replies with DESCRIPTOR, and
            // any other code is left to Binder.
            if (code != TRANSACTION_onUpdatePrintDocumentUri) {
                if (code != android.os.IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // Each argument has its own presence flag, so the reads go flag, PrintJobInfo, flag,
            // Uri, and either argument can arrive as null on its own. For example, a null job with
            // a Uri arrives as 0, then 1, then the Uri's fields.
            onUpdatePrintDocumentUri(data.readInt() != 0 ? PrintJobInfo.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IHnAospCmdsListener {
            /**
             * This field is shared by all Proxy instances and stays null until Stub.setDefaultImpl
             * stores a listener.
             */
            public static IHnAospCmdsListener sDefaultImpl;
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

            @Override // com.hihonor.print.service.IHnAospCmdsListener
            public void onUpdatePrintDocumentUri(android.print.PrintJobInfo printJobInfo, Uri uri) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The flag-then-body layout here, repeated for the Uri, must match the read
                    // order in onTransact.
                    if (printJobInfo != null) {
                        data.writeInt(1);
                        printJobInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The call falls back to the default only when transact reports the code
                    // unhandled and a default exists. Otherwise readException rethrows what the
                    // remote wrote into the reply.
                    if (this.mRemote.transact(TRANSACTION_onUpdatePrintDocumentUri, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onUpdatePrintDocumentUri(printJobInfo, uri);
                    }
                } finally {
                    // The parcels are recycled on both the normal and the exceptional path.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * This no-op listener ignores the notification and has no binder, since asBinder returns null.
     */
    public static class Default implements IHnAospCmdsListener {
        @Override // android.os.IInterface
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override // com.hihonor.print.service.IHnAospCmdsListener
        public void onUpdatePrintDocumentUri(android.print.PrintJobInfo printJobInfo, Uri uri) throws android.os.RemoteException {
        }
    }
}
