/*
 * Declares the binder contract for a device manager service along with its client side.
 * asInterface returns the in-process implementation when the binder has one for the descriptor,
 * and otherwise wraps the binder in DeviceManagerProxy. Each proxy method obtains request and
 * reply parcels, writes the interface token and arguments, transacts with a method-specific code,
 * and lets readException rethrow any exception the service reported. It then reads the result and
 * recycles both parcels in finally. Some requests act as in-out parameters, and the service's
 * updated values are read back into the caller's object.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.device.DeviceGetRequest;
import com.hihonor.devicemanager.device.DeviceUnwatchRequest;
import com.hihonor.devicemanager.device.DeviceUpdateRequest;
import com.hihonor.devicemanager.device.DeviceWatchRequest;
import com.hihonor.devicemanager.device.PropertyGetRequest;
import com.hihonor.devicemanager.device.ProxyRegisterRequest;

import java.util.ArrayList;

public interface IDeviceManager extends IInterface {
    void updateDevice(DeviceUpdateRequest deviceUpdateRequest) throws RemoteException;

    void sendBundle(Bundle bundle) throws RemoteException;

    void unwatchDevice(DeviceUnwatchRequest deviceUnwatchRequest) throws RemoteException;

    Device getLocalDevice() throws RemoteException;

    void registerProxy(ProxyRegisterRequest proxyRegisterRequest) throws RemoteException;

    void unregisterProxy(ProxyRegisterRequest proxyRegisterRequest) throws RemoteException;

    ArrayList getDevices(DeviceGetRequest deviceGetRequest) throws RemoteException;

    void getProperty(PropertyGetRequest propertyGetRequest) throws RemoteException;

    void watchDevice(DeviceWatchRequest deviceWatchRequest) throws RemoteException;

    /**
     * Service implementations extend this Binder, and its static asInterface is the entry point
     * for clients.
     */
    public static abstract class DeviceManagerStub extends Binder implements IDeviceManager {
        public static final int defaultFlags = 0;

        /**
         * A null binder yields null. If the service did not register this exact descriptor, or its
         * local object is of another interface type, the proxy is used even in the same process.
         */
        public static IDeviceManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.hihonor.devicemanager.device.IDeviceManager");
            return (localInterface == null || !(localInterface instanceof IDeviceManager)) ? new DeviceManagerProxy(iBinder) : (IDeviceManager) localInterface;
        }

        /**
         * Client-side implementation that turns each call into a transaction on remote; remote is
         * its only state.
         */
        private static final class DeviceManagerProxy implements IDeviceManager {
            private IBinder remote;

            DeviceManagerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends code 2 with the request and builds the result list with Device.CREATOR from
             * the typed list in the reply. Every code in this proxy must match the one the service
             * dispatches on.
             */
            @Override
            public final ArrayList getDevices(DeviceGetRequest deviceGetRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    // The presence flag is written without checking, so a null request throws
                    // NullPointerException on the next line before anything is sent.
                    data.writeInt(1);
                    deviceGetRequest.writeToParcel(data, 0);
                    // The boolean from transact changes nothing here; the reply is read the same
                    // way in either case.
                    if (!this.remote.transact(2, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    // Rethrows an exception that the service wrote into the reply, before any
                    // result is read; the finally block still recycles both parcels.
                    reply.readException();
                    return reply.createTypedArrayList(Device.CREATOR);
                } finally {
                    // Recycling returns the parcels to the pool, so neither may be used after
                    // this.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 13 with no arguments. The reply starts with a presence int, and 0 means
             * the service sent no device, which gives null.
             */
            @Override
            public final Device getLocalDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    if (!this.remote.transact(13, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    reply.readException();
                    return reply.readInt() != 0 ? Device.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 11. A null request is sent as flag 0 instead of failing, and a non-zero
             * reply flag reads the service's version of the request back into the caller's object.
             */
            @Override
            public final void getProperty(PropertyGetRequest propertyGetRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    if (propertyGetRequest != null) {
                        data.writeInt(1);
                        propertyGetRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.remote.transact(11, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        propertyGetRequest.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 21 and expects nothing back but a possible exception; unregisterProxy
             * sends the same request type under code 22.
             */
            @Override
            public final void registerProxy(ProxyRegisterRequest proxyRegisterRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    data.writeInt(1);
                    proxyRegisterRequest.writeToParcel(data, 0);
                    if (!this.remote.transact(21, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 14. When the reply flag is non-zero, the service's bundle is read back
             * into the same Bundle the caller passed.
             */
            @Override
            public final void sendBundle(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                    if (!this.remote.transact(14, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregisterProxy(ProxyRegisterRequest proxyRegisterRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    data.writeInt(1);
                    proxyRegisterRequest.writeToParcel(data, 0);
                    if (!this.remote.transact(22, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 8, and the reply carries only the exception header.
             */
            @Override
            public final void unwatchDevice(DeviceUnwatchRequest deviceUnwatchRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    data.writeInt(1);
                    deviceUnwatchRequest.writeToParcel(data, 0);
                    if (!this.remote.transact(8, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 5. Like getProperty, it accepts a null request as flag 0 and reads the
             * updated request back when the reply flag is non-zero.
             */
            @Override
            public final void updateDevice(DeviceUpdateRequest deviceUpdateRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    if (deviceUpdateRequest != null) {
                        data.writeInt(1);
                        deviceUpdateRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.remote.transact(5, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        deviceUpdateRequest.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 7, and the reply carries only the exception header.
             */
            @Override
            public final void watchDevice(DeviceWatchRequest deviceWatchRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hihonor.devicemanager.device.IDeviceManager");
                    data.writeInt(1);
                    deviceWatchRequest.writeToParcel(data, 0);
                    if (!this.remote.transact(7, data, reply, 0)) {
                        int i = DeviceManagerStub.defaultFlags;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
