/*
 * Defines the Binder callback through which an operation reports progress and its outcome to the
 * caller that started it. The party that wants updates implements Stub and passes it along as a
 * binder. The receiving side turns that binder into a Proxy with Stub.asInterface, and each proxy
 * method sends one blocking transaction carrying the interface token and that method's arguments.
 * Stub.onTransact matches the code, checks the token and calls the local method, so both ends must
 * agree on the descriptor and the codes below.
 */
package com.hihonor.clouddevicemanager.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOperationCallback extends IInterface {

    /**
     * Call this method when the operation is failed
     *
     * @param code the failure code
     * @param msg the failure message
     */
    void onFailure(String code, String msg)
        throws RemoteException;

    /**
     * Call this method if the operation is in progress
     *
     * @param processStage The current progress of the operation
     */
    void onProcess(int processStage)
        throws RemoteException;

    /**
     * Call this method when the operation is completed
     */
    void onSuccess()
        throws RemoteException;

    /**
     * Call this method when the operation is completed
     *
     * @param responseStr the data result of the response
     */
    void onSuccessResponse(String responseStr)
        throws RemoteException;

    abstract class Stub extends Binder implements IOperationCallback {
        /**
         * Stub and Proxy share this token, and a parcel carrying any other descriptor fails
         * enforceInterface with a SecurityException. It is not the interface's fully qualified
         * name, so peers must use this exact string.
         */
        private static final String DESCRIPTOR = "com.hihonor.clouddevicemanager.service.OperationCallback";

        /**
         * These codes are part of the wire contract.
         */
        static final int TRANSACTION_onFailure = 2;

        /**
         * Codes run 1 to 4 in the order onSuccess, onFailure, onProcess, onSuccessResponse, not
         * the declaration order above.
         */
        static final int TRANSACTION_onProcess = 3;

        static final int TRANSACTION_onSuccess = 1;

        static final int TRANSACTION_onSuccessResponse = 4;

        /**
         * Attaching under DESCRIPTOR lets queryLocalInterface hand this object back directly
         * within the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.hihonor.clouddevicemanager.service.IOperationCallback interface, generating a
         * proxy if needed.
         */
        public static IOperationCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface, so calls go through a new
            // Proxy; a local Stub is returned as is and called without marshalling.
            if (iin == null || !(iin instanceof IOperationCallback)) {
                return new Proxy(obj);
            }
            return (IOperationCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The nested checks test codes 1, 2, 3 and 4 in turn. A matching branch checks the
            // token, reads the arguments in the proxy's write order, calls the method and writes a
            // no-exception reply.
            if (code != TRANSACTION_onSuccess) {
                if (code != TRANSACTION_onFailure) {
                    if (code != TRANSACTION_onProcess) {
                        if (code != TRANSACTION_onSuccessResponse) {
                            // Codes outside 1 to 4, other than the descriptor query, fall through
                            // to Binder's default handling.
                            if (code != INTERFACE_TRANSACTION) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            reply.writeString(DESCRIPTOR);
                            return true;
                        }
                        data.enforceInterface(DESCRIPTOR);
                        onSuccessResponse(data.readString());
                        reply.writeNoException();
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    onProcess(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                // code is read before msg, mirroring Proxy.onFailure, because Java evaluates the
                // two reads left to right.
                onFailure(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            onSuccess();
            reply.writeNoException();
            return true;
        }

        /**
         * Holds only the remote binder; each call takes fresh parcels and recycles them in
         * finally, even when transact throws.
         */
        private static final class Proxy implements IOperationCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.hihonor.clouddevicemanager.service.IOperationCallback
            public final void onFailure(String code, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(code);
                    _data.writeString(msg);
                    // Flags 0 makes the call block until the receiving stub has run onFailure;
                    // readException then rethrows anything that stub reported.
                    this.remote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.hihonor.clouddevicemanager.service.IOperationCallback
            public final void onProcess(int processStage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(processStage);
                    // processStage travels as a single int under code 3.
                    this.remote.transact(Stub.TRANSACTION_onProcess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.hihonor.clouddevicemanager.service.IOperationCallback
            public final void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // onSuccess carries only the token, no arguments.
                    this.remote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.hihonor.clouddevicemanager.service.IOperationCallback
            public final void onSuccessResponse(String responseStr) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // responseStr may be null; writeString and readString carry null through
                    // unchanged.
                    _data.writeString(responseStr);
                    this.remote.transact(Stub.TRANSACTION_onSuccessResponse, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
