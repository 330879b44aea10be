package com.hihonor.hwddmp.service;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceConnectInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoST;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.BleMonitor;
import com.hihonor.hwddmp.devicemonitor.BrMonitor;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.discover.ConnectInfo;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.link.wifi.ApLinkManager;
import com.hihonor.hwddmp.msgservice.MessageManager;
import com.hihonor.hwddmp.powerkit.DeviceMonitorPowerKit;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.resourcemanage.ResourceService;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.trustengine.TrustedDeviceChangeHandler;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceMonitorService extends Service implements PowerKitRequester
{
    /**
    * TAG
    */
    private static final String TAG = "DeviceMonitorService";

    private static final String HW_ID_LOGIN = "com.hihonor.trustcircle.intent.action.TCIS_LOGIN";

    private static final String HW_ID_LOGOUT = "com.hihonor.trustcircle.intent.action.TCIS_LOGOUT";

    private static final String HW_ID_INVALID = "com.hihonor.trustcircle.intent.action.TCIS_SERVICE_TOKEN_INVALID";

    private ServiceConnection conBus;

    private ServiceConnection conNearby;

    private final Object stSwitchLock = new Object();

    private ScreenBroadcastReceiver mScreenReceiver = null;

    private HwIdReceiver mHwIdReceiver = null;

    private CoapMonitor mCoapMonitor = null;

    private BleMonitor mBleMonitor = null;

    private MonitorStrategy mMonitorStrategy;

    // night strategy Handler
    private Handler mNightStrategyHandler = new Handler();

    private Context context = null;

    private Handler handler = null;

    private DeviceRepository deviceRepo;

    private DeviceMonitorPowerKit mDeviceMonitorPowerKit = null;

    private ReportConstructErrorType mReportConstructErrorType = null;

    private boolean isAlreadyFirstScreenUnlock = false;

    private boolean swSwitchEnabledFlag = false;

    private DeviceInfo localDeviceInfo;

    private long curUserID = 0;

    private SelfFindingMonitor selfFindingMonitor = null;

    // night strategy running time:1h
    Runnable nightStrategyRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            LogUtil.d(TAG, "Time up, stop scan");
            deviceMonitorEnableInternal(false);
        }
    };

    @Override
    public void onRebind(Intent intent)
    {
        LogUtil.i(TAG, "DeviceMonitorService onRebind: intent= " + intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogUtil.i(TAG, "DeviceMonitorService onStartCommand: intent = " + intent);
        // The system does not recreate the service after killing it unless it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        LogUtil.i(TAG, "DeviceMonitorService onUnbind: intent= " + intent);
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    @Override
    public void onDestroy()
    {
        LogUtil.i(TAG, "DeviceMonitorService onDestroy");
        ResourceService.stopUpdateTimer();
        // Monitoring is disabled before the handler is freed, so no further work is posted to it.
        deviceMonitorEnableInternal(false);
        freeHandler();
        if (mReportConstructErrorType != null)
        {
            mReportConstructErrorType.reportDMServiceRunStatus(
                ReportEvent.DistributedNetServiceRunningStatus.CLOSED.getErrorCode(),
                TAG);
        }

        // Unbinding, unregistering and cleanup share one try block. An IllegalArgumentException or
        // RemoteException at any step skips all the steps after it in this block.
        try
        {
            context.unbindService(conBus);
            context.unbindService(conNearby);

            if (mMonitorStrategy != null)
            {
                mMonitorStrategy.clean();
            }

            stopSpeThread();
            deviceRepo.clear();

            removeContentObserverForSTSwitch();

            if (mScreenReceiver != null)
            {
                context.unregisterReceiver(mScreenReceiver);
                mScreenReceiver = null;
            }

            if (mHwIdReceiver != null)
            {
                context.unregisterReceiver(mHwIdReceiver);
                mHwIdReceiver = null;
            }

            if (mDeviceMonitorPowerKit != null)
            {
                mDeviceMonitorPowerKit.unregisterReceiver();
                mDeviceMonitorPowerKit.freePowerKitHandler();
                mDeviceMonitorPowerKit = null;
            }

            PowerKitManager.getInstance().onDestroy();
        }
        catch (IllegalArgumentException e)
        {
            LogUtil.e(TAG, "Receiver :" + e);
        }
        catch (RemoteException e)
        {
            LogUtil.e(TAG, "onDestroy, handle RemoteException");
        }

        // These removals are outside the try block, so they run even when the cleanup above threw.
        // Only a failed removal of the not-trusted listener is reported.
        TrustedDeviceChangeHandler.getInstance().removeLastGroupDeletedListener(lastGroupDeletedListener);
        boolean unregDeviceNotTrustedRet = TrustedDeviceChangeHandler.getInstance().removeDeviceNotTrustedListener(deviceNotTrustedListener);
        if (!unregDeviceNotTrustedRet)
        {
            if (mReportConstructErrorType != null)
            {
                mReportConstructErrorType.reportDistributedNetInterfaceFailed(ReportEvent.DistrutedNetInterfaceInvalid.UNREG_ON_OFF_LINE_INTERFACE_FAILED.getErrorCode());
            }
        }

        MessageManager.getInstance().clean();
        ApLinkManager.getInstance().deInit();

        if (BrMonitor.getInstance() != null)
        {
            BrMonitor.getInstance().deinit();
        }
        if (AuthManager.getInstance() != null)
        {
            AuthManager.getInstance().deInit();
        }
        stopMqttMonitor();
        stopMLinkCoapMonitor();
        BusManager.removeAuthDeviceStateListener();

        super.onDestroy();
    }

    /**
     * Builds a connect-info record carrying the failure reason and passes it to
     * handleDevicesConnect. If that returns false, the failure goes straight to cb instead. A null
     * cb only logs.
     */
    private void handleConnectFailed(IConnectCallback cb, String packageName, int requestID, String nodeId, int channelType, String reason)
    {
        LogUtil.e(TAG, "handleConnectFailed: packageName=" + packageName + " requestId=" + requestID
            + " deviceId=" + DeviceInfoUtils.toFrontHalfStrForPrint(nodeId) + " linkType=" + channelType + " reason=" + reason);

        if (cb == null)
        {
            LogUtil.e(TAG, "handleConnectFailed: cb = null!");
            return;
        }

        try
        {
            DeviceConnectInfo connInfo = new DeviceConnectInfo(channelType, nodeId, "", "");
            connInfo.setConnectResult(2);
            connInfo.setReason(reason);
            if (!handleDevicesConnect(cb, packageName, requestID, nodeId, connInfo))
            {
                cb.onConnectFailed(requestID, "packageName or requestID not found");
            }
        }
        catch (RemoteException e)
        {
            LogUtil.e(TAG, "handleConnectFailed: Exception: " + e.getMessage());
        }
    }

    private class DeviceMonitorInterFace extends IDeviceMonitorService.Stub
    {
        /**
         * Validates a multi-device connect request. It returns the total number of requested links
         * (at least 1) on success, a negative code for each kind of bad input, and 0 when there
         * are more than 32 devices. Every failure is reported and sent to cb before returning, so
         * callers only branch on the value.
         */
        private int checkConnectRequestInfo(IConnectCallback cb, String packageName, int requestId, List<DeviceInfoST> deviceContent)
        {
            Map<String, Integer> deviceLinkMap = new HashMap<>();
            // 1 device info check
            if (deviceContent == null)
            {
                reportMulConnEvent("", packageName, 0, ReportEvent.MultipleConnExcepCode.NULL_DEVICEINFO_LIST.getErrorCode(), "null deviceInfo list");
                handleConnectFailed(cb, requestId, "null deviceInfo list");
                return -1;
            }

            // 2 check each device and count its link types
            int allNum = 0;
            for (DeviceInfoST dev : deviceContent)
            {
                if (!checkDeviceInfo(cb, packageName, requestId, dev))
                {
                    return -2;
                }

                // count the total link number
                int count = 0;
                // Only the low five bits of linkType count as link types; higher bits are ignored.
                // For example, linkType 0b10101 gives count 3, and 0b100000 gives 0.
                for (int typeIndex = 0; typeIndex < 5; typeIndex++)
                {
                    if ((dev.getLinkType() & (0x1 << typeIndex)) > 0)
                    {
                        count++;
                    }
                }
                // Any single device with no link type in the low five bits rejects the whole
                // request, even if the other devices are valid.
                if (count == 0)
                {
                    reportMulConnEvent(dev.getNodeId(), packageName, 0, ReportEvent.MultipleConnExcepCode.EMPTY_LINKTYPE.getErrorCode(), "empty linkType");
                    handleConnectFailed(cb, requestId, "empty linkType");
                    return -3;
                }

                // record the device's link types
                deviceLinkMap.put(dev.getNodeId(), dev.getLinkType());
                allNum += count;
            }

            // 3 no device connect info check
            if (allNum == 0)
            {
                reportMulConnEvent("", packageName, 0, ReportEvent.MultipleConnExcepCode.EMPTY_DEVICEINFO.getErrorCode(), "empty deviceInfo");
                handleConnectFailed(cb, requestId, "empty deviceInfo");
                return -4;
            }

            // 4 duplicate device check
            if (deviceContent.size() != deviceLinkMap.size())
            {
                reportMulConnEvent("", packageName, 0, ReportEvent.MultipleConnExcepCode.DUPLICATE_DEVICE.getErrorCode(), "duplicate device");
                handleConnectFailed(cb, requestId, "duplicate device");
                return -5;
            }

            // 5 device count check
            int devNum = deviceLinkMap.size();
            // The limit applies to distinct devices. It returns 0 rather than a negative code, so
            // a caller testing only "< 0" treats this case as having no links.
            if (devNum > 32)
            {
                reportMulConnEvent("", packageName, 0, ReportEvent.MultipleConnExcepCode.DEVICE_COUNT_REACH_MAX_NUMBER.getErrorCode(), "device count reach max number");
                handleConnectFailed(cb, requestId, "device count reach max number");
                return 0;
            }

            return allNum;
        }
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                LogUtil.e(TAG, "intent is null.");
                return;
            }

            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action))
            {
                LogUtil.i(TAG, "Screen on");
                // Before the first unlock after the service starts, screen-on only logs.
                // Monitoring is first started by ACTION_USER_PRESENT.
                if (isAlreadyFirstScreenUnlock)
                {
                    LogUtil.i(TAG, "Screen on, start alarm");

                    if (mMonitorStrategy != null)
                    {
                        mMonitorStrategy.onScreenStateChange(true, false);
                    }

                    if (FactorChangeMonitor.isAllMonitorSwitchOn())
                    {
                        setMonitorFlagAndBroadcastSwitch(true);
                    }
                    else
                    {
                        return;
                    }
                }
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action))
            {
                LogUtil.i(TAG, "Screen off, stop alarm");

                if (selfFindingMonitor != null)
                {
                    selfFindingMonitor.onScreenOff();
                }

                // The strategy is only told about screen changes after the first unlock, matching
                // the screen-on branch.
                if (isAlreadyFirstScreenUnlock && (mMonitorStrategy != null))
                {
                    mMonitorStrategy.onScreenStateChange(false, false);
                }

                try
                {
                    if (PowerKitManager.getInstance().IsUserSleeping())
                    {
                        mNightStrategyHandler.postDelayed(nightStrategyRunnable, 3600000L);
                    }
                }
                catch (RemoteException e)
                {
                    LogUtil.e(TAG, "receive screen broadcast, handle RemoteException");
                    return;
                }
            }
            else if (Intent.ACTION_USER_PRESENT.equals(action))
            {
                LogUtil.i(TAG, "Screen unlock");

                if (selfFindingMonitor != null)
                {
                    selfFindingMonitor.onScreenUnlocked();
                }

                // Runs once. The flag is set after the strategy has been told about the first
                // unlock, so later screen-on events take the other path.
                if (!isAlreadyFirstScreenUnlock)
                {
                    LogUtil.i(TAG, "Screen unlock, start discovery and selffinding");
                    // The switch value and the self-finding monitor update happen under one lock,
                    // so another thread holding stSwitchLock never sees one without the other.
                    synchronized (stSwitchLock)
                    {
                        swSwitchEnabledFlag = isAgreedByUser();
                        LogUtil.i(TAG + ".SelfFinding", "Is ST switch enable: " + swSwitchEnabledFlag);
                        updateSelfFindingMonitor();
                    }

                    if (mMonitorStrategy != null)
                    {
                        mMonitorStrategy.onScreenStateChange(true, true);
                    }

                    isAlreadyFirstScreenUnlock = true;

                    if (FactorChangeMonitor.isWifiNetworkConnected())
                    {
                        postWifiAuthLink(true);
                    }

                    if (FactorChangeMonitor.isAllMonitorSwitchOn())
                    {
                        // startMonitor runs on the service handler, not on the receiver thread.
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                startMonitor(getDeviceIp());
                            }
                        });
                    }
                    else
                    {
                        LogUtil.i(TAG, "Switch off, start discovery failed");
                    }
                }
            }
            else
            {
                LogUtil.i(TAG, "Screen action: " + action);
            }
        }
    }

    private void handleConnected(final IConnectCallback cb, final int requestId, ConnectInfo connectInfo)
    {
        LogUtil.d(TAG, "handleConnected: enter.");
        if (cb == null)
        {
            LogUtil.e(TAG, "handleConnected: cb = null!");
            return;
        }

        try
        {
            cb.onConnected(requestId, connectInfo);
        }
        catch (RemoteException e)
        {
            LogUtil.e(TAG, "handleConnected: Exception: " + e.getMessage());
        }
    }

    private class HwIdReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((context == null) || (intent == null))
            {
                LogUtil.e(TAG, "onReceive: no context or intent");
                return;
            }

            // Broadcasts for a user other than the current foreground user are dropped and
            // reported as an account error.
            if (SystemUtils.myUserId() != SystemUtils.getCurrentUser())
            {
                LogUtil.e(TAG, "onReceive: not current user, return!");
                if (mReportConstructErrorType != null)
                {
                    mReportConstructErrorType.reportAccountSystemException(
                        ReportEvent.AccountSystemException.GET_ACCOUNT_INFO_FAILED.getErrorCode());
                }
                return;
            }

            String action = intent.getAction();
            if (action == null)
            {
                LogUtil.e(TAG, "onReceive: get action return null!");
                return;
            }

            if (action.equals(HW_ID_LOGIN))
            {
                LogUtil.i(TAG, "HwId login");

                // curUserID is set before the strategy and the CoAP monitor are notified, so both
                // see the new account.
                curUserID = HwIdHandler.getCurUserId(false);
                if (mMonitorStrategy != null)
                {
                    mMonitorStrategy.onAccountStateChange(true);
                }
                if (mCoapMonitor == null)
                {
                    LogUtil.i(TAG, "Honor Id login, start coapmonitor");
                    startWifiMonitor(getDeviceIp());
                }

                // Checked again because startWifiMonitor may leave mCoapMonitor null.
                if (mCoapMonitor != null)
                {
                    mCoapMonitor.accountBroadcast(curUserID);
                }
                onHonorAccountLogin();
            }
            else if (action.equals(HW_ID_LOGOUT) || action.equals(HW_ID_INVALID))
            {
                LogUtil.i(TAG, "HwId logout or invalid");

                if (mMonitorStrategy != null) {
                    mMonitorStrategy.onAccountStateChange(false);
                }

                clearSelfFindingDevices();
                if (deviceRepo != null) {
                    deviceRepo.updatePCWhenAccountLogout();
                }
                if (mCoapMonitor != null)
                {
                    mCoapMonitor.sendOfflineBroadcast();
                }

                // The BLE offline broadcast uses the account id that is logging out. curUserID is
                // only reset to 0 after it.
                if (mBleMonitor != null && selfFindingMonitor != null) {
                    NodeInfo selfInfo = selfFindingMonitor.getSelfInfo();
                    if (selfInfo != null) {
                        selfInfo.setUserId(curUserID);
                        mBleMonitor.startOfflineBroadcastST(startDiscoveryListener, selfInfo, BLE_ADV_DURATION_ACTIVE, OFFLINE_CODE);
                    } else {
                        LogUtil.e(TAG, "self info is null");
                    }
                } else {
                    LogUtil.e(TAG, "bleMonitor or selfFindingMonitor is null");
                }

                curUserID = 0;
                onHonorAccountLogout();
            }
            else
            {
                LogUtil.e(TAG, "onReceive: onReceive: unknown action:" + action);
            }

            // Runs after every branch, including an unknown action, but not after the early
            // returns above.
            localDeviceInfo.setAccountId(HwIdHandler.getCurUserId(false));
        }
    }

    private void clearWifiInfo()
    {
        LogUtil.i(TAG, "clearWifiInfo");
        localDeviceInfo.clearDeviceIpPort();

        // 清除本端WiFi相关能力
        localDeviceInfo.setCapability(4,false);
        localDeviceInfo.setCapability(5,false);
        localDeviceInfo.setCapability(7,false);
        localDeviceInfo.setCapability(8,false);

        // 清除设备列表中的WiFi相关能力
        deviceRepo.clearDeviceInfoBitType(true,false);
    }

    /**
     * Relays AP link events to one client callback under a fixed requestId. moduleName holds the
     * package name used to disconnect the AP.
     */
    private class ApCallback implements ApLinkManager.ApListener, IBinder.DeathRecipient
    {
        private IConnectCallback cb;

        int requestId;

        String moduleName;

        ApCallback(String pkgName, int requestId, IConnectCallback cb)
        {
            this.cb = cb;
            this.requestId = requestId;
            this.moduleName = pkgName;
        }

        @Override
        public void onConnected(String ssid, String ip, String extra)
        {
            LogUtil.d(TAG, "ConnectMagiclinkAp: onConnected enter.");
            ConnectInfo connectInfo = new ConnectInfo(ConnectType.MAGICLINK_AP, ssid, ip, extra);
            handleConnected(cb, requestId, connectInfo);
        }

        @Override
        public void onConnectFailed(String peerId, int errCode)
        {
            LogUtil.e(TAG, "ConnectMagiclinkAp: onConnectFailed: requestId = " + requestId
                + ", ssid = " + CommonUtils.convertAnonymousStr(peerId) + ", reason = " + errCode);
            handleConnectFailed(cb, requestId, String.valueOf(errCode));
        }

        @Override
        public void onDisconnected(String ip, int errCode)
        {
            LogUtil.e(TAG, "onDisconnected, ip = " + ip + ", reason = " + errCode);
            handleDisconnected(cb, requestId, String.valueOf(errCode));
        }

        @Override
        public void binderDied()
        {
            LogUtil.e(TAG, "ApCallback ---> binderDied ");
            ApLinkManager.getInstance().disconnectAP(moduleName);
        }

        @Override
        public void onNetworkBinded(final Network network)
        {
            LogUtil.i(TAG, "onNetworkBinded, network = " + network);
            handleBindNetwork(cb, network);
        }
    }

    private static short BLE_ADV_DURATION_ACTIVE = 5000;

    /**
     * 0x01 0x01 0x01 0x01 标识离线广播
     */
    private static final byte[] OFFLINE_CODE = {0x01, 0x01, 0x01, 0x01};
}
