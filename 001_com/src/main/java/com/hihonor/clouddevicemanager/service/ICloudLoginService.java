/*
 * Defines the Binder contract for a cloud login service and carries both ends of it. A caller gets
 * an ICloudLoginService from Stub.asInterface. In another process that yields a Proxy, which packs
 * arguments into a Parcel in a fixed order and sends them under a numbered transaction code. On
 * the service side Stub.onTransact reads the same fields in the same order and handles codes 1 to
 * 33, calling methods of CloudLoginService.CloudLoginBinder for all but code 27, so the concrete
 * stub must be that class. Results come back either as reply values (codes 30 to 33) or through
 * IRequestCallback, IOperationCallback or GetListCallback binders sent with the request.
 */
package com.hihonor.clouddevicemanager.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.hwddmp.protocolshelf.ProtocolShelfManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Declares two calls. Stub.onTransact serves many more codes than these, invoking methods of
 * CloudLoginService.CloudLoginBinder that this interface does not list.
 */
public interface ICloudLoginService extends IInterface {

    /**
     * Served by transaction 33; the answer crosses the wire as an int, 1 for true and 0 for false.
     */
    boolean isLoggedIn() throws RemoteException;

    /**
     * Sent as transaction 23 with the three strings, then opType, then the callback binder; the
     * callback may be null.
     */
    void startOperation(String pkgName, String devId, String opKey, int opType,
        IOperationCallback operationCallback) throws RemoteException;

    /**
     * Service-side base class. Registering under the descriptor in the constructor lets
     * queryLocalInterface return this object to callers in the same process.
     */
    abstract class Stub extends Binder implements ICloudLoginService {
        public Stub() {
            attachInterface(this, "com.hihonor.clouddevicemanager.service.ICloudLoginService");
        }

        /**
         * Returns null for a null binder. It returns the local object itself when the binder lives
         * in this process and implements the interface, and otherwise a Proxy that marshals each
         * call. Example: a binder received from another process has no local interface, so
         * queryLocalInterface yields null and a new Proxy wraps it.
         */
        public static ICloudLoginService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.hihonor.clouddevicemanager.service.ICloudLoginService");
            if (iin == null || !(iin instanceof ICloudLoginService)) {
                return new Proxy(obj);
            }
            return (ICloudLoginService) iin;
        }

        @Override // android.os.IInterface
        public final IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Must equal the token Proxy writes; enforceInterface compares them and throws
            // SecurityException on a mismatch.
            String descriptor = "com.hihonor.clouddevicemanager.service.ICloudLoginService";
            // INTERFACE_TRANSACTION is a descriptor query; the else branch answers it without
            // reading any arguments.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        // Java evaluates the arguments left to right, so the wire order is int,
                        // binder, string, and a nonzero int becomes true.
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).magicDevSelfRegister(data.readInt() != 0, IRequestCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                        // Marks a normal return; callers read this header with readException
                        // before any result.
                        reply.writeNoException();
                        return true;
                    case 2:
                        // Two ints read in order become the two booleans, each true when nonzero.
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).magicDevSelfUnregister(data.readInt() != 0, data.readInt() != 0, IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).magicDevListInit(GetListCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).configDevice(data.readString(), data.readString(), data.readString(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).deleteDevice(data.readString(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 6:
                        // createStringArrayList rebuilds the list the caller wrote with
                        // writeStringList, yielding null if a null list was written.
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).deleteDeviceList(data.createStringArrayList(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).modifyDeviceCloudName(data.readString(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 8:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).setAccountInfo(data.readString(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 9:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).refreshCloudDeviceStatus(GetListCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 10:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).bindThirdCloud(data.readString(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 11:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).refreshThirdDevs(data.readString(), data.readString(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 12: {
                        data.enforceInterface(descriptor);
                        // The string is read into a local first because it comes before the binder
                        // on the wire, while queryRegisterStatus takes the callback as its first
                        // parameter. Reading both inline in argument order would swap them.
                        String _arg1 = data.readString();
                        ((CloudLoginService.CloudLoginBinder) this).queryRegisterStatus(IRequestCallback.Stub.asInterface(data.readStrongBinder()), _arg1);
                        reply.writeNoException();
                        return true;
                    }
                    case 13: {
                        data.enforceInterface(descriptor);
                        // Same ordering as code 12: string first on the wire, callback first in
                        // the call.
                        String _arg1 = data.readString();
                        ((CloudLoginService.CloudLoginBinder) this).clearThirdDevs(IRequestCallback.Stub.asInterface(data.readStrongBinder()), _arg1);
                        reply.writeNoException();
                        return true;
                    }
                    case 14:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).addRefreshAccountCallback(IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 15: {
                        data.enforceInterface(descriptor);
                        // Again the string precedes the binder on the wire but follows it in the
                        // call.
                        String _arg1 = data.readString();
                        ((CloudLoginService.CloudLoginBinder) this).getRegisterInfo(IRequestCallback.Stub.asInterface(data.readStrongBinder()), _arg1);
                        reply.writeNoException();
                        return true;
                    }
                    case 16:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).sendNetCfgInfo(data.readString(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 17:
                        data.enforceInterface(descriptor);
                        // The flag defaults to true and is cleared only when the int read after
                        // the device string is 0, so a value such as 2 also means true.
                        boolean _arg1 = true;
                        String _arg0 = data.readString();
                        if (data.readInt() == 0) {
                            _arg1 = false;
                        }
                        ((CloudLoginService.CloudLoginBinder) this).refreshCloudDeviceInfo(_arg0, _arg1, GetListCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 18:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).stDevSelfRegister(IRequestCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                        reply.writeNoException();
                        return true;
                    case 19:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).stDevSelfUnregister(data.readInt() != 0, IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 20:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).proxyRegisterDevice(data.readString(), data.readString(), data.readString(), IOperationCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 21:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).deleteProxyDevice(data.readString(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 22:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).configDeviceCommon(data.readString(), data.readString(), data.readString(), IOperationCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 23:
                        // Reads pkgName, devId, opKey, opType and the callback in exactly the
                        // order Proxy.startOperation writes them.
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).startOperation(data.readString(), data.readString(), data.readString(), data.readInt(), IOperationCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 24:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).stopProxyRegisterDevice(IOperationCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 25:
                        // No callback travels with this code; the caller learns only whether the
                        // transaction returned without an exception.
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).bindCloudDevice(data.readString(), data.readString(), data.readString(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 26:
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).stopCloudConfig(data.readString(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 27: {
                        data.enforceInterface(descriptor);
                        // All three fields are read into locals up front, so every branch below
                        // has consumed the whole request.
                        int requestType = data.readInt();
                        String requestParams = data.readString();
                        // asInterface yields null when the caller sent no callback binder.
                        IRequestCallback callback = IRequestCallback.Stub.asInterface(data.readStrongBinder());
                        // The cast requires the concrete stub to be CloudLoginBinder, whose
                        // service context is used to get the ProtocolShelfManager instance.
                        CloudLoginService.CloudLoginBinder binder = (CloudLoginService.CloudLoginBinder) this;
                        LogUtil.i("CloudLoginService", new String[]{TextBuilders.concat("getConfigInfo, requestType:", requestType)});
                        // Only these request types are forwarded to the protocol shelf
                        switch (requestType) {
                            case 0:
                            case 10001:
                            case 10002:
                            case 10003:
                            case 10004:
                            case 20001:
                            case 20002:
                                // The reply itself carries no config value; any result reaches the
                                // caller through the ConfigInfoCallback built around its callback.
                                ProtocolShelfManager.getInstance(binder.getServiceContext())
                                    .getConfigInfo(requestType, requestParams, new ConfigInfoCallback(callback));
                                break;
                            // Any other type gets an immediate error instead. For requestType 3,
                            // the callback receives a JSON object with code 5 and msg "not support
                            // requestType:3".
                            default:
                                LogUtil.e("CloudLoginService", TextBuilders.concat("not support requestType:", requestType));
                                // With no callback there is nowhere to report the rejection, so it
                                // is only logged.
                                if (callback == null) {
                                    LogUtil.e("CloudLoginService", "getConfigInfo callback is null");
                                    break;
                                }
                                try {
                                    JSONObject result = new JSONObject();
                                    result.put("code", 5);
                                    result.put("msg", "not support requestType:" + requestType);
                                    // A RemoteException from the caller's callback is logged and
                                    // swallowed, so the reply below still reports a normal return.
                                    try {
                                        callback.onRequestResult(result.toString());
                                    } catch (RemoteException remoteException) {
                                        LogUtil.e("CloudLoginService",
                                            "getConfigInfo onRequestResult error:" + remoteException.getMessage());
                                    }
                                } catch (JSONException jsonException) {
                                    // If building the JSON fails, the message is logged and no
                                    // result is sent to the callback.
                                    LogUtil.e("CloudLoginService",
                                        ExceptionFormatter.appendMessage(jsonException, new StringBuilder("getConfigInfo json error:")));
                                }
                                break;
                        }
                        // Every branch of code 27, the rejection included, ends with a normal
                        // reply.
                        reply.writeNoException();
                        return true;
                    }
                    case 28:
                        // Reads a string, a string list, a string and then the callback binder.
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).setHomeMatterCert(data.readString(), data.createStringArrayList(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 29:
                        // The wire order is a string, an int, three strings, then the callback.
                        data.enforceInterface(descriptor);
                        ((CloudLoginService.CloudLoginBinder) this).executeClusterCmd2(data.readString(), data.readInt(), data.readString(), data.readString(), data.readString(), IRequestCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 30:
                        data.enforceInterface(descriptor);
                        // The list is written after the no-exception header, so the caller must
                        // call readException before reading the list.
                        List<String> _result = ((CloudLoginService.CloudLoginBinder) this).getAllCluster2(data.readString());
                        reply.writeNoException();
                        reply.writeStringList(_result);
                        return true;
                    case 31:
                        data.enforceInterface(descriptor);
                        List<String> _result2 = ((CloudLoginService.CloudLoginBinder) this).getAllAction2(data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeStringList(_result2);
                        return true;
                    case 32:
                        data.enforceInterface(descriptor);
                        List<String> _result3 = ((CloudLoginService.CloudLoginBinder) this).getActionParams2(data.readString(), data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeStringList(_result3);
                        return true;
                    case 33:
                        data.enforceInterface(descriptor);
                        // Encodes the boolean as 1 or 0, which Proxy.isLoggedIn turns back into a
                        // boolean.
                        boolean _result4 = ((CloudLoginService.CloudLoginBinder) this).isLoggedIn();
                        reply.writeNoException();
                        reply.writeInt(_result4 ? 1 : 0);
                        return true;
                    default:
                        // Unknown codes go to Binder's default handling, which covers the
                        // framework's reserved codes and returns false for the rest.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // A descriptor query gets the interface name and needs no token check.
                reply.writeString(descriptor);
                return true;
            }
        }

        /**
         * Client-side marshaller for a binder in another process; it holds only the remote
         * reference.
         */
        private static final class Proxy implements ICloudLoginService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.hihonor.clouddevicemanager.service.ICloudLoginService
            public final void startOperation(String pkgName, String devId, String opKey, int opType,
                IOperationCallback operationCallback) throws RemoteException {
                // Both parcels come from Android's pool and are recycled in the finally block even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token lets the stub's enforceInterface reject parcels meant for another
                    // interface.
                    _data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.ICloudLoginService");
                    _data.writeString(pkgName);
                    _data.writeString(devId);
                    _data.writeString(opKey);
                    _data.writeInt(opType);
                    // A null callback is sent as a null binder, which the stub's asInterface turns
                    // back into null.
                    _data.writeStrongBinder(operationCallback != null ? operationCallback.asBinder() : null);
                    // Flags 0 makes this a two-way call that blocks until the service replies.
                    this.remote.transact(23, _data, _reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.hihonor.clouddevicemanager.service.ICloudLoginService
            public final boolean isLoggedIn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.ICloudLoginService");
                    this.remote.transact(33, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int means logged in; the stub writes 1 or 0.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
