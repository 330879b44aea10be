/*
 * Bridges the print service's printer sharing with a device manager service. It connects to that
 * service, reports printers coming online or going offline to a DeviceManagerCallback, registers
 * and unregisters printers as proxy devices, and keeps this device's sharing profile status
 * current. Requests made before the connection is ready are queued as runnables in
 * mPendingCommands and replayed once onServiceReady has fetched the local device. Profile reads
 * and uploads run on a private HandlerThread through ServiceHandler, which drops every message
 * while the local device is still unknown. A privacy state broadcast switches whether online and
 * offline events are listened for; the last stored answer is read from shared preferences at
 * construction.
 */
package com.hihonor.print.service.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.DeviceManager2;
import com.hihonor.devicemanager.DeviceProductType;
import com.hihonor.devicemanager.OnlineStatus;
import com.hihonor.print.PrintServiceReportData;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.share.PrinterShareProfile.ConnectDevice;
import com.hihonor.print.service.share.PrinterShareProfile.PropertyOwner;
import com.hihonor.print.util.CommonUtils;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceCallback;

/**
 * 分享相关devicemanager通信和回调监听类
 *
 */
public class DeviceManagerCommunicator {
    private static final String TAG = "DeviceManagerComm";

    /**
     * Preferences file and boolean key that hold the last stored privacy answer; a missing key
     * counts as not agreed.
     */
    private static final String PRIVACY_SP_FILE_NAME = "privacy_notice";

    private static final String PRIVACY_SP_KEY_AGREE = "agree_privacy_notice";

    /**
     * 刚连接上，首次初始化分享属性中连接设备列表
     */
    private static final int EVENT_INIT_CONNECTED_DEV_LIST_PROPERTY = 1;

    /**
     * 更新连接设备列表
     */
    private static final int EVENT_UPDATE_CONNECTED_DEV_LIST_PROPERTY = 2;

    /**
     * 分享属性自检
     */
    private static final int EVENT_SELF_CHECK_PROFILE = 3;

    /**
     * Posted by ShareDevObserver.onDeviceUpdated with the fresh Device as obj; the handler
     * replaces mSelfDevice with it.
     */
    private static final int EVENT_UPDATE_DEVICE = 4;

    /**
     * Owns the looper of mHandler; destroy quits it safely, so messages already due are still
     * handled but later ones are not.
     */
    private final HandlerThread mHandlerThread;

    private final Handler mHandler;

    /**
     * Created in ensureConnectToDevManager and cleared in destroy; the public requests check
     * hasConnectedDevManager before using it.
     */
    private DeviceManager2 mShareDevManager;

    private final Context mContext;

    /**
     * Local device record, set in onServiceReady and replaced by EVENT_UPDATE_DEVICE; while it is
     * null ServiceHandler drops every message.
     */
    private volatile Device mSelfDevice;

    /**
     * Profile string of the local device, taken once in onServiceReady; onDeviceUpdated compares
     * updated devices' profiles against it to spot other records of this same device.
     */
    private String mSelfDeviceUdid;

    private final DeviceManagerCallback mCallback;

    /**
     * Created lazily on the first privacy agreement and kept, so later add and remove calls pass
     * the same listener instance.
     */
    private ShareDevObserver mShareDevObserver;

    /**
     * Holds the value connect returned and is reset to false when the service reports ready; while
     * true, hasConnectedDevManager reports false and ensureConnectToDevManager starts no second
     * connection.
     */
    private boolean mConnectingToDevManager = false;

    /**
     * Written by the constructor and the privacy broadcast; read in onServiceReady and in the
     * profile self check.
     */
    private boolean mHasAgreedPrivacy;

    /**
     * Guards the write of mSelfDevice in onServiceReady against the null check at the start of
     * handleMessage.
     */
    private final Object mLock = new Object();

    /**
     * Requests that arrived before the connection was ready; each runnable calls the same method
     * again with its original arguments, and they are replayed in arrival order in onServiceReady.
     */
    private final ArrayList<Runnable> mPendingCommands = new ArrayList<>();

    public DeviceManagerCommunicator(@NonNull Context context, DeviceManagerCallback callback) {
        mContext = context;
        mCallback = callback;

        // The handler thread must be running before the connection starts, because onServiceReady
        // posts EVENT_INIT_CONNECTED_DEV_LIST_PROPERTY to mHandler.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new ServiceHandler(mHandlerThread.getLooper());

        ensureConnectToDevManager();

        SharedPreferences sharePrefer = context.getSharedPreferences(PRIVACY_SP_FILE_NAME,
                Context.MODE_PRIVATE);
        mHasAgreedPrivacy = sharePrefer.getBoolean(PRIVACY_SP_KEY_AGREE, false);

        // Only senders holding the given permission can deliver the privacy broadcast; the
        // receiver is exported so other apps can reach it.
        mContext.registerReceiver(mIntentReceiver,
                new IntentFilter("hihonor.intent.action.PRIVACY_STATE"),
                "com.hihonor.printassistant.permission.RECEIVE_BROADCAST", null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Stores the new privacy answer first, so a later onServiceReady still sees it, and only
     * attaches or detaches the device listener when the service is already connected.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null
                    || !"hihonor.intent.action.PRIVACY_STATE".equals(intent.getAction())) {
                return;
            }

            boolean agree = intent.getBooleanExtra("state", false);
            HnPrintSdkLog.d(TAG, "recv INTENT_ACTION_PRIVACY_STATE_CHANGE,agree=" + agree);
            mHasAgreedPrivacy = agree;
            if (!hasConnectedDevManager()) {
                return;
            }

            if (agree) {
                initAfterUserAgreePrivacy();
            } else {
                deinitAfterUserDisagreePrivacy();
            }
        }
    };

    /**
     * Unregisters the privacy receiver and stops the handler thread before detaching the listener
     * and disconnecting; a DeviceException from either call leaves mShareDevManager non-null.
     */
    public void destroy() {
        mContext.unregisterReceiver(mIntentReceiver);
        mHandlerThread.quitSafely();
        if (mShareDevManager == null) {
            return;
        }

        try {
            mShareDevManager.removeListener(mShareDevObserver);
            mShareDevManager.disconnect();
            mShareDevManager = null;
        } catch (DeviceException e) {
            HnPrintSdkLog.e(TAG, "destroy occur DeviceException");
        }
    }

    /**
     * Starts at most one connection: it returns when already connected or while a connect is
     * pending; otherwise a fresh DeviceManager2 replaces any earlier one.
     */
    private void ensureConnectToDevManager() {
        if (hasConnectedDevManager() || mConnectingToDevManager) {
            return;
        }

        mShareDevManager = new DeviceManager2(mContext);
        mConnectingToDevManager = mShareDevManager.connect(new DeviceManager2.ServiceReadyListener() {
            // Loads the local device under mLock, attaches the listener if privacy was agreed,
            // posts the initial profile check and then replays queued requests. When the local
            // device is null it returns early, so queued requests stay queued.
            @Override
            public void onServiceReady() {
                HnPrintSdkLog.d(TAG, "DeviceManager onServiceReady");
                mConnectingToDevManager = false;
                try {
                    synchronized (mLock) {
                        mSelfDevice = mShareDevManager.getLocalDeviceInfo();
                        if (mSelfDevice == null) {
                            HnPrintSdkLog.e(TAG, "cant get local device!!");
                            return;
                        }
                        mSelfDeviceUdid = mSelfDevice.getProfile();
                    }

                    if (mHasAgreedPrivacy) {
                        initAfterUserAgreePrivacy();
                    }

                    mHandler.obtainMessage(EVENT_INIT_CONNECTED_DEV_LIST_PROPERTY).sendToTarget();
                    // Copies and clears the queue before running it, so a replayed request that
                    // still finds the service not connected re-queues itself into the cleared list
                    // rather than the one being iterated.
                    List<Runnable> commands = new ArrayList<>(mPendingCommands);
                    mPendingCommands.clear();
                    for (Runnable command : commands) {
                        command.run();
                    }
                } catch (DeviceException e) {
                    HnPrintSdkLog.e(TAG,
                            "getLocalDevice DeviceException " + e.getMessage());
                }
            }
        });
    }

    /**
     * True only when no connect is pending, a manager exists, and that manager reports it is
     * connected.
     */
    private boolean hasConnectedDevManager() {
        if (mConnectingToDevManager) {
            return false;
        }

        if (mShareDevManager == null) {
            return false;
        }

        return mShareDevManager.hasConnected();
    }

    /**
     * Attaches the online and offline observer, then reports printers that are already online,
     * since those raised no online event before the listener existed.
     */
    private void initAfterUserAgreePrivacy() {
        HnPrintSdkLog.i(TAG, "initAfterUserAgreePrivacy");
        if (mShareDevObserver == null) {
            mShareDevObserver = new ShareDevObserver();
        }
        try {
            mShareDevManager.addListener(mShareDevObserver);
            obtainAlreadyOnlineDevices();
        } catch (DeviceException e) {
            HnPrintSdkLog.e(TAG, "initAfterUserAgreePrivacy DeviceException");
        }
    }

    /**
     * Only detaches the listener; printers already reported online get no offline callback from
     * here.
     */
    private void deinitAfterUserDisagreePrivacy() {
        HnPrintSdkLog.i(TAG, "deinitAfterUserDisagreePrivacy");
        try {
            if (mShareDevObserver != null) {
                mShareDevManager.removeListener(mShareDevObserver);
            }
        } catch (DeviceException e) {
            HnPrintSdkLog.e(TAG, "deinitAfterUserDisagreePrivacy DeviceException");
        }
    }

    /**
     * Calls getDevices with null, keeps devices whose status is Online and whose product type is
     * Printer, and passes each one's profile to onDeviceOnline. Example: an online printer, an
     * offline printer and an online phone give one callback. A null result counts as empty.
     */
    private void obtainAlreadyOnlineDevices() {
        if (mCallback == null) {
            return;
        }

        try {
            Collection<Device> devices = mShareDevManager.getDevices(null);
            List<Device> onlineDevices;
            if (devices != null) {
                onlineDevices = devices.stream()
                        .filter(p -> p.getOnlineStatus() == OnlineStatus.Online)
                        .collect(Collectors.toList());
            } else {
                onlineDevices = Collections.emptyList();
            }
            if (onlineDevices == null) {
                return;
            }

            for (var p : onlineDevices) {
                if (p.getProductType() != DeviceProductType.Printer) {
                    continue;
                }
                mCallback.onDeviceOnline(p.getProfile());
            }
        } catch (DeviceException e) {
            HnPrintSdkLog.e(TAG, "obtainAlreadyOnlineDevice DeviceException");
        }
    }

    // Entry points of the shared dispatcher runnables (unnamed package)
    public static void notifyPrinter(DeviceManagerCommunicator communicator, PrinterId localId, String deviceName) {
        // addPrinterToTrustCircle and profileSelfCheck are protected, so callers outside this
        // package reach them through these static forwarders.
        communicator.addPrinterToTrustCircle(localId, deviceName);
    }

    public static void runProfileSelfCheck(DeviceManagerCommunicator communicator) {
        communicator.profileSelfCheck();
    }

    public static void runUpdateConnectedDevListProperty(DeviceManagerCommunicator communicator, int status,
            ConnectDevice connectDev) {
        communicator.updateConnectedDevListProperty(status, connectDev);
    }

    /**
     * 添加设备到可信圈
     *
     * @param localId 打印机ID
     * @param deviceName 设备名称
     */
    protected void addPrinterToTrustCircle(PrinterId localId, String deviceName) {
        // Before the connection is ready the request is queued with the same arguments and
        // replayed from onServiceReady.
        if (!hasConnectedDevManager()) {
            mPendingCommands.add(() -> addPrinterToTrustCircle(localId, deviceName));
            ensureConnectToDevManager();
            return;
        }

        // Registration is tried only when the active network is validated; otherwise the request
        // is dropped, not queued.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            HnPrintSdkLog.i(TAG, "addPrinterToTrustCircle ConnectivityManager null");
            return;
        }
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nc == null || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            HnPrintSdkLog.i(TAG, "addPrinterToTrustCircle net not validated");
            return;
        }

        String registerPrinterParams = registerTrustCirclePrinterInfoToString(localId.getLocalId(),
                deviceName);
        if (registerPrinterParams == null) {
            HnPrintSdkLog.e(TAG, "addPrinterToTrustCircle: registerPrinterParams");
            return;
        }

        try {
            // A device already known under this id with a non-empty name counts as registered, so
            // repeated calls do not register it twice.
            Device device = mShareDevManager.getDevice(localId.getLocalId());
            if (device != null && !TextUtils.isEmpty(device.getDeviceName())) {
                HnPrintSdkLog.i(TAG, "addPrinterToTrustCircle: device had registered, skip.");
                return;
            }

            // The result arrives asynchronously; both outcomes are reported with the device name,
            // using error code 0 on success.
            mShareDevManager.registerProxy(registerPrinterParams, new DeviceManager2.RegisterCallback() {
                @Override
                public void onSuccess() {
                    HnPrintSdkLog.i(TAG, "addPrinterToTrustCircle success");
                    PrintServiceReportData.reportAddPrinterToTrustCircle(deviceName,
                            true, 0);
                }

                @Override
                public void onFailed(int errorCode, String errorInfo) {
                    HnPrintSdkLog.e(TAG, "addPrinterToTrustCircle fail, errorCode="
                            + errorCode + ", errorInfo=" + errorInfo + ", deviceName="
                            + deviceName);
                    PrintServiceReportData.reportAddPrinterToTrustCircle(deviceName,
                            false, errorCode);
                }
            });
        } catch (DeviceException e) {
            HnPrintSdkLog.e(TAG, "addPrinterToTrustCircle DeviceException " + e);
        }

    }

    /**
     * 把添加打印机可信圈代理成json串
     *
     * @param localId 打印机ID
     * @param deviceName 设备名称
     */
    @Nullable
    private String registerTrustCirclePrinterInfoToString(String localId, String deviceName) {
        // Example: localId "p1" and deviceName "Office" give a JSON object with prdSubTypeId
        // "14I", udid "p1" and deviceName "Office"; null is returned only on JSONException.
        try {
            JSONObject registerObj = new JSONObject().put("prdSubTypeId",
                            "14I").put("udid", localId)
                    .put("deviceName", deviceName);
            return registerObj.toString();
        } catch (JSONException e) {
            HnPrintSdkLog.e(TAG, "registerTrustCirclePrinterInfoToString JSONException "
                    + e);
            return null;
        }
    }

    /**
     * 删除可信圈中打印机
     *
     * @param localId 设备信息
     */
    public void deletePrinterFromTrustCircle(PrinterId localId, String deviceName) {
        // Unlike registration, removal checks neither the network nor whether the device is known.
        if (!hasConnectedDevManager()) {
            mPendingCommands.add(() -> deletePrinterFromTrustCircle(localId, deviceName));
            ensureConnectToDevManager();
            return;
        }

        String localIdStr = localId.getLocalId();
        try {
            String registerPrinterParams =
                    unregisterTrustCirclePrinterInfoToString(localIdStr);
            if (registerPrinterParams == null) {
                HnPrintSdkLog.e(TAG, "deletePrinterFromTrustCircle: registerPrinterParams,id = "
                        + localId);
                return;
            }

            // Failures are logged at info level but reported with their error code, like
            // registration.
            mShareDevManager.unregisterProxy(registerPrinterParams, new DeviceManager2.RegisterCallback() {
                @Override
                public void onSuccess() {
                    HnPrintSdkLog.i(TAG, "deletePrinterFromTrustCircle success");
                    PrintServiceReportData.reportDeletePrinterFromTrustCircle(deviceName, true, 0);
                }

                @Override
                public void onFailed(int errorCode, String errorInfo) {
                    HnPrintSdkLog.i(TAG, "deletePrinterFromTrustCircle fail, errorCode="
                            + errorCode + ", errorInfo=" + errorInfo + ", deviceName="
                            + deviceName);
                    PrintServiceReportData.reportDeletePrinterFromTrustCircle(deviceName, false,
                            errorCode);
                }
            });
        } catch (DeviceException e) {
            HnPrintSdkLog.e(TAG, "deletePrinterFromTrustCircle DeviceException " + e);
        }
    }

    /**
     * 把删除打印机可信圈代理成json串
     *
     * @param localId 设备信息
     */
    @Nullable
    private String unregisterTrustCirclePrinterInfoToString(String localId) {
        // Same subtype and udid fields as the register payload, plus isNeedNotifyDevice set to
        // false, and no device name.
        try {
            JSONObject registerObj = new JSONObject()
                    .put("prdSubTypeId", "14I")
                    .put("udid", localId)
                    .put("isNeedNotifyDevice", false);
            return registerObj.toString();
        } catch (JSONException e) {
            HnPrintSdkLog.e(TAG, "unregisterTrustCirclePrinterInfoToString JSONException "
                    + e);
            return null;
        }
    }

    /**
     * 自检分享属性状态是否一致
     */
    protected void profileSelfCheck() {
        // Only posts the check; the profile is read and corrected on the handler thread.
        if (!hasConnectedDevManager()) {
            mPendingCommands.add(() -> profileSelfCheck());
            ensureConnectToDevManager();
            return;
        }

        mHandler.obtainMessage(EVENT_SELF_CHECK_PROFILE).sendToTarget();
    }

    /**
     * 作业下发更新分享属性
     *
     * @param status 状态：空闲/独占
     * @param connectDev 对端设备
     */
    public void updateConnectedDevListProperty(int status,
            @Nullable ConnectDevice connectDev) {
        // A disconnect may carry no peer, but any other status needs one; bad input is logged and
        // dropped before it can be queued.
        if (status != PrinterShareProfile.SERVICE_STATUS_DISCONNECT && connectDev == null) {
            HnPrintSdkLog.e(TAG,
                    "updateConnectedDevListProperty status=" + status + ",but printer null");
            return;
        }
        if (!hasConnectedDevManager()) {
            mPendingCommands.add(() -> updateConnectedDevListProperty(status, connectDev));
            ensureConnectToDevManager();
            return;
        }

        // The status travels in arg1 and the peer in obj; a null peer leaves obj null, which the
        // handler turns into an empty list.
        mHandler.obtainMessage(EVENT_UPDATE_CONNECTED_DEV_LIST_PROPERTY, status, 0,
                connectDev).sendToTarget();
    }

    /**
     * Turns device manager events into printer online and offline callbacks and tracks updated
     * records of this device; registration events are ignored.
     */
    private final class ShareDevObserver implements DeviceCallback {
        @Nullable
        private Device getPrinterDevice(String nodeId) {
            // Returns null for lookup failures, unknown ids and any non-printer, so callers need
            // only a null check.
            Device device;
            try {
                device = mShareDevManager.getDevice(nodeId);
            } catch (DeviceException e) {
                HnPrintSdkLog.i(TAG,
                        "getPrinterDevice DeviceException, nodeId=" + CommonUtils.getSecureDeviceID(nodeId));
                return null;
            }

            if (device == null || (device.getProductType() != DeviceProductType.Printer)) {
                return null;
            }
            return device;
        }

        @Override
        public void onDeviceOnline(String nodeId, String networkId) {
            Device device = getPrinterDevice(nodeId);
            if (device == null) {
                return;
            }

            HnPrintSdkLog.i(TAG, "printer " + CommonUtils.getSecureDeviceID(nodeId) + " online");
            if (mCallback == null) {
                return;
            }

            // The callback gets the device profile, the same value obtainAlreadyOnlineDevices
            // passes, so live events and the initial scan use one key.
            try {
                mCallback.onDeviceOnline(device.getProfile());
            } catch (DeviceException e) {
                HnPrintSdkLog.e(TAG, "onDeviceOnline getUdid DeviceException");
            }
        }

        @Override
        public void onDeviceOffline(String nodeId, String networkId) {
            Device device = getPrinterDevice(nodeId);
            if (device == null) {
                return;
            }

            HnPrintSdkLog.i(TAG, "printer " + CommonUtils.getSecureDeviceID(nodeId) + " offline");
            if (mCallback == null) {
                return;
            }

            try {
                mCallback.onDeviceOffline(device.getProfile());
            } catch (DeviceException e) {
                HnPrintSdkLog.e(TAG, "onDeviceOffline getUdid DeviceException");
            }
        }

        @Override
        public void onDeviceRegistered(String nodeId, String networkId) {
        }

        @Override
        public void onDeviceUnregistered(String nodeId, String networkId) {
        }

        @Override
        public void onDeviceUpdated(String nodeId, String networkId) {
            try {
                Device device = mShareDevManager.getDevice(nodeId);
                // Matches a node carrying this device's own profile but a node id different from
                // the current mSelfDevice. Such a record is handed to the handler thread instead
                // of being assigned here.
                if (device != null && mSelfDevice != null
                        && TextUtils.equals(device.getProfile(), mSelfDeviceUdid)
                        && !TextUtils.equals(nodeId, mSelfDevice.getDeviceId())) {
                    mHandler.obtainMessage(EVENT_UPDATE_DEVICE, device).sendToTarget();
                }
            } catch (DeviceException e) {
                HnPrintSdkLog.e(TAG, "onDeviceUpdated DeviceException");
            }
        }
    }

    /**
     * Runs every profile read and upload on mHandlerThread, one message at a time.
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every event needs the local device as property owner, so all are dropped until
            // onServiceReady has set it.
            synchronized (mLock) {
                if (mSelfDevice == null) {
                    HnPrintSdkLog.e(TAG, "handleMessage self device is null,what="
                            + msg.what);
                    return;
                }
            }

            switch (msg.what) {
            case EVENT_INIT_CONNECTED_DEV_LIST_PROPERTY: {
                // Reconciles the stored profile at start: CONNECTING is reset to DISCONNECT, and
                // CONNECTED is reset unless its first listed peer is found and online. Example:
                // CONNECTED with an empty list, or with an offline first peer, leads to a
                // DISCONNECT upload; any other status is left as is.
                PrinterShareProfile shareProfile =
                        new PrinterShareProfile.Builder(new PropertyOwner(mSelfDevice)).build();
                int status = shareProfile.getStatus();
                if (status == PrinterShareProfile.SERVICE_STATUS_CONNECTING) {
                    // Posted without obj, so the update case uploads an empty connected list.
                    mHandler.obtainMessage(EVENT_UPDATE_CONNECTED_DEV_LIST_PROPERTY, PrinterShareProfile.SERVICE_STATUS_DISCONNECT, 0)
                            .sendToTarget();
                } else if (status == PrinterShareProfile.SERVICE_STATUS_CONNECTED) {
                    List<ConnectDevice> connectedDeviceList = shareProfile.getConnectedDevList();
                    // Only the first listed peer is checked; alive stays false when the list is
                    // empty or the lookup throws.
                    boolean alive = false;
                    if (connectedDeviceList != null && !connectedDeviceList.isEmpty()) {
                        try {
                            Device device = mShareDevManager.getDevice(
                                    connectedDeviceList.get(0).getUdId());
                            alive = device != null
                                    && (device.getOnlineStatus() == OnlineStatus.Online);
                        } catch (DeviceException e) {
                            HnPrintSdkLog.e(TAG, "getDevice DeviceException");
                        }
                    }
                    if (!alive) {
                        mHandler.obtainMessage(EVENT_UPDATE_CONNECTED_DEV_LIST_PROPERTY, PrinterShareProfile.SERVICE_STATUS_DISCONNECT, 0)
                                .sendToTarget();
                    }
                }
                break;
            }
            case EVENT_UPDATE_CONNECTED_DEV_LIST_PROPERTY: {
                // Builds a list of zero or one peers from obj and sets it together with the status
                // before uploading.
                int status = msg.arg1;
                ArrayList<ConnectDevice> connectedDeviceList = new ArrayList<>();
                Object obj = msg.obj;
                if (obj != null) {
                    // A non-null obj of another type aborts the update without uploading.
                    if (!(obj instanceof ConnectDevice)) {
                        HnPrintSdkLog.e(TAG,
                                "EVENT_UPDATE_CONNECTED_DEV_LIST_PROFILE ConnectDevice invalid");
                        return;
                    }
                    connectedDeviceList.add((ConnectDevice) obj);
                }
                PropertyOwner propertyOwner = new PropertyOwner(mSelfDevice);
                new PrinterShareProfile.Builder(propertyOwner)
                        .setStatus(status)
                        .setConnectedDeviceList(connectedDeviceList)
                        .build()
                        .upload();
                break;
            }
            case EVENT_SELF_CHECK_PROFILE: {
                PrinterShareProfile shareProfile =
                        new PrinterShareProfile.Builder(new PropertyOwner(mSelfDevice)).build();
                // Resets a CONNECTING profile to DISCONNECT with an empty list, but only while the
                // user has not agreed to privacy; in every other case nothing is uploaded.
                if (!mHasAgreedPrivacy && shareProfile.getStatus() == PrinterShareProfile.SERVICE_STATUS_CONNECTING) {
                    new PrinterShareProfile.Builder(shareProfile)
                            .setStatus(PrinterShareProfile.SERVICE_STATUS_DISCONNECT)
                            .setConnectedDeviceList(new ArrayList<ConnectDevice>())
                            .build()
                            .upload();
                }
                break;
            }
            case EVENT_UPDATE_DEVICE: {
                // Swaps in the newer record of this device so later profiles use it as owner;
                // mSelfDeviceUdid stays unchanged.
                mSelfDevice = (Device) msg.obj;
                HnPrintSdkLog.i(TAG, "update device, node id :"
                        + CommonUtils.getSecureDeviceID(mSelfDevice.getDeviceId()));
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Receives printer profile strings when printers come online or go offline, from live events
     * and from the initial scan.
     */
    interface DeviceManagerCallback {
        void onDeviceOnline(String udid);

        void onDeviceOffline(String udid);
    }
}
