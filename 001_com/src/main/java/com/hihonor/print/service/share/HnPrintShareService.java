/*
 * Runs a bound Android service through which a control-centre client manages shared printers: it
 * adds them to or deletes them from the trust circle, tracks whether each is online or connected,
 * and keeps listeners for printer events. Binder calls and device-manager callbacks are posted to
 * a main-looper Handler and reach the handle methods. A handle method that finds the print service
 * unbound queues a retry of itself in mPendingCommands and starts a bind, and the queue is
 * replayed once the bind completes. Per-device records keyed by udId and listener callbacks keyed
 * by binder are both guarded by mRecordsLock.
 */
package com.hihonor.print.service.share;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.HnPrintService;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.HnPrintServiceProvider;
import com.hihonor.print.service.IHnPrintShareService;
import com.hihonor.print.service.IHnPrinterSelfFoundCallback;
import com.hihonor.print.service.IHnRequestSelfFoundPrintersCallback;
import com.hihonor.print.service.device.HnCapabilitiesCache;
import com.hihonor.print.service.device.HnLocalPrinter;
import com.hihonor.print.service.device.HnLocalPrinterCache;
import com.hihonor.print.service.discovery.DiscoveredPrinter;
import com.hihonor.print.util.CommonUtils;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Description: 控制中心打印服务<br/>
 * This class and his subclasses are for controlling center print interface.
 */
public class HnPrintShareService extends Service implements
        DeviceManagerCommunicator.DeviceManagerCallback {
    /**
     * 当前服务的版本号
     */
    public static final String SERVICE_VERSION = "1.00";
    private static final String TAG = "HnPrintShareService";
    /**
     * Set in init on the main looper. Every stub method and device-manager callback posts its work
     * here, so the posted handle methods run one at a time on that thread.
     */
    private Handler mHandler;
    /**
     * True from the moment ensureBind creates a provider until drainPendingCommands runs. While it
     * is set, more queued commands share the one bind already in flight and no second provider is
     * created.
     */
    private boolean mIsBinding = false;
    /**
     * Null until the first command needs the print service. isBound checks, through the service
     * this provider returns, that a print-service adapter is available.
     */
    private HnPrintServiceProvider mPrintServiceProvider;
    /**
     * Created in init and destroyed in destroyShareService. It publishes the connection-state
     * property and carries the trust-circle add and delete requests.
     */
    private DeviceManagerCommunicator mDMCommunication;
    /**
     * Guards both maps below. Java monitors are reentrant, so getDevRecord and
     * getOrCreateDevRecord can be called from blocks that already hold it.
     */
    private final Object mRecordsLock = new Object();
    /**
     * Per-device state keyed by udId. A record is created on the first online or connect event and
     * removed only when the printer is deleted from the trust circle. Going offline or
     * disconnecting only clears a flag.
     */
    private final HashMap<String, PrinterDeviceStateRecord> mPrinterDevRecords = new HashMap<>();
    /**
     * Keyed by the listener's binder, so registering the same remote object twice replaces its
     * callback instead of adding a second entry.
     */
    private final HashMap<IBinder, IHnPrinterSelfFoundCallback> mPrinterSelfFoundListeners =
            new HashMap<>();

    /**
     * 等待处理的命令
     * 打印服务未绑定时先把命令缓存，等绑定服务成功，再处理
     */
    private final ArrayList<Runnable> mPendingCommands = new ArrayList<>();

    /**
     * Returns a new stub for each bind. Every stub forwards to this one service instance, so all
     * clients share the same records and listeners.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new PrintShareServiceImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler and the communicator must exist before any binder call or device callback
        // arrives, because those paths use them without null checks.
        init();
    }

    @Override
    public void onDestroy() {
        destroyShareService();
        super.onDestroy();
    }

    /**
     * Posting puts the offline handling on the main looper, in order with binder-originated
     * commands, whichever thread the communicator calls from.
     */
    @Override
    public void onDeviceOffline(String deviceID) {
        mHandler.post(() -> handlePrinterOffline(deviceID));
    }

    @Override
    public void onDeviceOnline(String deviceID) {
        mHandler.post(() -> handlePrinterOnline(deviceID));
    }

    // Entry points of the shared dispatcher classes (this package and unnamed)
    public static void collectOnlinePrinter(HnPrintShareService service, List<HnPrinterInfo> printers,
            String udId, PrinterDeviceStateRecord record) {
        service.addOnlinePrinterIfShared(printers, udId, record);
    }

    /**
     * Unlike the stub methods, these static entry points call the handle methods directly on the
     * caller's thread without posting. The not-bound queuing inside each handle method still
     * applies.
     */
    public static void addPrinterToTrustCircleTask(HnPrintShareService service, PrinterId printerId) {
        service.handleAddPrinterToTrustCircle(printerId);
    }

    public static void connectPrinterToCtrlCenter(HnPrintShareService service, String udId,
            boolean firstConnected) {
        service.handlePrinterConnectToCtrlCenter(udId, firstConnected);
    }

    public static void disconnectPrinterTask(HnPrintShareService service, String udId) {
        service.handlePrinterDisconnectToCtrlCenter(udId);
    }

    public static void handleConnectDiscoveredPrinter(HnPrintShareService service, String udId,
            DiscoveredPrinter printer, boolean firstConnected) {
        service.onConnectPrinterResolved(udId, firstConnected, printer);
    }

    /**
     * Forwards a null deviceInfo as null. Otherwise it wraps deviceInfo in a new DiscoveredPrinter
     * first.
     */
    public static void createDiscoveredPrinter(Consumer<DiscoveredPrinter> callback, DeviceInfo deviceInfo) {
        notifyDiscoveredPrinter(callback, deviceInfo);
    }

    /**
     * Each of these calls one listener and logs a RemoteException instead of throwing it.
     */
    public static void notifyPrinterFound(HnPrinterInfo printerInfo, IBinder binder,
            IHnPrinterSelfFoundCallback callback) {
        invokePrinterOnline(printerInfo, binder, callback);
    }

    public static void dispatchPrinterOffline(HnPrinterInfo printerInfo, IBinder binder,
            IHnPrinterSelfFoundCallback callback) {
        invokePrinterOffline(printerInfo, binder, callback);
    }

    /**
     * Reached under mRecordsLock from handleGetOnlineSelfFoundPrinters. A record counts only when
     * its online flag is set. A record flagged online whose printer is not cached yet, for example
     * while capabilities are still being requested, is logged and skipped. The result can
     * therefore hold fewer printers than there are online records.
     */
    private void addOnlinePrinterIfShared(final List<HnPrinterInfo> onlineSelfFoundPrinters,
                                          String udId, PrinterDeviceStateRecord record) {
        if (!record.isShareDeviceOnline()) {
            return;
        }
        final HnLocalPrinterCache cache = getHnPrintServiceAdapter().getHnPrinterCache();
        HnLocalPrinter printer = cache.getPrinterByNodeId(udId);
        if (printer == null) {
            HnPrintSdkLog.w(TAG, "GetOnlinePrinters record online but not in cache,UdId=" +
                    CommonUtils.getSecureDeviceID(udId));
            return;
        }
        onlineSelfFoundPrinters.add(printer.createPrinterInfo());
    }

    @SuppressWarnings("FutureReturnValueIgnored")
    private void handleAddPrinterToTrustCircle(PrinterId printerId) {
        // Not-bound prologue shared by every handler that needs the adapter: queue a lambda that
        // repeats this exact call with the captured printerId, then start a bind. The replay later
        // passes through this same check.
        if (!isBound()) {
            mPendingCommands.add(() -> handleAddPrinterToTrustCircle(printerId));
            ensureBind();
            return;
        }
        HnPrintSdkLog.i(TAG, "addPrinterToTrustCircle id = " + printerId);
        // Only printers already in the local cache can join. An unknown id is logged and dropped,
        // and the caller gets no reply.
        final HnLocalPrinter printer = getHnPrintServiceAdapter()
                .getHnPrinterCache().getPrinterByPrinterId(printerId);
        if (printer == null) {
            HnPrintSdkLog.e(TAG, "addPrinterToTrustCircle: cant find printer");
            return;
        }
        final DiscoveredPrinter discoveredPrinter = printer.getDiscoveredPrinter();
        if (!discoveredPrinter.getDeviceInfo().getIsSupportJoinRing()) {
            HnPrintSdkLog.e(TAG, "addPrinterToTrustCircle: printer not support");
            return;
        }
        PrinterDeviceInfo deviceInfo = printer.getPrinterDeviceInfo();
        // The request carries the device name from the cached PrinterDeviceInfo along with the id.
        mDMCommunication.addPrinterToTrustCircle(printerId, deviceInfo.getDeviceName());
    }

    /**
     * Creating the provider is what starts the bind, and drainPendingCommands is its completion
     * callback. Several commands queued before the bind completes all wait for this one provider.
     */
    private void ensureBind() {
        if (!mIsBinding && !isBound()) {
            mIsBinding = true;
            // 绑定成功后处理缓存的命令
            mPrintServiceProvider = new HnPrintServiceProvider(this, this::drainPendingCommands);
        }
    }

    /**
     * Asynchronous step: it looks up DeviceInfo by udId through the nearby-printer wrapper and
     * hands callback a DiscoveredPrinter, or null when the lookup gives nothing. The capability
     * step that follows reposts to mHandler before it touches shared state.
     */
    private void createSelfFoundDiscoveredPrinter(final String udId, final Consumer<DiscoveredPrinter> callback) {
        getHnPrintServiceAdapter().getNearbyPrinterWrapper().getFoundDeviceInfoByUdId(udId,
                deviceInfo -> notifyDiscoveredPrinter(callback, deviceInfo));
    }

    private void destroyShareService() {
        HnPrintSdkLog.i(TAG, "destroy");
        // Queued commands are dropped before the communicator and provider are destroyed, so a
        // drain that runs after this finds an empty list.
        mPendingCommands.clear();
        mDMCommunication.destroy();
        if (mPrintServiceProvider != null) {
            mPrintServiceProvider.destroy();
        }
    }

    private void handleDeletePrinterFromTrustCircle(PrinterId printerId) {
        if (!isBound()) {
            mPendingCommands.add(() -> handleDeletePrinterFromTrustCircle(printerId));
            ensureBind();
            return;
        }
        HnPrintSdkLog.i(TAG, "deletePrinterFromTrustCircle id = " + printerId);
        // The record key is printerId's local id, the same key the other handlers use for udId. If
        // this printer is the one connected to the control centre, the connection property is
        // reset to disconnected before its record is removed.
        synchronized (mRecordsLock) {
            PrinterDeviceStateRecord record = getDevRecord(printerId.getLocalId());
            if (record != null) {
                if (record.hasConnectedToControlCenter()) {
                    mDMCommunication.updateConnectedDevListProperty(PrinterShareProfile.SERVICE_STATUS_DISCONNECT, null);
                }
                removeDevRecord(printerId.getLocalId());
            }
        }
        final HnLocalPrinterCache cache = getHnPrintServiceAdapter().getHnPrinterCache();
        HnLocalPrinter printer = cache.getPrinterByPrinterId(printerId);
        // Only cache entries whose discovered type matches the value notifyDiscoveredPrinter
        // assigns are evicted. Other printers stay cached.
        if (printer != null
                && printer.getDiscoveredPrinter().getType() == 4) {
            cache.removeLocalPrinter(printer);
        }
        // Deletion is still requested when no printer is cached, in which case the device name is
        // empty.
        String devName = (printer == null) ? "" : printer.getPrinterDeviceInfo().getDeviceName();
        mDMCommunication.deletePrinterFromTrustCircle(printerId, devName);
    }

    private PrinterDeviceStateRecord getDevRecord(String udId) {
        synchronized (mRecordsLock) {
            return mPrinterDevRecords.get(udId);
        }
    }

    @Nullable
    private HnPrintService getHnPrintService() {
        return (mPrintServiceProvider == null) ? null : mPrintServiceProvider.getService();
    }

    /**
     * Both getters return null until the provider holds a connected service, and isBound uses that
     * to decide whether commands must be queued.
     */
    @Nullable
    private HnPrintServiceAdapter getHnPrintServiceAdapter() {
        final HnPrintService service = getHnPrintService();
        return (service == null) ? null : service.getPrintServiceAdapter();
    }

    /**
     * Takes the lock itself and is also called from blocks that already hold it. The first event
     * for a udId creates its record with both flags false.
     */
    private PrinterDeviceStateRecord getOrCreateDevRecord(String udId) {
        synchronized (mRecordsLock) {
            PrinterDeviceStateRecord record = mPrinterDevRecords.get(udId);
            if (record == null) {
                record = new PrinterDeviceStateRecord(udId);
                mPrinterDevRecords.put(udId, record);
            }
            return record;
        }
    }

    @SuppressWarnings("FutureReturnValueIgnored")
    private void handleGetConnectedToCtrlCenterPrinter(IHnRequestSelfFoundPrintersCallback callback) {
        if (!isBound()) {
            mPendingCommands.add(() -> handleGetConnectedToCtrlCenterPrinter(callback));
            ensureBind();
            return;
        }
        HnPrinterInfo controlCenterConnectedPrinter = null;
        // Takes the first record flagged connected. handlePrinterConnectToCtrlCenter clears the
        // old flag before setting a new one, and the other setters only clear it, so at most one
        // record is ever flagged. The reply is null when no record is connected or the connected
        // printer is not cached yet.
        synchronized (mRecordsLock) {
            String connectedUdId = null;
            Iterator<Map.Entry<String, PrinterDeviceStateRecord>> it =
                    mPrinterDevRecords.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PrinterDeviceStateRecord> entry = it.next();
                final PrinterDeviceStateRecord record = entry.getValue();
                if (record.hasConnectedToControlCenter()) {
                    connectedUdId = entry.getKey();
                    break;
                }
            }
            if (connectedUdId != null) {
                HnLocalPrinter printer = getHnPrintServiceAdapter()
                        .getHnPrinterCache()
                        .getPrinterByNodeId(connectedUdId);
                if (printer != null) {
                    controlCenterConnectedPrinter = printer.createPrinterInfo();
                }
            }
        }
        // The reply is sent after the lock is released. A RemoteException, such as from a caller
        // that has died, is only logged.
        try {
            callback.getConnectedSelfFoundPrintersResult(controlCenterConnectedPrinter);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "handleGetConnectedToCtrlCenterPrinter RemoteException");
        }
    }

    private void handleGetOnlineSelfFoundPrinters(IHnRequestSelfFoundPrintersCallback callback) {
        if (!isBound()) {
            mPendingCommands.add(() -> handleGetOnlineSelfFoundPrinters(callback));
            ensureBind();
            return;
        }
        final ArrayList<HnPrinterInfo> onlineSelfFoundPrinters = new ArrayList<>();
        synchronized (mRecordsLock) {
            // The reply is sent while mRecordsLock is still held, so no locked path can change the
            // records between collecting and replying. An empty list is sent when no shared device
            // is online.
            mPrinterDevRecords.forEach((udId, record) ->
                    addOnlinePrinterIfShared(onlineSelfFoundPrinters, udId, record));

            // 论询结束，返回找到的在线在线打印机
            try {
                callback.getOnlineSelfFoundPrintersResult(onlineSelfFoundPrinters);
            } catch (RemoteException e) {
                HnPrintSdkLog.e(TAG, "getOnlineSelfFoundPrintersResult RemoteException");
            }
        }
    }

    /**
     * Final step of the online and connect paths once capabilities arrive. The cache is looked up
     * by node id, which those paths use as udId. On a first sighting a PrinterId is generated from
     * the node id and a new HnLocalPrinter is cached; later sightings only refresh its device
     * info. Each call sends listeners either a connected or an online notice, never both.
     */
    private void handleOnCapabilities(PrinterDeviceInfo deviceInfo,
                                      DiscoveredPrinter discoveredPrinter, boolean connected,
                                      boolean firstConnected) {
        HnPrintSdkLog.i(TAG, "handleOnCapabilities" +
                ", deviceName: " + deviceInfo.getDeviceName() +
                ", connected: " + connected);

        final HnLocalPrinterCache cache = getHnPrintServiceAdapter().getHnPrinterCache();
        HnLocalPrinter printer = cache.getPrinterByNodeId(deviceInfo.getNodeId());
        if (printer == null) {
            // 打印机首次上线，创建打印机信息缓存
            PrinterId printerId = getHnPrintServiceAdapter()
                    .getHnPrintService()
                    .generatePrinterId(deviceInfo.getNodeId());
            printer = new HnLocalPrinter(getHnPrintServiceAdapter(),
                    printerId, deviceInfo, discoveredPrinter);
            cache.putLocalPrinter(printer);
        } else {
            // 打印机已上线，直接更新打印机属性，构造打印机信息
            printer.updatePrinterDeviceInfo(deviceInfo);
        }

        if (connected) {
            // 触发打印机连接通知
            notifySelfFoundPrinterConnectState(printer.createPrinterInfo(), true, firstConnected);
        } else {
            // 触发打印机上线通知
            notifySelfFoundPrinterOnlineState(printer.createPrinterInfo(), true);
        }
    }

    private void handleOnReceiveCtrlCenterOperate(int ctrlCenterOperate) {
        // Only operate code 10000 is acted on, and it triggers a profile self-check. Any other
        // code is ignored.
        if (ctrlCenterOperate == 10000) {
            // 手动执行一次打印机自检
            mDMCommunication.profileSelfCheck();
        }
    }

    private void handlePrinterConnectToCtrlCenter(final String udId, boolean firstConnected) {
        if (!isBound()) {
            mPendingCommands.add(() -> handlePrinterConnectToCtrlCenter(udId, firstConnected));
            ensureBind();
            return;
        }
        // 更新扫描广播上的连接状态属性
        PrinterShareProfile.ConnectDevice connectedDevice =
                new PrinterShareProfile.ConnectDevice(
                        udId, PrinterShareProfile.SERVICE_STATUS_CONNECTED, "source"
                );
        // The connected status and udId are published before the records change.
        mDMCommunication.updateConnectedDevListProperty(
                PrinterShareProfile.SERVICE_STATUS_CONNECTED, connectedDevice);

        // 更新打印机连接状态记录
        synchronized (mRecordsLock) {
            // Clears the previously connected record before flagging udId, so at most one record
            // stays connected. For example, if A is connected and B connects, A's flag is cleared
            // and B's set, and getConnectedToCtrlCenterPrinter then answers with B. A first
            // connect creates the record, so a device can be connected without ever being reported
            // online.
            for (PrinterDeviceStateRecord record : mPrinterDevRecords.values()) {
                if (record.hasConnectedToControlCenter()) {
                    record.setConnectToControlCenterState(false);
                    break;
                }
            }
            PrinterDeviceStateRecord record = getOrCreateDevRecord(udId);
            record.setConnectToControlCenterState(true);
        }

        // 触发打印机连接通知
        final HnLocalPrinterCache cache = getHnPrintServiceAdapter().getHnPrinterCache();
        final HnLocalPrinter printer = cache.getPrinterByNodeId(udId);
        // A cached printer is announced at once. Otherwise the printer is resolved and its
        // capabilities requested, and onConnectPrinterResolved announces it only if the record is
        // still connected when they come back.
        if (printer != null) {
            notifySelfFoundPrinterConnectState(printer.createPrinterInfo(), true, firstConnected);
        } else {
            createSelfFoundDiscoveredPrinter(udId,
                    discoveredPrinter -> onConnectPrinterResolved(udId, firstConnected, discoveredPrinter));
        }
    }

    private void handlePrinterDisconnectToCtrlCenter(final String udId) {
        if (!isBound()) {
            mPendingCommands.add(() -> handlePrinterDisconnectToCtrlCenter(udId));
            ensureBind();
            return;
        }
        // 更新扫描广播上的连接状态属性
        mDMCommunication.updateConnectedDevListProperty(
                PrinterShareProfile.SERVICE_STATUS_DISCONNECT, null);

        // 更新打印机连接状态记录
        synchronized (mRecordsLock) {
            final PrinterDeviceStateRecord record = getDevRecord(udId);
            if (record != null) {
                record.setConnectToControlCenterState(false);
            }
        }

        // 触发打印机断开通知
        final HnLocalPrinterCache cache = getHnPrintServiceAdapter().getHnPrinterCache();
        final HnLocalPrinter printer = cache.getPrinterByNodeId(udId);
        // A udId with no cached printer ends here without notifying listeners.
        if (printer == null) {
            return;
        }
        notifySelfFoundPrinterConnectState(printer.createPrinterInfo(), false, false);
    }

    private void handlePrinterOffline(String udId) {
        if (!isBound()) {
            mPendingCommands.add(() -> handlePrinterOffline(udId));
            ensureBind();
            return;
        }
        // 更新打印机连接状态记录
        synchronized (mRecordsLock) {
            // Only the online flag is cleared; the record and its connected flag stay. A udId with
            // no record is ignored.
            PrinterDeviceStateRecord record = getDevRecord(udId);
            if (record != null) {
                record.setShareDeviceState(false);
            }
        }

        // 触发单打印机下线通知
        final HnLocalPrinterCache cache = getHnPrintServiceAdapter().getHnPrinterCache();
        HnLocalPrinter printer = cache.getPrinterByNodeId(udId);
        if (printer == null) {
            return;
        }
        notifySelfFoundPrinterOnlineState(printer.createPrinterInfo(), false);
    }

    private void handlePrinterOnline(final String udId) {
        if (!isBound()) {
            mPendingCommands.add(() -> handlePrinterOnline(udId));
            ensureBind();
            return;
        }
        // 更新打印机连接状态记录
        synchronized (mRecordsLock) {
            // The online flag is set before the asynchronous lookup, so the capability callback
            // can check that the device has not gone offline in the meantime.
            PrinterDeviceStateRecord record = getOrCreateDevRecord(udId);
            record.setShareDeviceState(true);
        }
        // 触发单打印机上线通知
        final HnLocalPrinterCache cache = getHnPrintServiceAdapter().getHnPrinterCache();
        HnLocalPrinter printer = cache.getPrinterByNodeId(udId);
        if (printer != null) {
            notifySelfFoundPrinterOnlineState(printer.createPrinterInfo(), true);
            return;
        }
        // Uncached device: resolve it, request capabilities, then repost to mHandler so the state
        // check and cache update run on the main looper. A failed lookup is logged. A null device
        // info or a capability failure ends with no further action, leaving the record online but
        // the printer uncached.
        createSelfFoundDiscoveredPrinter(udId, new Consumer<DiscoveredPrinter>() {
            @Override
            public void accept(DiscoveredPrinter discoveredPrinter) {
                if (discoveredPrinter == null) {
                    HnPrintSdkLog.e(TAG, "createSelfFoundDiscoveredPrinter fail" +
                            ",UdId=" + CommonUtils.getSecureDeviceID(udId));
                    return;
                }
                // 请求打印机能力
                getHnPrintServiceAdapter().getHnCapabilitiesCache().requestCapabilities(
                        discoveredPrinter, new HnCapabilitiesCache.OnCapabilitiesCallback() {
                            @Override
                            public void onCapabilities(PrinterDeviceInfo deviceInfo) {
                                HnPrintSdkLog.i(TAG, "self found printer onCapabilities");
                                if (deviceInfo == null) {
                                    return;
                                }
                                mHandler.post(() -> {
                                    final PrinterDeviceStateRecord record = getDevRecord(udId);
                                    // Discards the result if the device went offline, or its
                                    // record was deleted, while capabilities were being fetched.
                                    if (record == null || !record.isShareDeviceOnline()) {
                                        HnPrintSdkLog.w(TAG, "online printer(" +
                                                CommonUtils.getSecureDeviceID(udId) +
                                                ") state change during verify");
                                        return;
                                    }
                                    handleOnCapabilities(
                                            deviceInfo, discoveredPrinter, false, false);
                                });
                            }

                            @Override
                            public void onCapabilitiesFail(String error) {
                            }
                        });
            }
        });
    }

    private void handleRegisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) {
        synchronized (mRecordsLock) {
            IBinder binder = callback.asBinder();
            // A non-null remove means this binder was already registered and linked to death, so
            // only its callback is replaced. A new binder gets a death link that unregisters it
            // when the client process dies. If linking throws because the binder is already dead,
            // the entry is removed again.
            boolean linked = mPrinterSelfFoundListeners.remove(binder) != null;
            mPrinterSelfFoundListeners.put(binder, callback);
            if (!linked) {
                try {
                    binder.linkToDeath(() -> handleUnregisterPrinterSelfFoundListener(callback), 0);
                } catch (RemoteException e) {
                    HnPrintSdkLog.e(TAG, "registerPrinterSelfFoundListener linkToDeath RemoteException");
                    mPrinterSelfFoundListeners.remove(binder);
                }
            }
        }
    }

    /**
     * Runs without the bind check because it only uses the communicator, and it changes no
     * records. Any state other than disconnected publishes udId as the connected device;
     * disconnected publishes no device and ignores udId.
     */
    private void handleSetPrinterConnectStatus(int state, String udId) {
        PrinterShareProfile.ConnectDevice device = null;
        if (state != PrinterShareProfile.SERVICE_STATUS_DISCONNECT) {
            device = new PrinterShareProfile.ConnectDevice(udId, state, "source");
        }
        mDMCommunication.updateConnectedDevListProperty(state, device);
    }

    private void handleUnregisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) {
        synchronized (mRecordsLock) {
            // Keyed by binder, so any proxy for the same remote object removes the entry.
            mPrinterSelfFoundListeners.remove(callback.asBinder());
        }
    }

    private void init() {
        HnPrintSdkLog.i(TAG, "init");
        mHandler = new Handler(getMainLooper());
        // The communicator receives this service twice: as its context and as the
        // DeviceManagerCallback it reports online and offline events to.
        mDMCommunication = new DeviceManagerCommunicator(HnPrintShareService.this, this);
    }

    private boolean isBound() {
        // While a bind is in flight this stays false, so commands keep queueing until the adapter
        // becomes available.
        return (getHnPrintServiceAdapter() != null);
    }

    /**
     * mIsBinding is cleared before the queue runs, so a command that still finds the print service
     * unbound can start a new bind. Commands run in the order they arrived. A command queued again
     * while draining waits for the next bind.
     */
    private void drainPendingCommands() {
        mIsBinding = false;
        List<Runnable> commands = new ArrayList<>(mPendingCommands);
        mPendingCommands.clear();
        for (Runnable command : commands) {
            command.run();
        }
    }

    private static void notifyDiscoveredPrinter(Consumer<DiscoveredPrinter> callback,
                                                DeviceInfo deviceInfo) {
        // Every DiscoveredPrinter built here gets type 4, the value
        // handleDeletePrinterFromTrustCircle checks before evicting a printer from the cache. A
        // null deviceInfo is passed on as null so that callers can log the failed lookup.
        if (deviceInfo == null) {
            callback.accept(null);
        } else {
            DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(
                    deviceInfo, 4);
            callback.accept(discoveredPrinter);
        }
    }

    /**
     * Connected-path counterpart of the online callback in handlePrinterOnline. The reposted check
     * requires the record to still be flagged connected, so a disconnect, or another printer
     * connecting in the meantime, discards the result.
     */
    private void onConnectPrinterResolved(final String udId,
                                          final boolean firstConnected,
                                          final DiscoveredPrinter discoveredPrinter) {
        if (discoveredPrinter == null) {
            HnPrintSdkLog.e(TAG, "createSelfFoundDiscoveredPrinter fail" +
                    ",UdId=" + CommonUtils.getSecureDeviceID(udId));
            return;
        }
        // 请求打印机能力
        getHnPrintServiceAdapter().getHnCapabilitiesCache().requestCapabilities(
                discoveredPrinter, new HnCapabilitiesCache.OnCapabilitiesCallback() {
                    @Override
                    public void onCapabilities(PrinterDeviceInfo deviceInfo) {
                        HnPrintSdkLog.i(TAG, "self found printer onCapabilities");
                        if (deviceInfo == null) {
                            return;
                        }
                        mHandler.post(() -> {
                            final PrinterDeviceStateRecord record = getDevRecord(udId);
                            if (record == null || !record.hasConnectedToControlCenter()) {
                                HnPrintSdkLog.w(TAG, "connected printer(" +
                                        CommonUtils.getSecureDeviceID(udId) +
                                        ") state change during verify");
                                return;
                            }
                            handleOnCapabilities(deviceInfo,
                                    discoveredPrinter, true, firstConnected);
                        });
                    }

                    @Override
                    public void onCapabilitiesFail(String error) {
                    }
                });
    }

    /**
     * Each helper calls one listener. A RemoteException, such as from a client that has died, is
     * logged so the forEach over the listener map carries on to the remaining listeners.
     */
    private static void invokePrinterConnected(HnPrinterInfo printerInfo,
                                               boolean firstConnected,
                                               IBinder binder,
                                               IHnPrinterSelfFoundCallback callback) {
        try {
            callback.onSelfFoundPrinterConnected(printerInfo, firstConnected);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "notifySelfFoundPrinterConnected RemoteException");
        }
    }

    private static void invokePrinterDisconnected(HnPrinterInfo printerInfo,
                                                  IBinder binder,
                                                  IHnPrinterSelfFoundCallback callback) {
        try {
            callback.onSelfFoundPrinterDisconnected(printerInfo);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "notifySelfFoundPrinterDisconnected RemoteException");
        }
    }

    private static void invokePrinterOffline(HnPrinterInfo printerInfo,
                                             IBinder binder,
                                             IHnPrinterSelfFoundCallback callback) {
        try {
            callback.onSelfFoundPrinterOffline(printerInfo);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "notifySelfFoundPrinterOffline RemoteException");
        }
    }

    private static void invokePrinterOnline(HnPrinterInfo printerInfo,
                                            IBinder binder,
                                            IHnPrinterSelfFoundCallback callback) {
        try {
            callback.onSelfFoundPrinterOnline(printerInfo);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "notifySelfFoundPrinterOnline RemoteException");
        }
    }

    /**
     * Dispatches while holding mRecordsLock, so registrations and record updates wait until every
     * listener has been called. A null info does nothing. firstConnected is passed only on
     * connect; a disconnect carries the printer info alone.
     */
    private void notifySelfFoundPrinterConnectState(HnPrinterInfo printerInfo,
                                                    boolean connected,
                                                    boolean firstConnected) {
        if (printerInfo == null) {
            return;
        }
        HnPrintSdkLog.d(TAG, "notifyPrinterConnectState"
                + ",printer=" + printerInfo
                + ",connected=" + connected);
        synchronized (mRecordsLock) {
            // 触发打印机连接通知
            if (connected) {
                mPrinterSelfFoundListeners.forEach((binder, callback) ->
                        invokePrinterConnected(printerInfo, firstConnected, binder, callback));
            } else {
                // 触发打印机断开通知
                mPrinterSelfFoundListeners.forEach((binder, callback) ->
                        invokePrinterDisconnected(printerInfo, binder, callback));
            }
        }
    }

    /**
     * Same locking and null rule as the connect variant. isOnline chooses the online or the
     * offline callback for every listener.
     */
    private void notifySelfFoundPrinterOnlineState(HnPrinterInfo printerInfo,
                                                   boolean isOnline) {
        if (printerInfo == null) {
            return;
        }
        HnPrintSdkLog.d(TAG, "notifyPrinterOnlineState"
                + ",printer=" + printerInfo
                + ",isOnline=" + isOnline);
        synchronized (mRecordsLock) {
            if (isOnline) {
                // 触发打印机上线通知
                mPrinterSelfFoundListeners
                        .forEach((binder, callback) -> invokePrinterOnline(printerInfo, binder, callback));
            } else {
                // 触发打印机离线
                mPrinterSelfFoundListeners
                        .forEach((binder, callback) -> invokePrinterOffline(printerInfo, binder, callback));
            }
        }
    }

    private void removeDevRecord(String udId) {
        synchronized (mRecordsLock) {
            mPrinterDevRecords.remove(udId);
        }
    }

    /**
     * Binder stub. Its methods run on binder threads, so each checks its arguments and posts the
     * work to mHandler instead of touching state directly. Null printer ids, null callbacks and
     * empty udIds are dropped without a reply. onReceiveCtrlCenterOperate and
     * setPrinterConnectStatus post without any check.
     */
    public final class PrintShareServiceImpl extends IHnPrintShareService.Stub {
        @SuppressWarnings("FutureReturnValueIgnored")
        @Override
        public void addPrinterToTrustCircle(PrinterId printerId) {
            if (printerId == null) {
                return;
            }

            mHandler.post(() -> handleAddPrinterToTrustCircle(printerId));
        }

        @SuppressWarnings("FutureReturnValueIgnored")
        @Override
        public void deletePrinterFromTrustCircle(PrinterId printerId) {
            if (printerId == null) {
                return;
            }
            mHandler.post(() -> handleDeletePrinterFromTrustCircle(printerId));
        }

        @Override
        public void getConnectedToCtrlCenterPrinter(IHnRequestSelfFoundPrintersCallback callback) {
            if (callback == null) {
                return;
            }
            mHandler.post(() -> handleGetConnectedToCtrlCenterPrinter(callback));
        }

        @Override
        public void getOnlineSelfFoundPrinters(IHnRequestSelfFoundPrintersCallback callback) {
            if (callback == null) {
                return;
            }
            mHandler.post(() -> handleGetOnlineSelfFoundPrinters(callback));
        }

        @Override
        public void onReceiveCtrlCenterOperate(int operate) {
            mHandler.post(() -> handleOnReceiveCtrlCenterOperate(operate));
        }

        @Override
        public void onReceivePrinterConnectedToCtrlCenter(String udId, boolean firstConnected) {
            if (TextUtils.isEmpty(udId)) {
                return;
            }
            mHandler.post(() -> handlePrinterConnectToCtrlCenter(udId, firstConnected));
        }

        @Override
        public void onReceivePrinterDisconnectedToCtrlCenter(String udId) {
            if (TextUtils.isEmpty(udId)) {
                return;
            }
            mHandler.post(() -> handlePrinterDisconnectToCtrlCenter(udId));
        }

        /**
         * Lets the static entry points below reach the outer service from a stub instance.
         */
        public HnPrintShareService getService() {
            return HnPrintShareService.this;
        }

        // Entry points of the shared dispatcher runnables (unnamed package)
        public static void startRequestSelfFoundPrinters(PrintShareServiceImpl impl,
                IHnRequestSelfFoundPrintersCallback callback) {
            // Runs on the caller's thread without posting, unlike the getOnlineSelfFoundPrinters
            // binder method.
            impl.getService().handleGetOnlineSelfFoundPrinters(callback);
        }

        // The other request answered through this callback type: the printer connected to the
        // control centre.
        public static void stopRequestSelfFoundPrinters(PrintShareServiceImpl impl,
                IHnRequestSelfFoundPrintersCallback callback) {
            impl.getService().handleGetConnectedToCtrlCenterPrinter(callback);
        }

        /**
         * Registration and removal here also run directly on the caller's thread, and both take
         * mRecordsLock themselves.
         */
        public static void addPrinterSelfFoundCallback(PrintShareServiceImpl impl,
                IHnPrinterSelfFoundCallback callback) {
            impl.getService().handleRegisterPrinterSelfFoundListener(callback);
        }

        public static void removePrinterSelfFoundCallback(PrintShareServiceImpl impl,
                IHnPrinterSelfFoundCallback callback) {
            impl.getService().handleUnregisterPrinterSelfFoundListener(callback);
        }

        // Entry point of the shared dispatcher runnable (unnamed package)
        public static void onReceivePrinterConnectedTask(PrintShareServiceImpl impl, String udId,
                boolean firstConnected) {
            // Runs directly, like the other static entry points, but still queues through the
            // not-bound check.
            impl.getService().handlePrinterConnectToCtrlCenter(udId, firstConnected);
        }

        @Override
        public void registerPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) {
            if (callback == null) {
                return;
            }
            mHandler.post(() -> handleRegisterPrinterSelfFoundListener(callback));
        }

        @SuppressWarnings("FutureReturnValueIgnored")
        @Override
        public void setPrinterConnectStatus(int state, String udId) {
            mHandler.post(() -> handleSetPrinterConnectStatus(state, udId));
        }

        @Override
        public void unregisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) {
            if (callback == null) {
                return;
            }
            mHandler.post(() -> handleUnregisterPrinterSelfFoundListener(callback));
        }
    }

    /**
     * Mutable per-device flags: online as a shared device, and connected to the control centre. It
     * has no locking of its own; every write to it in the service happens inside an mRecordsLock
     * block.
     */
    static final class PrinterDeviceStateRecord {
        private final String mUdId;
        private boolean mIsOnline = false;
        private boolean mHasConnectedToControlCenter = false;

        public PrinterDeviceStateRecord(String udId) {
            mUdId = udId;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode cover the udId and both flags, so two records for one udId
            // stop being equal once their flags differ.
            if (!(obj instanceof PrinterDeviceStateRecord)) {
                return false;
            }
            PrinterDeviceStateRecord other = (PrinterDeviceStateRecord) obj;
            return (mUdId.equals(other.mUdId))
                    && (mIsOnline == other.mIsOnline)
                    && (mHasConnectedToControlCenter == other.mHasConnectedToControlCenter);
        }

        public boolean hasConnectedToControlCenter() {
            return mHasConnectedToControlCenter;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mUdId, mIsOnline, mHasConnectedToControlCenter);
        }

        public boolean isShareDeviceOnline() {
            return mIsOnline;
        }

        public void setConnectToControlCenterState(boolean connected) {
            mHasConnectedToControlCenter = connected;
        }

        public void setShareDeviceState(boolean online) {
            mIsOnline = online;
        }

        @Override
        public String toString() {
            return "udId=" + mUdId +
                    ",isOnline=" + mIsOnline +
                    ",hasConnectedToControlCenter=" + mHasConnectedToControlCenter;
        }
    }
}
