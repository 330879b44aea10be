/*
 * Runs a bound Android service whose binder stub passes publish and discovery requests from client
 * modules to one of several discovery managers, chosen by the exchange medium in each request.
 * Each publish or start call first checks permission and input. It then registers one
 * death-watching wrapper per module name around the client's callback, and records the publishId
 * or subscribeId against its medium in a per-module SparseArray. Unpublish and stop calls look
 * that medium up again to reach the same managers, and they drop the record only when the managers
 * return 0. When a module's last record is removed, its wrapper is unlinked and forgotten. Android
 * calls onCreate before onBind, so the managers exist before any request arrives, and onDestroy
 * shuts them down.
 */
package com.hihonor.hwddmp.discover;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.hihonor.hwddmp.config.LinkGlobalConfig;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.discover.commom.bluetooth.factory.UtilsFactory;
import com.hihonor.hwddmp.resourcemanage.ResourceService;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.MainHandler;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CommonHelpers;

/**
 * Holds the managers and the shared bookkeeping maps. The nested stub reaches the managers through
 * a weak reference to this service, but as an inner class it reads the maps and locks of its
 * enclosing instance directly.
 */
public class DiscoverService extends Service {

    private static final String TAG = "DiscoverService";

    private Context mContext;

    private UniBleManager mUniBleManager;

    private CoapManager mCoapManager;

    private MLinkApFinder mMLinkApFinder;

    private UniBrManager mUniBrManager;

    private MLinkBleManager mMLinkBleManager;

    private MLinkCoapManager mLinkCoapManager;

    private MopriaDiscovery mopriaDiscovery;

    /**
     * Volatile because getPrinterDiscoveryManager reads it outside the lock in its first null
     * check. Without volatile, a thread could see a non-null reference before the object it points
     * to was fully built.
     */
    private volatile PrinterDiscoveryManager mPrinterDiscoveryManager;

    private ProtocolShelfDiscovery mProtocolShelfDiscovery;

    private ThirdPartyRouterDiscovery mThirdPartyRouterDiscovery;

    private DiscoverServiceImpl mDiscoverService;

    /**
     * ConcurrentHashMap makes single operations atomic, but not check-then-put sequences, or
     * updates that touch both publish maps together. Those sequences all run under this lock.
     */
    private final Object mPublishLock = new Object();

    /**
     * Maps moduleName to a SparseArray of publishId to medium, which is how unpublishService finds
     * the managers a given id was sent to.
     */
    private final ConcurrentHashMap<String, SparseArray<ExchangeMedium>> mPublishInfoMap =
            new ConcurrentHashMap<>();

    /**
     * Holds one wrapper per module. Later publishes by the same module reuse the first wrapper, so
     * the IPublishCallback passed in those later calls is not used while the wrapper exists.
     */
    private final ConcurrentHashMap<String, PublishCallback> mPublishCallbackMap =
            new ConcurrentHashMap<>();

    /**
     * Plays the same role as mPublishLock, for mSubscribeInfoMap and mDiscoveryCallback.
     */
    private final Object mSubscribeLock = new Object();

    /**
     * Maps moduleName to a SparseArray of subscribeId to medium, read by stopDiscovery to pick the
     * managers to stop.
     */
    private final ConcurrentHashMap<String, SparseArray<ExchangeMedium>> mSubscribeInfoMap =
            new ConcurrentHashMap<>();

    /**
     * Holds one discovery wrapper per module, reused across startDiscovery calls by that module,
     * so only the first IDiscoveryCallback registered for a module receives events.
     */
    private final ConcurrentHashMap<String, DiscoveryCallback> mDiscoveryCallback =
            new ConcurrentHashMap<>();

    /**
     * Holds the devIdHash values already sent to BigDataReporter, so each device is reported once
     * per service instance however often it is found.
     */
    private final HashSet<String> mReportedDevices = new HashSet<>();

    /**
     * Guards only the lazy creation of mPrinterDiscoveryManager.
     */
    private final Object mGetPrinterDiscoveryLock = new Object();

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate normally sets the stub already, so this only builds one if that field is still
        // null.
        if (mDiscoverService == null) {
            mDiscoverService = new DiscoverServiceImpl(this);
        }
        return mDiscoverService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Stores the application context in SystemUtils and starts the resource timer before any
        // manager is obtained below.
        SystemUtils.setMyContext(mContext);
        MainHandler.getInstance();
        ResourceService.startUpdateTimer(mContext);
        mDiscoverService = new DiscoverServiceImpl(this);
        mUniBleManager = UniBleManager.getInstance(this);
        mMLinkBleManager = MLinkBleManager.getInstance(this);
        mUniBrManager = UniBrManager.getInstance(this);
        // A CoapManager is created only on the own system. Elsewhere mCoapManager stays null, so
        // COAP and AUTO requests return -1, and the death handlers skip the CoAP step.
        if (SystemUtils.isOwnSystem()) {
            LogUtil.i(TAG, new String[]{"is own system"});
            mCoapManager = CoapManager.getInstance(this);
        } else {
            LogUtil.i(TAG, new String[]{"out device, link version: " + SystemUtils.getVersionName()});
        }
        mMLinkApFinder = MLinkApFinder.getInstance(this);
        mLinkCoapManager = MLinkCoapManager.getInstance(this);
        mopriaDiscovery = MopriaDiscovery.getInstance(this);
        // Unlike the other managers, this one takes neither the service nor a context.
        mProtocolShelfDiscovery = ProtocolShelfDiscovery.getInstance();
        mThirdPartyRouterDiscovery = ThirdPartyRouterDiscovery.getInstance(mContext);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ResourceService.stopUpdateTimer();
        // Repeats the creation condition, so the CoAP manager is destroyed only where it was
        // created.
        if (SystemUtils.isOwnSystem() && mCoapManager != null) {
            mCoapManager.onDestroy();
        } else {
            LogUtil.i(TAG, new String[]{"out device"});
        }
        mMLinkApFinder.onDestroy();
        mUniBrManager.onDestroy();
        mUniBleManager.onDestroy();
        mMLinkBleManager.onDestroy();
        // The printer manager exists only if an MDNS request ran with client flag 1, so it may
        // never have been built.
        if (mPrinterDiscoveryManager != null){
            mPrinterDiscoveryManager.onDestroy();
        }
        UtilsFactory.getStatusManager().onDestroy();
        if (mLinkCoapManager != null) {
            mLinkCoapManager.onDestroy();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    /**
     * Builds a connection whose two callbacks only log the component name.
     */
    private ServiceConnection createServiceConnection() {
        ServiceConnection sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                LogUtil.i(TAG, new String[]{name + " service connected"});
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.i(TAG, new String[]{name + " service disconnected"});
            }
        };

        return sc;
    }

    /**
     * Implements the binder interface. Every entry point checks permission, then the service
     * reference, then its input, before touching any shared state.
     */
    private class DiscoverServiceImpl extends IDiscoverService.Stub {

        /**
         * get() returns null once the service object has been collected, so each entry point
         * checks the result before using a manager.
         */
        private WeakReference<DiscoverService> reference;

        DiscoverServiceImpl(DiscoverService service) {
            LogUtil.i(TAG, new String[]{"DiscoverService is " + service});
            reference = new WeakReference<>(service);
        }

        @Override
        public int publishService(String moduleName, PublishInfo info, IPublishCallback callback) {
            // Publish-side failures are all reported as -1, without the ReportEvent codes used by
            // startDiscovery.
            if (!UniBleUtils.checkPermission()) {
                LogUtil.e(TAG, "publishService: checkPermission failed");
                return -1;
            }

            DiscoverService service = reference.get();
            if (service == null || service.mUniBleManager == null) {
                LogUtil.e(TAG, "publishService: service or manager is null");
                return -1;
            }

            if (!UniBleProtocol.checkPublishInfo(info)) {
                LogUtil.e(TAG, "publishService: info error");
                return -1;
            }

            if (callback == null) {
                LogUtil.e(TAG, "publishService: callback is null");
                return -1;
            }

            LogUtil.i(TAG, new String[]{"publishService: " + "moduleName: " + moduleName + " publishId: " + info
                    .getPublishId()});

            PublishCallback publishCallback;
            // The wrapper is linked to the client's binder before it is stored. If linkToDeath
            // throws, nothing is stored and no publish record is added.
            synchronized (mPublishLock) {
                if (mPublishCallbackMap.containsKey(moduleName)) {
                    publishCallback = mPublishCallbackMap.get(moduleName);
                } else {
                    publishCallback = new PublishCallback(moduleName, callback);

                    try {
                        callback.asBinder().linkToDeath(publishCallback, 0);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "linkToDeath failed " + e.getMessage());
                        return -1;
                    }

                    mPublishCallbackMap.put(moduleName, publishCallback);
                }

                // The record is added before any manager is called, so it stays even if the
                // manager call below fails. This lets a later unpublishService still find the
                // medium.
                addPublishInfo(moduleName, info);
            }

            switch (info.getExchangeMedium()) {
                case BLE:
                    return service.mUniBleManager.publishService(moduleName, info, publishCallback);
                case COAP:
                    if (service.mCoapManager == null) {
                        LogUtil.e(TAG, "coap manager null");
                        return -1;
                    }
                    return service.mCoapManager.publishService(moduleName, info, publishCallback);
                case AUTO:
                    if (service.mCoapManager == null) {
                        LogUtil.e(TAG, "auto coap manager null");
                        return -1;
                    }
                    // AUTO publishes on both BLE and CoAP and returns the sum. For example, 0 + 0
                    // gives 0, while 0 from BLE and -1 from CoAP gives -1, and the caller cannot
                    // tell which side failed.
                    int bleRet = service.mUniBleManager.publishService(moduleName, info, publishCallback);
                    int coapRet = service.mCoapManager.publishService(moduleName, info, publishCallback);
                    return bleRet + coapRet;
                case MAGICLINK_BLE:
                    return service.mMLinkBleManager.publishService(moduleName, info, publishCallback);
                default:
                    return -1;
            }
        }

        @Override
        public int unpublishService(String moduleName, int publishId) {
            if (!UniBleUtils.checkPermission()) {
                LogUtil.e(TAG, "unpublishService: checkPermission failed");
                return -1;
            }
            DiscoverService service = reference.get();
            if (service == null || service.mUniBleManager == null) {
                LogUtil.e(TAG, "unpublishService: service or manager is null");
                return -1;
            }

            LogUtil.i(TAG, new String[]{"unpublishService: " + "moduleName: " + moduleName + " publishId: " + publishId});

            // An id this module never published, or one already removed, yields no medium, and -1
            // is returned without calling any manager.
            ExchangeMedium medium = getPublishInfoExchangeMedium(moduleName,
                    publishId).orElse(null);
            if (medium == null) {
                return -1;
            }

            int ret;
            switch (medium) {
                case BLE:
                    ret = service.mUniBleManager.unpublishService(moduleName, publishId);
                    break;
                case COAP:
                    if (service.mCoapManager == null) {
                        LogUtil.e(TAG, "coap manager null");
                        return -1;
                    }
                    ret = service.mCoapManager.unpublishService(moduleName, publishId);
                    break;
                case AUTO:
                    if (service.mCoapManager == null) {
                        LogUtil.e(TAG, "auto coap manager null");
                        return -1;
                    }
                    int bleRet = service.mUniBleManager.unpublishService(moduleName, publishId);
                    int coapRet = service.mCoapManager.unpublishService(moduleName, publishId);
                    ret = bleRet + coapRet;
                    break;
                case MAGICLINK_BLE:
                    ret = service.mMLinkBleManager.unpublishService(moduleName, publishId);
                    break;
                default:
                    return -1;
            }

            // A nonzero result keeps the record, so the caller can retry with the same publishId.
            // For AUTO, 0 + -1 = -1 keeps it even though BLE has already unpublished.
            if (ret == 0) {
                removePublishInfo(moduleName, publishId);
            }

            return ret;
        }

        @Override
        public int startDiscovery(String moduleName, SubscribeInfo info, IDiscoveryCallback callback) {
            if (!UniBleUtils.checkPermission()) {
                LogUtil.d(TAG, "startDiscovery: checkPermission failed");
                // Most discovery failures return ReportEvent error codes, but COAP and AUTO return
                // a plain -1 when there is no CoAP manager.
                return ReportEvent.DiscoveryErrorCode.CHECK_PERMISSION_FAILED.getErrorCode();
            }
            DiscoverService service = reference.get();
            // Only these five managers are checked up front. mCoapManager is checked inside the
            // cases that use it, because it is null by design off the own system.
            if (service == null || service.mUniBleManager == null || service.mLinkCoapManager == null
                || service.mMLinkApFinder == null || service.mUniBrManager == null || service.mMLinkBleManager == null) {
                LogUtil.e(TAG, "startDiscovery: service or manager is null");
                return ReportEvent.DiscoveryErrorCode.DISCOVER_SERVICE_NOT_INITIAL.getErrorCode();
            }

            if (!UniBleProtocol.checkSubscribeInfo(info)) {
                LogUtil.e(TAG, "startDiscovery: info error");
                return ReportEvent.DiscoveryErrorCode.ILLEGAL_PARAMETERS.getErrorCode();
            }

            if (callback == null) {
                LogUtil.i(TAG, new String[]{"callback is " + callback});
                return ReportEvent.DiscoveryErrorCode.ILLEGAL_PARAMETERS.getErrorCode();
            }

            LogUtil.i(TAG, new String[]{"startDiscovery: "
                    + "moduleName: " + moduleName
                    + " subscribeId:" + info.getSubscribeId()
                    + " medium: " + info.getExchangeMedium()
                    + " callback: " + callback});

            DiscoveryCallback discoveryCallback;
            synchronized (mSubscribeLock) {
                // A module that has already registered reuses its existing wrapper, so the new
                // callback is neither linked nor stored.
                if (mDiscoveryCallback.containsKey(moduleName)) {
                    Log.d(TAG, "startDiscovery: moduleName containkey");
                    discoveryCallback = mDiscoveryCallback.get(moduleName);
                } else {
                    Log.d(TAG, "startDiscovery: moduleName new callback:" + callback.hashCode());
                    discoveryCallback = new DiscoveryCallback(moduleName, callback);
                    try {
                        callback.asBinder().linkToDeath(discoveryCallback, 0);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "linkToDeath failed " + e.getMessage());
                        return ReportEvent.DiscoveryErrorCode.LINK_TO_DEATH_FAILED.getErrorCode();
                    }

                    mDiscoveryCallback.put(moduleName, discoveryCallback);
                }

                // The subscribeId is recorded with its medium before dispatch, whatever the
                // manager returns later.
                addSubscribeInfo(moduleName, info);
            }

            LogUtil.i(TAG, new String[]{"startDiscovery: innerCallback: " + discoveryCallback});
            // Refreshes the JSON configuration on every start request before any manager is
            // called.
            ConfigJsonManager.getInstance(mContext).updateConfig();
            switch (info.getExchangeMedium()) {
                case BLE:
                    return service.mUniBleManager.startDiscovery(moduleName, info, discoveryCallback);
                case BT:
                    // BT runs discovery through both mUniBleManager and mUniBrManager and returns
                    // the sum, so 0 means both returned 0.
                    int bleRet = service.mUniBleManager.startDiscovery(moduleName, info, discoveryCallback);
                    int brRet = service.mUniBrManager.startDiscovery(moduleName, info, discoveryCallback);
                    return brRet + bleRet;
                case COAP:
                    if (service.mCoapManager == null) {
                        LogUtil.e(TAG, "coap manager null");
                        return -1;
                    }
                    return service.mCoapManager.startDiscovery(moduleName, info, discoveryCallback);
                case AUTO:
                    if (service.mCoapManager == null) {
                        LogUtil.e(TAG, "auto coap manager null");
                        return -1;
                    }
                    int bleRet2 = service.mUniBleManager.startDiscovery(moduleName, info, discoveryCallback);
                    int coapRet = service.mCoapManager.startDiscovery(moduleName, info, discoveryCallback);
                    return bleRet2 + coapRet;
                case MAGICLINK_AP:
                    return service.mMLinkApFinder.startDiscovery(moduleName, info, discoveryCallback);
                case MAGICLINK_COAP:
                    // The filter ORs the Honor and Third ownership values, so both kinds of device
                    // pass. stopDiscovery builds the same filter for MAGICLINK_COAP.
                    DiscoverFilter filter = new DiscoverFilter(
                            DiscoverFilter.DeviceOwnership.Honor.getValue() | DiscoverFilter.DeviceOwnership.Third
                                    .getValue());
                    return service.mLinkCoapManager.startDiscovery(moduleName, info, discoveryCallback, filter);
                case MAGICLINK_ALL:
                    return service.mProtocolShelfDiscovery.startDiscovery(moduleName, info, discoveryCallback);
                case MAGICLINK_BLE:
                    return service.mMLinkBleManager.startDiscovery(moduleName, info, discoveryCallback);
                case MDNS:
                    LogUtil.i(TAG, new String[]{"MDNS startDiscovery"});
                    // With client flag 1, MDNS goes to the printer manager, which is created on
                    // first use. Any other flag value uses mopriaDiscovery.
                    if (LinkGlobalConfig.getClientFlag(mContext) == 1) {
                        return getPrinterDiscoveryManager().startDiscovery(moduleName, info, discoveryCallback);
                    }else{
                        return service.mopriaDiscovery.startMopriaDiscovery(moduleName, info, discoveryCallback);
                    }
                case THIRD_PARTY_SDK:
                    // With client flag 1, no manager is called and 0 is returned, although the
                    // subscription was recorded above.
                    if (LinkGlobalConfig.getClientFlag(mContext) == 1){
                        return 0;
                    }else {
                        return service.mProtocolShelfDiscovery.startDiscovery(moduleName, info, discoveryCallback);
                    }
                case THIRD_PARTY_ROUTER:
                    return service.mThirdPartyRouterDiscovery.startDiscovery(moduleName, info, discoveryCallback);
                default:
                    return ReportEvent.DiscoveryErrorCode.ILLEGAL_PARAMETERS.getErrorCode();
            }
        }

        @Override
        public int stopDiscovery(String moduleName, int subscribeId) {
            if (!UniBleUtils.checkPermission()) {
                LogUtil.e(TAG, "stopDiscovery: checkPermission failed");
                return -1;
            }
            DiscoverService service = reference.get();
            // Stop checks fewer managers than start. Cases whose manager is not checked here rely
            // on onCreate having set it.
            if (service == null || service.mUniBleManager == null || service.mUniBrManager == null) {
                LogUtil.e(TAG, "stopDiscovery: service error");
                return -1;
            }

            // The medium comes from the record made at start, not from the caller, so a stop
            // always reaches the same manager family that started the discovery.
            ExchangeMedium medium = getSubscribeInfoExchangeMedium(moduleName, subscribeId).orElse(null);
            LogUtil.i(TAG, new String[]{"stopDiscovery: "
                        + "moduleName: " + moduleName
                        + " subscribeId: " + subscribeId
                        + "medium: " + medium});
            if (medium == null) {
                return -1;
            }

            int ret;
            switch (medium) {
                case BLE:
                    ret = service.mUniBleManager.stopDiscovery(moduleName, subscribeId);
                    break;
                case BT:
                    int bleRet = service.mUniBleManager.stopDiscovery(moduleName, subscribeId);
                    int brRet = service.mUniBrManager.stopDiscovery(moduleName, subscribeId);
                    ret = brRet + bleRet;
                    break;
                case COAP:
                    if (service.mCoapManager == null) {
                        LogUtil.e(TAG, "coap manager null");
                        return -1;
                    }
                    ret = service.mCoapManager.stopDiscovery(moduleName, subscribeId);
                    break;
                case AUTO:
                    if (service.mCoapManager == null) {
                        LogUtil.e(TAG, "auto coap manager null");
                        return -1;
                    }
                    int bleRet2 = service.mUniBleManager.stopDiscovery(moduleName, subscribeId);
                    int coapRet = service.mCoapManager.stopDiscovery(moduleName, subscribeId);
                    ret = bleRet2 + coapRet;
                    break;
                case MAGICLINK_AP:
                    ret = service.mMLinkApFinder.stopDiscovery(moduleName, subscribeId);
                    break;
                case MAGICLINK_COAP:
                    DiscoverFilter filter = new DiscoverFilter(
                            DiscoverFilter.DeviceOwnership.Honor.getValue() | DiscoverFilter.DeviceOwnership.Third
                                    .getValue());
                    ret = service.mLinkCoapManager.stopDiscovery(moduleName, subscribeId, filter);
                    break;
                case MAGICLINK_ALL:
                    ret = service.mProtocolShelfDiscovery.stopDiscovery(moduleName, subscribeId);
                    break;
                case MAGICLINK_BLE:
                    ret = service.mMLinkBleManager.stopDiscovery(moduleName, subscribeId);
                    break;
                case MDNS:
                    // The client flag is read again at stop time. If it changed after the start,
                    // the stop goes to the other MDNS manager.
                    if (LinkGlobalConfig.getClientFlag(mContext) == 1){
                        ret = getPrinterDiscoveryManager().stopDiscovery(moduleName, subscribeId);
                    }else{
                        ret = service.mopriaDiscovery.stopMopriaDiscovery(moduleName, subscribeId);
                    }
                    break;
                case THIRD_PARTY_SDK:
                    if (LinkGlobalConfig.getClientFlag(mContext) == 1){
                        return 0;
                    }else {
                        ret = service.mProtocolShelfDiscovery.stopDiscovery(moduleName, subscribeId);
                    }
                    break;
                case THIRD_PARTY_ROUTER:
                    // Router discovery is a single request that ends by itself: nothing is left to stop.
                    ret = 0;
                    break;
                default:
                    return -1;
            }

            // only a successful stop removes the subscription record
            if (ret == 0) {
                removeSubscribeInfo(moduleName, subscribeId);
            }

            return ret;
        }

        @Override
        public void setCommonDeviceInfo(List<CommonDeviceInfo> infoCommon) {
            // Sends the whole list to a single manager. One entry keyed "MagicLink" is enough to
            // route every entry to mMLinkBleManager; otherwise mUniBleManager receives the list.
            if (!UniBleUtils.checkPermission()) {
                LogUtil.e(TAG, "setCommonDeviceInfo: checkPermission failed");
                return;
            }
            LogUtil.i(TAG, new String[]{"setCommonDeviceInfo: "});
            DiscoverService service = reference.get();
            if (service == null) {
                LogUtil.e(TAG, "setCommonDeviceInfo: service error");
                return;
            } else if (infoCommon == null) {
                LogUtil.e(TAG, "setCommonDeviceInfo: infoCommon is null");
                return;
            } else if (isMLink(infoCommon)) {
                if (service.mMLinkBleManager == null) {
                    LogUtil.e(TAG, "setCommonDeviceInfo: magiclink ble manager null");
                } else {
                    service.mMLinkBleManager.setCommonDeviceInfo(infoCommon);
                }
            } else if (service.mUniBleManager == null) {
                LogUtil.e(TAG, "setCommonDeviceInfo: uni ble manager null");
            } else {
                service.mUniBleManager.setCommonDeviceInfo(infoCommon);
            }
        }

        /**
         * Returns at the first entry whose key equals "MagicLink". An empty list returns false.
         * The constant is placed first, so a null key compares as false instead of throwing.
         */
        private boolean isMLink(List<CommonDeviceInfo> infoCommon) {
            for (CommonDeviceInfo info : infoCommon) {
                if ("MagicLink".equals(info.getKey())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Null module names, null info and a null medium are ignored without error. A repeated id
     * overwrites its medium: publishing id 5 with BLE and then again with COAP leaves 5 mapped to
     * COAP.
     */
    private void addPublishInfo(String moduleName, PublishInfo info) {
        if (moduleName == null) {
            return;
        }
        if (info == null || info.getExchangeMedium() == null) {
            return;
        }
        synchronized (mPublishLock) {
            if (mPublishInfoMap.containsKey(moduleName)) {
                SparseArray<ExchangeMedium> publishInfos = mPublishInfoMap.get(moduleName);
                if (publishInfos == null) {
                    mPublishInfoMap.remove(moduleName);
                } else {
                    publishInfos.put(info.getPublishId(), info.getExchangeMedium());
                }
            } else {
                SparseArray<ExchangeMedium> publishInfos = new SparseArray<>();
                publishInfos.put(info.getPublishId(), info.getExchangeMedium());
                mPublishInfoMap.put(moduleName, publishInfos);
            }
        }
    }

    /**
     * Takes the lock so the read cannot overlap an add or remove of the same module. An unknown
     * module or id gives an empty Optional.
     */
    private Optional<ExchangeMedium> getPublishInfoExchangeMedium(String moduleName, int publishId) {
        if (moduleName == null) {
            return Optional.empty();
        }
        synchronized (mPublishLock) {
            SparseArray<ExchangeMedium> publishInfos = mPublishInfoMap.get(moduleName);
            if (publishInfos == null) {
                return Optional.empty();
            }

            ExchangeMedium medium = publishInfos.get(publishId);
            if (medium == null) {
                return Optional.empty();
            }

            return Optional.of(medium);
        }
    }

    /**
     * When the last id of a module is removed, its wrapper is unlinked from the client binder and
     * dropped, but the empty SparseArray stays in the map. For example, with ids {1, 2}, removing
     * 1 keeps the wrapper, and removing 2 unlinks it. The next publish from that module then links
     * a new wrapper around its current callback and reuses the empty array.
     */
    private void removePublishInfo(String moduleName, int publishId) {
        if (moduleName == null) {
            return;
        }
        synchronized (mPublishLock) {
            if (!mPublishInfoMap.containsKey(moduleName)) {
                return;
            }
            SparseArray<ExchangeMedium> publishInfos = mPublishInfoMap.get(moduleName);
            if (publishInfos == null) {
                mPublishInfoMap.remove(moduleName);
            } else {
                publishInfos.remove(publishId);
                if (publishInfos.size() == 0) {
                    PublishCallback removed = mPublishCallbackMap.remove(moduleName);
                    if (removed != null) {
                        removed.callback.asBinder().unlinkToDeath(removed, 0);
                    }
                }
            }
        }
    }

    /**
     * Mirrors addPublishInfo for subscriptions: null input is ignored, and a repeated subscribeId
     * replaces its stored medium.
     */
    private void addSubscribeInfo(String moduleName, SubscribeInfo info) {
        if (moduleName == null) {
            return;
        }
        if (info == null || info.getExchangeMedium() == null) {
            return;
        }
        synchronized (mSubscribeLock) {
            if (mSubscribeInfoMap.containsKey(moduleName)) {
                SparseArray<ExchangeMedium> subscribeInfos = mSubscribeInfoMap.get(moduleName);
                if (subscribeInfos == null) {
                    mSubscribeInfoMap.remove(moduleName);
                } else {
                    subscribeInfos.put(info.getSubscribeId(), info.getExchangeMedium());
                }
            } else {
                SparseArray<ExchangeMedium>  subscribeInfos = new SparseArray<>();
                subscribeInfos.put(info.getSubscribeId(), info.getExchangeMedium());
                mSubscribeInfoMap.put(moduleName, subscribeInfos);
            }
        }
    }

    /**
     * Mirrors getPublishInfoExchangeMedium and returns an empty Optional for an unknown module or
     * subscribeId.
     */
    private Optional<ExchangeMedium> getSubscribeInfoExchangeMedium(String moduleName, int subscribeId) {
        if (moduleName == null) {
            return Optional.empty();
        }
        synchronized (mSubscribeLock) {
            SparseArray<ExchangeMedium> subscribeInfos = mSubscribeInfoMap.get(moduleName);
            if (subscribeInfos == null) {
                return Optional.empty();
            }

            ExchangeMedium medium = subscribeInfos.get(subscribeId);
            if (medium == null) {
                return Optional.empty();
            }

            return Optional.of(medium);
        }
    }

    /**
     * Mirrors removePublishInfo. Removing a module's last subscribeId unlinks and drops its
     * discovery wrapper, while the empty SparseArray stays.
     */
    private void removeSubscribeInfo(String moduleName, int subscribeId) {
        if (moduleName == null) {
            return;
        }
        synchronized (mSubscribeLock) {
            if (!mSubscribeInfoMap.containsKey(moduleName)) {
                return;
            }
            SparseArray<ExchangeMedium> subscribeInfos = mSubscribeInfoMap.get(moduleName);
            if (subscribeInfos == null) {
                mSubscribeInfoMap.remove(moduleName);
            } else {
                subscribeInfos.remove(subscribeId);
                if (subscribeInfos.size() == 0) {
                    DiscoveryCallback removed = mDiscoveryCallback.remove(moduleName);
                    if (removed != null) {
                        removed.callback.asBinder().unlinkToDeath(removed, 0);
                    }
                }
            }
        }
    }

    /**
     * Receives manager events through InnerPublishCallback and forwards them to the client's
     * remote callback. As a death recipient, it also clears the module's publishing when the
     * client's process dies.
     */
    class PublishCallback implements InnerPublishCallback, IBinder.DeathRecipient {
        private final String moduleName;

        private final IPublishCallback callback;

        PublishCallback(String moduleName, IPublishCallback callback) {
            this.moduleName = moduleName;
            this.callback = callback;
        }

        /**
         * Unpublishes the whole module from the UniBle manager, and from the CoAP manager on the
         * own system, then drops all of the module's records and its wrapper together under the
         * lock. If the module name or the UniBle manager is null, it returns before clearing the
         * maps.
         */
        @Override
        public void binderDied() {
            LogUtil.i(TAG, new String[]{"PublishCallback ---> binderDied: "});
            if (moduleName == null || mUniBleManager == null) {
                return;
            } else {
                mUniBleManager.unpublishService(moduleName);
            }

            if (SystemUtils.isOwnSystem() && mCoapManager != null) {
                mCoapManager.unpublishService(moduleName);
            } else {
                LogUtil.i(TAG, new String[]{"out device"});
            }

            synchronized (mPublishLock) {
                mPublishInfoMap.remove(moduleName);
                mPublishCallbackMap.remove(moduleName);
            }
        }

        @Override
        public void onPublishFail(int errCode, String msg) {
            if (callback == null) {
                LogUtil.e(TAG, "onPublishFail: callback is null");
                return;
            }
            // A RemoteException from the client is logged and not rethrown, so the manager that
            // reported the failure continues.
            try {
                callback.onPublishFail(errCode, msg);
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("RemoteException onPublishFail ")));
            }
        }

        @Override
        public void onPublishSuccess(int publishId) {
            if (callback == null) {
                LogUtil.e(TAG, "onPublishSuccess: callback is null");
                return;
            }
            try {
                callback.onPublishSuccess(publishId);
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("RemoteException onPublishSuccess ")));
            }
        }
    }

    /**
     * Forwards discovery events to the client's remote callback. As a death recipient, it also
     * stops all of a module's discoveries when the client dies.
     */
    class DiscoveryCallback implements InnerDiscoveryCallback, IBinder.DeathRecipient {
        private final String moduleName;

        private final IDiscoveryCallback callback;

        DiscoveryCallback(String moduleName, IDiscoveryCallback callback) {
            this.moduleName = moduleName;
            this.callback = callback;
        }

        @Override
        public void binderDied() {
            LogUtil.e(TAG, "DiscoveryCallback ---> binderDied: ");
            if (moduleName == null || mUniBleManager == null) {
                return;
            } else {
                mUniBleManager.stopDiscovery(moduleName);
            }

            if (SystemUtils.isOwnSystem() && mCoapManager != null) {
                mCoapManager.stopDiscovery(moduleName);
            } else {
                LogUtil.i(TAG, new String[]{"out device"});
            }
            mMLinkApFinder.stopDiscovery(moduleName);
            mLinkCoapManager.stopDiscovery(moduleName);
            synchronized (mSubscribeLock) {
                mSubscribeInfoMap.remove(moduleName);
                mDiscoveryCallback.remove(moduleName);
            }
        }

        @Override
        public void onDeviceFound(DeviceInfo deviceInfo) {
            if (callback == null) {
                LogUtil.e(TAG, "onDeviceFound: callback is null");
                return;
            }

            // Reports a device to BigDataReporter only the first time its devIdHash is seen, but
            // forwards every sighting to the client.
            if (!mReportedDevices.contains(deviceInfo.getDevIdHash())) {
                BigDataReporter.reportDeviceFound(mContext, deviceInfo);
                mReportedDevices.add(deviceInfo.getDevIdHash());
            }

            // A failed delivery is only logged. The device is still counted as reported, so it
            // will not be reported again.
            try {
                callback.onDeviceFound(deviceInfo);
                LogUtil.d(TAG, "callback onDeviceFound success. discoverCallback: " + callback.hashCode());
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("RemoteException onDeviceFound ")));
            }
        }

        @Override
        public void onDiscoverFailed(int errCode, String msg) {
            if (callback == null) {
                LogUtil.e(TAG, "onDiscoverFailed: callback is null");
                return;
            }
            try {
                callback.onDiscoverFailed(errCode, msg);
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("RemoteException onDiscoverFailed ")));
            }
        }

        @Override
        public void onDiscoverySuccess(int subscribeId) {
            if (callback == null) {
                LogUtil.e(TAG, "onDiscoverySuccess: callback is null");
                return;
            }
            try {
                callback.onDiscoverySuccess(subscribeId);
            } catch (RemoteException e) {
                LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("RemoteException onDiscoverySuccess ")));
            }
        }
    }

    /**
     * Uses double-checked locking. The first check avoids taking the lock once the manager exists,
     * and the second stops two threads that both saw null from creating two managers.
     */
    private PrinterDiscoveryManager getPrinterDiscoveryManager(){
        if (mPrinterDiscoveryManager == null){
            synchronized (mGetPrinterDiscoveryLock) {
                if (mPrinterDiscoveryManager == null){
                    mPrinterDiscoveryManager = new PrinterDiscoveryManager(mContext);
                }
            }
        }
        return mPrinterDiscoveryManager;
    }

}
