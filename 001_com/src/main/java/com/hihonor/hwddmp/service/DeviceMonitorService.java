package com.hihonor.hwddmp.service;
import android.app.Service;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;

import androidx.annotation.NonNull;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.ConnectTaskInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.IDeviceInfoOperation;
import com.hihonor.hwddmp.deviceinfo.Peripheral;
import com.hihonor.hwddmp.devicemonitor.BleMonitor;
import com.hihonor.hwddmp.devicemonitor.BrMonitor;
import com.hihonor.hwddmp.devicemonitor.BrMonitorST;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.devicemonitor.DeviceMonitor;
import com.hihonor.hwddmp.devicemonitor.MLinkCoapMonitor;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.powerkit.DeviceMonitorPowerKit;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.superbroadcast.BleSuperBroadcastManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastType;
import com.hihonor.hwddmp.spe.ServiceProcessEngine;
import com.hihonor.hwddmp.superbroadcast.ISuperBroadcastListener;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.wakeup.WakeUpTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import unnamed.CommonHelpers;

/**
 * Android service that holds the CoAP, BLE, BR and MLink monitors, the self-finding state and the
 * handlers that drive them. It also receives PowerKit callbacks as a PowerKitRequester.
 */
public class DeviceMonitorService extends Service
    implements PowerKitRequester
{
    private enum StrategyMode
    {
        /**
         * The first constant of StrategyMode.
         */
        UNKNOW,

        NORMAL_ADVERTISE,

        INTERVAL_ADVERTISE,

        CONTINUOUS_ADVERTISE,
        
        TIMEOUT_SUSPEND
    }

    private static final String TAG = "DeviceMonitorService";

    private static final String TAG_SELFFINDING = "DeviceMonitorService.SelfFinding";

    private static final String SUCCESS = "success";

    private static final String FAIL = "fail";

    private static final String EMPTY_STRING = "";

    private static final String ACTION_FIRST_ONLINE_DEVICE_ARRIVED = "com.hihonor.hwddmp.dms.FIRST_ONLINE";

    private static final String DANGER_APP_PERMISSION = "com.hihonor.permission.DISTRIBUTED_DATASYNC";

    private static final String DMS_BROADCAST_RECEIVE_PERMISSION = "com.hihonor.hwddmp.dms.permission.FIRST_ONLINE";

    private static final String ALARM_ACTION = "DeviceMonitorService.SelfFinding.AlarmTimeOut";

    private static final String ALARM_RECEIVER_PERMISSION_SELF_FINDING = "com.hihonor.hwddmp.service.permission.ALARM_RECEIVER_PERMISSION_SELF_FINDING";

    private static final String BUS_SERVICE_NAME = "com.hihonor.hwddmp.servicebus.DataBusService";

    private static final String NEARBY_SERVICE_NAME = "com.hihonor.nearby.NEARBY_SERVICE";

    private static final String BUS_SVC_BIND_PERMISSION = "com.hihonor.hwddmp.servicebus.BIND_SERVICE";

    private static final String HWDDMP_CONFIG_XML_NAME = "hwddmp_config";

    private static final String HWDDMP_ENABLE_USER_NUM = "enableUserNum";

    private static final String SUPER_DEVICE_AGREE_STATE = "super_device_agree_state";

    private static final String DEVICE_TYPE_PROP = "ro.build.characteristics";

    /**
     * 12 is the value of BluetoothAdapter.STATE_ON.
     */
    private static final int BLE_ENABLED_FLAG = 12;

    private static final int BLE_DISENABLED_FLAG = 13;

    private static final int MSG_NETWORK_ID_CHANGE = 1001;

    private static final long COAP_BROADCAST_TIME = 1500;

    private static final int COAP_DISCOVER_COUNT = 10;

    private static final int COAP_DISCOVER_INTERVAL = 100;

    private static long CENTER_ALARM_INTERVAL = 30000;

    private static long PERIPHERAL_ALARM_INTERVAL = 35000;

    /**
     * 3600000 ms is one hour.
     */
    private static final long NIGHT_DELAY = 3600000;

    private static final int LINK_TYPE_NULL = 0;

    private static final int LINK_TYPE_FILTER_BIT = 1;

    private static final int NONE_ACCOUNT = 0;

    private static final int MAX_DEVICE_COUNT = 8;

    private static final int FLUSH_DEVICE_FAIL = -1;

    private static final int FLUSH_DEVICE_OFFLINE = 0;

    private static final int FLUSH_DEVICE_ONLINE = 1;

    private static final int WLAN_FOUND_DEV = 1;

    private static final int BLE_FOUND_DEV = 2;

    // offline code len
    private static final int OFFLINE_CODE_LEN = 4;

    /**
     * Both codes are OFFLINE_CODE_LEN bytes long and must stay in step with that constant.
     */
    private static final byte[] INIT_OFFLINE_CODE = new byte[] {0, 0, 0, 0};

    private static final byte[] OFFLINE_CODE = new byte[] {1, 1, 1, 1};

    private static final int KICK_OUT_OFFLINE_DEV = 2;

    private static final int PRE_KICK_OUT_OFFLINE_DEV = 6;

    private static final int NEW_DEVICE_PASS_AUTH = 1;

    private static final int VERIFY_START = 1;
    
    private static final int VERIFY_FINISH = 2;
    
    private static final int VERIFY_FAIL = 3;

    private static final int LOCAL_CENTER_CHANGE = 8;
    
    private static final int GROUP_TRACEID_CHANGED = 9;

    private static final int ONLINE_DEVICE_NOTIFY_TRIGGER_COUNT = 1;

    private static final int NEW_NODE_JOIN_GROUP = 4;

    private static final int NOTIFY_COAP_ENABLE = 3;

    private static final int FEEDBACK_BC_FRO_LOCK_NODE = 5;

    private static final int FEEDBACK_NO_MATTER_PEERS_ROLE = 7;

    private static final int MAGICHOME_NOT_ACTIVITY = 0;

    private static final String MAGIC_HOME_PKG_NAME = "com.hihonor.magichome";

    private static final String ACTION_TRUSTCIRCLE_LOGOUT = "com.hihonor.trustcircle.intent.action.TCIS_LOGOUT";

    private static final String ACTION_TRUSTCIRCLE_LOGIN = "com.hihonor.trustcircle.intent.action.TCIS_LOGIN";

    private static final String ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID =
        "com.hihonor.trustcircle.intent.action.TCIS_SERVICE_TOKEN_INVALID";

    private static final String TCIS_PERMISSION = "com.hihonor.permission.TRUST_CIRCLE_BROADCAST_SEND";

    private static final String DMDEMO_PKG_NAME = "com.hihonor.dmkitdemo";

    private static final String TEST_DEMO_PKG_NAME = "com.hihonor.communication.demo";

    /**
     * Same value as Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP.
     */
    private static final int FLAG_ACTIVITY_PREVIOUS_IS_TOP = 0x01000000;

    private static final int MAX_REQUEST_ID_COUNT = 16;

    /**
     * 65 * 1000 = 65000 ms.
     */
    private static long OFFLINE_UNLOCK_TIMEOUT = 65 * 1000;

    /**
     * 310 * 1000 = 310000 ms.
     */
    private static long OFFLINE_LOCK_TIMEOUT = 310 * 1000;

    private static final long SUSPEND_ADVERTISE_TIMEOUT = 3 * 1000;

    private static final long CONTINUOUS_ADVERTISE_TIMEOUT = 60 * 1000;

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private static final long SWITCHING_INTERVAL = 5 * 60 * 1000;

    private static short INVALID_BLE_SCAN_DURATION = 0;

    /**
     * 2 * 1000 = 2000 fits in a short, whose maximum is 32767. A constant above that would not
     * compile here without a cast.
     */
    private static short BLE_ADV_DURATION_SLEEP = 2 * 1000;

    private static short BLE_ADV_DURATION_ACTIVE = 5 * 1000;

    private static short BLE_SCAN_DUTATION = 2 * 1000;

    private static short BLE_SCAN_ALWAYS = -1;

    private static long MIN_BROADCAST_DELAY = 5;

    // power kit
    private static final int POWERKIT_CONNECTION_DELAY = 3;

    private static final int POWERKIT_IN_NIGHTMODE = 1;

    private static final int POWERKIT_OUT_NIGHTMODE = 2;

    private static final long POWERKIT_NIGHTMODE_DELAY = 10 * 1000;

    private static final long DURATION_FOR_WAKE_LOCK = 2 * 1000;

    private static final String BROADCAST_MONITOR_INIT_IP = "0.0.0.0";

    private static final String LOCAL_HOST = "127.0.0.1";

    /**
     * Static, so every instance of the service in the process shares this value, and it outlives
     * the service being recreated there.
     */
    private static boolean mIsConnect = false;

    private ServiceConnection conBus;

    private ServiceConnection conNearby;

    private ConcurrentHashMap<String, Map<Integer, ConnectTaskInfo>> connectTaskList;

    private HandlerThread deviceMonitorThread;

    private HandlerThread deviceOnlineThread;

    private DeviceRepository deviceRepo;

    private BluetoothGattServer gattServer;

    private DeviceInfo localDeviceInfo;

    private AuthManager mAuthManager;

    private MonitorStrategy mMonitorStrategy;
    
    private WifiManager mWifiManager;
    
    private final Object foundDevMapLock = new Object();

    private final Object selfFindingLock = new Object();

    private final Object nodeRepoLock = new Object();

    private final Object groupMonitorLock = new Object();

    private final Object stSwitchLock = new Object();

    private final Object lock = new Object();

    private final Object refreshListenerLock = new Object();

    private ConcurrentHashMap<Integer, Map<String, IConnection>> connectionList;

    /**
     * RemoteCallbackList drops a listener when the process hosting it dies, so a crashed client
     * needs no manual removal.
     */
    private final RemoteCallbackList<IDeviceListener> mMLinkListenerSets = new RemoteCallbackList<IDeviceListener>();

    private int magicHomePid = MAGICHOME_NOT_ACTIVITY;

    private boolean isAlarmRvRegistered = false;

    private boolean isCapabilityBrRegistered = false;

    private List<IDeviceRefreshListener> refreshListenerList = new ArrayList<IDeviceRefreshListener>();

    private final Object seqLock = new Object();

    /**
     * Masking with 0xff keeps a sequence number within the MAX_BYTE values 0..255; for example 256
     * & 0xff is 0.
     */
    private int SEQ_MASK = 0xff;

    private int MAX_BYTE = 256;

    private int IGNORE_NUM = 3;

    private boolean isUnlock = true;

    private boolean bleInstanceFlag = false;

    private boolean gattServerSetup = false;

    private ScreenBroadcastReceiver mScreenReceiver = null;

    private HwIdReceiver mHwIdReceiver = null;

    private CoapMonitor mCoapMonitor = null;

    private BleMonitor mBleMonitor = null;

    private BrMonitorST mBrMonitorST = null;

    private MLinkMqttMonitor mMLinkMqttMonitor = null;

    private MLinkCoapMonitor mMLinkCoapMonitor = null;

    private Handler mNightStrategyHandler = new Handler();

    private Context context = null;

    private List<DeviceMonitor> monitorList = null;

    private String deviceId = null;

    private boolean isMonitorEnableFlag = false;

    private boolean isRequestFlag = false;

    private Handler handler = null;

    private Handler handlerOnline = null;

    private SharedPreferences prefs = null;

    private DeviceMonitorPowerKit mDeviceMonitorPowerKit = null;

    private long lastCoaptime = -1L;

    /**
     * Starts in NORMAL_ADVERTISE, not UNKNOW.
     */
    private StrategyMode mCurrentMode = StrategyMode.NORMAL_ADVERTISE; 

    private long lastMonitorTimeMillis = 0L;

    private ReportConstructErrorType mReportConstructErrorType = null;

    private boolean isAlreadyFirstScreenUnlock = false;

    private PublishInfo publishInfo = null;

    private NetworkingTrigger mNetworkingTrigger = null;

    private IDeviceInfoOperation mDeviceInfoOperation = null;

    private boolean swSwitchEnabledFlag = false;

    private boolean honorAccountReadyFlag = true;

    private HashMap<String, ISuperBroadcastListener> mBroadcastListenerMap = new HashMap<>();

    private BleSuperBroadcastManager mBleSuperBroadcastManager = null;

    /**
     * A LinkedHashMap, so iteration follows the order in which entries were first inserted.
     */
    private LinkedHashMap<String, SuperBroadcastType> notifyMap = new LinkedHashMap<>();

    // 标记用户ID是否有更新，默认false，即未更新
    private boolean isUserIDUpdated = false;
    
    private long curUserID = 0L;
 
    private List<WakeUpTask> mWakeUpTaskList = new ArrayList<>();

    // 用于回调通知设备是否外周化
    private ServiceProcessEngine.PeripheralListener peripheralListener = new ServiceProcessEngine.PeripheralListener() {
        @Override
        /**
         * 设备进入外周化状态
         *
         * @param peripheral 外周化设备
         */
        public void onPeripheralOnline (Peripheral peripheral)
        {
            // deviceRepo is read when the callback fires, so it must be assigned before the engine
            // reports peripherals.
            DeviceMonitorService.this.deviceRepo.addPeripheral(peripheral);
        }

        @Override
        /**
         * 设备退出外周化状态
         *
         * @param peripheral 外周化设备
         */
        public void onPeripheralOffline (Peripheral peripheral)
        {
            // Same requirement as onPeripheralOnline: deviceRepo must already be set.
            DeviceMonitorService.this.deviceRepo.removePeripheral(peripheral);
        }
    };

    /**
     * Turns Bluetooth BR loss reports into AuthManager disconnects, either for one MAC address or
     * for all online devices with discovery type 3.
     */
    private BrMonitor.BrChangeListener brChangeListener = new BrMonitor.BrChangeListener()
    {
        // Only logs when the device id is null or no AuthManager instance exists, so the device
        // keeps its current state.
        private void offlineByDevInfo(DeviceInfo devInfo)
        {
            String devId = devInfo.getDeviceId();
            if (devId != null)
            {
                AuthManager authManager = AuthManager.getInstance();
                if (authManager != null)
                {
                    authManager.onDisconnected(devId, 3, 0L);
                }
                else
                {
                    LogUtil.e(TAG, "authManager is null when setting device offline");
                }
            }
            else
            {
                LogUtil.e(TAG, "devId from devInfo is null");
            }
        }

        @Override
        public void deviceOffline(String btAddress)
        {
            // The pattern needs six hex pairs with a '-', ',' or ':' after each of the first five.
            // Each separator is matched on its own, so "AA:BB-CC,DD:EE:FF" also passes. Anything
            // else is logged with the address masked and ignored.
            if (!btAddress.matches("([A-Fa-f0-9]{2}[-,:]){5}[A-Fa-f0-9]{2}"))
            {
                LogUtil.e(TAG, CommonHelpers.appendSecureMac(btAddress, new StringBuilder("not valid mac: ")));
                return;
            }
            // An address with no known device gives null here, which is only logged, so an unknown
            // address never takes a device offline.
            DeviceInfo devInfo = deviceRepo.getDeviceInfoByMac(btAddress).orElse(null);
            if (devInfo != null)
            {
                offlineByDevInfo(devInfo);
            }
            else
            {
                LogUtil.e(TAG, CommonHelpers.appendSecureMac(
                    btAddress, new StringBuilder("BrMonitor: devInfo is null obtained by macAddr: ")));
            }
        }

        // Takes every online device with discovery type 3 offline, one offlineByDevInfo call each.
        // An empty repository does nothing.
        @Override
        public void deviceOffline()
        {
            // 获取所有设备
            List<DeviceInfo> devInfoList = deviceRepo.getAllDeviceInfo();

            // 设备下线
            for (DeviceInfo devInfo : devInfoList)
            {
                // 是否在线
                if (devInfo.isDeviceOnline())
                {
                    // 是否蓝牙发现
                    if (devInfo.hasDiscoveryType(3))
                    {
                        offlineByDevInfo(devInfo);
                    }
                }
            }
        }
    };

    // for self finding
    // node map of BLE discovered
    private Map<String, NodeInfo> mBleNodeInfoMap = new HashMap<String, NodeInfo>();

    // node map of WLAN discovered
    private Map<String, NodeInfo> mWlanNodeInfoMap = new HashMap<String, NodeInfo>();

    private SelfFindingMonitor selfFindingMonitor = null;

    private SelfFindingTimer selfFindingTimer = null;

    /**
     * Built during field initialization with the no-argument constructor, so it binds to the
     * looper of the thread that constructs the service. Every message needs a non-null obj,
     * because each case calls msg.obj.toString().
     */
    private Handler handerSelfFindingTimer = new Handler() // 用于计时器的消息窗口
        {
            @Override
            public void handleMessage(@NonNull Message msg)
            {
                switch (msg.what)
                {
                    case VERIFY_START:
                        LogUtil.d(TAG, "handerSelfFindingTimer: receive messege of verification start");
                        selfFindingTimer.verifyStart(msg.obj.toString(), msg.arg1);
                        break;
                    case VERIFY_FINISH:
                        LogUtil.d(TAG, "handerSelfFindingTimer: receive messege of verification finish");
                        selfFindingTimer.verifyFinish(msg.obj.toString());
                        break;
                    case VERIFY_FAIL:
                        LogUtil.d(TAG, "handerSelfFindingTimer: receive messege of verification fail");
                        // A bundle without "reason" passes null on to verifyFail.
                        String reason = msg.getData().getString("reason");
                        selfFindingTimer.verifyFail(msg.obj.toString(), reason);
                        break;
                    default:
                        break;
                }
            }
        };

    /**
     * Bound to the constructing thread's looper like the timer handler. Every case that reads
     * msg.obj needs it to be non-null.
     */
    private Handler handlerSelfFinding = new Handler()
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            switch (msg.what)
            {
                case NEW_DEVICE_PASS_AUTH:
                    LogUtil.d(TAG_SELFFINDING, "On receiving message of new device passing auth");
                    onNewDevicePassAuth(msg.obj.toString(), msg.arg1);
                    break;
                case KICK_OUT_OFFLINE_DEV:
                    LogUtil.d(TAG_SELFFINDING, "On receiving message of kicking out offline device");
                    LogUtil.d(TAG_SELFFINDING, "Tick out node: " + msg.obj);
                    NodeInfo.OfflineType offType = (NodeInfo.OfflineType) msg.getData().get("offType");
                    // Tick-out holds nodeRepoLock, so it cannot interleave with other code holding
                    // that lock.
                    synchronized (nodeRepoLock)
                    {
                        doTickoutOfflineNode(msg.obj.toString(), offType);
                    }
                    break;
                case NOTIFY_COAP_ENABLE:
                    notifyAllRequest();
                    break;
                case LOCAL_CENTER_CHANGE:
                    LogUtil.d(TAG_SELFFINDING, "On receiving message of local center node has changed");
                    if (selfFindingMonitor != null)
                    {
                        selfFindingMonitor.sendHearBeatBroadCast(false);
                    }
                    break;
                case GROUP_TRACEID_CHANGED:
                    LogUtil.i(TAG_SELFFINDING, new String[] {"On receiving message of local group trace id changed"});
                    if (selfFindingMonitor != null)
                    {
                        selfFindingMonitor.onGroupTraceIDChanged();
                    }
                    break;
                case NEW_NODE_JOIN_GROUP:
                    LogUtil.d(TAG_SELFFINDING, "On receiving message of node joining in group");
                    if (selfFindingMonitor != null)
                    {
                        selfFindingMonitor.onNewNodeJoinInLocalGroup();
                    }
                    break;
                case FEEDBACK_BC_FRO_LOCK_NODE:
                    LogUtil.d(TAG_SELFFINDING, "On receiving message of feedbacking BC for lock node");
                    if (selfFindingMonitor != null)
                    {
                        selfFindingMonitor.handlerReceivingBCFromLockedNode();
                    }
                    break;
                // for double check node offline
                case PRE_KICK_OUT_OFFLINE_DEV:
                    LogUtil.i(TAG_SELFFINDING, new String[] {"On receiving message of prekicking out dev"});
                    // A missing or wrongly typed offType is logged and the double check is
                    // skipped, so no node is checked without an offline type.
                    Object objectOffType = msg.getData().get("offType");
                    if (objectOffType instanceof NodeInfo.OfflineType)
                    {
                        // Reuses the offType variable declared in the KICK_OUT_OFFLINE_DEV case,
                        // because all cases share one switch scope.
                        offType = (NodeInfo.OfflineType) objectOffType;
                        String nodeIp = msg.obj.toString();
                        if (selfFindingMonitor != null)
                        {
                            selfFindingMonitor.doDoubleCheckOnlineState(offType, nodeIp);
                        }
                    }
                    else
                    {
                        LogUtil.e(TAG_SELFFINDING, "offTypeObj is not NodeInfo.OfflineType");
                    }
                    break;
                case FEEDBACK_NO_MATTER_PEERS_ROLE:
                    LogUtil.d(TAG_SELFFINDING, "On receiving message of feedbacking BC no matter peer's role");
                    if (selfFindingMonitor != null)
                    {
                        selfFindingMonitor.sendHearBeatBroadCast(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private boolean bleMonitorInitialized = false;

    private boolean coapMonitorInitialized = false;

    // 状态监听者，监听ST开关变化
    private final ContentObserver switchStateObserverForST = new ContentObserver(
        new Handler(Looper.getMainLooper()))
    {
        @Override
        public void onChange(boolean selfChange)
        {
            boolean isEnabled = isAgreedByUser();
            LogUtil.i(
                TAG_SELFFINDING, new String[] {CommonHelpers.concatBoolean("Is ST switch enable: ", isEnabled)});
            onSTSwitchStateChanged(isEnabled);
        }
    };

    // runs the post-monitor step with the current monitor enable flag
    Runnable monitorInternalRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // isMonitorEnableFlag is read when the runnable runs, not when it is posted, so a flag
            // change in between decides what monitorPostRun receives.
            monitorPostRun(isMonitorEnableFlag);
        }
    };

    private static final int CONNECT_TASK_NUM_NULL = 0;
    
    /**
     * Failure codes count down from zero, from -1 for a null list to -5 for a duplicate device.
     * Any result below CONNECT_TASK_NUM_NULL is therefore an error and never a task count.
     */
    private static final int CONNECT_TASK_NULL_DEVICEINFO_LIST = CONNECT_TASK_NUM_NULL-1;
    
    private static final int CONNECT_TASK_INVALID_DEVICE_INFO = CONNECT_TASK_NUM_NULL-2;
    
    private static final int CONNECT_TASK_EMPTY_LINKTYPE = CONNECT_TASK_NUM_NULL-3;
    
    private static final int CONNECT_TASK_EMPTY_DEVICEINFO = CONNECT_TASK_NUM_NULL-4;
    
    private static final int CONNECT_TASK_DUPLICATE_DEVICE = CONNECT_TASK_NUM_NULL-5;
    
    private static final int MAX_CONNECT_DEVICE_COUNT = 32;

    private static long TIME_TRANS_UNIT = 1000L;

    /**
     * Static like mIsConnect, so the last IP survives the service being recreated in the same
     * process.
     */
    private static String lastLocalIp = null;

    private static String offLineLocalIp = null;
    
    private static final int RETRY_SLEEP_TIME = 1000;

    private static final int RETRY_TIMES = 5;

    private static final long DELAY_PRE2FINAL_CHECKOFFLINE = 5000;

    /**
     * 5000 * 2 = 10000 ms. It is derived from DELAY_PRE2FINAL_CHECKOFFLINE, so changing that
     * constant moves both delays.
     */
    private static final long DELAY_BC2PRE_CHECKOFFLINE = DELAY_PRE2FINAL_CHECKOFFLINE * 2;
}
