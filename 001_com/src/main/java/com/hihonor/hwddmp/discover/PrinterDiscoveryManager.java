/*
 * Runs printer discovery for each subscribe id across three sources: Mopria, a private mDNS scan
 * and one SDK scan per vendor product id. Every source reports through one shared wrapper
 * callback, which only posts messages, so all classification, merging with stored local records
 * and reporting happens in order on one HandlerThread. Shared state is the callbacks map, which
 * sessions are active, plus per-session dedupe maps and the local printer lists. The first start
 * loads saved printers from the database, and the last stop rewrites it. Each session also stops
 * itself after a delayed message, and onDestroy quits the thread.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.printerjsoninfo.PrinterConfigManager;
import com.hihonor.hwddmp.database.discover.DiscoveredPrinterTableManager;
import com.hihonor.hwddmp.database.discover.LocalPrinterInfo;
import com.hihonor.hwddmp.printer.PrinterDeviceCommonManager;
import com.hihonor.hwddmp.printer.impl.PrinterDeviceManagerLoader;
import com.hihonor.hwddmp.protocolshelf.ShelfDiscoveryCallback;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.MessageJoiner;
import unnamed.CommonHelpers;

public class PrinterDiscoveryManager {
    private static final String TAG = "PrinterDiscoveryManager";

    /**
     * 10 * 60 * 1000 = 600000 ms, so ten minutes; the auto-stop timer is re-armed on every start
     * of the same id.
     */
    private static final long MAX_DISCOVER_DURATION_MS = 10 * 60 * 1000L; //in ms

    /**
     * Divisor that turns System.currentTimeMillis() into seconds for the stored last-update
     * timestamp.
     */
    private static final int MS_TO_SECOND = 1000;
    private static final int MSG_MOPRIA_FOUND = 0;
    private static final int MSG_SDK_PRINTER_FOUND = 1;
    private static final int MSG_REPORT_DEVICE = 3;
    private static final int MSG_STOP_DISCOVERY = 4;
    private static final int MSG_LOAD_PRINTER_DEX = 5;
    /**
     * Keyed by the caller's subscribe id; holds the per-product SDK sub-subscriptions so that
     * stopSdkDiscovery can stop each one.
     */
    private final Map<Integer, List<SubscribeInfo>> mSdkSubscribeInfos = new ConcurrentHashMap<>();
    /**
     * Handler.removeMessages matches obj by identity, and Integer boxes outside the small cached
     * range are distinct objects, so one Integer per id is kept here and reused for both posting
     * and removing the stop message.
     */
    private final Map<Integer, Integer> mStopTokens = new ConcurrentHashMap<>();
    private final MopriaDiscovery mMopriaDiscovery;
    /**
     * Keyed by subscribe id; while it is non-empty at least one session is active, which decides
     * when the local lists are reloaded and when the database is rewritten.
     */
    private final Map<Integer, InnerDiscoveryCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Per subscribe id, host name to the last DeviceInfo reported to that session; used to
     * suppress repeats.
     */
    private final Map<Integer, Map<String, DeviceInfo>> mReportedDevices = new ConcurrentHashMap<>();
    private final PrinterPrivateMdnsDiscovery mPrinterPrivateMdnsDiscovery;
    private final PrinterDeviceCommonManager mPrinterDeviceCommonManager;
    private final DiscoveredPrinterTableManager mDiscoveredPrinterTableManager;
    private HandlerThread mHandlerThread;
    private PrinterDiscoverHandle mHandle;
    private Context mContext;
    private PrinterConfigManager mPrinterConfigManager;

    /**
     * Snapshot of the database rows, replaced on the first start and merged back on the last stop.
     */
    private List<LocalPrinterInfo> localDiscoveredPrinter = new ArrayList<>();
    /**
     * Records for Mopria printers that matched no database row, keyed by host name; kept at save
     * time only if they were reported.
     */
    private final Map<String, LocalPrinterInfo> newFoundPrinterInfos = new ConcurrentHashMap<>();
    /**
     * Guards mHandlerThread and mHandle, which freeHandler clears while other threads may be
     * posting.
     */
    private final Object mHandlerLock = new Object();

    /**
     * Constructor.
     *
     * @param context app context
     */
    public PrinterDiscoveryManager(@NonNull Context context) {
        this.mContext = context.getApplicationContext();
        mMopriaDiscovery = MopriaDiscovery.getInstance(context);
        mPrinterPrivateMdnsDiscovery = new PrinterPrivateMdnsDiscovery(context);
        mPrinterDeviceCommonManager = PrinterDeviceCommonManager.getInstance(context);
        mDiscoveredPrinterTableManager = new DiscoveredPrinterTableManager(context);
        mPrinterConfigManager = new PrinterConfigManager(context);
        // Starts the handler thread and queues the dex load, so later sendMessage calls have a
        // handler to post to.
        init();
    }

    /**
     * on destroy.
     */
    public void onDestroy() {
        LogUtil.i(TAG, new String[]{"onDestroy."});
        if (mDiscoveredPrinterTableManager != null) {
            mDiscoveredPrinterTableManager.closeDB();
        }
        // After this mHandle is null, so any later sendMessage or removeMessage only logs, and
        // loadPrinterDex returns early because the context is cleared.
        freeHandler();
        mContext = null;
    }

    /**
     * start discovery.
     *
     * @param packageName package name
     * @param subscribeInfo sdk input
     * @param callback sdk callback
     * @return error code
     */
    public int startDiscovery(String packageName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback callback) {
        // Returns -1 for a null subscribe info or callback or an empty package name, and 0 once
        // discovery is started.
        if (subscribeInfo == null || callback == null || TextUtils.isEmpty(packageName)) {
            LogUtil.e(TAG, "startDiscovery failed with invalid input");
            return -1;
        }

        // Restarting an id that is still running stops it first, releasing its SDK
        // sub-subscriptions and its pending auto-stop.
        if (callbacks.containsKey(subscribeInfo.getSubscribeId())) {
            LogUtil.i(TAG, new String[]{"last discover still running"});
            stopDiscovery(packageName, subscribeInfo.getSubscribeId());
        }

        // Only the first concurrent session resets the new-found records and reloads the database
        // snapshot; later sessions share them.
        if (callbacks.isEmpty()) {
            newFoundPrinterInfos.clear();
            localDiscoveredPrinter = mDiscoveredPrinterTableManager.queryAll();
        }

        callbacks.put(subscribeInfo.getSubscribeId(), callback);
        // Clearing this session's dedupe map makes every device be reported to it again.
        mReportedDevices.remove(subscribeInfo.getSubscribeId());
        LogUtil.i(TAG, new String[]{"start discovery"});
        // All three sources share one wrapper that posts to the handler thread; the caller's
        // callback receives devices only later, from handleReportDevice.
        InnerDiscoveryCallback innerDiscoveryCallback = getPrinterDiscoveryCallback();
        mMopriaDiscovery.startMopriaDiscovery(packageName, subscribeInfo,
            localDiscoveredPrinter, innerDiscoveryCallback);
        mPrinterPrivateMdnsDiscovery.startDiscovery(subscribeInfo, innerDiscoveryCallback);
        startSdkDiscovery(subscribeInfo, innerDiscoveryCallback);
        callback.onDiscoverySuccess(subscribeInfo.getSubscribeId());
        // Removing before posting leaves at most one pending auto-stop per id; both calls must use
        // the same token object.
        removeMessage(MSG_STOP_DISCOVERY, getStopToken(subscribeInfo.getSubscribeId()));
        sendMessage(MSG_STOP_DISCOVERY, getStopToken(subscribeInfo.getSubscribeId()), MAX_DISCOVER_DURATION_MS);
        return 0;
    }

    /**
     * stop discovery.
     *
     * @param packageName package name
     * @param subscribeId subscribe id
     * @return error code
     */
    public int stopDiscovery(String packageName, int subscribeId) {
        // Returns -1 when the id is not active, so a second stop, or a timer firing after a manual
        // stop, does nothing.
        if (TextUtils.isEmpty(packageName) || !callbacks.containsKey(subscribeId)) {
            LogUtil.e(TAG, "stopDiscovery failed: already stop or input invalid");
            return -1;
        }

        LogUtil.i(TAG, new String[]{"stop discovery"});
        callbacks.remove(subscribeId);
        mReportedDevices.remove(subscribeId);
        mMopriaDiscovery.stopMopriaDiscovery(packageName, subscribeId);
        mPrinterPrivateMdnsDiscovery.stopDiscovery(subscribeId);
        stopSdkDiscovery(subscribeId);

        removeMessage(MSG_STOP_DISCOVERY, getStopToken(subscribeId));
        // When the last session ends, the table is cleared and refilled with the snapshot merged
        // with the new printers that were reported.
        if (callbacks.isEmpty()) {
            mDiscoveredPrinterTableManager.deleteAll();
            mDiscoveredPrinterTableManager.insertToDb(getSaveLocalInfoList());
        }
        return 0;
    }

    private Integer getStopToken(int subscribeId) {
        // computeIfAbsent returns the same stored Integer on every call for a given id.
        return mStopTokens.computeIfAbsent(subscribeId, key -> key);
    }

    /**
     * Adapts the shelf SDK callback to the inner interface, forwarding onDiscoverSuccess to
     * onDiscoverySuccess.
     */
    private ShelfDiscoveryCallback getSdkCallback(InnerDiscoveryCallback innerDiscoveryCallback) {
        return new ShelfDiscoveryCallback() {

            @Override
            public void onDiscoverFailed(int errorCode, String failReason) {
                innerDiscoveryCallback.onDiscoverFailed(errorCode, failReason);
            }

            @Override
            public void onDiscoverSuccess(int subscribeId) {
                innerDiscoveryCallback.onDiscoverySuccess(subscribeId);
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                innerDiscoveryCallback.onDeviceFound(deviceInfo);
            }
        };
    }

    /**
     * onDeviceFound runs on whatever thread the source calls it from, so it only filters and posts
     * messages; the actual handling runs on the handler thread.
     */
    private InnerDiscoveryCallback getPrinterDiscoveryCallback() {
        return new InnerDiscoveryCallback() {

            @Override
            public void onDiscoverFailed(int errorCode, String failReason) {
                LogUtil.e(TAG, "onDiscoverFailed: " + errorCode + " failReason: " + failReason);
            }

            @Override
            public void onDiscoverySuccess(int subscribeId) {
                LogUtil.i(TAG, new String[]{MessageJoiner.concatInt("onDiscoverySuccess: ", subscribeId)});
            }

            @Override
            public void onDeviceFound(DeviceInfo originDeviceInfo) {
                LogUtil.i(TAG, new String[]{"onDeviceFound: id=" +
                    CommonUtils.toSecureStringDeviceID(originDeviceInfo.getDevIdHash())});
                // The host name is the key for dedupe and for new local records, so a device
                // without one is dropped.
                if (TextUtils.isEmpty(originDeviceInfo.getHostName())) {
                    LogUtil.e(TAG, "hostName is null");
                    return;
                }
                DeviceInfo deviceInfo = originDeviceInfo;
                // Printers that the config marks as SDK-only are rebuilt as SDK-type devices with
                // protocol value 2, so they take the SDK path even when Mopria found them.
                if (mPrinterConfigManager.isOnlySupportSdk(originDeviceInfo.getPublishName())) {
                    LogUtil.i(TAG,
                        new String[]{originDeviceInfo.getPublishName() + " only support sdk, type="
                            + originDeviceInfo.getDeviceType()});
                    deviceInfo = new DeviceInfo.Builder().fromDeviceInfo(originDeviceInfo)
                        .setSupportPrinterProtocols(2)
                        .setDeviceType(DeviceType.MAGIC_LINK_PRINTER_SDK).build();
                }
                if (deviceInfo.getDeviceType() == null) {
                    return;
                }
                // Only SDK and Mopria types are forwarded; any other type is silently ignored.
                switch (deviceInfo.getDeviceType()) {
                    case MAGIC_LINK_PRINTER_SDK: {
                        sendMessage(MSG_SDK_PRINTER_FOUND, deviceInfo, 0L);
                        break;
                    }
                    case MAGIC_LINK_PRINTER_MOPRIA: {
                        sendMessage(MSG_MOPRIA_FOUND, deviceInfo, 0L);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Starts one sub-subscription per vendor product id, with ids counting up from the caller's
     * id; for example caller id 5 with three product ids uses 5, 6 and 7.
     */
    private void startSdkDiscovery(SubscribeInfo subscribeInfo, InnerDiscoveryCallback innerDiscoveryCallback) {
        int index = subscribeInfo.getSubscribeId();
        List<SubscribeInfo> subscribeInfoList = new ArrayList<>();
        for (String printerProdId : PrinterConfigManager.PRINTER_VENDOR_PROD_IDS) {
            SubscribeInfo info = new SubscribeInfo.Builder().setSubscribeId(index).setProductId(printerProdId)
                .build();
            mPrinterDeviceCommonManager.startDiscovery(info, getSdkCallback(innerDiscoveryCallback));
            subscribeInfoList.add(info);
            index++;
        }
        mSdkSubscribeInfos.put(subscribeInfo.getSubscribeId(), subscribeInfoList);
    }

    private void stopSdkDiscovery(int subscribeId) {
        // Removing the list means that a repeated stop finds null and returns after logging.
        List<SubscribeInfo> subscribeInfoList = mSdkSubscribeInfos.remove(subscribeId);
        if (subscribeInfoList == null) {
            LogUtil.i(TAG, new String[]{"sdk discover already stop or something went wrong"});
            return;
        }
        for (SubscribeInfo info: subscribeInfoList) {
            mPrinterDeviceCommonManager.stopDiscovery(info);
        }
    }

    private void init() {
        LogUtil.i(TAG, new String[]{"init."});
        initHandler();
        sendMessage(MSG_LOAD_PRINTER_DEX, null, 0L);
    }

    /**
     * Runs on the handler thread, queued by init; creates a loader for each vendor product id and
     * only logs a null result.
     */
    private void loadPrinterDex() {
        LogUtil.i(TAG, new String[]{"loadPrinterDex"});
        if (mContext == null) {
            LogUtil.i(TAG, new String[]{"loadPrinterDex: context is null"});
            return;
        }
        for (String prodId : PrinterConfigManager.PRINTER_VENDOR_PROD_IDS) {
            boolean loadFailed = PrinterDeviceManagerLoader.Creator.createLoaderFromPrdID(mContext, prodId, null) == null;
            if (loadFailed) {
                LogUtil.e(TAG, "load dex fail");
            }
        }
    }

    private <T> void sendMessage(int what, T obj, long delay) {
        // The unlocked check is a fast exit; the check is repeated under the lock because
        // freeHandler may clear mHandle in between.
        if (mHandle == null) {
            LogUtil.e(TAG, "sendMessageDelay: mHandle is null");
            return;
        }

        synchronized (mHandlerLock) {
            if (mHandle == null) {
                LogUtil.e(TAG, "sendMessage: mHandle is null");
                return;
            }

            Message message = mHandle.obtainMessage(what, obj);
            mHandle.sendMessageDelayed(message, delay);
        }
    }

    private <T> void removeMessage(int what, T obj) {
        if (mHandle == null) {
            LogUtil.e(TAG, "removeMessage: mHandle is null");
            return;
        }

        synchronized (mHandlerLock) {
            if (mHandle == null) {
                LogUtil.e(TAG, "removeMessage: mHandle is null");
                return;
            }

            // Removes only messages of this code whose obj is the identical object, which is why
            // stop tokens are cached.
            mHandle.removeMessages(what, obj);
        }
    }

    /**
     * SDK devices keep their protocol value unchanged; only the join-ring flag is added before
     * reporting.
     */
    private void handleSdkPrinterFound(DeviceInfo deviceInfo) {
        LogUtil.i(TAG,
            new String[]{"handleSdkPrinterFound: deviceIdHash: "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDevIdHash())});
        if (TextUtils.isEmpty(deviceInfo.getHostName())) {
            LogUtil.e(TAG, "hostName is null");
            return;
        }
        DeviceInfo deviceInfoWithJoinStatus = combineDeviceInfo(deviceInfo,
            deviceInfo.getPrinterSupportProtocols());
        sendMessage(MSG_REPORT_DEVICE, deviceInfoWithJoinStatus, 0L);
    }

    /**
     * Finds or creates the local record, refreshes it from the device, then reports. Bit 2 is ORed
     * into the protocols when the config or the stored record says SDK is supported; for example a
     * value of 1 becomes 3.
     */
    private void handleMopriaFound(DeviceInfo deviceInfo) {
        LogUtil.i(TAG,
            new String[]{"handleMopriaFound: deviceIdHash: "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDevIdHash())});
        LocalPrinterInfo localPrinterInfo = getLocalPrinterInfo(deviceInfo);
        setLocalPrinterInfo(localPrinterInfo, deviceInfo);
        boolean supportSdk = mPrinterConfigManager.isSupportSdk(8, deviceInfo.getPublishName());
        LogUtil.i(TAG, new String[]{CommonHelpers.concatBoolean("supportSdk: ", supportSdk)});
        DeviceInfo deviceInfoWithJoinStatus;
        if (supportSdk || localPrinterInfo.isSupportSdkProtocol()) {
            LogUtil.i(TAG, new String[]{"handleMopriaFound: sdk not found but support"});
            deviceInfoWithJoinStatus = combineDeviceInfo(deviceInfo,
                deviceInfo.getPrinterSupportProtocols() | 2);
        } else {
            deviceInfoWithJoinStatus = combineDeviceInfo(deviceInfo,
                deviceInfo.getPrinterSupportProtocols());
        }
        sendMessage(MSG_REPORT_DEVICE, deviceInfoWithJoinStatus, 0L);
    }

    /**
     * Fills the record in place, and the same object stays in the snapshot or new-found map that
     * is saved later. The timestamp is in seconds, and join-ring support is looked up by the
     * device name.
     */
    private void setLocalPrinterInfo(LocalPrinterInfo localPrinterInfo, DeviceInfo deviceInfo) {
        localPrinterInfo.setDeviceName(deviceInfo.getPublishName());
        localPrinterInfo.setIp(deviceInfo.getHostName());
        localPrinterInfo.setSupportJoinMagicRing(mPrinterConfigManager.isSupportJoinRing(deviceInfo.getDeviceName()));
        localPrinterInfo.setLastUpdateTimeStamp(System.currentTimeMillis() / MS_TO_SECOND);
        if (deviceInfo.getDeviceType() == DeviceType.MAGIC_LINK_PRINTER_MOPRIA) {
            localPrinterInfo.setUuid(deviceInfo.getDevIdHash());
            localPrinterInfo.setSupportMdnsDiscover(true);
            localPrinterInfo.setSupportMopriaProtocol(true);
            // Bit mask of the Mopria services seen: IPP 1, IPPS 2, USCAN 4 and USCANS 8; for
            // example IPP plus USCANS gives 9.
            int supportMopriaMdnsService = 0;
            // Iterates over a copy of the address list rather than the device's own list.
            for (ConnectAddr connectAddr : new ArrayList<>(deviceInfo.getConnectAddrs())) {
                switch (connectAddr.getConnectType()) {
                    case MAGICLINK_IPP: {
                        supportMopriaMdnsService |= 1;
                        break;
                    }
                    case MAGICLINK_IPPS: {
                        supportMopriaMdnsService |= 2;
                        break;
                    }
                    case MAGICLINK_USCAN: {
                        supportMopriaMdnsService |= 4;
                        break;
                    }
                    case MAGICLINK_USCANS: {
                        supportMopriaMdnsService |= 8;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            localPrinterInfo.setSupportMopriaMdnsService(supportMopriaMdnsService);
            LogUtil.e(TAG, MessageJoiner.concatInt("setLocalPrinterInfo: supportMopriaMdnsService=",
                supportMopriaMdnsService));
        }
    }

    /**
     * Builds a copy of the device with the join-ring flag looked up by publish name and with the
     * given protocol value.
     */
    private DeviceInfo combineDeviceInfo(DeviceInfo deviceInfo, int supportProtocol) {
        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder().fromDeviceInfo(deviceInfo);
        return deviceInfoBuilder
            .setIsSupportJoinRing(mPrinterConfigManager.isSupportJoinRing(deviceInfo.getPublishName()))
            .setSupportPrinterProtocols(supportProtocol).build();
    }

    /**
     * Reports the device to each active session unless that session already got the same host with
     * at least as many protocol bits set. For example, cached 1 and new 3 (two bits versus one) is
     * reported, but new 2 (one bit) is skipped.
     */
    private void handleReportDevice(DeviceInfo deviceInfo) {
        LogUtil.i(TAG,
            new String[]{"found deviceId: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getDevIdHash())});
        boolean hasReportedDevice = false;
        for (Integer subscribeId : callbacks.keySet()) {
            Map<String, DeviceInfo> reportedDevices =
                mReportedDevices.computeIfAbsent(subscribeId, PrinterDiscoveryManager::createReportedDevicesMap);
            DeviceInfo cachedDeviceInfo = reportedDevices.get(deviceInfo.getHostName());
            if (cachedDeviceInfo != null && Integer.bitCount(deviceInfo.getPrinterSupportProtocols()) <= Integer
                .bitCount(cachedDeviceInfo.getPrinterSupportProtocols())) {
                continue;
            }
            InnerDiscoveryCallback callback = callbacks.get(subscribeId);
            // The callback can be null if the session was stopped between reading the key set and
            // this lookup.
            if (callback == null) {
                LogUtil.e(TAG, "callback is null");
                callbacks.remove(subscribeId);
                continue;
            }
            callback.onDeviceFound(deviceInfo);
            hasReportedDevice = true;
            LogUtil.i(TAG, new String[]{"report device: deviceName=" + deviceInfo.getPublishName()
                + ", devIdHash: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getDevIdHash())
                + ", isSupportJoinRing: " + deviceInfo.getIsSupportJoinRing()
                + ", supportProtocol: " + deviceInfo.getPrinterSupportProtocols()
                + ", productId: " + deviceInfo.getProductId()});
            reportedDevices.put(deviceInfo.getHostName(), deviceInfo);
        }

        // The device goes into the shared storage only when at least one session received it.
        if (hasReportedDevice) {
            DiscoveredDeviceStorage.getInstance().put(deviceInfo);
        }
        LocalPrinterInfo localPrinterInfo = newFoundPrinterInfos.get(deviceInfo.getHostName());
        LogUtil.i(TAG, new String[]{"handleReportDevice: localPrinterInfo=" + localPrinterInfo});
        if (localPrinterInfo != null) {
            // ORing keeps the flag true once set; only new-found records are marked, and unmarked
            // ones are dropped when saving.
            localPrinterInfo.setHasReported(localPrinterInfo.isHasReported() | hasReportedDevice);
        }
    }

    /**
     * Factory for computeIfAbsent; the id argument is ignored.
     */
    private static Map createReportedDevicesMap(Integer integer) {
        return new HashMap<>();
    }

    /**
     * Factory for computeIfAbsent; the host name is ignored and the empty record is filled in
     * afterwards by setLocalPrinterInfo.
     */
    private static LocalPrinterInfo createLocalPrinterInfo(String ip) {
        return new LocalPrinterInfo();
    }

    /**
     * A snapshot row matches when its IP equals the host name, or its uuid or sn equals the device
     * id hash; the first match wins. Otherwise a record is returned per host name from the
     * new-found map.
     */
    private LocalPrinterInfo getLocalPrinterInfo(DeviceInfo deviceInfo) {
        String deviceIdHash = deviceInfo.getDevIdHash();
        for (LocalPrinterInfo localPrinterInfo : localDiscoveredPrinter) {
            if (TextUtils.equals(localPrinterInfo.getIp(), deviceInfo.getHostName())
                || TextUtils.equals(localPrinterInfo.getUuid(), deviceIdHash)
                || TextUtils.equals(localPrinterInfo.getSn(), deviceIdHash)) {
                LogUtil.i(TAG, new String[]{"getLocalPrinterInfo: match local data"});
                return localPrinterInfo;
            }
        }
        LogUtil.i(TAG, new String[]{"get from new local data"});
        return newFoundPrinterInfos.computeIfAbsent(deviceInfo.getHostName(), PrinterDiscoveryManager::createLocalPrinterInfo);
    }

    /**
     * Starts from every snapshot row. Unreported new records are skipped, an equal row is replaced
     * only when the new record has a later timestamp, and new records with no equal row are added.
     */
    private Set<LocalPrinterInfo> getSaveLocalInfoList() {
        LogUtil.i(TAG,
            new String[]{"getSaveLocalInfoList: localDiscoveredPrinter size is " + localDiscoveredPrinter.size()});
        LogUtil.i(TAG,
            new String[]{"getSaveLocalInfoList: newFoundPrinterInfos size is " + newFoundPrinterInfos.size()});
        HashSet<LocalPrinterInfo> toSaveLocalInfoList = new HashSet<>(localDiscoveredPrinter);
        for (LocalPrinterInfo newFoundLocalPrinter : newFoundPrinterInfos.values()) {
            if (!newFoundLocalPrinter.isHasReported()) {
                // remove unused local data
                continue;
            }
            if (toSaveLocalInfoList.contains(newFoundLocalPrinter)) {
                LogUtil.i(TAG, new String[]{"repeat with local data"});
                for (LocalPrinterInfo localPrinter : toSaveLocalInfoList) {
                    if (localPrinter.equals(newFoundLocalPrinter)
                        && (newFoundLocalPrinter.getLastUpdateTimeStamp() > localPrinter.getLastUpdateTimeStamp())) {
                        LogUtil.i(TAG, new String[]{"replace local data"});
                        // an equal element is already present, so drop it before adding the newer one
                        toSaveLocalInfoList.remove(localPrinter);
                        toSaveLocalInfoList.add(newFoundLocalPrinter);
                        break;
                    }
                }
            } else {
                LogUtil.i(TAG, new String[]{"add new data"});
                toSaveLocalInfoList.add(newFoundLocalPrinter);
            }
        }
        LogUtil.i(TAG,
            new String[]{"getSaveLocalInfoList: toSaveLocalInfoList size is " + toSaveLocalInfoList.size()});
        return toSaveLocalInfoList;
    }

    /**
     * A thread is created only when none exists or the old one has stopped, and mHandle is bound
     * to that thread's looper.
     */
    private void initHandler() {
        synchronized (mHandlerLock) {
            if (mHandlerThread == null || !mHandlerThread.isAlive()) {
                mHandlerThread = new HandlerThread(TAG);
                mHandlerThread.start();
                mHandle = new PrinterDiscoverHandle(mHandlerThread.getLooper());
            }
        }
    }

    /**
     * quit() discards pending messages, including auto-stop timers, so stopped sessions are not
     * saved by the timer after destroy.
     */
    private void freeHandler() {
        synchronized (mHandlerLock) {
            if (mHandlerThread != null) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }

            if (mHandle != null) {
                mHandle = null;
            }
        }
    }

    private class PrinterDiscoverHandle extends Handler {
        public PrinterDiscoverHandle(@NonNull Looper looper) {
            super(looper);
        }

        /**
         * Each case checks the obj type before casting, so a message with a wrong or null obj is
         * ignored.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SDK_PRINTER_FOUND:
                    if (msg.obj instanceof DeviceInfo) {
                        DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                        handleSdkPrinterFound(deviceInfo);
                    }
                    break;
                case MSG_REPORT_DEVICE:
                    if (msg.obj instanceof DeviceInfo) {
                        DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                        handleReportDevice(deviceInfo);
                    }
                    break;
                case MSG_MOPRIA_FOUND:
                    if (msg.obj instanceof DeviceInfo) {
                        DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                        handleMopriaFound(deviceInfo);
                    }
                    break;
                case MSG_STOP_DISCOVERY:
                    if (msg.obj instanceof Integer) {
                        Integer subscribeId = (Integer) msg.obj;
                        // Stops only if the session is still active. The non-empty name "self"
                        // passes the package check in stopDiscovery.
                        if (callbacks.containsKey(subscribeId)) {
                            LogUtil.i(TAG, new String[]{"discover stop by self"});
                            stopDiscovery("self", subscribeId);
                        }
                    }
                    break;
                case MSG_LOAD_PRINTER_DEX:
                    loadPrinterDex();
                    break;
                default:
                    break;
            }
        }
    }
}
