package com.hihonor.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract. Stub is the serving side; Proxy marshals a client's call into a transaction.
 */
public interface IRequestCurrentFiles extends IInterface {
    /**
     * Interface ID.
     */
    String DESCRIPTOR = "com.hihonor.android.app.IRequestCurrentFiles";

    /**
     * request current files.
     *
     * @param params   request param.
     * @param callback response result.
     * @throws RemoteException RemoteException
     */
    void requestCurrentFiles(Bundle params, IFilesRequestCallback callback) throws RemoteException;

    /**
     * No-op implementation. asBinder returns null, so no binder backs it.
     */
    class Default implements IRequestCurrentFiles {
        @Override
        public void requestCurrentFiles(Bundle params, IFilesRequestCallback callback)
            throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IRequestCurrentFiles {
        /**
         * Proxy and onTransact must use the same code. Arguments must be written in the order
         * onTransact reads them.
         */
        static final int TRANSACTION_requestCurrentFiles = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface in the same process returns
            // it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.hihonor.android.app.IRequestCurrentFiles interface. If the
         * obj is already an com.hihonor.android.app.IRequestCurrentFiles,
         * the obj will be returned. Otherwise, a new Proxy
         * object will be created with the obj passed in.
         *
         * @param obj local binder object.
         * @return IRequestCurrentFiles object.
         */
        public static IRequestCurrentFiles asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A binder from the same process yields the local object, and calls then skip
            // marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRequestCurrentFiles) {
                return (IRequestCurrentFiles) iin;
            }
            return new Proxy(obj);
        }

        /**
         * Get current received binder.
         *
         * @return current binder.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * This function is called by transact process of system.
         *
         * @param code    Transaction code that processed
         * @param data    Parcel request data
         * @param reply   Empty parcel reply
         * @param flags   Additional operation flags
         * @return boolean value of result.
         * @throws RemoteException RemoteException.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Codes 1 to 16777215 are the user call range (IBinder.FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION). They carry the interface token, and enforceInterface throws
            // SecurityException if it does not match DESCRIPTOR.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }

            // 1598968902 is IBinder.INTERFACE_TRANSACTION. It carries no token and is answered
            // with the descriptor alone.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_requestCurrentFiles: {
                    // Reads in the order Proxy writes: a presence flag with the Bundle, then the
                    // callback binder. A null Bundle arrives as null.
                    Bundle _arg0 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    IFilesRequestCallback _arg1 = IFilesRequestCallback.Stub.asInterface(
                        data.readStrongBinder());
                    this.requestCurrentFiles(_arg0, _arg1);
                    // Lets reply.readException in the proxy return normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRequestCurrentFiles {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void requestCurrentFiles(Bundle params, IFilesRequestCallback callback)
                throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token must come first, because the stub enforces it before reading any
                    // argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, params, 0);
                    data.writeStrongInterface(callback);
                    // Flags 0 make this a blocking call that waits for the remote side to return.
                    this.mRemote.transact(TRANSACTION_requestCurrentFiles, data, reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Returns both parcels to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // A leading 0 marks null. Any other value means an object follows, matching
            // writeTypedObject.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(
            Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
