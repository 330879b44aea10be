/*
 * Lets one named module use a bound Android service for connect, publish, subscribe and related
 * calls from this process. bindCloudLink starts the bind, but the service reference appears only
 * when mServiceConnection's onServiceConnected runs and registers the module's callback; until
 * then each forwarding method just logs, or returns null or false. Each forwarding method reads
 * the reference under lock, clears the binder calling identity, makes one remote call, logs any
 * RemoteException and then restores the identity. unbindCloudLink removes the module from the
 * service, drops the reference and unbinds. Several registration methods only log that they are
 * not supported.
 */
package com.hihonor.hwddmp.cloudlink;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

/**
 * Client-side access to the cloud link service.
 *
 */
public class CloudLink {
    private static final String TAG = "CloudLink";
    /**
     * Prefix for every RemoteException log line; the remote failure is logged and never rethrown
     * to the caller.
     */
    private static final String REMOTE_EXCEPTION = "RemoteException: ";

    /**
     * Name under which the service keys this client's callback, connection and subscriptions.
     */
    private final String moduleName;

    private final Context mContext;

    /**
     * Written by the connection callbacks and by unbindCloudLink, and read by every forwarding
     * method, always while holding lock.
     */
    private ICloudLinkService mCloudLinkService = null;
    private final CloudLinkCallback mCallback;
    /**
     * Guarded by this object's monitor through the synchronized bind and unbind methods, not by
     * lock.
     */
    private boolean isBound = false;

    /**
     * Zero-length array used only as a monitor for mCloudLinkService, so reading the reference
     * never waits on a bind or unbind that holds this object's monitor.
     */
    private final byte[] lock = new byte[0];

    private String clientId;

    public CloudLink(final Context context, final String moduleName,
                     final CloudLinkCallback callback) {
        LogUtil.i(TAG, "Call constructor for module:  " + moduleName);
        this.moduleName = moduleName;
        this.mContext = context;
        this.mCallback = callback;
        // The application context must be an Application instance, or this cast throws
        // ClassCastException.
        LogUtil.setApplication((Application) this.mContext.getApplicationContext());
        LogUtil.setIsDebug(true);
    }

    /**
     * Returns a snapshot; the reference can become null right after, but callers keep using their
     * local copy.
     */
    private ICloudLinkService getCloudLinkService() {
        synchronized (lock) {
            return mCloudLinkService;
        }
    }

    /**
     * A second call while bound only logs. The service reference arrives later on
     * onServiceConnected, so calls made right after this return still see null and are skipped.
     * Returns whether the link is bound afterwards.
     */
    public synchronized boolean bindCloudLink() {
        LogUtil.i(TAG, "Call bind for module: " + moduleName);
        if (isBound) {
            LogUtil.e(TAG, moduleName + "already bound");
            return true;
        }

        // setPackage limits the bind to a service in this app's own package; BIND_AUTO_CREATE
        // creates the service if it is not running.
        final Intent serviceIntent = new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService");
        serviceIntent.setPackage(SystemUtils.getSelfPackageName());
        final boolean bindSuccess = mContext.bindService(serviceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // isBound changes only on success, so a failed bind can simply be retried.
        if (bindSuccess) {
            isBound = true;
            LogUtil.i(TAG, "Bind cloud link");
        } else {
            LogUtil.e(TAG, "Bind cloud link fail");
        }
        return bindSuccess;
    }

    public synchronized void unbindCloudLink() {
        LogUtil.i(TAG, "Call unbind for module: " + moduleName);
        if (!isBound) { //Do nothing if client not bind.
            LogUtil.e(TAG, moduleName + " unbindCloudLink: Service haven't bound yet");
            return;
        }
        // removeModule runs before the reference is dropped, while the service can still be
        // reached; if the service never connected, this step is skipped and only the unbind
        // happens.
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            try {
                service.removeModule(moduleName);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, "RemoteException: " + e.getMessage());
            }
        }

        // Cleared here because Android does not call onServiceDisconnected for an explicit unbind,
        // so without this the forwarding methods would keep calling a released binder.
        synchronized (lock) {
            mCloudLinkService = null;
        }
        mContext.unbindService(mServiceConnection);
        isBound = false;
    }

    /**
     * connect
     *
     * @param productid productid
     * @param clientId  clientId
     * @param callback  callback
     */
    public void connect(final String productid, final String clientId,
                        final ActionCallback callback) {
        LogUtil.i(TAG, "Call connect for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            // Clearing the identity makes the remote call carry this process's identity even when
            // connect itself runs inside an incoming binder call; the saved token restores the
            // caller's identity afterwards.
            final long identity = Binder.clearCallingIdentity();
            try {
                // If the service is not connected, the callback is never handed on, so the caller
                // gets no result through it.
                service.connect(moduleName, productid, clientId, callback);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " Service haven't connected yet");
        }
    }

    /**
     * disconnect
     *
     * @param callback callback
     */
    public void disconnect(final ActionCallback callback) {
        LogUtil.i(TAG, "Call disconnect for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                service.disconnect(moduleName, callback);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " disconnect: Service haven't connected yet");
        }
    }

    /**
     * getLocalDevId
     *
     * @return String
     */
    public String getLocalDevId() {
        String result = null;
        LogUtil.i(TAG, "Call getlogcaldevid for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                // Returns null both when the service is not connected and when the remote call
                // fails.
                result = service.getLocalDevId();
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " getLocalDevId: Service haven't connected yet");
        }
        return result;
    }

    /**
     * isConnected
     *
     * @return boolean
     */
    public boolean isConnected() {
        boolean isConnected = false;
        LogUtil.i(TAG, "Call isconnected for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                // false here can mean not connected to the cloud, no service yet, or a failed
                // remote call; callers cannot tell these apart.
                isConnected = service.isConnected();
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " isConnected: Service haven't connected yet");
        }
        return isConnected;
    }

    /**
     * Only logs an error; data is ignored.
     */
    public void onReceivePushMessage(final String data) {
        LogUtil.e(TAG, "onReceivePushMessage NotSupport!");
    }

    /**
     * publish
     *
     * @param topic    topic
     * @param payLoad  payLoad
     * @param qos      qos
     * @param callback callback
     */
    public void publish(final String topic, final byte[] payLoad, final int qos,
                        final ActionCallback callback) {
        LogUtil.i(TAG, "Call publish for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                // Unlike connect and subscribe, this call does not pass moduleName to the service.
                service.publish(topic, payLoad, qos, callback);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " publish: Service haven't connected yet");
        }
    }

    /**
     * Only logs; nothing is registered and both arguments are ignored.
     */
    public void registerMessageCallback(int type, String productId) {
        LogUtil.e(TAG, "registerMessageCallback NotSupport!");
    }

    /**
     * Only logs; the callback is never stored or called.
     */
    public void registerPushTokenCallback(PushTokenCallback pushTokenCallback) {
        LogUtil.e(TAG, "registerPushTokenCallback NotSupport!");
    }

    public void setConnectionManagementCallback(
            IConnectionManagementCallback iconnManagementCallback) {
        // Only logs; the callback is ignored.
        LogUtil.e(TAG, "setConnectionManagementCallback NotSupport!");
    }

    /**
     * setDevSecret
     *
     * @param devSecret devSecret
     */
    public void setDevSecret(final String devSecret) {
        LogUtil.i(TAG, "Call setdevsecret for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                // Like publish, this call carries no moduleName.
                service.setDevSecret(devSecret);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " setDevSecret: Service haven't connected yet");
        }
    }

    public void setMessageCallback(ReceiveMessageCallback callback) {
        // Only logs; received messages are not routed to this callback.
        LogUtil.e(TAG, "setMessageCallback NotSupport!");
    }

    /**
     * Returns the service's answer, or false when there is no service yet or the remote call
     * throws.
     */
    public boolean setServerUri(final String serverUri) {
        boolean bSetServerUri = false;
        LogUtil.i(TAG, "setServerUri: called by: " + moduleName);

        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                bSetServerUri = service.setServerUri(serverUri);
            } catch (RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, " setServerUri: Service haven't connected by " + moduleName);
        }
        return bSetServerUri;
    }

    /**
     * Same pattern as setServerUri: false means rejected, not connected, or failed remotely.
     */
    public boolean setTestValue(final int testValue) {
        boolean bSetTestValue = false;
        LogUtil.i(TAG, "setTestValue: called by: " + moduleName);

        final ICloudLinkService service = getCloudLinkService();
        if (service != null) {
            long identity = Binder.clearCallingIdentity();
            try {
                bSetTestValue = service.setTestValue(testValue);
            } catch (RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, " setTestValue: Service haven't connected by " + this.moduleName);
        }
        return bSetTestValue;
    }

    /**
     * subscribe
     *
     * @param topic    topic
     * @param qos      qos
     * @param callback callback
     */
    public void subscribe(final String topic, final int qos, final ActionCallback callback) {
        LogUtil.i(TAG, "Call subscribe for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                service.subscribe(moduleName, topic, qos, callback);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " subscribe: Service haven't connected yet");
        }
    }

    public void unregisterMessageCallback(int type, String productId) {
        // Only logs; nothing is removed.
        LogUtil.e(TAG, "unregisterMessageCallback NotSupport!");
    }

    public void unregisterPushTokenCallback(PushTokenCallback pushTokenCallback) {
        // Only logs; the callback is ignored.
        LogUtil.e(TAG, "unregisterPushTokenCallback NotSupport!");
    }

    /**
     * unsubscribe
     *
     * @param topic    topic
     * @param callback callback
     */
    public void unsubscribe(final String topic, final ActionCallback callback) {
        LogUtil.i(TAG, "Call unsubscribe for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                service.unsubscribe(moduleName, topic, callback);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " unsubscribe: Service haven't connected yet");
        }
    }

    /**
     * Both arrays go to the service unchanged; their lengths are not checked here.
     */
    public void subscribe(final String[] topics, final int[] data,
                          final ActionCallback callback) {
        LogUtil.i(TAG, "Call subscribearray for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                service.subscribeArray(moduleName, topics, data, callback);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " subscribeArray: Service haven't connected yet");
        }
    }

    /**
     * Array form of unsubscribe; topics is forwarded as is together with moduleName.
     */
    public void unsubscribe(final String[] topics, final ActionCallback callback) {
        LogUtil.i(TAG, "Call unsubscribearray for module:  " + moduleName);
        final ICloudLinkService service = getCloudLinkService();
        if (null != service) {
            final long identity = Binder.clearCallingIdentity();
            try {
                service.unsubscribeArray(moduleName, topics, callback);
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
            Binder.restoreCallingIdentity(identity);
        } else {
            LogUtil.e(TAG, moduleName + " unsubscribeArray: Service haven't connected yet");
        }
    }

    /**
     * Android runs these callbacks on the main thread; they set and clear the reference that the
     * forwarding methods read.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            LogUtil.i(TAG, moduleName + " Bind service success");
            synchronized (lock) {
                // The reference is published before the callback is registered, so forwarding
                // calls made from mCallback.onServiceConnected already find the service.
                mCloudLinkService = ICloudLinkService.Stub.asInterface(service);
            }
            try {
                // If addCallback throws, mCallback.onServiceConnected is skipped, even though the
                // reference is already set.
                ICloudLinkService.Stub.asInterface(service)
                        .addCallback(moduleName, mCallback);
                mCallback.onServiceConnected();
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // isBound stays true here, so unbindCloudLink is still needed; while the binding stays
            // active Android can call onServiceConnected again when the service comes back.
            LogUtil.i(TAG, "Service disconnect");
            synchronized (lock) {
                mCloudLinkService = null;
            }
            try {
                mCallback.onServiceDisconnected();
            } catch (final RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
            }
        }
    };
}
