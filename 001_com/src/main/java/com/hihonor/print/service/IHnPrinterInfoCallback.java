/*
 * Delivers one printer-info result across Binder to a callback object. The side that produces the
 * result holds a Proxy from Stub.asInterface and calls onPrinterInfo, which writes the token, a
 * presence flag and the HnPrinterInfo fields. The Stub in the receiving process checks the token,
 * rebuilds the object or null, and runs its own onPrinterInfo. A fallback set once through
 * setDefaultImpl runs when the receiver reports the code as unhandled, and Default is a no-op
 * implementation.
 */
package com.hihonor.print.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.print.HnPrinterInfo;

/**
 * IHnPrinterInfoCallback.
 *
 */
public interface IHnPrinterInfoCallback extends IInterface {
    /**
     * onPrinterInfo
     *
     * @param hnPrinterInfo hnPrinterInfo
     * @throws RemoteException RemoteException
     */
    void onPrinterInfo(HnPrinterInfo hnPrinterInfo) throws RemoteException;

    /**
     * Callback Stub
     */
    abstract class Stub extends Binder implements IHnPrinterInfoCallback {

        /**
         * Shared by the stub's registration, its token check and its INTERFACE_TRANSACTION answer,
         * and by the Proxy's token writes; both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.hihonor.print.service.IHnPrinterInfoCallback";

        static final int TRANSACTION_onPrinterInfo = 1;

        /**
         * 构造函数
         */
        public Stub() {
            // Lets asInterface return this object itself to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface
         *
         * @param obj binder
         * @return IHnPrinterInfoCallback
         */
        public static IHnPrinterInfoCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the implementation directly; any other binder gets a new
            // Proxy.
            if (((iin != null)) && ((iin instanceof IHnPrinterInfoCallback))) {
                return ((IHnPrinterInfoCallback)iin);
            }
            return new Proxy(obj);
        }

        /**
         * getDefaultImpl
         *
         * @return IHnPrinterInfoCallback
         */
        public static IHnPrinterInfoCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * setDefaultImpl
         *
         * @param impl impl
         * @return boolean
         */
        public static boolean setDefaultImpl(IHnPrinterInfoCallback impl) {
            // Throws on any call after a fallback is stored; a null impl stores nothing and
            // returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_onPrinterInfo) {
                data.enforceInterface(DESCRIPTOR);
                HnPrinterInfo _arg0;
                // Flag 0 means the sender passed null; otherwise the HnPrinterInfo fields follow
                // in the parcel.
                if (0 != data.readInt()) {
                    _arg0 = HnPrinterInfo.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                onPrinterInfo(_arg0);
                reply.writeNoException();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IHnPrinterInfoCallback {
            public static IHnPrinterInfoCallback sDefaultImpl;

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
            public void onPrinterInfo(HnPrinterInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call that waits for the reply.
                    boolean _status = mRemote.transact(TRANSACTION_onPrinterInfo, data, reply, 0);
                    // The fallback gets the same info only when the receiver left the code
                    // unhandled and a fallback exists; the reply is then not read.
                    if ((!_status) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().onPrinterInfo(info);
                        return;
                    }
                    // Rethrows an exception written by the receiving side; the finally block
                    // recycles both parcels on every path.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op callback whose asBinder is null; usable as the fallback passed to setDefaultImpl.
     */
    class Default implements IHnPrinterInfoCallback {
        @Override
        public void onPrinterInfo(HnPrinterInfo printersInfo) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
