/*
 * Declares a Binder interface with two calls and a client side for it. asInterface picks either
 * the in-process implementation or a Proxy, and the Proxy marshals each call into Parcels under
 * the interface descriptor and unpacks the reply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 *  @Description: MagicLink binder api
 *
 **/
public interface MagicLinkApi extends IInterface {

    String getInfo() throws RemoteException;


    int query(String caller) throws RemoteException;

    /**
     * @Description: MagicLink binder api, stub
     *
     **/
    public static abstract class Stub extends Binder implements MagicLinkApi {



        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements MagicLinkApi, and otherwise a new Proxy around it.
         */
        public static MagicLinkApi asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(
                    "com.hihonor.magiclinksdk.magiclinksdk.IMagicLinkAPI");
            if (iInterface != null && (iInterface instanceof MagicLinkApi)) {
                return (MagicLinkApi) iInterface;
            }
            return new Proxy(iBinder);
        }


        /**
         * Holds only the remote binder; each call obtains fresh Parcels and recycles them in
         * finally, even when transact or readException throws.
         */
        private static final class Proxy implements MagicLinkApi {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.magiclinksdk.magiclinksdk.IMagicLinkAPI");
                    // This code 16, and code 12 in query, must match the remote service's
                    // numbering for these calls; flags 0 makes the call wait for a reply.
                    remote.transact(16, data, reply, 0);
                    // Rethrows any exception written by the remote side before the result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int query(String caller) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.magiclinksdk.magiclinksdk.IMagicLinkAPI");
                    data.writeString(caller);
                    remote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }


    }

}
