/*
 * Binds the device auth service in the caller's own package and forwards the bind, authenticate,
 * key-agreement, data and cancel calls to it through IHichainService. connectDeviceAuthService
 * must run first, and callers should wait for DevAuthConnectionCallback.onServiceConnected,
 * because every operation reads mService and only the ServiceConnection sets it. Until then, the
 * int calls return ERROR_SERVICE_UNAVAILABLE and the boolean checks return false. Each operation
 * wraps its OperationParameter into a SessionInfo that carries the shared mToken, and into a fresh
 * CallbackAdapter, so the service's results come back to that parameter's HnDevAuthCallback.
 */
package com.hihonor.deviceauthengine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.hihonor.deviceauthengine.callback.DevAuthConnectionCallback;
import com.hihonor.deviceauthengine.callback.HnDevAuthCallback;
import com.hihonor.deviceauthengine.constants.OperationCode;
import com.hihonor.deviceauthengine.model.OperationParameter;
import com.hihonor.deviceauthengine.utils.LogUtils;

import java.util.List;

/**
 * Client of the device auth service (HnDeviceAuthService, IHichainService): binds it and hands
 * it the caller's sessions, answering through the caller's HnDevAuthCallback.
 */
public class HnDeviceAuthManager {
    private static final String TAG = "HnDeviceAuthManager";

    /**
     * Resolved in the caller's own package, so the service class must belong to the same app as
     * this client.
     */
    private static final String SERVICE_CLASS = "com.hihonor.deviceauthengine.HnDeviceAuthService";

    /**
     * Returned when the service is not bound or the call to it failed.
     */
    private static final int ERROR_SERVICE_UNAVAILABLE = -268435455;

    private static volatile HnDeviceAuthManager sInstance;

    private final Context mContext;

    /**
     * One Binder per manager, sent with every SessionInfo and with cancel, so the service sees all
     * sessions of this client under the same token.
     */
    private final IBinder mToken = new Binder();

    /**
     * Set by onServiceConnected and cleared on disconnect; each method copies it to a local first,
     * so a concurrent disconnect cannot null it between the check and the call.
     */
    private volatile IHichainService mService;

    /**
     * Replaced by each connectDeviceAuthService call; only the latest callback hears connect and
     * disconnect events.
     */
    private DevAuthConnectionCallback mConnectionCallback;

    /**
     * True once any bind succeeded; a later failed bind does not clear it, and only
     * disconnectDeviceAuthService resets it.
     */
    private volatile boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.info(TAG, "device auth service connected");
            // asInterface returns a proxy for a service in another process, or the object itself
            // when the service lives in this process.
            mService = IHichainService.Stub.asInterface(service);
            DevAuthConnectionCallback callback = mConnectionCallback;
            if (callback != null) {
                callback.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info(TAG, "device auth service disconnected");
            // The framework calls this when the service's process dies, not on unbind; operations
            // fail with ERROR_SERVICE_UNAVAILABLE until onServiceConnected runs again.
            mService = null;
            DevAuthConnectionCallback callback = mConnectionCallback;
            if (callback != null) {
                callback.onServiceDisconnected();
            }
        }
    };

    private HnDeviceAuthManager(Context context) {
        // Keeps only the application context, so the singleton holds no activity; a null context
        // throws here.
        mContext = context.getApplicationContext();
    }

    public static HnDeviceAuthManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (HnDeviceAuthManager.class) {
                if (sInstance == null) {
                    // The context of the first call fixes the package name sent with every later
                    // request.
                    sInstance = new HnDeviceAuthManager(context);
                }
            }
        }
        return sInstance;
    }

    public boolean connectDeviceAuthService(DevAuthConnectionCallback callback) {
        mConnectionCallback = callback;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mContext.getPackageName(), SERVICE_CLASS));
        // BIND_AUTO_CREATE starts the service if needed; true only means the bind was accepted,
        // and the binder arrives later in onServiceConnected.
        boolean bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound |= bound;
        LogUtils.info(TAG, "bind device auth service: " + bound);
        return bound;
    }

    public void disconnectDeviceAuthService() {
        // Calling before any successful bind, or calling twice, does nothing, which keeps
        // unbindService from throwing for a connection that is not registered.
        if (!mBound) {
            return;
        }
        mBound = false;
        mContext.unbindService(mConnection);
        // unbindService does not trigger onServiceDisconnected, so the callback is told here, but
        // only if a service had actually connected.
        if (mService == null) {
            return;
        }
        mService = null;
        DevAuthConnectionCallback callback = mConnectionCallback;
        if (callback != null) {
            callback.onServiceDisconnected();
        }
    }

    public int registerNewUser(UserInfo userInfo) {
        IHichainService service = mService;
        if (service == null) {
            return ERROR_SERVICE_UNAVAILABLE;
        }
        try {
            // The service's own result code is returned unchanged; only a missing service or a
            // RemoteException gives ERROR_SERVICE_UNAVAILABLE.
            return service.register(mContext.getPackageName(), userInfo);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "register failed");
            return ERROR_SERVICE_UNAVAILABLE;
        }
    }

    public boolean isRegistered(UserInfo userInfo) {
        IHichainService service = mService;
        try {
            // The short-circuit makes a missing service read as not registered, the same answer as
            // a failed call.
            return service != null && service.isRegistered(mContext.getPackageName(), userInfo);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "isRegistered failed");
            return false;
        }
    }

    public boolean isTrustPeer(UserInfo peerUserInfo) {
        IHichainService service = mService;
        try {
            // False for a missing service, for a failed call and for an untrusted peer alike.
            return service != null && service.isTrustPeer(mContext.getPackageName(), peerUserInfo);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "isTrustPeer failed");
            return false;
        }
    }

    /**
     * Binds a new peer with a PIN.
     */
    public int bindPeer(OperationParameter param, String pin, int keyLength) {
        IHichainService service = mService;
        if (service == null) {
            return ERROR_SERVICE_UNAVAILABLE;
        }
        try {
            // Builds the SessionInfo with no owner package; the PIN and key length go to the
            // service as given.
            return service.bind(mContext.getPackageName(), toSessionInfo(param, null), toCallback(param), pin,
                    keyLength);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "bind failed");
            return ERROR_SERVICE_UNAVAILABLE;
        }
    }

    /**
     * Authenticates a bound peer; with an owner package, on behalf of that package.
     */
    public int authenticatePeer(OperationParameter param, String ownerPkgName, int keyLength) {
        IHichainService service = mService;
        if (service == null) {
            return ERROR_SERVICE_UNAVAILABLE;
        }
        try {
            // A null owner selects the plain authenticate call; any other value, even an empty
            // one, selects authenticateDirectional with the owner stored in the SessionInfo.
            if (ownerPkgName == null) {
                return service.authenticate(mContext.getPackageName(), toSessionInfo(param, null),
                        toCallback(param), keyLength);
            }
            return service.authenticateDirectional(mContext.getPackageName(), toSessionInfo(param, ownerPkgName),
                    toCallback(param), keyLength);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "authenticate failed");
            return ERROR_SERVICE_UNAVAILABLE;
        }
    }

    /**
     * Agrees a session key with a peer that knows the same PIN.
     */
    public int getSessionKeyWithPin(OperationParameter param, String pin, int keyLength) {
        IHichainService service = mService;
        if (service == null) {
            return ERROR_SERVICE_UNAVAILABLE;
        }
        try {
            // Same argument shape as bindPeer; only the service method differs.
            return service.authKeyAgree(mContext.getPackageName(), toSessionInfo(param, null), toCallback(param),
                    pin, keyLength);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "authKeyAgree failed");
            return ERROR_SERVICE_UNAVAILABLE;
        }
    }

    /**
     * Returns nothing, so a missing service or a failed call shows only in the log.
     */
    public void processReceivedData(OperationParameter param, byte[] data) {
        IHichainService service = mService;
        if (service == null) {
            LogUtils.error(TAG, "processReceivedData: service not connected");
            return;
        }
        try {
            // A new CallbackAdapter is built for each call, so replies to this data go to the
            // handler in this param, not to one kept from the call that opened the session.
            service.processReceivedData(mContext.getPackageName(), toSessionInfo(param, null), toCallback(param),
                    data);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "processReceivedData failed");
        }
    }

    public int cancelRequest(String sessionId) {
        IHichainService service = mService;
        if (service == null) {
            return ERROR_SERVICE_UNAVAILABLE;
        }
        try {
            // Sends mToken along with the session id, the same token every SessionInfo from this
            // manager carries.
            return service.cancel(mContext.getPackageName(), sessionId, mToken);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "cancel failed");
            return ERROR_SERVICE_UNAVAILABLE;
        }
    }

    /**
     * Unlike the other calls, a RemoteException reaches the caller, and a missing service gives
     * null rather than an empty list.
     */
    public List<String> listTrustPeers(String authId) throws RemoteException {
        IHichainService service = mService;
        return service == null ? null : service.listTrustPeers(mContext.getPackageName(), authId);
    }

    private SessionInfo toSessionInfo(OperationParameter param, String ownerPkgName) {
        // Session id, service type and peer auth id are copied from param; a null param throws
        // here before any remote call, and the catch blocks above do not handle that exception.
        SessionInfo sessionInfo = new SessionInfo(param.getSessionId(), param.getServiceType(), mToken);
        sessionInfo.setPeerAuthId(param.getPeerAuthId());
        sessionInfo.setOwnerPkgName(ownerPkgName);
        return sessionInfo;
    }

    private static ICallbackMethods toCallback(OperationParameter param) {
        // A null callback handler is allowed; the adapter then drops the finish and session-key
        // events and answers false or null.
        return new CallbackAdapter(param.getCallbackHandler());
    }

    /**
     * Hands the service's callbacks to the caller's HnDevAuthCallback.
     */
    private static final class CallbackAdapter extends ICallbackMethods.Stub {
        private final HnDevAuthCallback mCallback;

        CallbackAdapter(HnDevAuthCallback callback) {
            mCallback = callback;
        }

        /**
         * These methods are called from the service through binder, so they run on binder threads
         * of this process rather than the main thread.
         */
        @Override
        public void onOperationFinished(String sessionId, int operationCode, int result) {
            if (mCallback != null) {
                // Both finish callbacks go to the same HnDevAuthCallback method, with null data
                // for this plain variant.
                mCallback.onOperationFinished(sessionId, OperationCode.valueOf(operationCode), result, null);
            }
        }

        @Override
        public void onOperationFinishedWithData(String sessionId, int operationCode, int result, byte[] data) {
            if (mCallback != null) {
                mCallback.onOperationFinished(sessionId, OperationCode.valueOf(operationCode), result, data);
            }
        }

        @Override
        public boolean onPassthroughDataGenerated(String sessionId, byte[] data) {
            // Passes on the caller's boolean answer to the service; with no callback the answer is
            // false.
            return mCallback != null && mCallback.onDataTransmit(sessionId, data);
        }

        @Override
        public ConfirmParams onReceiveRequest(String sessionId, int operationCode) {
            // With no callback the service receives null instead of a ConfirmParams.
            return mCallback == null ? null : mCallback.onReceiveRequest(sessionId, OperationCode.valueOf(operationCode));
        }

        @Override
        public void onSessionKeyReturned(String sessionId, byte[] sessionKey) {
            if (mCallback != null) {
                mCallback.onSessionKeyReturned(sessionId, sessionKey);
            }
        }
    }
}
