/*
 * Acts as a client-side singleton that binds to the resource service in the package returned by
 * SystemUtils.getSelfPackageName and forwards download requests to it. The other calls work only
 * after connectResourceService has started a bind and the ServiceConnection has reported
 * onServiceConnected, because each of them reads resourceService and returns -1 while it is null.
 * Connection events run on a single-thread executor and are passed to the IBindCallback most
 * recently given to connectResourceService. Requests carry the package name of the Context that
 * created the instance. Download notifications come back through a ResourceCallback that forwards
 * them to an IResourceNotify.
 */
package com.hihonor.hwddmp.resourcemanage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CommonHelpers;

public class ResourceInterface {
    /**
     * This lock covers only connect and disconnect. The request methods read resourceService
     * without it.
     */
    private static final Object LOCK = new Object();
    private static final String RES_SVC_ACTION = "com.hihonor.hwddmp.resourcemanage.ResourceService";
    private static final String TAG = "ResourceInterface";
    /**
     * Marked volatile so the double-checked locking in getInstance never sees a partly built
     * instance.
     */
    private static volatile ResourceInterface instance;
    private IBindCallback bindCallback;
    /**
     * Passed to bindService, so the ServiceConnection callbacks run one at a time on this thread.
     */
    private final ExecutorService callbackJob = Executors.newSingleThreadExecutor();
    private final String callerPackageName;
    private final Context context;
    /**
     * Set by serviceConn and cleared by serviceConn or disconnectResourceService. A null value
     * means requests are refused with -1.
     */
    private IResourceService resourceService = null;
    private final ServiceConnection serviceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.i(ResourceInterface.TAG, new String[]{"onServiceConnected"});
            // The service is stored before bindCallback is told, so a client that makes a request
            // from inside onServiceConnected finds it ready.
            ResourceInterface.this.resourceService = IResourceService.Stub.asInterface(iBinder);
            if (ResourceInterface.this.bindCallback != null) {
                ResourceInterface.this.bindCallback.onServiceConnected();
                LogUtil.i(ResourceInterface.TAG, new String[]{"inform service connection"});
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(ResourceInterface.TAG, new String[]{"onServiceDisconnected"});
            ResourceInterface.this.resourceService = null;
            if (ResourceInterface.this.bindCallback != null) {
                ResourceInterface.this.bindCallback.onServiceDisconnected();
            }
        }
    };

    /**
     * Binder object handed to the service. It forwards each callback to the wrapped
     * IResourceNotify and drops it if that notifier is null.
     */
    private class ResourceCallback extends IResourceCallback.Stub {
        private IResourceNotify notifier;

        public ResourceCallback(IResourceNotify cb) {
            this.notifier = cb;
        }

        public void onProcess(int downloadId, int bytesTotal, int bytesWritten) {
            IResourceNotify iResourceNotify = this.notifier;
            if (iResourceNotify != null) {
                iResourceNotify.onProcess(downloadId, bytesTotal, bytesWritten);
            }
        }

        public void onResult(int downloadId, int result) {
            IResourceNotify iResourceNotify = this.notifier;
            if (iResourceNotify != null) {
                // The raw int result is turned into a ResourceState before the notifier sees it.
                iResourceNotify.onResult(downloadId, ResourceState.valueOf(result));
            }
        }

        public void onState(DownloadInfo info) {
            IResourceNotify iResourceNotify = this.notifier;
            if (iResourceNotify != null) {
                iResourceNotify.onState(info);
            }
        }
    }

    /**
     * Holds the application context, which lives as long as the singleton. The package name is
     * taken from the context that was passed in.
     */
    private ResourceInterface(Context context) {
        this.context = context.getApplicationContext();
        this.callerPackageName = context.getPackageName();
    }

    /**
     * Only the first call with a non-null context creates the instance. Later contexts are
     * ignored, so callerPackageName is fixed by the first caller. A null context returns null and
     * creates nothing.
     */
    public static ResourceInterface getInstance(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "invalid context");
            return null;
        }
        if (instance == null) {
            synchronized (ResourceInterface.class) {
                if (instance == null) {
                    instance = new ResourceInterface(context);
                }
            }
        }
        return instance;
    }

    /**
     * The given cb replaces any earlier callback even when already connected. In that case
     * cb.onServiceConnected runs at once on the calling thread and 0 is returned.
     */
    public int connectResourceService(IBindCallback cb) {
        synchronized (LOCK) {
            if (cb == null) {
                LogUtil.e(TAG, "cb null");
                return -1;
            }
            this.bindCallback = cb;
            if (this.resourceService != null) {
                LogUtil.i(TAG, new String[]{"service has already been connected"});
                this.bindCallback.onServiceConnected();
                return 0;
            }
            Intent intent = new Intent(RES_SVC_ACTION);
            intent.setPackage(SystemUtils.getSelfPackageName());
            try {
                // A true result only means binding has started. resourceService is set later in
                // onServiceConnected, on the callbackJob thread.
                if (this.context.bindService(intent, 9, this.callbackJob, this.serviceConn)) {
                    return 0;
                }
                LogUtil.e(TAG, "failed to bind resource service");
                this.bindCallback.onServiceDisconnected();
                return -1;
            } catch (SecurityException e) {
                LogUtil.e(TAG, "can't find resource service or no permission");
                return -1;
            }
        }
    }

    /**
     * Clears resourceService directly because unbinding does not invoke onServiceDisconnected, and
     * bindCallback is not told. If no binding exists, unbindService throws
     * IllegalArgumentException, and the method returns -1 with resourceService unchanged.
     */
    public int disconnectResourceService() {
        synchronized (LOCK) {
            LogUtil.i(TAG, new String[]{"disconnect resource service"});
            try {
                if (this.context != null) {
                    this.context.unbindService(this.serviceConn);
                }
            } catch (IllegalArgumentException ex) {
                LogUtil.e(TAG, "service has not been connected");
                return -1;
            }
            this.resourceService = null;
            return 0;
        }
    }

    public int registerResourceNotifier(IResourceNotify notify) {
        // The field is read once into a local, so a concurrent disconnect cannot null it between
        // the check and the remote call.
        IResourceService service = this.resourceService;
        if (notify == null) {
            LogUtil.e(TAG, "registerResourceNotifier: invalid notify param");
            return -1;
        } else if (service == null) {
            LogUtil.e(TAG, "service disconnect when call registerResourceNotifier");
            return -1;
        } else {
            try {
                // Each call registers a new ResourceCallback binder under this instance's package
                // name.
                return service.registerResourceCallback(this.callerPackageName, new ResourceCallback(notify));
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("registerResourceNotifier RemoteException: ")));
                return -1;
            }
        }
    }

    public int sendCommand(int downloadId, int cmd) {
        IResourceService service = this.resourceService;
        // downloadId must be positive and cmd must not be -1.
        if (downloadId <= 0 || (cmd == -1)) {
            LogUtil.e(TAG, "sendCommand: invalid param");
            return -1;
        } else if (service == null) {
            LogUtil.e(TAG, "service disconnect when call sendCommand");
            return -1;
        } else {
            try {
                return service.sendCommand(downloadId, cmd);
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("sendCommand RemoteException: ")));
                return -1;
            }
        }
    }

    public int startDownloadTask(String productId) {
        IResourceService service = this.resourceService;
        // A null or empty productId is rejected before the connection is checked.
        if (TextUtils.isEmpty(productId)) {
            LogUtil.e(TAG, "startDownloadTask: get resource manager failed");
            return -1;
        } else if (service == null) {
            LogUtil.e(TAG, "service disconnect when call sendCommand");
            return -1;
        } else {
            try {
                return service.startDownloadTask(this.callerPackageName, productId);
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("startDownloadTask RemoteException: ")));
                return -1;
            }
        }
    }

    public int unregisterResourceNotifier() {
        IResourceService service = this.resourceService;
        if (service == null) {
            LogUtil.e(TAG, "service disconnect when call unregisterResourceNotifier");
            return -1;
        }
        try {
            // Unregistration is keyed only by the caller's package name; no notifier is passed.
            return service.unregisterResourceCallback(this.callerPackageName);
        } catch (RemoteException e) {
            LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("unregisterResourceNotifier RemoteException: ")));
            return -1;
        }
    }
}
