/*
 * Carries print-job, printer and scan-job events between processes over a Binder, plus one call
 * that returns a print job's info. A caller turns an IBinder into this interface with
 * Stub.asInterface: a binder living in the same process comes back as the local object, and any
 * other binder is wrapped in a Proxy. The Proxy writes the arguments into a Parcel and sends them
 * with a transaction code. On the receiving side, Stub.onTransact checks the interface token,
 * reads the arguments back in the same order and calls the abstract methods a subclass implements.
 * A static default implementation, shared by Stub and Proxy, is called by a Proxy when transact
 * returns false; Default supplies empty bodies.
 */
package com.hihonor.print.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.HnScanJobId;

/**
 * Hn print service client
 */
public interface IHnPrintServiceClient extends IInterface {

    /**
     * on print job state changed
     *
     * @param printJobId print job id
     * @param state print job state
     * @param cause print job stat change cause
     * @param subState print job sub state
     * @throws RemoteException 远程调用异常
     */
    void onPrintJobStateChanged(HnPrintJobId printJobId, int state, String cause, int subState)
            throws RemoteException;

    /**
     * on printer found
     *
     * @param printerInfo printer info
     * @throws RemoteException 远程调用异常
     */
    void onPrinterFound(HnPrinterInfo printerInfo) throws RemoteException;

    /**
     * on printer status update
     *
     * @param status printer status
     * @throws RemoteException 远程调用异常
     */
    void onPrinterStatusUpdate(HnPrinterStatus status) throws RemoteException;

    /**
     * get print job info
     *
     * @param printJobId print job id
     * @throws RemoteException 远程调用异常
     */
    HnPrintJobInfo getPrintJobInfo(HnPrintJobId printJobId) throws RemoteException;

    /**
     * on print page progress change
     *
     * @param printJobId job id
     * @param currentPage now page
     * @param totalPages total
     * @param currentCopy current copy id
     * @param totalCopies copy all page
     * @throws RemoteException 远程调用异常
     */
    void onPrintPageProgressChange(HnPrintJobId printJobId, int currentPage, int totalPages,
                                   int currentCopy, int totalCopies, String customInfo) throws RemoteException;

    /*
     * 写文件到print service
     */
    void writePrintJobData(HnPrintJobId printJobId, ParcelFileDescriptor fd) throws RemoteException;

    /*
     * scan job的状态回调
     */
    void onScanJobStateChanged(HnScanJobId scanJobId, int state, ParcelFileDescriptor fd) throws RemoteException;

    /**
     * Default print service client.
     *
     */
    class Default implements IHnPrintServiceClient {
        /**
         * No binder backs this object, so null is returned and code that needs a binder from it
         * gets none.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Every callback in Default ignores its arguments, so events sent to it are dropped.
         */
        @Override
        public void onPrintJobStateChanged(HnPrintJobId printJobId, int state, String cause, int subState)
                throws RemoteException {
        }

        @Override
        public void onPrinterFound(HnPrinterInfo printerInfo) throws RemoteException {
        }

        /**
         * Returning null has the same meaning as the 0 marker a remote stub writes when it has no
         * job info.
         */
        @Override
        public HnPrintJobInfo getPrintJobInfo(HnPrintJobId printJobId) throws RemoteException {
            return null;
        }

        @Override
        public void onPrinterStatusUpdate(HnPrinterStatus status) throws RemoteException {
        }

        @Override
        public void onPrintPageProgressChange(HnPrintJobId printJobId, int currentPage,
                                              int totalPages, int currentCopy, int totalCopies,
                                              String customInfo) throws RemoteException {
        }

        @Override
        public void writePrintJobData(HnPrintJobId printJobId, ParcelFileDescriptor fd) throws RemoteException {
        }

        @Override
        public void onScanJobStateChanged(HnScanJobId scanJobId, int state, ParcelFileDescriptor fd)
                throws RemoteException {
        }
    }

    /**
     * Binder stub
     */
    abstract class Stub extends Binder implements IHnPrintServiceClient {
        /**
         * Token written first into every request and checked by enforceInterface; it is also the
         * key that attachInterface and queryLocalInterface use, so both ends must use this exact
         * string.
         */
        private static final String DESCRIPTOR = "com.hihonor.print.service.IHnPrintServiceClient";
        /**
         * Proxy and onTransact must agree on each code; changing a value on one side alone sends
         * calls to the wrong method. The numbering does not follow the order in which the methods
         * are declared.
         */
        static final int TRANSACTION_onPrinterFound = 0x1;
        static final int TRANSACTION_onPrinterStatusUpdate = 0x2;
        static final int TRANSACTION_onPrintJobStateChanged = 0x3;
        static final int TRANSACTION_getPrintJobInfo = 0x4;
        static final int TRANSACTION_onPrintPageProgressChange = 0x5;
        static final int TRANSACTION_writePrintJobData = 0x6;
        static final int TRANSACTION_onScanJobStateChanged = 0x7;

        /**
         * constructor
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface hand it back
            // directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. Otherwise the caller gets either the local object or a Proxy
         * that marshals every call.
         */
        public static IHnPrintServiceClient asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // This is non-null only when the binder is a local object attached under DESCRIPTOR.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IHnPrintServiceClient)) {
                // Anything that is not a local implementation goes through transact via the Proxy.
                return new Proxy(iBinder);
            }
            return (IHnPrintServiceClient) queryLocalInterface;
        }

        /**
         * Each case reads values in exactly the order the matching Proxy method wrote them. Every
         * nullable Parcelable is preceded by an int marker: 1 means the object follows, 0 means
         * null.
         */
        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            HnPrintJobInfo printJobInfo;
            switch (code) {
                // A query for the descriptor is answered before any token check, so it needs no
                // interface token in the request.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onPrinterFound:
                    // Reads the token the Proxy wrote first and rejects a parcel whose token
                    // differs, before any argument is read.
                    parcel.enforceInterface(DESCRIPTOR);
                    // For example, a marker of 0 calls onPrinterFound(null) without reading any
                    // HnPrinterInfo body.
                    onPrinterFound(parcel.readInt() != 0 ? HnPrinterInfo.CREATOR.createFromParcel(parcel) : null);
                    // The Proxy calls readException on the reply, so the reply must start with
                    // this no-exception header.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPrinterStatusUpdate:
                    parcel.enforceInterface(DESCRIPTOR);
                    onPrinterStatusUpdate(parcel.readInt() != 0 ? HnPrinterStatus.CREATOR.createFromParcel(parcel) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPrintJobStateChanged:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads consume job id, state,
                    // cause and subState in the order the Proxy wrote them.
                    onPrintJobStateChanged(
                            parcel.readInt() != 0 ? HnPrintJobId.CREATOR.createFromParcel(parcel) : null,
                            parcel.readInt(), parcel.readString(), parcel.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPrintJobInfo:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The job id is read with the same 1/0 marker rule; the result is written only
                    // after the no-exception header.
                    printJobInfo = getPrintJobInfo(
                            parcel.readInt() != 0 ? HnPrintJobId.CREATOR.createFromParcel(parcel) : null);
                    reply.writeNoException();
                    if (printJobInfo != null) {
                        // 1 is the non-null marker that Proxy.getPrintJobInfo checks with readInt()
                        // before it reads the body.
                        reply.writeInt(1);
                        // The flags mark this object as a return value.
                        printJobInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_onPrintPageProgressChange:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The four ints are taken as currentPage, totalPages, currentCopy and
                    // totalCopies, in that order, followed by customInfo; swapping two writes in
                    // the Proxy would swap their meaning here.
                    onPrintPageProgressChange(
                            parcel.readInt() != 0 ? HnPrintJobId.CREATOR.createFromParcel(parcel) : null,
                            parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(),
                            parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_writePrintJobData:
                    parcel.enforceInterface(DESCRIPTOR);
                    // There are two independent markers, so either argument can arrive as null on
                    // its own.
                    writePrintJobData(
                            parcel.readInt() != 0 ? HnPrintJobId.CREATOR.createFromParcel(parcel) : null,
                            parcel.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(parcel) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onScanJobStateChanged:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The state int sits between the scan id and the fd marker, matching the write
                    // order in the Proxy.
                    onScanJobStateChanged(
                            parcel.readInt() != 0 ? HnScanJobId.CREATOR.createFromParcel(parcel) : null, parcel.readInt(),
                            parcel.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(parcel) : null);
                    reply.writeNoException();
                    return true;
                default: {
                    // Unknown codes fall through to Binder.onTransact, which handles the
                    // framework's own codes and otherwise returns false.
                    return super.onTransact(code, parcel, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, so the object itself is what gets sent to other processes.
            return this;
        }

        /**
         * Only the first non-null call stores a default and returns true. A null argument returns
         * false and stores nothing, so a later call can still succeed. Any call made after one has
         * been stored throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IHnPrintServiceClient hnPrintServiceClient) {
            if (Proxy.sDefaultImpl == null) {
                if (hnPrintServiceClient != null) {
                    Proxy.sDefaultImpl = hnPrintServiceClient;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        /**
         * May be null, in which case proxies never fall back and always read the reply.
         */
        public static IHnPrintServiceClient getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IHnPrintServiceClient {
            /**
             * The binder every call of this Proxy is sent through.
             */
            private IBinder mRemote;
            /**
             * A single fallback for the whole process, read by every Proxy instance and written
             * only through Stub.setDefaultImpl.
             */
            public static IHnPrintServiceClient sDefaultImpl;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same token this Proxy writes at the start of each request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onPrintJobStateChanged(HnPrintJobId printJobId, int state, String cause,
                                               int subState) throws RemoteException {
                // Both parcels are taken from the pool and recycled in finally, so they go back
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 marker before the job id tells the stub a body follows; 0 makes the stub
                    // pass null.
                    if (printJobId != null) {
                        data.writeInt(1);
                        printJobId.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(state);
                    data.writeString(cause);
                    data.writeInt(subState);
                    // If transact succeeds, or no default exists, readException rethrows any
                    // exception the remote side recorded. Only when transact returns false and a
                    // default is set does the call go to the default instead. For example, with no
                    // default set and transact returning false, readException runs on the unfilled
                    // reply.
                    if (this.mRemote.transact(TRANSACTION_onPrintJobStateChanged, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onPrintJobStateChanged(printJobId, state, cause, subState);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPrinterFound(HnPrinterInfo printerInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same marker rule as above; the stub reads the marker before deciding whether
                    // to build an HnPrinterInfo.
                    if (printerInfo != null) {
                        data.writeInt(1);
                        printerInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same fallback rule as onPrintJobStateChanged.
                    if (this.mRemote.transact(TRANSACTION_onPrinterFound, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onPrinterFound(printerInfo);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public HnPrintJobInfo getPrintJobInfo(HnPrintJobId printJobId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Starts as null so that a 0 marker in the reply produces a null result.
                HnPrintJobInfo hnPrintJobInfo = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (printJobId != null) {
                        data.writeInt(1);
                        printJobId.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // This is the same rule in inverted form: fall back only when transact returns
                    // false and a default exists, and then return the default's result directly
                    // without reading the reply.
                    if (!this.mRemote.transact(TRANSACTION_getPrintJobInfo, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPrintJobInfo(printJobId);
                    }
                    // The stub writes the no-exception header before the marker, so it has to be
                    // consumed first or the marker read would be misaligned.
                    reply.readException();
                    // A 1 marker means an HnPrintJobInfo body follows in the reply.
                    if (reply.readInt() != 0) {
                        hnPrintJobInfo = HnPrintJobInfo.CREATOR.createFromParcel(reply);
                    }
                    return hnPrintJobInfo;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPrinterStatusUpdate(HnPrinterStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (status != null) {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The status object is passed to the default unchanged if the transaction is
                    // not handled.
                    if (this.mRemote.transact(TRANSACTION_onPrinterStatusUpdate, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onPrinterStatusUpdate(status);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPrintPageProgressChange(HnPrintJobId printJobId, int currentPage,
                                                  int totalPages, int currentCopy, int totalCopies,
                                                  String customInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (printJobId != null) {
                        data.writeInt(1);
                        printJobId.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // These writes must stay in the order the stub reads them: page, total pages,
                    // copy, total copies, then customInfo.
                    data.writeInt(currentPage);
                    data.writeInt(totalPages);
                    data.writeInt(currentCopy);
                    data.writeInt(totalCopies);
                    data.writeString(customInfo);
                    // Same fallback rule, with the default receiving the original arguments.
                    if (this.mRemote.transact(TRANSACTION_onPrintPageProgressChange, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onPrintPageProgressChange(printJobId, currentPage, totalPages,
                                currentCopy, totalCopies, customInfo);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void writePrintJobData(HnPrintJobId printJobId, ParcelFileDescriptor fd)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (printJobId != null) {
                        data.writeInt(1);
                        printJobId.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The descriptor gets its own marker after the job id's; the stub reads them
                    // in this same order.
                    if (fd != null) {
                        data.writeInt(1);
                        fd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Fall back to the default only when transact returns false and a default is
                    // set; otherwise the reply's exception header is checked.
                    if (this.mRemote.transact(TRANSACTION_writePrintJobData, data, reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().writePrintJobData(printJobId, fd);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 扫描任务状态更新
             *
             * @param scanJobId jobid
             * @param state 状态
             * @param fd 通道
             * @throws RemoteException 远程调用异常
             */
            @Override
            public void onScanJobStateChanged(HnScanJobId scanJobId, int state, ParcelFileDescriptor fd)
                    throws RemoteException {
                // Writes the scan id marker and body, then state, then the fd marker and body,
                // matching the read order in onTransact.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (scanJobId != null) {
                        data.writeInt(1);
                        scanJobId.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(state);
                    if (fd != null) {
                        data.writeInt(1);
                        fd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // This is the same fallback rule as the other methods, written as a negated
                    // condition with the branches swapped.
                    if (!this.mRemote.transact(TRANSACTION_onScanJobStateChanged, data, reply, 0)
                        && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onScanJobStateChanged(scanJobId, state, fd);
                    } else {
                        // Rethrows any exception recorded in the reply.
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
