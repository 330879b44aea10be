/*
 * Carries ten print-share service calls across a Binder boundary. Callers get an interface from
 * Stub.asInterface. In the same process that is the Stub implementation itself. Otherwise it is a
 * Proxy that writes the interface token and the arguments into a Parcel and sends them under a
 * fixed transaction code. In the serving process, Stub.onTransact checks the token, reads the
 * arguments back in the same order, calls the matching abstract method and writes an empty
 * no-exception reply. Every method returns void, so results come back only through the callback
 * binders passed as arguments. A process-wide fallback, set at most once, takes a call when the
 * remote side reports its code as unhandled.
 */
package com.hihonor.print.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.print.PrinterId;

/**
 * Callers use this type whether the service is local or remote; each method declares
 * RemoteException for a transaction to another process that fails.
 */
public interface IHnPrintShareService extends IInterface {
    void addPrinterToTrustCircle(PrinterId printerId) throws RemoteException;

    void deletePrinterFromTrustCircle(PrinterId printerId) throws RemoteException;

    void getConnectedToCtrlCenterPrinter(IHnRequestSelfFoundPrintersCallback callback) throws RemoteException;

    void getOnlineSelfFoundPrinters(IHnRequestSelfFoundPrintersCallback callback) throws RemoteException;

    void onReceiveCtrlCenterOperate(int operate) throws RemoteException;

    void onReceivePrinterConnectedToCtrlCenter(String printerId, boolean result) throws RemoteException;

    void onReceivePrinterDisconnectedToCtrlCenter(String printerId) throws RemoteException;

    void registerPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) throws RemoteException;

    void setPrinterConnectStatus(int state, String printerId) throws RemoteException;

    void unregisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) throws RemoteException;

    /**
     * Extended by the serving side, which supplies the ten method bodies; the Binder base hands
     * each incoming transaction to onTransact below.
     */
    abstract class Stub extends Binder implements IHnPrintShareService {
        private static final String DESCRIPTOR = "com.hihonor.print.service.IHnPrintShareService";

        /**
         * Codes are not in declaration order and must match the process on the other end. Proxy
         * sends these codes and onTransact switches on them, so renumbering one side alone
         * routes calls to the wrong method.
         */
        static final int TRANSACTION_addPrinterToTrustCircle = 2;

        static final int TRANSACTION_deletePrinterFromTrustCircle = 3;

        static final int TRANSACTION_getConnectedToCtrlCenterPrinter = 9;

        static final int TRANSACTION_getOnlineSelfFoundPrinters = 8;

        static final int TRANSACTION_onReceiveCtrlCenterOperate = 10;

        static final int TRANSACTION_onReceivePrinterConnectedToCtrlCenter = 6;

        static final int TRANSACTION_onReceivePrinterDisconnectedToCtrlCenter = 7;

        static final int TRANSACTION_registerPrinterSelfFoundListener = 4;

        static final int TRANSACTION_setPrinterConnectStatus = 1;

        static final int TRANSACTION_unregisterPrinterSelfFoundListener = 5;

        /**
         * Registering this object under the descriptor lets queryLocalInterface in asInterface
         * return it directly to same-process callers, skipping parceling entirely.
         */
        public Stub() {
            attachInterface(this, "com.hihonor.print.service.IHnPrintShareService");
        }

        /**
         * A null binder gives null. A binder that belongs to this process and carries this
         * interface is returned as the object itself. Any other binder is wrapped in a new Proxy,
         * so two calls with the same remote binder give two distinct Proxy objects.
         */
        public static IHnPrintShareService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iInterface = obj.queryLocalInterface("com.hihonor.print.service.IHnPrintShareService");
            if (iInterface != null && iInterface instanceof IHnPrintShareService)
                return (IHnPrintShareService)iInterface;
            return new Proxy(obj);
        }

        /**
         * Returns the process-wide fallback shared by every Proxy, or null until setDefaultImpl
         * has stored one.
         */
        public static IHnPrintShareService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * One-shot setter: once a fallback is stored, any later call throws, even one passing
         * null. Passing null while none is stored leaves the field empty and returns false, so a
         * real implementation can still be set afterwards.
         */
        public static boolean setDefaultImpl(IHnPrintShareService impl) {
            if (Proxy.sDefaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * The stub is its own binder; Proxy.asBinder returns the remote binder instead.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads fields in exactly the order the matching Proxy method writes them;
         * reading out of order would misread the bytes. For example, setPrinterConnectStatus is
         * sent as token, int state, string id and is read back the same way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION skips the switch and is answered with the descriptor string at
            // the end of the method.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                PrinterId printerId;
                IHnPrinterSelfFoundCallback iHnPrinterSelfFoundCallback;
                String printerIdString;
                boolean result;
                int state;
                IHnRequestSelfFoundPrintersCallback iHnRequestSelfFoundPrintersCallback;
                switch (code) {
                    // Codes not listed fall to Binder.onTransact, which handles Binder's own
                    // system codes and otherwise returns false; the calling Proxy then sees
                    // transact return false.
                    default:
                        return super.onTransact(code, data, reply, flags);
                    case TRANSACTION_onReceiveCtrlCenterOperate:
                        // enforceInterface throws if the parcel's token is not this descriptor, so
                        // a parcel built for another interface never reaches the method.
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        onReceiveCtrlCenterOperate(data.readInt());
                        // An empty no-exception header is the whole reply; the Proxy's
                        // readException consumes it and returns normally.
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getConnectedToCtrlCenterPrinter:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        // A null binder from the caller becomes a null callback, and the
                        // implementation receives it as is.
                        iHnRequestSelfFoundPrintersCallback = IHnRequestSelfFoundPrintersCallback.Stub.asInterface(data.readStrongBinder());
                        getConnectedToCtrlCenterPrinter(iHnRequestSelfFoundPrintersCallback);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getOnlineSelfFoundPrinters:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        iHnRequestSelfFoundPrintersCallback = IHnRequestSelfFoundPrintersCallback.Stub.asInterface(data.readStrongBinder());
                        getOnlineSelfFoundPrinters(iHnRequestSelfFoundPrintersCallback);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onReceivePrinterDisconnectedToCtrlCenter:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        printerIdString = data.readString();
                        onReceivePrinterDisconnectedToCtrlCenter(printerIdString);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_onReceivePrinterConnectedToCtrlCenter:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        printerIdString = data.readString();
                        result = false;
                        // Any nonzero int means true; the Proxy writes 1 or 0.
                        if (data.readInt() != 0)
                            result = true;
                        onReceivePrinterConnectedToCtrlCenter(printerIdString, result);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_unregisterPrinterSelfFoundListener:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        // For a callback in another process, each call here builds a new Proxy, so
                        // the object later passed to unregister and the one passed to register are
                        // distinct wrappers around the same binder.
                        iHnPrinterSelfFoundCallback = IHnPrinterSelfFoundCallback.Stub.asInterface(data.readStrongBinder());
                        unregisterPrinterSelfFoundListener(iHnPrinterSelfFoundCallback);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_registerPrinterSelfFoundListener:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        iHnPrinterSelfFoundCallback = IHnPrinterSelfFoundCallback.Stub.asInterface(data.readStrongBinder());
                        registerPrinterSelfFoundListener(iHnPrinterSelfFoundCallback);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_deletePrinterFromTrustCircle:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        // A leading 0 flag means the caller passed null, and nothing further is
                        // read. Otherwise the PrinterId fields follow the flag. For example, null
                        // on the caller side arrives here as null, not as an empty PrinterId.
                        if (data.readInt() != 0) {
                            printerId = PrinterId.CREATOR.createFromParcel(data);
                        } else {
                            printerId = null;
                        }
                        deletePrinterFromTrustCircle(printerId);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_addPrinterToTrustCircle:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        if (data.readInt() != 0) {
                            printerId = PrinterId.CREATOR.createFromParcel(data);
                        } else {
                            printerId = null;
                        }
                        addPrinterToTrustCircle(printerId);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setPrinterConnectStatus:
                        data.enforceInterface("com.hihonor.print.service.IHnPrintShareService");
                        // Int before string, mirroring the Proxy;
                        // onReceivePrinterConnectedToCtrlCenter uses the opposite order and sends
                        // the string first.
                        state = data.readInt();
                        printerIdString = data.readString();
                        setPrinterConnectStatus(state, printerIdString);
                        reply.writeNoException();
                        return true;
                }
            }
            // Answer to INTERFACE_TRANSACTION: the descriptor lets a remote caller check which
            // interface this binder implements.
            reply.writeString("com.hihonor.print.service.IHnPrintShareService");
            return true;
        }

        private static class Proxy implements IHnPrintShareService {
            /**
             * Static, so one fallback serves every Proxy instance in the process; only
             * Stub.setDefaultImpl writes it.
             */
            public static IHnPrintShareService sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Marshals the token, a presence flag and, when non-null, the PrinterId fields, then
             * sends with flags 0, so the call blocks until the service replies.
             */
            public void addPrinterToTrustCircle(PrinterId printerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    if (printerId != null) {
                        _data.writeInt(1);
                        printerId.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.mRemote.transact(TRANSACTION_addPrinterToTrustCircle, _data, _reply, 0);
                    // transact returns false when the far side did not handle the code. Only then,
                    // and only if a fallback is set, is the same call made on the fallback, and
                    // the reply is not read.
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().addPrinterToTrustCircle(printerId);
                        return;
                    }
                    // Rethrows any exception the service side wrote into the reply; with the usual
                    // empty header it just returns.
                    _reply.readException();
                    return;
                } finally {
                    // Both parcels go back to the pool whether the call returned, used the
                    // fallback or threw; they must not be touched after recycle.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void deletePrinterFromTrustCircle(PrinterId printerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    if (printerId != null) {
                        _data.writeInt(1);
                        printerId.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.mRemote.transact(TRANSACTION_deletePrinterFromTrustCircle, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().deletePrinterFromTrustCircle(printerId);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getConnectedToCtrlCenterPrinter(IHnRequestSelfFoundPrintersCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    // A null callback is sent as a null binder; otherwise its binder is sent so
                    // the service can reach the callback later.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_getConnectedToCtrlCenterPrinter, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().getConnectedToCtrlCenterPrinter(callback);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Not part of the interface; returns the same descriptor the stub answers
             * INTERFACE_TRANSACTION with.
             */
            public String getInterfaceDescriptor() {
                return "com.hihonor.print.service.IHnPrintShareService";
            }

            public void getOnlineSelfFoundPrinters(IHnRequestSelfFoundPrintersCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_getOnlineSelfFoundPrinters, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().getOnlineSelfFoundPrinters(callback);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the single int unchanged; the service side gives the value its meaning.
             */
            public void onReceiveCtrlCenterOperate(int operate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    _data.writeInt(operate);
                    boolean _status = this.mRemote.transact(TRANSACTION_onReceiveCtrlCenterOperate, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().onReceiveCtrlCenterOperate(operate);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * String first, then the flag as 1 or 0, matching the reads in onTransact.
             */
            public void onReceivePrinterConnectedToCtrlCenter(String printerId, boolean result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    _data.writeString(printerId);
                    _data.writeInt(result ? 1 : 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_onReceivePrinterConnectedToCtrlCenter, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().onReceivePrinterConnectedToCtrlCenter(printerId, result);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onReceivePrinterDisconnectedToCtrlCenter(String printerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    _data.writeString(printerId);
                    boolean _status = this.mRemote.transact(TRANSACTION_onReceivePrinterDisconnectedToCtrlCenter, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().onReceivePrinterDisconnectedToCtrlCenter(printerId);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_registerPrinterSelfFoundListener, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().registerPrinterSelfFoundListener(callback);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Order is int state, then string id; swapping these writes without swapping the reads
             * in onTransact would corrupt both values.
             */
            public void setPrinterConnectStatus(int state, String printerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    _data.writeInt(state);
                    _data.writeString(printerId);
                    boolean _status = this.mRemote.transact(TRANSACTION_setPrinterConnectStatus, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().setPrinterConnectStatus(state, printerId);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.hihonor.print.service.IHnPrintShareService");
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_unregisterPrinterSelfFoundListener, _data, _reply, 0);
                    if (!_status && IHnPrintShareService.Stub.getDefaultImpl() != null) {
                        IHnPrintShareService.Stub.getDefaultImpl().unregisterPrinterSelfFoundListener(callback);
                        return;
                    }
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: every call returns without effect, and asBinder gives null, so it has
     * no binder to send. It can be passed to Stub.setDefaultImpl to absorb calls that the remote
     * side reports as unhandled.
     */
    class Default implements IHnPrintShareService {
        public void setPrinterConnectStatus(int state, String printerId) throws RemoteException {}

        public void addPrinterToTrustCircle(PrinterId printerId) throws RemoteException {}

        public void deletePrinterFromTrustCircle(PrinterId printerId) throws RemoteException {}

        public void registerPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) throws RemoteException {}

        public void unregisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) throws RemoteException {}

        public void onReceivePrinterConnectedToCtrlCenter(String printerId, boolean result) throws RemoteException {}

        public void onReceivePrinterDisconnectedToCtrlCenter(String printerId) throws RemoteException {}

        public void getOnlineSelfFoundPrinters(IHnRequestSelfFoundPrintersCallback callback) throws RemoteException {}

        public void getConnectedToCtrlCenterPrinter(IHnRequestSelfFoundPrintersCallback callback) throws RemoteException {}

        public void onReceiveCtrlCenterOperate(int operate) throws RemoteException {}

        public IBinder asBinder() {
            return null;
        }
    }
}
