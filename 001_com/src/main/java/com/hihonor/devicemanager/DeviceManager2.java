/*
 * Wraps a remote device-manager service reached over a binder connection and exposes device
 * lookup, property reads and writes, proxy registration and listener management. connect() checks
 * that the current user is unlocked, creates a cached thread pool and binds through the connector.
 * disconnect() tears this down in a fixed order. Remote calls go through callRemote or runRemote
 * under the shared read lock, and runExclusive takes the write lock so its block never overlaps a
 * call in flight. Static helpers take the manager as a parameter and throw SERVICE_NOT_CONNECT
 * while its service field is null. Several instance methods delegate to task objects built with
 * this manager.
 */
package com.hihonor.devicemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;

import com.hihonor.devicemanager.device.DeviceGetRequest;
import com.hihonor.devicemanager.device.DeviceUpdateRequest;
import com.hihonor.devicemanager.device.PropertyGetRequest;
import com.hihonor.devicemanager.device.ProxyRegisterRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.CloudHelper;
import unnamed.CommonHelpers;
import unnamed.DeviceCallback;
import unnamed.DeviceObserverHub;
import unnamed.DevicePredicate;
import unnamed.IDeviceManager;
import unnamed.LogEventLoopTask;
import unnamed.DeviceManagerSdkLog;
import unnamed.MainThreadChecker;
import unnamed.OtaFactory;
import unnamed.DeviceManagerPackageUtils;
import unnamed.RemoteServiceConnector;
import unnamed.ResourceReleaseTask;
import unnamed.TaskHandler;

public final class DeviceManager2 {
    private static final String TAG = "DevMgr";
    /**
     * Handed to the BinderConnectionHandler built in connect().
     */
    public interface ServiceReadyListener {
        void onServiceReady();
    }

    /**
     * Wrapped in a TaskHandler together with executorService for proxy register and unregister
     * requests.
     */
    public interface RegisterCallback {

        void onSuccess();

        void onFailed(int errorCode, String message);
    }

    /**
     * Many remote calls may hold the read lock at once; only runExclusive takes the write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();


    /**
     * A random id per instance, given to the observer hub and sent with the version query and
     * device requests; it is only logged masked.
     */
    final String clientId = UUID.randomUUID().toString();
    /**
     * Null until a connection sets it; every remote path checks it, and clearService nulls it
     * again.
     */
    IDeviceManager service;

    private final Context context;

    final DeviceObserverHub clientStub;
    /**
     * Zero means unknown: checkServiceVersion queries the service only while it is 0, and
     * clearService resets it to 0.
     */
    int serviceVersion = 0;

    private final OtaFactory listenerRegistry = new OtaFactory();

    /**
     * Set true at construction and not changed in this file, so the main-thread checks in
     * getEncodeType, getProperty and runUpdate reject calls made from the main thread.
     */
    private final AtomicBoolean mainThreadRestricted = new AtomicBoolean(true);

    private final RemoteServiceConnector connector;
    /**
     * Null until connect() runs, and each connect() creates a new pool; TaskHandler callbacks and
     * disconnect() use whichever pool is current.
     */
    ExecutorService executorService;

    /**
     * Lets a lambda throw both RemoteException and DeviceException; callRemote converts only the
     * former.
     */
    interface RemoteCall<T> {
        T get() throws RemoteException, DeviceException;
    }

    interface RemoteAction {
        void run() throws RemoteException, DeviceException;
    }



    /**
     * The read lock is held for the whole call and released in finally on every outcome. A
     * RemoteException is logged and replaced by DeviceException(REMOTE_EXCEPTION), while a
     * DeviceException thrown by the call passes through unchanged.
     */
    private <T> T callRemote(RemoteCall<T> call) throws DeviceException {
        lock.readLock().lock();
        try {
            return call.get();
        } catch (RemoteException e) {
            DeviceManagerSdkLog.error(TAG, "catch a remote Exception:" + e.getMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same locking and exception mapping as callRemote, for calls with no result.
     */
    private void runRemote(RemoteAction action) throws DeviceException {
        lock.readLock().lock();
        try {
            action.run();
        } catch (RemoteException e) {
            DeviceManagerSdkLog.error(TAG, "catch a remote Exception:" + e.getMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The write lock waits until every read-locked remote call has finished and holds off new ones
     * while the block runs. A thread already inside callRemote or runRemote cannot take it,
     * because a ReentrantReadWriteLock read holder cannot upgrade to the write lock.
     */
    final void runExclusive(Runnable block) {
        lock.writeLock().lock();
        try {
            block.run();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void runUpdate(DeviceUpdateRequest request) throws DeviceException {
        // The thread check runs before the lock is taken, so a rejected call never waits on a
        // writer.
        if (MainThreadChecker.isMainThread() && mainThreadRestricted.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        runRemote(new DeviceOperation(this, request));
    }

    public DeviceManager2(Context context) {
        new AtomicBoolean(false);
        DeviceManagerSdkLog.info(TAG, "set flags:1, countryCode: ");
        this.context = context;
        // The resolved country code is used only to build the connector.
        String countryCode = DeviceManagerPackageUtils.getCountryCode(context, true);
        connector = new RemoteServiceConnector(context, countryCode);
        clientStub = new DeviceObserverHub(clientId, 0);
        DeviceManagerSdkLog.info(TAG, "clientId is : " + CloudHelper.maskLongId(clientId)
            + ", callingPkgName is :" + context.getPackageName());
    }

    /**
     * The nodeId is stored under both "nodeId" and "udid" in a bundle nested under "getUdid", and
     * the answer is read back from that same object, so this relies on sendBundle writing into its
     * argument. For nodeId "n1": if the nested bundle is returned unchanged, the result is "n1";
     * if it has been removed, the result is "".
     */
    public static String fetchUdid(DeviceManager2 manager, final String nodeId) throws RemoteException, DeviceException {
        String deviceId = "";
        if (manager.service == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }

        Bundle map = CommonHelpers.makeStringBundle("nodeId", nodeId, "udid", nodeId);
        Bundle requestBundle = new Bundle();
        requestBundle.putBundle("getUdid", map);
        manager.service.sendBundle(requestBundle);
        requestBundle = requestBundle.getBundle("getUdid");
        if (requestBundle != null) {
            deviceId = requestBundle.getString("udid");
        }
        return deviceId;
    }

    /**
     * Resetting the version along with the service makes checkServiceVersion query again after a
     * reconnect.
     */
    public static void clearService(DeviceManager2 manager) {
        manager.service = null;
        manager.serviceVersion = 0;
    }

    /**
     * Runs LogEventLoopTask(2, manager) under the write lock, so no remote call runs at the same
     * time.
     */
    public static void resetLocked(DeviceManager2 manager) {
        manager.runExclusive(new LogEventLoopTask(2, manager));
    }

    /**
     * Sends sdk version 1 and the clientId under "serviceVersionKey", then reads
     * "serviceVersionValue" back from the same bundle. If the nested bundle is gone, the old
     * cached value is kept. If the key is missing, Bundle.getInt gives 0, which leaves the version
     * unknown.
     */
    public static Integer getServiceVersion(DeviceManager2 manager) throws RemoteException, DeviceException {
        if (manager.service == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        Bundle bundle = new Bundle();
        Bundle map = new Bundle();
        map.putInt("sdkVersionValue", 1);
        map.putString("clientId", manager.clientId);
        bundle.putBundle("serviceVersionKey", map);
        manager.service.sendBundle(bundle);
        Bundle versionBundle = bundle.getBundle("serviceVersionKey");
        if (versionBundle != null) {
            manager.serviceVersion = versionBundle.getInt("serviceVersionValue");
        }
        DeviceManagerSdkLog.info(TAG, "service version is: " + manager.serviceVersion);
        return manager.serviceVersion;
    }

    public static void unregisterProxyRequest(DeviceManager2 manager, String scopedId, RegisterCallback callback) throws
        RemoteException, DeviceException {
        if (manager.service == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        manager.service.unregisterProxy(new ProxyRegisterRequest(scopedId, new TaskHandler(callback, manager.executorService)));
    }

    /**
     * Detaches the hub's executor before stopping it with the current service, which may already
     * be null, and then empties the listener registry.
     */
    public static void releaseResources(DeviceManager2 manager) {
        manager.clientStub.setExecutor(null);
        manager.clientStub.stop(manager.service);
        manager.listenerRegistry.clear();
    }

    /**
     * A null device counts as offline.
     */
    public static boolean isOnline(Device device) {
        return device != null && device.onlineStatus == OnlineStatus.Online;
    }

    public static Boolean isConnected(DeviceManager2 manager) {
        return manager.service != null;
    }

    /**
     * The returned device gets this manager as its profileManager; a null result is returned as
     * is.
     */
    public static Device getLocalDevice(DeviceManager2 manager) throws RemoteException, DeviceException {

        if (manager.service == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        Device device = manager.service.getLocalDevice();
        if (device != null) {
            device.profileManager = manager;
        }
        return device;
    }

    /**
     * RemoteException is mapped here because this helper does not go through runRemote. The
     * DeviceExceptions thrown inside the try are not caught and reach the caller unchanged.
     */
    public static void setDeviceProperty(DeviceManager2 manager, DeviceUpdateRequest deviceRequest) throws
        DeviceException {
        try {
            if (manager.service == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            if (deviceRequest == null) {
                throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "request is null");
            }

            manager.service.updateDevice(deviceRequest);
            ErrorCode result = deviceRequest.getErrorCode();
            // After the call, a null error code on the request counts as success.
            if (result == null || result == ErrorCode.SUCCESS) {
                DeviceManagerSdkLog.info(TAG, "setDeviceProperty succeed.");
                return;
            }
            DeviceManagerSdkLog.warn(TAG, "setDeviceProperty failed, errorCode:" + result.getErrorMsg());
            throw new DeviceException(result, result.getErrorMsg());
        } catch (RemoteException e) {
            DeviceManagerSdkLog.warn(TAG, "setDeviceProperty, error: " + e.getLocalizedMessage());
            throw new DeviceException(ErrorCode.REMOTE_EXCEPTION, "remote exception");
        }
    }

    /**
     * The result is passed out through the AtomicReference. On failure the reference is left
     * untouched, so a caller that seeded it with an empty map still sees that map.
     */
    public static void getDeviceProperty(DeviceManager2 manager, PropertyGetRequest request,
                                         AtomicReference properties) throws RemoteException, DeviceException {
        if (manager.service == null) {
            throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
        }
        if (request == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "request is null");
        }
        manager.service.getProperty(request);
        ErrorCode result = request.getErrorCode();
        if (result == null || result == ErrorCode.SUCCESS) {
            properties.set(request.getProperties());
        } else {
            DeviceManagerSdkLog.warn(TAG, "getDeviceProperty errorMsg:" + result.getErrorMsg());
            throw new DeviceException(result, result.getErrorMsg());
        }
    }

    final int getEncodeType(String hvsEndpointId) throws DeviceException {
        return callRemote(() -> {
            // Unlike runUpdate, this check runs inside the lambda and so while the read lock is
            // held.
            if (MainThreadChecker.isMainThread() && mainThreadRestricted.get()) {
                throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                    "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
            }
            if (service == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            Bundle data = new Bundle();
            data.putString("getEncodeTypeValue", hvsEndpointId);
            service.sendBundle(data);
            // Gives 0 if the service wrote no result key, because that is Bundle.getInt's default.
            int encodeValue = data.getInt("getEncodeTypeValueResult");
            DeviceManagerSdkLog.info(TAG, "getEncodeTypeValue: prodId: " + hvsEndpointId + ", result: " + encodeValue);
            return encodeValue;
        });
    }

    public final Device getLocalDeviceInfo() throws DeviceException {
        return (Device) callRemote(new ManagerTask(this));
    }

    /**
     * Builds a single-entry filter: getProperty("n", "svc", "p") asks node "n" for {svc: [p]} with
     * the package name as session id, then returns the first property listed under "svc". It
     * returns null when "svc" is absent or its list is empty.
     */
    final Property getProperty(String nodeId, String serviceId, String propertyName) throws DeviceException {
        List<String> values = Collections.singletonList(propertyName);
        HashMap<String, List<String>> filters = new HashMap<>();
        filters.put(serviceId, values);
        PropertyGetRequest request = new PropertyGetRequest(nodeId);
        request.setFilters(filters);
        request.setSessionId(context.getPackageName());
        request.clearMode();
        request.clearConfig();
        // The request is built before this check, but nothing is sent when it fails.
        if (MainThreadChecker.isMainThread() && mainThreadRestricted.get()) {
            throw new DeviceException(ErrorCode.NOT_ALLOW_IN_MAIN_THREAD_ERROR,
                "NOT_ALLOW_IN_MAIN_THREAD_ERROR");
        }
        // Seeded with an empty map so the lookup below cannot hit null if the task never stores a
        // result.
        AtomicReference<Map<String, List<Property>>> ref = new AtomicReference<>(Collections.emptyMap());
        runRemote(new PropertyRequestTask(this, request, ref, 0));
        List<Property> properties = ref.get().get(serviceId);
        if (properties != null && !properties.isEmpty()) {
            return properties.get(0);
        }
        return null;
    }

    public final String getUdid(String nodeId) throws DeviceException {
        // TextUtils.isEmpty also rejects null.
        if (TextUtils.isEmpty(nodeId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        return (String) callRemote(new DeviceOperation(this, nodeId));
    }

    /**
     * Any DeviceException, including a remote failure, and a null result both yield false.
     */
    public final boolean hasConnected() {
        Boolean connect;
        try {
            connect = (Boolean) callRemote(new ModeSupplier(this, 0));
        } catch (DeviceException e) {
            DeviceManagerSdkLog.info(TAG, "hasConnected: device exception:" + e.getMessage());
            connect = null;
        }
        return connect != null && connect;
    }

    public final void registerProxy(final String deviceId, final RegisterCallback registerCallback)
        throws DeviceException {
        if (TextUtils.isEmpty(deviceId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        // The service null check runs inside the lambda, so it and the call both happen under the
        // read lock and cannot interleave with runExclusive.
        runRemote(() -> {
            if (service == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            service.registerProxy(
                new ProxyRegisterRequest(deviceId, new TaskHandler(registerCallback, executorService)));
        });
    }

    public final void unregisterProxy(final String scopedId, RegisterCallback registerCallback)
        throws DeviceException {
        if (TextUtils.isEmpty(scopedId)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        runRemote(new PropertyRequestTask(this, scopedId, registerCallback, 1));
    }

    /**
     * Only the local observer hub is touched; no remote call is made and no lock is taken.
     */
    public final void addListener(DeviceCallback callback) throws DeviceException {
        if (callback == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        clientStub.registerObserver(callback);
    }

    final void setProperties(String nodeId, String serviceId, List<Property> properties) throws DeviceException {
        // Rejects a null or empty node id, a null or empty service id, and a null or empty list
        // before any request is built.
        if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(serviceId) || properties == null || properties.isEmpty()) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        DeviceUpdateRequest.Builder request = new DeviceUpdateRequest.Builder(nodeId, context.getPackageName());
        request.putProperties(serviceId, properties);
        runUpdate(request.build());
    }

    final void setProperty(final String nodeId, final String serviceId, final Property property) throws DeviceException {
        if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(serviceId) || property == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        DeviceUpdateRequest.Builder request = new DeviceUpdateRequest.Builder(nodeId, context.getPackageName());
        request.putProperty(serviceId, property);
        runUpdate(request.build());
    }

    public final void removeListener(DeviceCallback deviceCallback) throws DeviceException {
        if (deviceCallback == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        clientStub.unregisterObserver(deviceCallback);
    }

    /**
     * Returns false without binding when UserManager is unavailable or the calling uid's user is
     * still locked; otherwise it returns the connector's bind result.
     */
    public final boolean connect(ServiceReadyListener listener) {
        UserManager userManager = context.getSystemService(UserManager.class);
        boolean canConnect;
        if (userManager == null) {
            DeviceManagerSdkLog.error("UserUtils", "UserManager service is null, cannot get status for user. return false");
            canConnect = false;
        } else {
            canConnect = userManager.isUserUnlocked(UserHandle.getUserHandleForUid(android.os.Process.myUid()));
        }
        if (!canConnect) {
            DeviceManagerSdkLog.error(TAG, "user not unlock,reject");
            return false;
        }
        executorService = Executors.newCachedThreadPool();
        BinderConnectionHandler connectionHandler = new BinderConnectionHandler(this, listener);

        return connector.bind(connectionHandler);
    }

    public final void disconnect() {
        DeviceManagerSdkLog.info(TAG, "begin to disconnect device manager.");
        try {
            // The ready listener is cleared first, so the hub no longer holds it during teardown.
            clientStub.setReadyListener(null);
            runRemote(new ManagerTask(this));
        } catch (DeviceException e) {
            DeviceManagerSdkLog.error(TAG, "disconnect:catch a device exception:" + e.getMessage());
        }
        connector.unbind();

        // A usable pool runs ModeRunnable(1, this) before shutdown(), and shutdown() still runs
        // tasks already queued. With no pool, or one already shut down, ResourceReleaseTask runs
        // on a fresh thread instead.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(new ModeRunnable(1, this));
        } else {
            new Thread(new ResourceReleaseTask(this)).start();
        }
        if (executorService == null) {
            DeviceManagerSdkLog.warn(TAG, "executorService is null, return.");
            return;
        }
        executorService.shutdown();
    }

    /**
     * Makes a remote call only while the cached version is 0.
     */
    public final void checkServiceVersion() throws DeviceException {
        if (serviceVersion != 0) {
            return;
        }
        callRemote(new ModeSupplier(this, 1));
    }

    public final Device getDevice(final String deviceName) throws DeviceException {
        // The name is rejected when CloudHelper.isNonEmptyString returns false.
        if (!CloudHelper.isNonEmptyString(deviceName)) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        DeviceFilter.Builder filterBuilder = new DeviceFilter.Builder();
        filterBuilder.setFilterName(deviceName);

        // Only the first matching device is returned; no match or a null list gives null.
        List<Device> devices = getDevices(filterBuilder.getFilter());
        if (devices != null && !devices.isEmpty()) {
            return devices.get(0);
        }
        return null;
    }

    public final List<Device> getDevices(final DeviceFilter filter) throws DeviceException {
        // The whole list is fetched and processed under the read lock.
        return callRemote(() -> {
            if (service == null) {
                throw new DeviceException(ErrorCode.SERVICE_NOT_CONNECT, "service not connect");
            }
            String callingPkgName = context.getPackageName();
            DeviceGetRequest req = new DeviceGetRequest(filter, callingPkgName, clientId);
            List<Device> devices = service.getDevices(req);
            if (devices != null) {
                // Devices accepted by DevicePredicate(2) are passed to ModeConsumer(0, this), and
                // the same list is returned; a null list is returned as is.
                devices.stream().filter(new DevicePredicate(2)).forEach(new ModeConsumer(0, this));
            }
            return devices;
        });
    }


}
