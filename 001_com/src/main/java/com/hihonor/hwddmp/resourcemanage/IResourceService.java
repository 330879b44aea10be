/*
 * Defines the calls a client makes to the resource service. These are registering and
 * unregistering a callback keyed by package name, starting a download for a product id, and
 * sending a command to a download by id; each returns an int status. Unlike IResourceCallback,
 * these calls are synchronous. Proxy writes the interface token and arguments, blocks in transact,
 * then reads any exception and the int result from the reply. Stub.onTransact mirrors this: it
 * enforces the token, reads the arguments, calls the implementation, and writes a no-exception
 * marker followed by the result.
 */
package com.hihonor.hwddmp.resourcemanage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResourceService extends IInterface {
    int registerResourceCallback(String packageName, IResourceCallback observer) throws RemoteException;

    int sendCommand(int downloadId, int command) throws RemoteException;

    int startDownloadTask(String packageName, String productId) throws RemoteException;

    int unregisterResourceCallback(String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IResourceService {
        private static final String DESCRIPTOR = "com.hihonor.hwddmp.resourcemanage.IResourceService";
        /**
         * The codes do not follow declaration order: startDownloadTask is 4 and
         * unregisterResourceCallback is 3. Only the number ties each Stub branch to its Proxy
         * method.
         */
        static final int TRANSACTION_registerResourceCallback = 1;
        static final int TRANSACTION_sendCommand = 2;
        static final int TRANSACTION_startDownloadTask = 4;
        static final int TRANSACTION_unregisterResourceCallback = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process binders and a Proxy otherwise; a null binder
         * gives null.
         */
        public static IResourceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IResourceService)) {
                return new Proxy(obj);
            }
            return (IResourceService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each known code enforces the interface token before reading arguments.
         * IBinder.INTERFACE_TRANSACTION is answered with the descriptor, and any other code goes
         * to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_registerResourceCallback) {
                if (code != TRANSACTION_sendCommand) {
                    if (code != TRANSACTION_unregisterResourceCallback) {
                        if (code != TRANSACTION_startDownloadTask) {
                            if (code != INTERFACE_TRANSACTION) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            reply.writeString(DESCRIPTOR);
                            return true;
                        }
                        data.enforceInterface(DESCRIPTOR);
                        // The two strings are read in the order packageName, then productId,
                        // matching Proxy.startDownloadTask.
                        int _result = startDownloadTask(data.readString(), data.readString());
                        // The no-exception marker has to come before the result, because the
                        // caller's Proxy calls readException before readInt.
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    int _result2 = unregisterResourceCallback(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                int _result3 = sendCommand(data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(_result3);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // If the client passed a null observer, readStrongBinder gives null and asInterface
            // returns null, so the implementation can receive a null callback.
            int _result4 = registerResourceCallback(data.readString(), IResourceCallback.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            reply.writeInt(_result4);
            return true;
        }

        private static class Proxy implements IResourceService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * Sends the observer as its binder so the service can call back into this process; a
             * null observer is sent as a null binder.
             */
            public int registerResourceCallback(String packageName, IResourceCallback observer) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    IBinder iBinder = null;
                    if (observer != null) {
                        iBinder = observer.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    // Flags 0 makes this a blocking call that waits for the service to fill the
                    // reply.
                    this.mRemote.transact(Stub.TRANSACTION_registerResourceCallback, _data, _reply, 0);
                    // Rethrows any exception the service side recorded in the reply before the int
                    // result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int sendCommand(int downloadId, int command) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(downloadId);
                    _data.writeInt(command);
                    this.mRemote.transact(Stub.TRANSACTION_sendCommand, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int startDownloadTask(String packageName, String productId) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(productId);
                    this.mRemote.transact(Stub.TRANSACTION_startDownloadTask, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int unregisterResourceCallback(String packageName) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_unregisterResourceCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
