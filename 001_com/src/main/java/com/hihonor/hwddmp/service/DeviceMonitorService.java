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
import android.text.TextUtils;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.deviceinfo.Address;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.discover.MLinkCoapDeviceKeepalive;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastListener;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.Optional;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;
import android.content.Intent;
import android.os.Binder;
import android.os.RemoteException;
import android.provider.Settings;
import com.hihonor.hwddmp.database.DbOpenHelper;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.devicemonitor.MovementMonitor;
import com.hihonor.hwddmp.link.wifi.ApLinkManager;
import com.hihonor.hwddmp.link.wifi.p2p.P2pLinkManager;
import com.hihonor.hwddmp.servicebus.SuperAppManager;
import com.hihonor.hwddmp.trustengine.DiscoveryHandler;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.trustengine.TrustedDeviceChangeHandler;
import com.hihonor.hwddmp.utils.EncryptOFB;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.hwddmp.wakeup.WakeUpResultCallback;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.IBinder;
import com.hihonor.hwddmp.msgservice.MessageManager;
import com.hihonor.hwddmp.msgservice.MsgSender;
import com.hihonor.hwddmp.utils.DeviceConfig;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.ActivityManager;
import android.content.IntentFilter;
import android.net.Network;
import android.os.Bundle;
import com.hihonor.hwddmp.authmanager.GlobalSeq;
import com.hihonor.hwddmp.deviceinfo.ConnectResult;
import com.hihonor.hwddmp.deviceinfo.DeviceConnectInfo;
import com.hihonor.hwddmp.deviceinfo.NetworkId;
import unnamed.LogEventLoopTask;
import android.net.Uri;
import android.net.NetworkInfo;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.deviceinfo.IWakeUpCallback;
import java.io.IOException;
import java.util.Iterator;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnectionListener;
import android.os.SystemClock;
import com.hihonor.hwddmp.discover.UniBleManager;
import com.hihonor.hwddmp.discover.UniBleUtils;
import com.hihonor.hwddmp.resourcemanage.ResourceService;
import com.hihonor.hwddmp.utils.AndroidUtils;
import android.content.BroadcastReceiver;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoST;
import com.hihonor.hwddmp.discover.ConnectInfo;
import com.hihonor.hwddmp.discover.ConnectType;
import android.content.pm.PackageManager;
import com.hihonor.hwddmp.authmanager.AuthConnListener;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent.MultipleConnExcepCode;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternalList;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfo;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import unnamed.StringHelpers;
import android.os.Process;
import com.hihonor.hwddmp.connection.bluetooth.mbb.BtDeviceUtils;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfoList;
import com.hihonor.hwddmp.deviceinfo.PeripheralList;
import com.hihonor.hwddmp.deviceinfo.WearDeviceSp;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.FaultReporter;
import com.hihonor.hwddmp.deviceinfo.CommonCallback;
import com.hihonor.hwddmp.deviceinfo.RequestPinCallback;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoForWakeUp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.PowerManager;
import com.hihonor.android.app.HiTrace;
import com.hihonor.android.app.HiTraceId;
import com.hihonor.hwddmp.discover.IgnoredSsidManager;
import java.util.Locale;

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
    /**
     * Reacts to monitor-factor changes. Enable requests are posted to the handler only when
     * checkHandlerPostCondition allows it.
     */
    private FactorChangeMonitor.FactorChangeProc factorChangeProc = new FactorChangeMonitor.FactorChangeProc() {
        @Override
        public void enableMlinkCoapMonitor() {
            synchronized (lock) {
                if (mMLinkCoapMonitor == null) {
                    startMLinkCoapMonitor();
                    LogUtil.d("DeviceMonitorService", "start new mlink coap monitor");
                }
                // Checked again because startMLinkCoapMonitor may leave the field null. Discovery
                // is started only on a monitor that exists, and both steps run under lock so
                // concurrent calls create at most one monitor.
                if (mMLinkCoapMonitor == null) {
                    LogUtil.i("DeviceMonitorService", new String[]{"mMLinkCoapMonitor is null"});
                    return;
                }
                mMLinkCoapMonitor.startDiscovery(startDiscoveryListener);
            }
        }

        @Override
        public void enableMonitor(boolean isWifiAction) {
            // Each enable request is dropped, not queued, when the handler post condition fails.
            if (!checkHandlerPostCondition()) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"The condition is not meet, can not enable monitor"});
                return;
            }
            postEnableMonitor(isWifiAction);
        }

        @Override
        public void enableWifiAuthLink(boolean isWifiConnect) {
            if (!checkHandlerPostCondition()) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"The condition is not meet, can not open wifi auth link"});
                return;
            }
            postWifiAuthLink(isWifiConnect);
        }

        @Override
        public void enableWifiMonitor(boolean isWifiConnect) {
            LogUtil.i("DeviceMonitorService", new String[]{"enableWifiMonitor, "
                                          + "online devices: " + deviceRepo.getAllDevices().size()});
            if (!checkHandlerPostCondition()) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"The condition is not meet, can not enable wifi monitor"});
                return;
            }
            postEnableWifiMonitor(isWifiConnect);
        }

        @Override
        public void handleBluetoothChangeAction(boolean isBluetoothEnable, int bluetoothCoexistState) {
            LogUtil.i("DeviceMonitorService", new String[]{"handleBluetoothChangeAction, online devices: "
                                          + deviceRepo.getAllDevices().size()});
            // The strategy hears about every Bluetooth change, even when the gates below stop the
            // post. This keeps its coexist state current.
            if (mMonitorStrategy != null) {
                mMonitorStrategy.onBluetoothStateChange(bluetoothCoexistState);
            }
            // Only enabling is blocked when not every monitor switch is on. A Bluetooth-off event
            // always passes this check, so its teardown still gets posted.
            if (!FactorChangeMonitor.isAllMonitorSwitchOn() && isBluetoothEnable) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"isAllMonitorSwitchOn not meet, can not enable ble monitor"});
                return;
            }
            if (!checkHandlerPostCondition()) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"The condition is not meet, can not enable ble monitor"});
                return;
            }
            postBluetoothChanged(isBluetoothEnable);
        }

        @Override
        public void handleDistributeSwitchChangeAction(boolean isDistributedSwitchOn) {
            if (mMonitorStrategy != null) {
                mMonitorStrategy.onDistributedSwitchChange(isDistributedSwitchOn);
            }
            // localDeviceInfo must already be set when this callback arrives, since it is
            // dereferenced without a null check.
            localDeviceInfo.setDistributedSwitchOn(isDistributedSwitchOn);
        }

        @Override
        public void handleSyncDeviceInfo() {
            // Runs on the service handler rather than the caller's thread. Connection capability
            // is refreshed before the local info is retrieved, and both happen before the syncs,
            // so they send the refreshed data.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo.getLocalInstance(context).updateConnCap(context);
                    DeviceInfo.getLocalInstance(context).retrieve(false);
                    syncDeviceInfo(0);
                    syncDeviceInfo(1);
                    postDeviceInfoChange(2);
                }
            });
        }

        @Override
        public void handleUserBackgroundAction(boolean isBackground) {
            LogUtil.i("DeviceMonitorService",
                    new String[]{CommonHelpers.concatBoolean("handleUserBackgroundAction isBackground=", isBackground)});
            if (mMonitorStrategy == null) {
                return;
            }
            mMonitorStrategy.onUserBackgroundStateChange(isBackground);
        }

        @Override
        public void handleWifiStateChangeAction(boolean enable) {
            LogUtil.i("DeviceMonitorService",
                    new String[]{CommonHelpers.concatBoolean("handleWifiStateChangeAction ", enable)});
            if (mMonitorStrategy == null) {
                return;
            }
            mMonitorStrategy.onWifiStateChange(enable);
        }

        @Override
        public void setAllMlinkCoapDeviceOffline() {
            // 销毁MLinkCoap设备保活
            MLinkCoapDeviceKeepalive mlinkKeepalive = MLinkCoapDeviceKeepalive.getInstance();
            mlinkKeepalive.destroyMLinkDeviceKeepalive();
            // 设备都离线
            deviceRepo.setAllDevOffline(7);
        }
    };

    private final PowerKitInOutListener mPowerKitListener = new PowerKitInOutListener() {
        @Override
        public void onPowerKitInNightMode() {
            // Entering night mode notifies the strategy first and then disables monitoring.
            // Leaving it reverses that order, so the strategy sees monitoring already re-enabled.
            if (mMonitorStrategy != null) {
                mMonitorStrategy.onNightModeStateChange(true);
            }
            deviceMonitorEnableInternal(false);
        }

        @Override
        public void onPowerKitOutNightMode() {
            // Monitoring is re-enabled before the strategy learns night mode has ended.
            deviceMonitorEnableInternal(true);
            if (mMonitorStrategy != null) {
                mMonitorStrategy.onNightModeStateChange(false);
            }
        }
    };

    /**
     * Posted as a delayed task: when it fires, monitoring is switched off, ending the scan window.
     */
    Runnable nightStrategyRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("DeviceMonitorService", "Time up, stop scan");
            deviceMonitorEnableInternal(false);
        }
    };

    private CloudDeviceChangedCallback cloudDeviceChangedListener = new CloudDeviceChangedCallback();
    private DeviceFoundCallBack onDeviceFoundListener = new DeviceFoundCallBack();

    private SuperBroadcastListener bleSuperBroadcastListener = new SuperBroadcastListener() {
        @Override
        public void onBroadcastFinished() {
            Utils.logi("DeviceMonitorService", "onBroadcastFinished");
            // Broadcast completion releases every pending request.
            notifyAllRequest();
        }

        @Override
        public void onDataReceived(String identifyCode, byte seqNum, byte type, byte[] data) {
            SuperBroadcastType broadcastType = SuperBroadcastType.fromByte(type);
            // Unknown broadcast types are dropped before the device and sequence check runs.
            if (broadcastType == null) {
                Utils.loge("DeviceMonitorService", "onDataReceived: type error! type is:" + type);
                return;
            }

            // Data that fails the device and sequence check is not dispatched. Recognized types
            // without a case below are ignored.
            if (!judgeDevAndSeq(seqNum, identifyCode)) {
                return;
            }

            Utils.logi("DeviceMonitorService", " SuperBroadcast onDataReceived: process type :" + broadcastType);
            switch (broadcastType) {
                case CONNECTION_MODULE_DATA:
                    processConnectionModuleData(seqNum, data, identifyCode);
                    break;
                case APP_DATA:
                    processAppData(seqNum, data, identifyCode);
                    break;
                case REMOTE_SERVICE_DATA:
                    processServiceData(seqNum, data, identifyCode);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBroadcastEnabled() {
        }

        @Override
        public void onBroadcastEnableFailed(int reason) {
        }

        @Override
        public void onBroadcastDisabled() {
        }

        @Override
        public void onBroadcastDisableFailed(int reason) {
        }

        @Override
        public void onBroadcastScanEnabled() {
        }

        @Override
        public void onBroadcastScanEnableFailed(int reason) {
        }

        @Override
        public void onBroadcastScanDisabled() {
        }

        @Override
        public void onBroadcastScanDisableFailed(int reason) {
        }
    };

    private DeviceMonitor.DeviceMonitorListener deviceMonitorListener = new DeviceMonitor.DeviceMonitorListener() {
        @Override
        public void onDisable(DeviceMonitor monitor) {
            LogUtil.i("DeviceMonitorService", new String[]{monitor.getName() + ": Disable Success!"});
        }

        @Override
        public void onDisableFailed(DeviceMonitor monitor, int errorCode) {
            LogUtil.e("DeviceMonitorService", monitor.getName() + ": Disable Failed!");
        }

        @Override
        public void onEnable(DeviceMonitor monitor) {
            LogUtil.i("DeviceMonitorService", new String[]{monitor.getName() + ": Enable Success!"});
        }

        @Override
        public void onEnableFailed(DeviceMonitor monitor, int errorCode) {
            LogUtil.e("DeviceMonitorService", monitor.getName() + ": Enable Failed!");
        }
    };

    private DeviceMonitor.StartDiscoveryListener startDiscoveryListener = new DeviceMonitor.StartDiscoveryListener() {
        @Override
        public void onStartDiscovery(DeviceMonitor monitor) {
            LogUtil.i("DeviceMonitorService", new String[]{monitor.getName() + ": StartDiscovery Success!"});
        }

        @Override
        public void onStartDiscoveryFailed(DeviceMonitor monitor, int errorCode) {
            LogUtil.e("DeviceMonitorService", monitor.getName() + ": StartDiscovery Failed!");
            // An empty BSSID is taken to mean Wi-Fi is not connected.
            boolean isWifiConnect = !"".equals(DeviceInfoUtils.getBssid(context));
            // Only when Wi-Fi is down does a failed discovery fall back to enabling the general
            // monitor and the auth link, both with false. When Wi-Fi is connected, the failure is
            // only logged.
            if (!isWifiConnect) {
                factorChangeProc.enableMonitor(false);
                factorChangeProc.enableWifiAuthLink(false);
            }
            LogUtil.i("DeviceMonitorService",
                    new String[]{CommonHelpers.concatBoolean("onStartDiscoveryFailed: Connect is ", isWifiConnect)});
        }
    };

    private DeviceMonitor.StopDiscoveryListener stopDiscoveryListener = new DeviceMonitor.StopDiscoveryListener() {
        @Override
        public void onStopDiscovery(DeviceMonitor monitor) {
            LogUtil.i("DeviceMonitorService", new String[]{monitor.getName() + ": StopDiscovery Success!"});
        }

        @Override
        public void onStopDiscoveryFailed(DeviceMonitor monitor, int errorCode) {
            LogUtil.e("DeviceMonitorService", monitor.getName() + ": StopDiscovery Failed!");
        }
    };


    private SheerChannelManager.IBtDeviceVerifyListener btDeviceVerifyListener =
        new SheerChannelManager.IBtDeviceVerifyListener() {
            @Override
            public Optional<DeviceInfo> getDeviceInfo(String devId) {
                LogUtil.i("DeviceMonitorService", new String[]{ExceptionFormatter.appendDeviceId(devId,
                        new StringBuilder("getBtDeviceInfo is called, devId:"))});
                // TextUtils.isEmpty also covers null, so a missing id returns empty without a
                // repository lookup.
                if (TextUtils.isEmpty(devId)) {
                    return Optional.empty();
                }
                return deviceRepo.getDeviceInfo(devId);
            }

            @Override
            public void onDeviceVerified(DeviceInfo devInfo, int state) {
                DeviceMonitorService.this.onDeviceVerified(devInfo, state);
            }

            @Override
            public void onDeviceVerifiedFail(String devId) {
                notifyDeviceInfoChanged(devId, 2);
            }

            @Override
            public void onDeviceDisconnected(String devId, int discoveryType) {
                notifyDeviceOffline(devId, discoveryType);
            }

            @Override
            public void updateDeviceInfo(DeviceInfo deviceInfo) {
                deviceRepo.updateDeviceInfo(deviceInfo);
            }
        };

    private AuthManager.IDeviceVerifyListener deviceVerifyListener = new AuthManager.IDeviceVerifyListener() {
        @Override
        public Optional<DeviceInfo> getDeviceInfo(String devId) {
            LogUtil.d("DeviceMonitorService", "getDeviceInfo is called");
            // Null or empty ids return empty without touching the repository.
            if (TextUtils.isEmpty(devId)) {
                return Optional.empty();
            }
            return deviceRepo.getDeviceInfo(devId);
        }

        @Override
        public void onDeviceVerified(DeviceInfo device, int discoveryType) {
            DeviceMonitorService.this.onDeviceVerified(device, discoveryType);
        }

        @Override
        public boolean getDeviceCapability(String devId, int className) {
            DeviceInfo dev = deviceRepo.getDeviceInfo(devId).orElse(null);
            // An unknown device reports no capability instead of throwing.
            if (dev == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"getDeviceCapability info null, devId: "
                                              + DeviceInfoUtils.toFrontHalfStrForPrint(devId) + ", capIndex: "
                                              + className});
                return false;
            }
            // Capability indexes 2, 4, 5 and 6 need discovery type 1 (Wi-Fi), and index 0 needs
            // type 2 (BLE), before the capability bit is read. For 7, 8 and 9, having discovery
            // type 6, 7 or 8 alone answers true, and the bit is never consulted.
            switch (className) {
                case 2:
                case 4:
                case 5:
                case 6:
                    if (!dev.hasDiscoveryType(1)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no wifi capability")});
                        return false;
                    }
                    return dev.getCapability(className);
                case 0:
                    if (!dev.hasDiscoveryType(2)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no ble capability")});
                        return false;
                    }
                    return dev.getCapability(className);
                case 7:
                    if (!dev.hasDiscoveryType(6)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no maglink ap capability")});
                        return false;
                    }
                    return true;
                case 8:
                    if (!dev.hasDiscoveryType(7)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no coap capability")});
                        return false;
                    }
                    return true;
                case 9:
                    if (!dev.hasDiscoveryType(8)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no mqtt capability")});
                        return false;
                    }
                    return true;
                // Any other index reads the capability bit without a discovery-type precondition.
                default:
                    return dev.getCapability(className);
            }
        }

        @Override
        public Address getDeviceAddressInfo(String devId, int type) {
            DeviceInfo dev = deviceRepo.getDeviceInfo(devId).orElse(null);
            // Callers get null, not an exception, for an unknown device.
            if (dev == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"getAddressInfo info null, devId: "
                                              + DeviceInfoUtils.toFrontHalfStrForPrint(devId) + ", index: " + type});
                return null;
            } else {
                return dev.getAddressInfo(type);
            }
        }

        @Override
        public boolean getLocalCapability(int classIndex) {
            return localDeviceInfo.getCapability(classIndex);
        }

        @Override
        public Address getLocalAddressInfo(int type) {
            return localDeviceInfo.getAddressInfo(type);
        }

        @Override
        public DeviceInfo getLocalDeviceInfo() {
            return deviceRepo.getLocalDeviceInfo();
        }

        @Override
        public void executeCmd(int cmd) {
            // Only command 1 is acted on; other values are ignored.
            if (cmd == 1) {
                startCoapDiscovery();
            }
        }

        @Override
        public void syncP2pInfo() {
            deviceRepo.notifyDeviceInfoChange(6);
        }

        @Override
        public void updateDeviceInfo(DeviceInfo deviceInfo) {
            deviceRepo.updateDeviceInfo(deviceInfo);
        }

        @Override
        public P2pInfo getLocalP2pInfo() {
            // MAC addresses are logged only in masked form.
            LogUtil.i("DeviceMonitorService", new String[]{"getLocalP2pInfo, "
                                          + "role: " + localDeviceInfo.getP2pRole()
                                          + ", p2pmac: " + CommonUtils.toSecureStringMAC(localDeviceInfo.getP2pMac())
                                          + ", gomac: " + CommonUtils.toSecureStringMAC(localDeviceInfo.getGoMac())});
            return localDeviceInfo.getP2pInfo();
        }

        @Override
        public List<String> getOnlineDevices() {
            return deviceRepo.getAllDevicesID();
        }

        @Override
        public void setLocalP2pInfo(P2pInfo p2pInfo) {
            localDeviceInfo.setP2pInfo(p2pInfo);
        }

        @Override
        public P2pInfo getDeviceP2pInfo(String devID) {
            DeviceInfo dev = deviceRepo.getDeviceInfo(devID).orElse(null);
            // Null is returned for an unknown device; callers must check it.
            if (dev == null) {
                LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(devID,
                        new StringBuilder("getDeviceP2pInfo info null, devId: "))});
                return null;
            } else {
                LogUtil.i("DeviceMonitorService", new String[]{"getDeviceP2pInfo, "
                                              + "devId: " + DeviceInfoUtils.toFrontHalfStrForPrint(devID)
                                              + ", role: " + dev.getP2pRole()
                                              + ", p2pmac: " + CommonUtils.toSecureStringMAC(dev.getP2pMac())
                                              + ", gomac: " + CommonUtils.toSecureStringMAC(dev.getGoMac())});
                return dev.getP2pInfo();
            }
        }

        @Override
        public void notifyDeviceRefreshFinished() {
            DeviceMonitorService.this.notifyDeviceRefreshFinished();
        }

        @Override
        public void onDeviceVerifiedFail(String devID) {
            notifyDeviceInfoChanged(devID, 2);
        }

        // 连接断开
        // BR断开时connCode需要和缓存的connCode进行比较，无对应的断开码，则被拦截
        @Override
        public boolean onDisconnected(int type, String devID, long connCode) {
            // A BR disconnect (type 3) with a nonzero connCode must match a cached connection
            // code, or it is rejected with false. The cast keeps only the low 16 bits: a connCode
            // of 65537 is compared as 1. A connCode of 0 and all other types skip this check.
            if (connCode != 0L && type == 3
                && !deviceRepo.hasConnectionCode(devID, type, (short) connCode)) {
                return false;
            }

            DeviceInfo dev = deviceRepo.getDeviceInfo(devID).orElse(null);
            if (dev == null) {
                LogUtil.e("DeviceMonitorService",
                        ExceptionFormatter.appendDeviceId(devID, new StringBuilder("Error: cannot find device info:")));
                return false;
            }

            boolean typeBle = dev.hasDiscoveryType(2);
            boolean typeWlan = dev.hasDiscoveryType(1);
            boolean typeBr = dev.hasDiscoveryType(3);
            LogUtil.i("DeviceMonitorService", new String[]{"on device disconnected "
                                          + CommonUtils.toSecureStringDeviceID(devID)
                                          + " seqNum=" + connCode
                                          + " input type: " + type
                                          + " discovery type wifi: " + typeWlan + " ble: " + typeBle + " br: "
                                          + typeBr});
            if (type == 2) {
                clearBleDeviceInfo(dev);
            } else if (type == 1) {
                clearWifiDeviceInfo(dev, connCode);
            } else if (type == 3) {
                clearBrDeviceInfo(dev);
            } else if (type == 16) {
                if (dev.hasDiscoveryType(16)) {
                    dev.setDiscoveryType(16, false);
                }
                deviceRepo.setDeviceOffline(devID, connCode, false, true);
            } else {
                LogUtil.e("DeviceMonitorService", TextBuilders.concatInt("invalid type: ", type));
                return false;
            }

            // Runs only after a disconnect has actually been applied to a known device.
            judgeNetworkIdNeedChange();
            return true;
        }
    };

    /**
     * PowerKit夜间模式进入与退出的通知
     *
     */
    public interface PowerKitInOutListener {
        void onPowerKitInNightMode();

        void onPowerKitOutNightMode();
    }

    private TrustedDeviceChangeHandler.ILastGroupDeletedListener lastGroupDeletedListener = new TrustedDeviceChangeHandler.ILastGroupDeletedListener() {
        @Override
        public void onLastGroupDeleted(String deviceId, int groupType) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatInt("onLastGroupDeleted, group type : ", groupType)});
            // Clears the binder caller's identity so the repository update runs as this service,
            // not as the caller. The finally block restores it even if the update throws.
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                LogUtil.i("DeviceMonitorService", new String[]{"onLastGroupDeleted, origId: " + clearCallingIdentity});
                DeviceMonitorService.this.deviceRepo.updateAuthType(deviceId, groupType);
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
            DeviceInfo deviceInfo = DeviceMonitorService.this.deviceRepo.getDeviceInfo(deviceId).orElse(null);
            // Only devices not trusted through a non-account group are reported as a
            // different-account change. The device is read back after the auth type update, so the
            // check sees the new state.
            if (deviceInfo != null && !deviceInfo.isNonAccountTrusted()) {
                LogUtil.d("DeviceMonitorService",
                        "onLastGroupDeleted " + deviceInfo.toSecureString() + deviceInfo.isNonAccountTrusted());
                DeviceMonitorService.this.onDifferentAccountDeviceChange(deviceInfo, false);
            }
        }
    };

    private TrustedDeviceChangeHandler.IDeviceNotTrustedListener deviceNotTrustedListener = new TrustedDeviceChangeHandler.IDeviceNotTrustedListener() {
        @Override
        public void onDeviceNotTrusted(String deviceId) {
            DeviceInfo deviceInfo = DeviceMonitorService.this.deviceRepo.getDeviceInfo(deviceId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"onDeviceNotTrusted, device is null"});
                return;
            }
            // The identity is cleared only after the null check, so an unknown device returns
            // without touching the calling identity.
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                LogUtil.i("DeviceMonitorService", new String[]{"onDeviceNotTrusted, origId: " + clearCallingIdentity});
                // Only an online device is taken offline here. The device is removed from the
                // repository whether or not it was online.
                if (deviceInfo.isDeviceOnline()) {
                    if (deviceInfo.hasDiscoveryType(1)) {
                        LogUtil.i("DeviceMonitorService",
                                new String[]{"onDeviceNotTrusted, has wifi type, postOffline, deviceId: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)});
                        DeviceMonitorService.this.deviceRepo.setDeviceOffline(deviceInfo.getDeviceId(), false, true);
                        // The extra enforced offline post runs only for devices that also pass
                        // isGroupTypeTrusted(1), on top of the plain offline above.
                        if (deviceInfo.isGroupTypeTrusted(1)) {
                            DeviceMonitorService.this.deviceRepo.postOfflineEnforcedForV0(deviceInfo,
                                    !deviceInfo.isNonAccountTrusted());
                        }
                    } else if (DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo)) {
                        LogUtil.i("DeviceMonitorService",
                                new String[]{"onDeviceNotTrusted, no wifi, old version, no need to postOffline, deviceId: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)});
                        DeviceMonitorService.this.setDeviceOfflineforOldVersion(deviceInfo);
                    } else {
                        LogUtil.i("DeviceMonitorService",
                                new String[]{"onDeviceNotTrusted, no wifi type, new version, postOffline, deviceId: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)});
                        DeviceMonitorService.this.deviceRepo.setDeviceOffline(deviceInfo.getDeviceId(), false, true);
                    }
                }
                DeviceMonitorService.this.removeDeviceFromDeviceRepo(deviceInfo);
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
            // Runs after the calling identity is restored, once the device has been removed.
            DeviceMonitorService.this.judgeNetworkIdNeedChange();
        }
    };

    private DiscoveryHandler.TrustEngineHwIdLoginListener hwIdLoginListener = new DiscoveryHandler.TrustEngineHwIdLoginListener() {
        @Override
        public void onHwIdLogin(String hwId) {
            // The account id is refreshed before the lock is taken, so it changes even when no
            // monitor exists yet.
            DeviceMonitorService.this.localDeviceInfo.setAccountId(HwIdHandler.getCurUserId(false));
            // monitorList is guarded by lock. It stays null until addMonitorToList is first
            // called.
            synchronized (DeviceMonitorService.this.lock) {
                if (DeviceMonitorService.this.monitorList == null) {
                    LogUtil.e("DeviceMonitorService", "onHwIdLogin startDiscovery failed for no device monitor");
                    return;
                }
                LogUtil.i("DeviceMonitorService", new String[]{"onHwIdLogin, start discovery"});
                for (DeviceMonitor monitor : DeviceMonitorService.this.monitorList) {
                    monitor.startDiscovery(DeviceMonitorService.this.startDiscoveryListener);
                }
            }
        }
    };

    private DeviceMonitorInterFace deviceMonitorBinder = new DeviceMonitorInterFace();

    private final WakeUpResultCallback mWakeUpResultCallback = new WakeUpResultCallback() {
        @Override
        public void onBrWakeUpFailed(String pkgName, int requestId, String mac) {
            LogUtil.e("DeviceMonitorService", TextBuilders.concatString("onBrWakeUpFailed: mac: ", mac));
            DeviceMonitorService.this.onWakeUpResult(pkgName, requestId, 1, false, mac);
        }

        @Override
        public void onBrWakeUpSuccess(String pkgName, int requestId, String mac) {
            LogUtil.e("DeviceMonitorService", TextBuilders.concatString("onBrWakeUpSuccess: brMac: ", mac));
            DeviceMonitorService.this.onWakeUpResult(pkgName, requestId, 1, true, mac);
        }

        @Override
        public void onWifiWakeUpFailed(String pkgName, int requestId, String ip) {
            LogUtil.e("DeviceMonitorService", TextBuilders.concatString("onWifiWakeUpFailed: ip: ", ip));
            DeviceMonitorService.this.onWakeUpResult(pkgName, requestId, 0, false, ip);
        }

        @Override
        public void onWifiWakeUpSuccess(String pkgName, int requestId, String ip) {
            LogUtil.e("DeviceMonitorService", TextBuilders.concatString("onWifiWakeUpSuccess: ip: ", ip));
            DeviceMonitorService.this.onWakeUpResult(pkgName, requestId, 0, true, ip);
        }
    };

    private MovementMonitor.OnMovementChanged movementChanged = new MovementMonitor.OnMovementChanged() {
        @Override
        public void startDiscovery() {
            LogUtil.d("DeviceMonitorService", "OnMovement StartDiscovery");
            if (DeviceMonitorService.this.mMonitorStrategy != null) {
                DeviceMonitorService.this.mMonitorStrategy.onMovementStateChange(false);
            }
        }

        @Override
        public void stopDiscovery() {
            LogUtil.d("DeviceMonitorService", "OnMovement StopDiscovery");
            if (DeviceMonitorService.this.mMonitorStrategy != null) {
                DeviceMonitorService.this.mMonitorStrategy.onMovementStateChange(true);
            }
        }
    };

    private MonitorStrategy.MonitorStrategyListener mHeartbeatListener = new MonitorStrategy.MonitorStrategyListener() {
        private void doCoapDiscovery() {
            // CoAP discovery needs both the static connect flag and a CoAP monitor. Otherwise the
            // request is only logged and dropped.
            if (DeviceMonitorService.mIsConnect && DeviceMonitorService.this.mCoapMonitor != null) {
                LogUtil.i("DeviceMonitorService", new String[]{"start coap discovery"});
                DeviceMonitorService.this.mCoapMonitor.startDiscovery(DeviceMonitorService.this.startDiscoveryListener);
                return;
            }
            LogUtil.w("DeviceMonitorService",
                    "isConnect=" + DeviceMonitorService.mIsConnect + ", coapMonitor="
                    + String.valueOf(DeviceMonitorService.this.mCoapMonitor) + ", abort coap discovery");
        }

        private void flushWifiDevice() {
            LogUtil.i("DeviceMonitorService", new String[]{"flushWifiDevice"});
            for (DeviceInfo deviceInfo : DeviceMonitorService.this.deviceRepo.getAllDeviceIdByType(1)) {
                AuthManager.getInstance().flushWifiDevice(deviceInfo.getDeviceId(), false);
            }
        }

        @Override
        public void onCompatBleDeviceOnline(DeviceInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[]{"onCompatBleDeviceOnline " + deviceInfo.toSecureString()});
            DeviceMonitorService.this.onDeviceVerified(deviceInfo, 2);
        }

        @Override
        public void onWifiHeartbeat(int strategy) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatInt("onWifiHeartbeat strategy=", strategy)});
            // Strategies 1 and 3 only start CoAP discovery. Strategy 2 also flushes every type-1
            // device through AuthManager. Any other value does nothing.
            if (strategy != 1) {
                if (strategy != 2) {
                    if (strategy == 3) {
                        doCoapDiscovery();
                    }
                } else {
                    doCoapDiscovery();
                    flushWifiDevice();
                }
            } else {
                doCoapDiscovery();
            }
        }
    };

    private void ConnectMagiclinkAp(String packageName, int requestId, String ssid, IConnectCallback callback, String productId) {
        ApCallback apCallback = new ApCallback(packageName, requestId, callback);
        try {
            // Ties ApCallback to the client's binder so the client's death is noticed. If linking
            // fails, the AP connection is never started.
            callback.asBinder().linkToDeath(apCallback, 0);
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService", CommonHelpers.appendRemoteError(e, new StringBuilder("linkToDeath failed ")));
            return;
        }
        ApLinkManager.getInstance().connectOpenedAP(packageName, ssid, apCallback, productId);
    }

    public static void lambdaDoTickoutOfflineNode(DeviceInfo deviceInfo) {
        AuthManager.getInstance().onDisconnected(deviceInfo.getDeviceId(), 2, 0L);
    }

    private void addConnection(IConnection connection) {
        int type = connection.getType();
        // The first connection of a type gets a new map. It only becomes visible once it is put
        // back below.
        Map<String, IConnection> map = connectionList.get(type);
        if (map == null) {
            map = new HashMap<>();
        }
        // One connection type is keyed by peer MAC, another by peer device id
        if (type != 16777216) {
            if (type != 67108864) {
                LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatInt("addConnection: type = ", type)});
            } else {
                map.put(connection.getPeerDeviceID(), connection);
            }
        } else {
            map.put(connection.getPeerMac(), connection);
        }
        // Runs for every type, so a type that is only logged still gets its map stored, possibly
        // empty.
        connectionList.put(type, map);
    }

    private void addContentObserverForSTSwitch() {
        LogUtil.i("DeviceMonitorService", new String[]{"Begin to register content observer for super switch"});
        // The observer is registered before the initial read, so a switch change after this point
        // still reaches it.
        context.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor("super_device_agree_state"), false,
                switchStateObserverForST);
        // The flag and the self-finding monitor are updated together under stSwitchLock, so the
        // two stay consistent.
        synchronized (stSwitchLock) {
            swSwitchEnabledFlag = isAgreedByUser();
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Is ST switch enable: " + swSwitchEnabledFlag});
            updateSelfFindingMonitor();
        }
    }

    private void addMonitorToList(DeviceMonitor monitor) {
        synchronized (lock) {
            if (monitorList == null) {
                monitorList = new ArrayList<>();
            }
            // A null monitor is ignored, but the list is still created. After the first call
            // monitorList is never null.
            if (monitor != null) {
                monitorList.add(monitor);
            }
        }
    }

    private void addSpeDeviceListener() {
        synchronized (lock) {
            if (deviceRepo != null) {
                LogUtil.i("DeviceMonitorService", new String[]{"add spe listener."});
                deviceRepo.addOnDeviceChangeListener(ServiceProcessEngine.getInstance().getDeviceChangeListener());
            } else {
                LogUtil.e("DeviceMonitorService", "add spe listener fail, deviceRepo is null");
            }
        }
    }

    /**
     * Rejects a task equal to one already queued and returns false. The check and the add happen
     * under the same lock, so two equal tasks cannot both be added.
     */
    private boolean addWakeUpTask(WakeUpTask task) {
        synchronized (mWakeUpTaskList) {
            for (WakeUpTask existingTask : mWakeUpTaskList) {
                if (existingTask.equals(task)) {
                    LogUtil.e("DeviceMonitorService", "addWakeUpTask: requsetId and pkgname is exist");
                    return false;
                }
            }
            mWakeUpTaskList.add(task);
            return true;
        }
    }

    /**
     * Maps the mode onto MonitorStrategy codes. NORMAL_ADVERTISE becomes 1 with timeout 0.
     * CONTINUOUS_ADVERTISE becomes 2 with at least 60000 ms. TIMEOUT_SUSPEND becomes 4 with at
     * least 3000 ms. mCurrentMode is updated even when no strategy is set.
     */
    private void advertiseStrategy(StrategyMode mode, long timeout) {
        switch (mode) {
            case NORMAL_ADVERTISE: {
                LogUtil.d("DeviceMonitorService", "Strategy Mode Normal");
                MonitorStrategy monitorStrategy = this.mMonitorStrategy;
                if (monitorStrategy != null) {
                    monitorStrategy.setMonitorStrategy(MonitorStrategy.NORMAL_STRATEGY, 0L);
                }
                mCurrentMode = StrategyMode.NORMAL_ADVERTISE;
                break;
            }
            case CONTINUOUS_ADVERTISE: {
                LogUtil.d("DeviceMonitorService", "Strategy Mode Continuous");
                // Continuous advertising lasts at least one minute
                if (timeout < CONTINUOUS_ADVERTISE_TIMEOUT) {
                    // For example, a requested 20000 ms becomes 60000 ms, while 90000 ms is kept.
                    timeout = CONTINUOUS_ADVERTISE_TIMEOUT;
                }
                LogUtil.d("DeviceMonitorService", TextBuilders.concatLong("Set advertse timeout is ", timeout));
                MonitorStrategy monitorStrategy = this.mMonitorStrategy;
                if (monitorStrategy != null) {
                    monitorStrategy.setMonitorStrategy(MonitorStrategy.HIGH_PERFORMANCE_STRATEGY, timeout);
                }
                mCurrentMode = StrategyMode.CONTINUOUS_ADVERTISE;
                break;
            }
            // Suspending does not change mCurrentMode, so the previous advertise mode is kept.
            case TIMEOUT_SUSPEND: {
                LogUtil.d("DeviceMonitorService", "Strategy Mode TIMEOUT_SUSPEND");
                MonitorStrategy monitorStrategy = this.mMonitorStrategy;
                if (monitorStrategy != null) {
                    // For example, a timeout of 1000 ms is raised to 3000 ms, while 5000 ms is
                    // kept.
                    monitorStrategy.setMonitorStrategy(MonitorStrategy.SUSPEND_STRATEGY, Math.max(timeout, SUSPEND_ADVERTISE_TIMEOUT));
                }
                break;
            }
            // UNKNOW and INTERVAL_ADVERTISE land here and leave both the strategy and mCurrentMode
            // untouched.
            default:
                LogUtil.e("DeviceMonitorService", "Error Mode");
                return;
        }
    }

    public static void lambdaOnDifferentAccountDeviceChange(boolean isTrusted, DbOpenHelper dbHelper, DeviceInfo deviceInfo) {
        updateDifferentAccountDb(isTrusted, dbHelper, deviceInfo);
    }

    private void bindBusService() {
        LogUtil.i("DeviceMonitorService", new String[]{"bind bus service start"});
        conBus = createNearbyServiceConnection();
        Intent intent = new Intent("com.hihonor.hwddmp.servicebus.DataBusService");
        // Restricting the intent to this package means the bind can only resolve to a service in
        // the same package.
        intent.setPackage(SystemUtils.getSelfPackageName());
        // Flag 1 is Context.BIND_AUTO_CREATE, so the target service is created if it is not
        // already running.
        context.bindService(intent, conBus, Context.BIND_AUTO_CREATE);
        LogUtil.i("DeviceMonitorService", new String[]{"bind bus service end"});
    }

    private void bindNearby() {
        LogUtil.i("DeviceMonitorService", new String[]{"bind Nearby start"});
        conNearby = createNearbyServiceConnection();
        Intent intent = new Intent("com.hihonor.nearby.NEARBY_SERVICE");
        intent.setPackage(SystemUtils.getSelfPackageName());
        context.bindService(intent, conNearby, Context.BIND_AUTO_CREATE);
        LogUtil.i("DeviceMonitorService", new String[]{"bind Nearby end"});
    }

    /**
     * Returns 0 on success, -1 for an empty package name or an unknown app, and any negative code
     * from broadcastCommonJudge unchanged. Returns -3 when the key is missing or the wrong size,
     * or encryption yields no data, and -100 when the JSON cannot be built.
     */
    private int bindRemoteServiceByBroadcastInner(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            LogUtil.e("DeviceMonitorService", "bindRemoteServiceByBroadcast: args error");
            return -1;
        }
        SuperBroadcastType type = SuperBroadcastType.REMOTE_SERVICE_DATA;
        int ret = broadcastCommonJudge(pkgName, type);
        if (ret < 0) {
            new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
            return ret;
        }
        byte[] key = localDeviceInfo.getBroadcastKey();
        // The broadcast key must be exactly 16 bytes. A null or differently sized key fails with
        // -3.
        if (key != null && key.length == 16) {
            byte[] myData = new byte[2];
            int remoteAppId = SuperAppManager.getInstance().getAppIdByPkgName(pkgName);
            if (remoteAppId == -1) {
                LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatString("can not find this app:", pkgName)});
                return -1;
            }
            // Only the low 8 bits of the app id fit in the payload. For example, app id 300 is
            // sent as 44, so ids 256 apart share a byte.
            myData[0] = (byte) (remoteAppId & 0xff);
            myData[1] = 100;
            // The encrypted payload, not the 2-byte plain data, is what both the CoAP JSON and the
            // BLE broadcast carry.
            byte[] wholeData = EncryptOFB.encryptMessage(myData, key);
            if (wholeData != null && wholeData.length != 0) {
                // The sequence number is taken and used within one lock section, so concurrent
                // broadcasts do not interleave their sequence numbers and payloads.
                synchronized (lock) {
                    byte curSeq = localDeviceInfo.addAndGetLastBroadcastSeq();
                    // curSeq is a signed byte, so sequence values above 127 are logged as negative
                    // numbers.
                    LogUtil.i("DeviceMonitorService", new String[]{"bindRemoteServiceByBroadcast seq:" + ((int) curSeq)});
                    String jsonInfo = createSuperBroadcastJson(wholeData, curSeq, type);
                    if (TextUtils.isEmpty(jsonInfo)) {
                        LogUtil.e("DeviceMonitorService", "createSuperBroadcastJson failed");
                        return -100;
                    }
                    if (this.selfFindingMonitor != null) {
                        NodeInfo nodeInfo = this.selfFindingMonitor.getSelfInfo();
                        // The current user id is written onto the self node info before that info
                        // goes out with the CoAP discovery.
                        nodeInfo.setUserId(curUserID);
                        if (this.mCoapMonitor != null) {
                            this.mCoapMonitor.startDiscovery(startDiscoveryListener, nodeInfo, jsonInfo);
                            new ReportConstructErrorType().reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_COAP_BROADCAST.getEventCode(), "", curSeq);
                        }
                        // The BLE broadcast is sent only while Bluetooth is on and a BLE manager
                        // exists. CoAP is attempted independently of that.
                        boolean isBluetoothOn = FactorChangeMonitor.isBluetoothStateOn();
                        if (isBluetoothOn && this.mBleSuperBroadcastManager != null) {
                            this.mBleSuperBroadcastManager.startBroadcastMsg(type, curSeq, wholeData, wholeData.length, 1500);
                            new ReportConstructErrorType().reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_BLE_BROADCAST.getEventCode(), "", curSeq);
                        }
                    } else {
                        LogUtil.e("DeviceMonitorService", "selfFindingMonitor is null: bindRemoteServiceByBroadcastInner");
                    }
                    // Also reached when selfFindingMonitor is null, so a return of 0 does not
                    // prove that any broadcast was sent.
                    return 0;
                }
            }
            LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData failed");
            new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
            return -3;
        }
        LogUtil.i("DeviceMonitorService", new String[]{"bindRemoteServiceByBroadcast: get key error"});
        new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
        return -3;
    }

    /**
     * Checks run in a fixed order and the first failure wins: -2 for the broadcast status check,
     * -6 when neither Bluetooth nor Wi-Fi is available, and -7 when the refreshed user id is 0. A
     * result of 0 means all checks passed.
     */
    private int broadcastCommonJudge(String appName, SuperBroadcastType type) {
        if (!this.judgeBroadcastStatus(appName, type)) {
            LogUtil.e("DeviceMonitorService", "judgeBroadcastStatus: false");
            return -2;
        }
        if (!FactorChangeMonitor.isBluetoothStateOn() && !FactorChangeMonitor.isWifiNetworkConnected()) {
            LogUtil.e("DeviceMonitorService", "No broadcast channel available");
            return -6;
        }
        this.updateCurUserID();
        if (this.curUserID == 0) {
            return -7;
        }
        return 0;
    }

    // Valid data ends with the marker byte 100.
    private boolean checkDataAvailable(byte[] data) {
        // Null or empty input never counts as valid.
        if (data == null || data.length <= 0) {
            return false;
        }
        return data[data.length - 1] == 100;
    }

    private boolean checkHandlerPostCondition() {
        Thread deviceMonitorThread = this.deviceMonitorThread;
        // Posting requires both a live worker thread and monitoring enabled; the thread check is
        // done first.
        if (deviceMonitorThread != null && deviceMonitorThread.isAlive()) {
            if (!this.isMonitorEnableFlag) {
                LogUtil.i("DeviceMonitorService", new String[]{"monitor flag is no enable,can not action"});
                return false;
            }
            return true;
        }
        LogUtil.e("DeviceMonitorService", "thread dead: " + deviceMonitorThread + ", handler: " + this.handler);
        return false;
    }

    /**
     * Only callers with a uid from 0 to 9999 pass, the range Android reserves for system
     * processes; 2000, the shell uid, is refused even though it falls inside that range.
     */
    private boolean checkUid() {
        int uid = Binder.getCallingUid();
        if (uid <= -1 || uid >= Process.FIRST_APPLICATION_UID || uid == 2000) {
            return false;
        }
        return true;
    }

    private String createSuperBroadcastJson(
            byte[] data, byte seqNum, SuperBroadcastType type) {
        // An empty string signals failure, both for missing data and for a JSON error.
        if (data == null || data.length == 0) {
            LogUtil.e("DeviceMonitorService", "createSuperBroadcastJson error: args invalid");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        CommonUtils.getShortDeviceId(CommonUtils.getLocalDeviceId());
        String base64Data = Base64.getEncoder().encodeToString(data);
        try {
            // The byte is widened to a signed int, so sequence numbers of 128 and above appear as
            // negative values in the JSON.
            jsonData.put("SEQ", seqNum);
            jsonData.put("TYPE", type.toByte());
            jsonData.put("DATA", base64Data);
        } catch (JSONException e) {
            LogUtil.e("DeviceMonitorService", ExceptionFormatter.format(e, new StringBuilder("createSuperBroadcastJson:")));
            return "";
        }
        return jsonData.toString();
    }

    private ServiceConnection createNearbyServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LogUtil.i("DeviceMonitorService", new String[]{className + " service connected"});

                // Only the data bus connection initialises the message middleware. The device info
                // operation is handed to MsgSender after MessageManager has been set up.
                if ("com.hihonor.hwddmp.servicebus.DataBusService".equals(className.getClassName())) {
                    LogUtil.i("DeviceMonitorService", new String[]{"init Message Middleware"});
                    MessageManager.getInstance().init(DeviceMonitorService.this.context);
                    DeviceMonitorService.this.mDeviceInfoOperation = DeviceMonitorService.this.deviceRepo.getDeviceInfoOperation();
                    MsgSender.getInstance().setDeviceInfoOperation(DeviceMonitorService.this.mDeviceInfoOperation);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                LogUtil.i("DeviceMonitorService", new String[]{className + " service disconnected"});
            }
        };
    }

    private void clearBitTypeAndSetOffLine(int discoveryType) {
        LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatInt("clearBitTypeAndSetOffLine, bitType: ",
                discoveryType)});
        this.deviceRepo.removeSpecificDevice();
        int btStatus = BluetoothAdapter.getDefaultAdapter().getState();
        // The value 12 is BluetoothAdapter.STATE_ON. The whole peripheral map is dropped only when
        // both Wi-Fi and Bluetooth are unavailable. discoveryType is used only for logging.
        if (!FactorChangeMonitor.isWifiNetworkConnected() &&
                btStatus != BLE_ENABLED_FLAG) {
            LogUtil.i("DeviceMonitorService", new String[]{"set all device offline"});
            this.deviceRepo.removePeripheralMap();
        }
    }

    private void clearBtDevice(String mac) {
        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.appendSecureMac(mac, new StringBuilder("clear bt device mac : "))});

        List<DeviceInfo> btDeviceList = this.deviceRepo.getAllDeviceIdByType(3);
        for (DeviceInfo deviceInfo : btDeviceList) {
            if (deviceInfo.getBrMac().equals(mac)) {
                clearBrDeviceInfo(deviceInfo);
            }
        }
    }

    private void clearBrDeviceInfo(DeviceInfo deviceInfo) {
        boolean isBleNetworkFlag = deviceInfo.hasDiscoveryType(2);
        boolean isWlanNetworkFlag = deviceInfo.hasDiscoveryType(1);
        boolean isBrNetworkFlag = deviceInfo.hasDiscoveryType(3);
        // The three flags must be read before the BR type is cleared below, since clearing changes
        // the bitset. "Old device" here means BR was the only way it was found. For example, a
        // device seen over BLE and BR only gets a change notice, not an offline.
        boolean isOldDeviceFlag = (!isBleNetworkFlag && !isWlanNetworkFlag);
        this.deviceRepo.clearDiscoveryTypeAndNotifyLinkDown(deviceInfo, 3);
        clearDeviceInfoAndPostChange(deviceInfo, isOldDeviceFlag, isBrNetworkFlag);
    }

    private void clearBleDeviceInfo(DeviceInfo deviceInfo) {
        boolean isBleNetworkFlag = deviceInfo.hasDiscoveryType(2);
        boolean isWlanNetworkFlag = deviceInfo.hasDiscoveryType(1);
        boolean isBrNetworkFlag = deviceInfo.hasDiscoveryType(3);
        // Same pattern as the BR case: BLE is treated as the only discovery path when neither
        // Wi-Fi nor BR is set. Both flags are captured before the type is cleared.
        boolean isOldDeviceFlag = (!isWlanNetworkFlag && !isBrNetworkFlag);
        this.deviceRepo.clearDiscoveryTypeAndNotifyLinkDown(deviceInfo, 2);
        clearDeviceInfoAndPostChange(deviceInfo, isOldDeviceFlag, isBleNetworkFlag);
    }

    private void clearWifiDeviceInfo(DeviceInfo deviceInfo, long seq) {
        // Bail out before touching any bits if the sequence number no longer matches the stored
        // info, so a stale disconnect cannot take down a newer session.
        if (!this.deviceRepo.isDeviceInfoValid(deviceInfo, seq)) {
            LogUtil.e("DeviceMonitorService", "invalid info, can not set device offline");
            return;
        }
        String deviceId = deviceInfo.getDeviceId();
        boolean isBleNetworkFlag = deviceInfo.hasDiscoveryType(2);
        boolean isWlanNetworkFlag = deviceInfo.hasDiscoveryType(1);
        boolean isBrNetworkFlag = deviceInfo.hasDiscoveryType(3);
        boolean isOldDeviceFlag = (!isBleNetworkFlag && !isBrNetworkFlag);
        this.deviceRepo.clearDiscoveryTypeAndNotifyLinkDown(deviceInfo, 1);
        if (isOldDeviceFlag) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(deviceId,
                    new StringBuilder("onDisconnected, set device offline: "))});
            this.deviceRepo.setDeviceOffline(deviceId, seq, true, true);
        } else if (isWlanNetworkFlag) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(deviceId,
                    new StringBuilder("onDisconnected clear wifi type, postDeviceInfoChanged, "))});
            this.deviceRepo.postDeviceInfoChanged(deviceId, 2);
            boolean v1Flag = false;
            // Evaluated after the Wi-Fi bit has been cleared, so hasAnyDiscoveryType reflects the
            // remaining types.
            if (DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo) && !deviceInfo.hasAnyDiscoveryType()) {
                v1Flag = true;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"onDisconnected for wifi, is v0: " +
                    DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo) + ", id: " +
                    DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", type: " +
                    deviceInfo.getDiscoveryTypeBitSet() + ", v1Flag:" + v1Flag});
            this.deviceRepo.postOfflineForWifi(deviceId, true, v1Flag, true, seq);
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(deviceId,
                    new StringBuilder("onDisconnected clearWifiDeviceInfo, wifiFlag already false"))});
        }
    }

    private void clearWifiInfo(DeviceInfo deviceInfo, PublishInfo publishInfo) {
        if (deviceInfo == null || publishInfo == null) {
            LogUtil.e("DeviceMonitorService", "clearWifiInfo para null");
            return;
        }
        LogUtil.i("DeviceMonitorService",
                new String[]{"clearWifiInfo for deviceId: " +
                        DeviceInfoUtils.toFrontHalfStrForPrint(deviceInfo.getDeviceId())});
        if (deviceInfo.hasDiscoveryType(1)) {
            LogUtil.i("DeviceMonitorService", new String[]{"clear wifi discovery type"});
            this.deviceRepo.clearDiscoveryTypeAndNotifyLinkDown(deviceInfo, 1);
            this.deviceRepo.postDeviceInfoChanged(deviceInfo.getDeviceId(), 2);
            if (!deviceInfo.hasDiscoveryType(2)) {
                LogUtil.i("DeviceMonitorService", new String[]{"device has not verified by ble, set offline"});
                // Without a BLE verification, the device is taken offline by its published IP.
                // Otherwise only a partial Wi-Fi offline is posted.
                this.deviceRepo.setDeviceOffline(publishInfo.getIp(), true, true);
            } else {
                boolean v1Flag = false;
                if (DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo) &&
                        !deviceInfo.hasAnyDiscoveryType()) {
                    v1Flag = true;
                }
                LogUtil.i("DeviceMonitorService", new String[]{"device has verified by ble, set offline partial, softbusver: " +
                        deviceInfo.getSoftbusVersion() + ", type: " +
                        deviceInfo.getDiscoveryTypeBitSet() + ",v1Flag:" + v1Flag});
                this.deviceRepo.postOfflineForWifi(publishInfo.getIp(), true, v1Flag, false, 0L);
            }
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{"clear wifi discovery type, but no wifi type"});
        }
    }

    private void clearDeviceInfoAndPostChange(DeviceInfo deviceInfo,
                                              boolean isOldDeviceFlag, boolean isClearedTypeFlag) {
        String deviceId = deviceInfo.getDeviceId();
        // An old device goes fully offline, and v1Flag only chooses the third argument. A device
        // that still has other types gets a change notice only if the cleared type had actually
        // been set; otherwise nothing is posted.
        if (isOldDeviceFlag) {
            boolean v1Flag = this.deviceRepo.isNeedPostOfflineForV1(deviceInfo);

            LogUtil.i("DeviceMonitorService", new String[]{"onDisconnected, clearDeviceInfoAndPostChange, set device offline: " +
                    DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", v1 flag: " + v1Flag});
            if (v1Flag) {
                this.deviceRepo.setDeviceOffline(deviceId, false, true);
            } else {
                this.deviceRepo.setDeviceOffline(deviceId, false, false);
            }
            // Devices on the only-WLAN-listener version are additionally removed from the profile
            // once they go offline.
            if (DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo)) {
                LogUtil.i("DeviceMonitorService", new String[]{"clearDeviceInfoAndPostChange: " +
                        CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceUdid())});
                this.deviceRepo.deleteFromProfile(deviceInfo);
            }
        } else if (isClearedTypeFlag) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(deviceId,
                    new StringBuilder("onDisconnected clear type, postDeviceInfoChanged"))});
            this.deviceRepo.postDeviceInfoChanged(deviceId, 2);
        }
    }

    private void clearBleInfo() {
        LogUtil.i("DeviceMonitorService", new String[]{"clearBleInfo"});
        this.localDeviceInfo.setCapability(0, false);
        this.localDeviceInfo.setCapability(1, false);
        this.deviceRepo.clearDeviceInfoBitType(false, true);
    }

    private void clearDeviceRepo() {
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Clear device repo"});
        AuthManager mAuthManager = this.mAuthManager;
        if (mAuthManager != null) {
            // The auth manager must be cleaned first, because its device lists are read from the
            // repository that removeAllDevice empties right after.
            mAuthManager.cleanWifiDevice(this.deviceRepo.getAllDeviceIdByType(1));
            this.mAuthManager.cleanBtDevice(this.deviceRepo.getAllDeviceIdByType(2));
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "mAuthManager is null");
        }
        DeviceRepository deviceRepo = this.deviceRepo;
        if (deviceRepo != null) {
            deviceRepo.removeAllDevice();
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "deviceRepo is null");
        }
    }

    private void closeWifiAuthLink() {
        LogUtil.i("DeviceMonitorService", new String[]{"closeWifiAuthLink: clear publish info"});
        this.mAuthManager.closeWifiAuthLink();
        // Dropped after the link is closed, so nothing afterwards reuses the old publish address.
        this.publishInfo = null;
    }

    private void clearSelfFindingDevices() {
        List<DeviceInfo> deviceInfos = this.deviceRepo.getAllDeviceInfo();
        for (DeviceInfo curDevice : deviceInfos) {
            // Offline devices are skipped. Online devices have each discovery type they still hold
            // torn down separately.
            if (!curDevice.isDeviceOnline()) {
                continue;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding",
                    new String[]{"AccountLogout: Id:" + curDevice.toSecureString()});
            if (curDevice.hasDiscoveryType(1)) {
                LogUtil.i("DeviceMonitorService.SelfFinding",
                        new String[]{"AccountLogout: clear wlan. Id:" + curDevice.toSecureString()});
                // The device's own current sequence number is passed, so the validity check in
                // clearWifiDeviceInfo accepts it.
                clearWifiDeviceInfo(curDevice, curDevice.getSeqNum());
            }
            if (curDevice.hasDiscoveryType(2)) {
                LogUtil.i("DeviceMonitorService.SelfFinding",
                        new String[]{"AccountLogout: clear ble. Id:" + curDevice.toSecureString()});
                String deviceId = curDevice.getDeviceId();
                // BLE-side teardown happens only for devices that support BLE networking. Types 3
                // and then 2 are disconnected with sequence 0.
                if (DeviceConfig.deviceSupportBleNetworking(curDevice)) {
                    AuthManager.getInstance().onDisconnected(deviceId, 3, 0L);
                    AuthManager.getInstance().onDisconnected(deviceId, 2, 0L);
                }
            }
        }
    }

    private void connectP2pST(int connectType, String packageName, int requestId, String deviceId,
                              IConnectCallback callback) {
        DeviceInfo deviceInfo = this.deviceRepo.getDeviceInfo(deviceId).orElse(null);
        // A missing device is reported and the callback fails with code 4 before any connection
        // work starts.
        if (deviceInfo == null) {
            LogUtil.e("DeviceMonitorService", "connectP2pST: deviceInfo = null!");
            reportMulConnEvent(deviceId, packageName, 3,
                    ReportEvent.MultipleConnExcepCode.EMPTY_DEVICEINFO.getErrorCode(), "empty deviceInfo");
            handleConnectFailed(callback, packageName, requestId, deviceId, 4, "error deviceInfo");
            return;
        }
        LogUtil.i("DeviceMonitorService", new String[]{"connectP2pST: packageName = " + packageName
                + " requestId=" + requestId + " deviceId=" + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)
                + " mac=" + CommonUtils.toSecureStringMAC(deviceInfo.getP2pMac())});
        Binder.getCallingPid();
    }

    // Plain layout: app id byte, payload, then the marker byte 100; encrypted with the broadcast key.
    private byte[] createEncryptedBroadcastData(String packageName, byte[] data) {
        if (TextUtils.isEmpty(packageName) || data == null) {
            return null;
        }
        // The cap keeps the plaintext at most 28 bytes: a 26-byte payload plus the app id byte and
        // the marker byte gives 28. An empty payload is accepted here and yields a 2-byte
        // plaintext.
        if (data.length > 26) {
            LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData: to long");
            return null;
        }
        int plainLen = data.length + 1 + 1;
        byte[] plainData = new byte[plainLen];
        byte[] broadcastKey = this.localDeviceInfo.getBroadcastKey();
        // Both builders require a key of exactly 16 bytes and return null otherwise, the same
        // result as a too-long payload or an unknown package.
        if (broadcastKey == null || broadcastKey.length != 16) {
            LogUtil.i("DeviceMonitorService", new String[]{"createEncryptedBroadcastData:get key error"});
            return null;
        }
        int appId = SuperAppManager.getInstance().getAppIdByPkgName(packageName);
        if (appId == -1) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatText("can not find this app:", packageName)});
            return null;
        }
        // Only the low 8 bits of the app id are kept, so ids that differ by a multiple of 256
        // produce the same byte.
        plainData[0] = (byte) (appId & 0xff);
        plainData[plainLen - 1] = 100;
        System.arraycopy(data, 0, plainData, 1, data.length);
        return EncryptOFB.encryptMessage(plainData, broadcastKey);
    }

    // Plain layout: payload, then the marker byte 100; encrypted with the broadcast key.
    private byte[] createEncryptedConnectionModuleData(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // One byte larger than the app-broadcast cap because there is no app id byte: a 27-byte
        // payload plus the marker byte gives the same 28-byte maximum. Unlike the app variant, an
        // empty payload is rejected.
        if (data.length > 27) {
            LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData: to long");
            return null;
        }
        int plainLen = data.length + 1;
        byte[] plainData = new byte[plainLen];
        byte[] broadcastKey = this.localDeviceInfo.getBroadcastKey();
        if (broadcastKey == null || broadcastKey.length != 16) {
            LogUtil.i("DeviceMonitorService", new String[]{"createEncryptedBroadcastData:get key error"});
            return null;
        }
        plainData[plainLen - 1] = 100;
        System.arraycopy(data, 0, plainData, 0, data.length);
        return EncryptOFB.encryptMessage(plainData, broadcastKey);
    }

    private void deviceMonitorEnableInternal(boolean isMonitorEnableFlag) {
        LogUtil.i("DeviceMonitorService",
                new String[]{CommonHelpers.concatFlag("deviceMonitorEnableInternal: isMonitorEnableFlag ", isMonitorEnableFlag)});
        if (this.isMonitorEnableFlag == isMonitorEnableFlag) {
            LogUtil.i("DeviceMonitorService", new String[]{"monitor flag has no change."});
            return;
        }
        // A non-primary user is refused before the flag is stored, so a later call with the same
        // value is not swallowed by the no-change check above.
        if (SystemUtils.myUserId() != SystemUtils.getSystemUserFeild()) {
            LogUtil.e("DeviceMonitorService", "No Primary User can't enable monitoring ");
            return;
        }
        this.isMonitorEnableFlag = isMonitorEnableFlag;
        if (isMonitorEnableFlag) {
            // Keep-alive and the factor listener are registered before the thread check, so they
            // stay registered even when that check returns early.
            startPowerKitKeepAlive();
            FactorChangeMonitor.setFactorChangePro(this.context, this.factorChangeProc);
            MonitorStrategy mMonitorStrategy = this.mMonitorStrategy;
            if (mMonitorStrategy != null) {
                mMonitorStrategy.initConditions();
            }
            Thread deviceMonitorThread = this.deviceMonitorThread;
            if (deviceMonitorThread == null || !deviceMonitorThread.isAlive()) {
                LogUtil.e("DeviceMonitorService",
                        "deviceMonitorEnable thread dead: " + this.deviceMonitorThread + ", handler: " + this.handler);
                return;
            }
            // The Wi-Fi auth link is posted before the monitor-switch check, so it is opened even
            // when the switches are off.
            if (FactorChangeMonitor.isWifiNetworkConnected()) {
                postWifiAuthLink(true);
            }
            if (!FactorChangeMonitor.isAllMonitorSwitchOn()) {
                LogUtil.e("DeviceMonitorService", "Monitor switch is off");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"deviceMonitorEnableInternal: post run"});
            this.handler.post(this.monitorInternalRunnable);
        } else {
            FactorChangeMonitor.setFactorChangePro(this.context, null);
            Thread deviceMonitorThread = this.deviceMonitorThread;
            if (deviceMonitorThread == null || !deviceMonitorThread.isAlive()) {
                LogUtil.e("DeviceMonitorService",
                        "deviceMonitorEnable thread dead: " + this.deviceMonitorThread + ", handler: " + this.handler);
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"deviceMonitorEnableInternal: post run"});
            // Posted while the flag is already false, so the runnable runs the disable path.
            // Keep-alive is stopped only afterwards.
            this.handler.post(this.monitorInternalRunnable);
            DeviceMonitorPowerKit mDeviceMonitorPowerKit = this.mDeviceMonitorPowerKit;
            if (mDeviceMonitorPowerKit != null) {
                mDeviceMonitorPowerKit.stopKeepAlive(this);
                this.mDeviceMonitorPowerKit.unRegisterMaintenanceTime(this);
            } else {
                LogUtil.e("DeviceMonitorService", "mDeviceMonitorPowerKit is null");
            }
        }
    }

    /**
     * Removes a node from whichever discovery paths the offline type names. WLAN or BOTH clears
     * WLAN info only if the device was found over discovery type 1. BLE or BOTH queues event 7
     * only if it was found over discovery type 2. A null id is rejected. Only the first matching
     * device is handled.
     */
    private void doTickoutOfflineNode(String tickOutOfflineNodeID, NodeInfo.OfflineType tickOutOfflineNodeType) {
        if (tickOutOfflineNodeID == null) {
            LogUtil.w("DeviceMonitorService.SelfFinding", "nodeID is null, cannot tickout");
            return;
        }

        LogUtil.i("DeviceMonitorService.SelfFinding",
                new String[]{"Online count is: " + deviceRepo.getOnlineDeviceCount()
                        + ", Trusted Online count is: " + deviceRepo.getAccountTrustedOnlineDeviceCount()});
        for (DeviceInfo deviceInfo : deviceRepo.getAllDeviceInfo()) {
            if (CommonUtils.isSameDevice(deviceInfo.getDeviceUdid(), tickOutOfflineNodeID)) {
                if ((tickOutOfflineNodeType == NodeInfo.OfflineType.BOTH || tickOutOfflineNodeType == NodeInfo.OfflineType.WLAN)
                        && deviceInfo.hasDiscoveryType(1)) {
                    clearWifiDeviceInfo(deviceInfo, deviceInfo.getSeqNum());
                    LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Offline node is wlan found, ticked out. Id:"
                            + tickOutOfflineNodeID + deviceInfo.toSecureString()});
                }
                if ((tickOutOfflineNodeType == NodeInfo.OfflineType.BOTH || tickOutOfflineNodeType == NodeInfo.OfflineType.BLE)
                        && deviceInfo.hasDiscoveryType(2)) {
                    // This is posted, not run inline, so the count logged below may still include
                    // this device.
                    handler.post(new LogEventLoopTask(7, deviceInfo));
                    LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Offline node is BLE found, ticked out. Id:"
                            + tickOutOfflineNodeID + deviceInfo.toSecureString()});
                }
                LogUtil.i("DeviceMonitorService.SelfFinding",
                        new String[]{"Online count is: " + deviceRepo.getOnlineDeviceCount()
                                + "Trusted Online count is: " + deviceRepo.getAccountTrustedOnlineDeviceCount()});
                return;
            }
        }
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Node is not in device repo. Id:" + tickOutOfflineNodeID});
    }

    /**
     * Quitting drops any messages still queued on each looper. The handler fields are not cleared
     * and keep pointing at the dead loopers until initHandler creates new threads.
     */
    private void freeHandler() {
        if (this.deviceMonitorThread != null) {
            this.deviceMonitorThread.quit();
            this.deviceMonitorThread = null;
            LogUtil.i("DeviceMonitorService",
                    new String[]{"quit monitor thread, thread: " + this.deviceMonitorThread + ", handler: " + handler});
        } else {
            LogUtil.e("DeviceMonitorService",
                    "free monitor thread null, thread: " + this.deviceMonitorThread + ", handler: " + handler);
        }
        if (this.deviceOnlineThread != null) {
            this.deviceOnlineThread.quit();
            this.deviceOnlineThread = null;
            LogUtil.i("DeviceMonitorService",
                    new String[]{"quit online thread, thread: " + this.deviceOnlineThread + ", handler: " + handlerOnline});
        } else {
            LogUtil.e("DeviceMonitorService",
                    "free online thread null, thread: " + this.deviceOnlineThread + ", handler: " + handlerOnline);
        }
    }

    /**
     * Returns the first repo entry that isSameDevice matches, or empty if none match.
     */
    private Optional<DeviceInfo> getDeviceInfoByUdidHash(String udidHash) {
        for (DeviceInfo deviceInfo : this.deviceRepo.getAllDeviceInfo()) {
            if (CommonUtils.isSameDevice(deviceInfo.getDeviceUdid(), udidHash)) {
                return Optional.of(deviceInfo);
            }
        }
        return Optional.empty();
    }

    // Polls for an IPv4 address, waiting one second between attempts, and gives up after the fifth retry.
    private static String getDeviceIp() {
        int count = 0;
        while (true) {
            LogUtil.i("DeviceMonitorService",
                    new String[]{"monitor try to get ip, count: " + count});
            String deviceIp = DeviceInfoUtils.getIpv4();
            // Counts 0 through 5 give six calls to getIpv4 and at most five 1000 ms sleeps. That
            // blocks the caller for about 5 s, after which the empty string is returned.
            if (!"".equals(deviceIp) || count >= RETRY_TIMES) {
                return deviceIp;
            }
            try {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"monitor sleep: 1000ms"});
                Thread.sleep(RETRY_SLEEP_TIME);
            } catch (InterruptedException e) {
                // The interrupt is only logged. Retrying continues and the thread's interrupt
                // status is not restored.
                LogUtil.e("DeviceMonitorService", "sleep blocked");
            }
            count++;
        }
    }

    /**
     * A null callback is logged and ignored. A RemoteException from the client is only logged.
     */
    private void handleBindNetwork(IConnectCallback connCb, Network network) {
        LogUtil.i("DeviceMonitorService", new String[]{"handleBindNetwork: " + "network=" + network});
        if (connCb == null) {
            LogUtil.e("DeviceMonitorService", "handleBindNetwork: cb = null!");
            return;
        }
        try {
            connCb.onNetworkBinded(network);
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService",
                    "handleDisconnected: " + "Exception: " + e.getMessage());
        }
    }

    private void handleConnectFailed(IConnectCallback connCb, int requestId, String reason) {
        LogUtil.e("DeviceMonitorService", "handleConnectFailed: " + "requestId=" + requestId + " reason=" + reason);
        if (connCb == null) {
            LogUtil.e("DeviceMonitorService", "handleConnectFailed: cb = null!");
            return;
        }
        try {
            connCb.onConnectFailed(requestId, reason);
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService",
                    "handleConnectFailed: " + "Exception: " + e.getMessage());
        }
    }

    /**
     * deviceConnectInfo must be non-null, since it is marked with result 1 before being recorded.
     * The SuperAppManager message (what 0, with deviceUuid and pkgName) is sent only if the repo
     * knows deviceId.
     */
    private void handleConnected(IConnectCallback connCb, String packageName, int requestId, String deviceId, DeviceConnectInfo deviceConnectInfo) {
        LogUtil.d("DeviceMonitorService", "handleConnected: " + "enter. packageName=" + packageName + " requestId=" + requestId);
        if (connCb == null) {
            LogUtil.e("DeviceMonitorService", "handleConnected: cb = null!");
            return;
        }
        DeviceInfo deviceInfo = this.deviceRepo.getDeviceInfo(deviceId).orElse(null);
        if (deviceInfo != null) {
            Handler mHandler = SuperAppManager.getInstance().getHandler();
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("deviceUuid", deviceInfo.getDeviceId());
            bundle.putString("pkgName", packageName);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
        try {
            deviceConnectInfo.setConnectResult(1);
            boolean isHandled = handleDevicesConnect(connCb, packageName, requestId, deviceId, deviceConnectInfo);
            // When no pending task matches package and request id, the client is told the connect
            // failed.
            if (!isHandled) {
                connCb.onConnectFailed(requestId, "packageName or requestID not found");
            }
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService",
                    "handleConnected: Exception: " + e.getMessage());
        }
    }

    /**
     * Returns false if the package or request id has no pending task. Once every device of a task
     * has reported, the task is removed first and then its results go to the client. A package
     * entry stays in connectTaskList even after its last task is removed.
     */
    private boolean handleDevicesConnect(IConnectCallback connCb, String packageName, int requestId, String deviceId, DeviceConnectInfo deviceConnectInfo) {
        Map<Integer, ConnectTaskInfo> taskMap = this.connectTaskList.get(packageName);
        if (taskMap == null) {
            LogUtil.e("DeviceMonitorService",
                    "handleDevicesConnect: " + "packageName=" + packageName + " not found in connectTaskList");
            return false;
        }
        ConnectTaskInfo taskInfo = taskMap.get(requestId);
        if (taskInfo == null) {
            LogUtil.e("DeviceMonitorService",
                    "handleDevicesConnect: " + packageName + " reqId=" + requestId + " not found in TaskList");
            return false;
        }
        taskInfo.addConnectResult(deviceId, deviceConnectInfo);
        if (taskInfo.isConnectTaskFinished()) {
            LogUtil.d("DeviceMonitorService", "handleDevicesConnected: " + "ConnectTaskFinished." + packageName + " requestId=" + requestId);
            // The result list is taken before removing the task, so it is still available for the
            // callback below.
            List<ConnectResult> result = taskInfo.getConnectResultList();
            taskMap.remove(requestId);
            this.connectTaskList.put(packageName, taskMap);
            try {
                connCb.onConnectResults(requestId, result);
            } catch (RemoteException e) {
                LogUtil.e("DeviceMonitorService",
                        "handleDevicesConnected:Exception:" + e.getMessage() + " " + packageName + " reqId=" + requestId);
            }
        } else {
            LogUtil.d("DeviceMonitorService", "handleDevicesConnected: " + "restore new ConnectInfo." + packageName + " reqId=" + requestId);
            taskMap.put(requestId, taskInfo);
            this.connectTaskList.put(packageName, taskMap);
        }
        return true;
    }

    private void handleDisconnected(IConnectCallback connCb, int requestId, String reason) {
        LogUtil.e("DeviceMonitorService", "handleDisconnected: " + "requestId=" + requestId + " reason=" + reason);
        if (connCb == null) {
            LogUtil.e("DeviceMonitorService", "handleDisconnected: cb = null!");
            return;
        }
        try {
            connCb.onDisconnected(requestId, reason);
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService",
                    "handleDisconnected: " + "Exception: " + e.getMessage());
        }
    }

    /**
     * Runs only once per service instance. If getInstance returns null, the field stays null and a
     * later call tries again.
     */
    private void initBleBroadcastManager() {
        LogUtil.i("DeviceMonitorService", new String[]{"initBleBroadcastManager"});
        if (this.mBleSuperBroadcastManager == null) {
            this.mBleSuperBroadcastManager = BleSuperBroadcastManager.getInstance();
            if (this.mBleSuperBroadcastManager != null) {
                this.mBleSuperBroadcastManager.init(this.context, this.bleSuperBroadcastListener);
                this.mBleSuperBroadcastManager.broadcastScanEnable(true);
                LogUtil.i("DeviceMonitorService", new String[]{"BleSuperBroadcastManager Enable"});
            }
        }
    }

    /**
     * Both threads share the same name; only the field each is stored in tells them apart. Calling
     * again while a thread exists keeps the old thread and handler.
     */
    private void initHandler() {
        if (this.deviceMonitorThread == null) {
            this.deviceMonitorThread = new HandlerThread("DeviceMonitorService");
            this.deviceMonitorThread.start();
            handler = new Handler(this.deviceMonitorThread.getLooper());
            LogUtil.i("DeviceMonitorService",
                    new String[]{"init new monitor thread, thread: " + this.deviceMonitorThread + ", handler: " + handler});
        } else {
            LogUtil.e("DeviceMonitorService",
                    "init monitor thread not null, thread: " + this.deviceMonitorThread + ", handler: " + handler);
        }
        if (this.deviceOnlineThread == null) {
            this.deviceOnlineThread = new HandlerThread("DeviceMonitorService");
            this.deviceOnlineThread.start();
            this.handlerOnline = new Handler(this.deviceOnlineThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    LogUtil.i("DeviceMonitorService", new String[]{"handle message " + msg.what});
                    // 1001 means a network id change was not confirmed in time. The change is then
                    // applied: offline is announced, the local id is refreshed and the repo is
                    // updated.
                    if (msg.what == MSG_NETWORK_ID_CHANGE) {
                        LogUtil.i("DeviceMonitorService", new String[]{"network id changed msg timeout,notify changed"});
                        NetworkId.informOffline();
                        DeviceInfo.onNetworkIdChanged(DeviceMonitorService.this.getApplicationContext());
                        DeviceMonitorService.this.deviceRepo.onNodeIdChanged();
                    }
                    return true;
                }
            });
            LogUtil.i("DeviceMonitorService", new String[]{"init new online thread, thread: " + this.deviceOnlineThread + ", handler: " + this.handlerOnline});
        } else {
            LogUtil.e("DeviceMonitorService", "init online thread not null, thread: " + this.deviceOnlineThread + ", handler: " + this.handlerOnline);
        }
    }

    /**
     * initHandler must run first, because this uses both handler and handlerOnline.
     * getLocalInstance must not return null, since GlobalSeq.init dereferences it unguarded.
     */
    private void initLocalDeviceInfo() {
        this.localDeviceInfo = DeviceInfo.getLocalInstance(getApplicationContext());
        // Posted to the monitor thread, so account id and distributed-switch state may be set
        // after this method returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DeviceMonitorService.this.localDeviceInfo != null && DeviceMonitorService.this.localDeviceInfo.getLocalConn() != null) {
                    DeviceMonitorService.this.localDeviceInfo.getLocalConn().retrieveAll(false);
                    DeviceMonitorService.this.localDeviceInfo.setAccountId(HwIdHandler.getCurUserId(false));
                    DeviceMonitorService.this.localDeviceInfo.setDistributedSwitchOn(FactorChangeMonitor.isDistributeSwitchOn());
                }
            }
        });
        GlobalSeq.init(this.localDeviceInfo.getDeviceId());
        if (this.handlerOnline != null) {
            this.deviceRepo = new DeviceRepository(getApplicationContext(), this.localDeviceInfo, this.handlerOnline);
        } else {
            LogUtil.e("DeviceMonitorService", "ERROR: HandlerOnline is null");
        }
    }

    /**
     * Skipped entirely off the own system. The flags stop repeated calls from registering the
     * receivers twice.
     */
    private void initSelfFinding() {
        if (!SystemUtils.isOwnSystem()) {
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Out device permission, do not init selffinding"});
            return;
        }
        if (!this.isAlarmRvRegistered) {
            BroadCastReceiverForAlarmTimeout localBroadcastReceiver = new BroadCastReceiverForAlarmTimeout();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("DeviceMonitorService.SelfFinding.AlarmTimeOut");
            // Only senders holding the self-finding permission can deliver the alarm timeout
            // broadcast.
            getApplicationContext().registerReceiver(localBroadcastReceiver, intentFilter,
                    "com.hihonor.hwddmp.service.permission.ALARM_RECEIVER_PERMISSION_SELF_FINDING", null);
            this.isAlarmRvRegistered = true;
        }
        if (!this.isCapabilityBrRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            getApplicationContext().registerReceiver(new BroadcastReceiverForCapabilityChanged(), intentFilter);
            this.isCapabilityBrRegistered = true;
        }
        if (this.selfFindingMonitor == null) {
            LogUtil.d("DeviceMonitorService.SelfFinding", "self finding monitor is null, and init it");
            this.selfFindingMonitor = new SelfFindingMonitor();
        }
        // The switch flag is read and the monitor updated under one lock, so a concurrent switch
        // change cannot interleave between them.
        synchronized (this.stSwitchLock) {
            this.swSwitchEnabledFlag = isAgreedByUser();
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Is ST switch enable: " + this.swSwitchEnabledFlag});
            updateSelfFindingMonitor();
        }
    }

    /**
     * Side effect: the result is also written to localDeviceInfo. A TV is always treated as
     * agreed. Otherwise the setting must equal 1; a missing setting reads as 0, meaning not
     * agreed.
     */
    private boolean isAgreedByUser() {
        boolean isEnable = false;
        if (DeviceInfoUtils.getHiPlayDeviceType() == DeviceInfoUtils.DeviceTypeEnum.TV) {
            LogUtil.i("DeviceMonitorService", new String[]{"Self is TV, set STSwitch is enable by default"});
            this.localDeviceInfo.setSelfFinding(true);
            return true;
        } else if (Settings.System.getInt(this.context.getContentResolver(), "super_device_agree_state", 0) == 1) {
            isEnable = true;
        }
        this.localDeviceInfo.setSelfFinding(isEnable);
        return isEnable;
    }

    /**
     * Looks the device up by the publish info's IP. If the device is not account-trusted and an ID
     * is logged in, verification starts and true is returned without checking online state. An
     * online WLAN device passes if skipVerify is set or verification succeeds. A failed
     * verification clears its WLAN info and marks it offline. Unknown devices return false.
     */
    private boolean isDeviceVerified(PublishInfo pubInfo, boolean skipVerify) {
        DeviceInfo di = this.deviceRepo.getDeviceInfo(pubInfo.getIp()).orElse(null);
        if (di != null) {
            boolean hwIdLogin = HwIdHandler.isHwIdLogin();
            boolean isDeviceTrustedAccount = di.isGroupTypeTrusted(1);
            LogUtil.i("DeviceMonitorService", new String[]{"device trust account flag: " + isDeviceTrustedAccount + ", Honor ID login flag: " + hwIdLogin});
            if (!isDeviceTrustedAccount && hwIdLogin) {
                LogUtil.d("DeviceMonitorService", "device verify account group");
                this.mAuthManager.startVerifyDeviceProgress(pubInfo, false);
                return true;
            }
        }
        if (di != null && di.isDeviceOnline() && di.hasDiscoveryType(1)) {
            if (skipVerify || this.mAuthManager.verifyOnlineWifiDevice(di)) {
                processSelfFindingDevice(pubInfo);
                return true;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"wlanDeviceFound, device verify error"});
            clearWifiInfo(di, pubInfo);
            this.mAuthManager.setWifiDeviceOffline(pubInfo);
        }
        return false;
    }

    private boolean isHwDDMPSwitchOn() {
        // A missing key counts as 0 users, so the switch reads as off.
        return this.prefs.getInt("enableUserNum", 0) > 0;
    }

    /**
     * Checks run in order: own process, whitelisted calling uid, bind permission (0 is
     * PERMISSION_GRANTED), then checkUid. Call this on a binder thread; outside an IPC the calling
     * uid is this process's own.
     */
    private boolean isInterfacePermissionCheckOk() {
        if (SystemUtils.isSelfProcess()) {
            LogUtil.i("DeviceMonitorService", new String[]{"myself process"});
            return true;
        } else if (CommonUtils.isPackageInWhiteList(this.context, Binder.getCallingUid())) {
            LogUtil.i("DeviceMonitorService", new String[]{"granted white list"});
            return true;
        } else {
            return checkCallingPermission("com.hihonor.hwddmp.servicebus.BIND_SERVICE") == PackageManager.PERMISSION_GRANTED || checkUid();
        }
    }

    /**
     * Locked on the listener set so magicHomePid is not read or reset while listeners change. Off
     * the own system this is always true.
     */
    private boolean isMagicHomeExisted() {
        synchronized (this.mMLinkListenerSets) {
            if (!SystemUtils.isOwnSystem()) {
                LogUtil.i("DeviceMonitorService", new String[]{"out device"});
                return true;
            }
            ActivityManager mgr = (ActivityManager)getSystemService("activity");
            if (mgr == null) {
                LogUtil.e("DeviceMonitorService", "ActivityManager null");
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> list = mgr.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Three conditions must all hold: the remembered pid, one of two process names and
                // a whitelisted uid.
                if (info.pid == this.magicHomePid
                        && ("com.hihonor.magichome".equals(info.processName) || "com.hihonor.communication.demo".equals(info.processName))
                        && CommonUtils.isPackageInWhiteList(this.context, info.uid)) {
                    LogUtil.i("DeviceMonitorService", new String[]{"MagicHome: " + this.magicHomePid + "running: " + info.pid});
                    return true;
                }
                // These process names count as present regardless of pid or whitelist.
                if ("com.hihonor.dmkitdemo".equals(info.processName) ||
                        "com.hihonor.dvkitdemo".equals(info.processName)
                        || "com.wxb.dict".equals(info.processName)
                        || "com.visiontalk.learning".equals(info.processName)) {
                    LogUtil.i("DeviceMonitorService", new String[]{"DMKitDemo"});
                    return true;
                }
            }
            // Reset when no match is running, so later checks fail until a new pid is recorded.
            this.magicHomePid = 0;
            return false;
        }
    }

    /**
     * Same order as isInterfacePermissionCheckOk, but DISTRIBUTED_DATASYNC is also accepted before
     * the bind permission.
     */
    private boolean isPermissionCheckOk() {
        if (SystemUtils.isSelfProcess()) {
            LogUtil.i("DeviceMonitorService", new String[]{"myself process"});
            return true;
        } else if (CommonUtils.isPackageInWhiteList(this.context, Binder.getCallingUid())) {
            LogUtil.i("DeviceMonitorService", new String[]{"granted white list"});
            return true;
        } else if (checkCallingPermission("com.hihonor.permission.DISTRIBUTED_DATASYNC") == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return checkCallingPermission("com.hihonor.hwddmp.servicebus.BIND_SERVICE") == PackageManager.PERMISSION_GRANTED || checkUid();
        }
    }

    /**
     * Refreshes curUserID first. An id of 0 means no account, which yields false.
     */
    private boolean judgeAccount() {
        updateCurUserID();
        return this.curUserID != 0;
    }

    private boolean judgeBroadcastStatus(String packageName, SuperBroadcastType type) {
        // Everything here runs under notifyMap, so queuing a package and notifyAllRequest draining
        // the queue cannot interleave.
        synchronized (notifyMap) {
            // Local copy, so the null check and isBroadcasting act on the same reference.
            BleSuperBroadcastManager mBleSuperBroadcastManager = this.mBleSuperBroadcastManager;
            if (mBleSuperBroadcastManager != null && mBleSuperBroadcastManager.isBroadcasting()) {
                Utils.logi("DeviceMonitorService", "judgeBroadcastStatus: ble is busy!");
                // Only the first queued type per package is kept; a later request from the same
                // package while busy does not replace it.
                if (notifyMap.get(packageName) == null) {
                    notifyMap.put(packageName, type);
                }
                // A false result means the package is queued in notifyMap and gets onEnable later
                // from notifyAllRequest.
                return false;
            }
            // Throttling applies only when CoAP is the sole path, with Bluetooth off and Wi-Fi
            // connected; in every other state the request passes.
            if (!FactorChangeMonitor.isBluetoothStateOn() && FactorChangeMonitor.isWifiNetworkConnected()) {
                Utils.logi("DeviceMonitorService", "judgeBroadcastStatus: only coap working");
                // -1 marks that no CoAP broadcast has gone out yet, so the first one never waits.
                if (lastCoaptime == -1L) {
                    Utils.logi("DeviceMonitorService", "judgeBroadcastStatus: coap first broadcast!");
                    lastCoaptime = System.currentTimeMillis();
                    Message message = Message.obtain();
                    message.what = 3;
                    handlerSelfFinding.sendMessageDelayed(message, COAP_BROADCAST_TIME);
                    return true;
                }
                // CoAP broadcasts are spaced at least 1.5 s apart
                if (System.currentTimeMillis() - lastCoaptime < COAP_BROADCAST_TIME) {
                    Utils.logi("DeviceMonitorService", "judgeBroadcastStatus: coap is busy!");
                    if (notifyMap.get(packageName) == null) {
                        notifyMap.put(packageName, type);
                    }
                    return false;
                }
                // The timestamp is taken only on accepted broadcasts, so rejected attempts do not
                // push the 1.5 s window forward.
                lastCoaptime = System.currentTimeMillis();
                Message message = Message.obtain();
                message.what = 3;
                handlerSelfFinding.sendMessageDelayed(message, COAP_BROADCAST_TIME);
                return true;
            }
            return true;
        }
    }

    private boolean judgeDevAndSeq(byte seq, String udidHash) {
        // The read, the comparison and the update run under seqLock, so two broadcasts from one
        // device cannot both pass against the same old sequence.
        synchronized (seqLock) {
            DeviceInfo info = getDeviceInfoByUdidHash(udidHash).orElse(null);
            if (info != null && info.isDeviceOnline()) {
                byte lastBroadcastSeq = info.getLastBroadcastSeq();
                Utils.logi("DeviceMonitorService",
                        "judgeDevAndSeq:receive seq:" + (int) seq + "last seq:" + (int) lastBroadcastSeq);
                if (!judgeSeq(lastBroadcastSeq, seq)) {
                    return false;
                }
                // The stored sequence only advances when judgeSeq accepts, so a rejected repeat
                // leaves the window where it was.
                deviceRepo.updateLastBroadcastSeq(info.getDeviceUdid(), seq);
                return true;
            }
            Utils.logi("DeviceMonitorService", "judgeDevAndSeq: no device: " + udidHash);
            // A sequence from an unknown or offline device is always rejected and never stored.
            return false;
        }
    }

    private void judgeNetworkIdNeedChange() {
        int onlineDeviceCount = deviceRepo.getOnlineDeviceCount();
        LogUtil.i("DeviceMonitorService",
                new String[]{"notifyNetworkIdNeedChanged:online count is " + onlineDeviceCount});
        // The hasMessages check keeps a pending timeout from being replaced, so the 300000 ms (5
        // minutes) runs from when the count first hit zero.
        if (onlineDeviceCount == 0 && !handlerOnline.hasMessages(MSG_NETWORK_ID_CHANGE)) {
            LogUtil.i("DeviceMonitorService",
                    new String[]{"online count is 0 and msg queue not has timeout msg , send delayed msg"});
            Message message = Message.obtain(handlerOnline, MSG_NETWORK_ID_CHANGE);
            handlerOnline.sendMessageDelayed(message, 300000L);
        }
    }

    // Accepts a newer sequence number, allowing for wrap-around of the one-byte counter
    private boolean judgeSeq(byte lastSeq, byte newSeq) {
        int mask = SEQ_MASK;
        // Masking turns the signed byte into 0..255, so a received byte of -1 compares as 255
        // rather than as a negative number.
        int last = lastSeq & mask;
        int current = newSeq & mask;
        LogUtil.e("DeviceMonitorService", "judgeSeq: last" + last + " now:" + current);
        int ignoreNum = IGNORE_NUM;
        if (last > ignoreNum) {
            return current > last || current < last - ignoreNum;
        }
        return current > last && current < MAX_BYTE - ignoreNum + last;
    }

    private static void disconnectBleNetworkingLinks(DeviceInfo info) {
        String deviceId = info.getDeviceId();
        if (DeviceConfig.deviceSupportBleNetworking(info)) {
            AuthManager.getInstance().onDisconnected(deviceId, 3, 0L);
            AuthManager.getInstance().onDisconnected(deviceId, 2, 0L);
        }
    }

    private static void updateDifferentAccountDb(boolean isOnline, DbOpenHelper helper, DeviceInfo info) {
        if (isOnline) {
            LogUtil.d("DeviceMonitorService", "Insert to database :" + helper.insertToDb(info));
        } else {
            // Going offline removes the row by udid, so the row's udid must match the one used on
            // insert.
            helper.deleteFromDb(info.getDeviceUdid());
        }
    }

    private void monitorPostRun(boolean isStart) {
        // The IP is fetched only when starting with all monitor switches on and Wi-Fi connected;
        // otherwise startMonitor gets an empty string.
        String deviceIp = isStart && FactorChangeMonitor.isAllMonitorSwitchOn() && FactorChangeMonitor.isWifiNetworkConnected()
                ? getDeviceIp() : "";
        // Local info is refreshed before the change notice so listeners read the updated values.
        localDeviceInfo.retrieve(false);
        deviceRepo.notifyDeviceInfoChange(1);
        if (isStart) {
            LogUtil.i("DeviceMonitorService", new String[]{"start monitor"});
            startMonitor(deviceIp);
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{"stop monitor"});
            stopMonitor();
        }
    }

    private void notifyAllRequest() {
        synchronized (lock) {
            if (mCoapMonitor != null) {
                Utils.logi("DeviceMonitorService", "time out reset service data");
                mCoapMonitor.resetServiceData();
            }
        }
        // notifyMap is held while listeners are called, and notifyBroadcastAvailable then locks
        // mBroadcastListenerMap; code taking these two locks in the opposite order could deadlock.
        synchronized (notifyMap) {
            for (String packageName : notifyMap.keySet()) {
                notifyBroadcastAvailable(packageName);
            }
            // Cleared only after every queued package got its notification; a package queued again
            // must wait for the next drain.
            notifyMap.clear();
        }
    }

    private void notifyBroadcastAvailable(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        synchronized (mBroadcastListenerMap) {
            ISuperBroadcastListener listener = mBroadcastListenerMap.get(packageName);
            if (listener != null) {
                try {
                    listener.onEnable();
                } catch (RemoteException e) {
                    Utils.loge("DeviceMonitorService", "RemoteException: " + e.getMessage());
                }
            }
        }
    }

    private void notifyBroadcastReceiveData(String packageName, byte[] data) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        synchronized (mBroadcastListenerMap) {
            ISuperBroadcastListener listener = mBroadcastListenerMap.get(packageName);
            if (listener != null) {
                try {
                    listener.onDataReceived(data);
                } catch (RemoteException e) {
                    Utils.loge("DeviceMonitorService", "RemoteException: " + e.getMessage());
                    new ReportConstructErrorType()
                            .reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.CALLBACK_APP_DATA_ERROR.getErrorCode());
                    // A listener whose data callback throws is dropped, so later data for that
                    // package goes to the missing-listener branch; failures in onEnable do not
                    // drop it.
                    mBroadcastListenerMap.remove(packageName);
                }
            } else {
                // A missing listener is reported with the same error code as a failed callback.
                new ReportConstructErrorType()
                        .reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.CALLBACK_APP_DATA_ERROR.getErrorCode());
                Utils.logi("DeviceMonitorService", "notifyBroadcastReceiveData:listener is null, pkg name is :" + packageName);
            }
        }
    }

    private void notifyDeviceInfoChanged(String deviceId, int changeType) {
        deviceRepo.notifyDeviceInfoChanged(deviceId, changeType);
    }

    private void notifyDeviceOffline(String deviceId, int type) {
        LogUtil.i("DeviceMonitorService",
                new String[]{"notifyDeviceOffline devId:" + CommonUtils.toSecureStringDeviceID(deviceId) + ", type" + type});
        deviceRepo.setDevOffline(deviceId, type);
    }

    private void notifyDeviceRefreshFinished() {
        synchronized (refreshListenerLock) {
            // A failing listener is logged and skipped, so the rest still get
            // onDeviceInfoRefreshFinish.
            for (IDeviceRefreshListener listener : refreshListenerList) {
                try {
                    listener.onDeviceInfoRefreshFinish();
                } catch (RemoteException e) {
                    LogUtil.e("DeviceMonitorService", "onDeviceInfoRefreshFinish RemoteException:" + e.getMessage());
                }
            }
        }
    }

    private void notifySelfFindingMonitor(NodeInfo info) {
        if (info == null) {
            LogUtil.e("DeviceMonitorService.SelfFinding", "nodeInfo is null: notifySelfFindingMonitor");
            return;
        }
        // The field is copied once so a concurrent reset cannot null it between the check and the
        // call.
        SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
        if (selfFindingMonitor != null) {
            selfFindingMonitor.onReceivingNewNodeInfo(info);
            return;
        }
        LogUtil.e("DeviceMonitorService.SelfFinding", "Self finding monitor is null: notifySelfFindingMonitor");
    }

    private void onBLEStateChanged(Intent intent) {
        if (intent == null) {
            LogUtil.e("DeviceMonitorService.SelfFinding", "onBLEStateChanged: intent is null");
            return;
        }
        // A missing state extra defaults to 0 and falls to the invalid-state branch.
        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
        // 12: STATE_ON, 13: STATE_TURNING_OFF
        if (state == BLE_ENABLED_FLAG) {
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"BLE is enabled"});
            // Checking bleMonitorInitialized under selfFindingLock keeps repeated STATE_ON events
            // from starting the BLE monitor twice.
            synchronized (selfFindingLock) {
                if (!bleMonitorInitialized) {
                    LogUtil.i("DeviceMonitorService.SelfFinding",
                            new String[]{"BLE monitor is not ready, initialize it again"});
                    startBleMonitor();
                }
            }
            sendBoadcastOnSwitchStateChanging();
        } else if (state == BLE_DISENABLED_FLAG) {
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"BLE is being disabled"});
            SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
            if (selfFindingMonitor == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
                return;
            }
            selfFindingMonitor.onSelfFindingPathTurnedOff(false);
        } else {
            LogUtil.w("DeviceMonitorService.SelfFinding", "Invalid ble state");
        }
    }

    private void onDevPowerConnected() {
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"On power connected"});
        SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
        if (selfFindingMonitor != null) {
            selfFindingMonitor.onPowerConnected();
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
        }
    }

    private void onDevPowerDisconnected() {
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"On power disconnected"});
        SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
        if (selfFindingMonitor != null) {
            selfFindingMonitor.onPowerDisconnected();
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
        }
    }

    private void onDeviceVerified(DeviceInfo info, int verifyType) {
        LogUtil.i("DeviceMonitorService",
                new String[]{"before onDeviceVerified count: " + deviceRepo.getOnlineDeviceCount() + " hash: "
                + CommonUtils.getShortDeviceId(info.getDeviceUdid()) + " uuid: "
                + CommonUtils.toSecureStringDeviceID(info.getDeviceId()) + " udid: "
                + CommonUtils.toSecureStringDeviceID(info.getDeviceUdid()) + " networkid: "
                + CommonUtils.toSecureStringDeviceID(info.getNetworkId()) + " wifi: " + info.hasDiscoveryType(1)
                + " ble: " + info.hasDiscoveryType(2) + " br: " + info.hasDiscoveryType(3) + " softbusver: "
                + info.getSoftbusVersion() + " superTerminalVersion: " + info.getSuperTerminalVersion() + " T12:"
                + System.nanoTime() + " seq: " + info.getSeqNum() + " accountidhash: "
                + CommonUtils.bytesToHexString(CommonUtils.getShortCurUserIDHashBytes(info.getAccountId()))});
        if (handerSelfFindingTimer != null) {
            LogUtil.d("DeviceMonitorService", "handerSelfFindingTimer: verify finish, type:" + verifyType);
            Message message = Message.obtain();
            message.what = 2;
            // Type 2 keys the timer message by short device id and type 1 by IP; nothing is sent
            // when that value is null.
            if (verifyType == 2) {
                message.obj = CommonUtils.getShortDeviceId(info.getDeviceUdid());
                if (info.getDeviceUdid() != null) {
                    handerSelfFindingTimer.sendMessage(message);
                }
            } else if (verifyType == 1) {
                message.obj = info.getDeviceIp();
                if (info.getDeviceIp() != null) {
                    handerSelfFindingTimer.sendMessage(message);
                }
            } else {
                LogUtil.e("DeviceMonitorService", "wrong verify type:" + verifyType);
            }
        }
        String shortDeviceId = CommonUtils.getShortDeviceId(info.getDeviceUdid());
        LogUtil.i("DeviceMonitorService",
                new String[]{"Verified Check: AccountTrust: " + info.isAccountTrusted() + ", PeerSupportSelfFinding: "
                + info.isSelfFinding() + ", SelfSupportSelfFinding: " + localDeviceInfo.isSelfFinding()
                + ", Is own system:" + SystemUtils.isOwnSystem()});
        if (shortDeviceId != null && localDeviceInfo.isSelfFinding() && SystemUtils.isOwnSystem()) {
            if (verifyType == 2) {
                NodeInfo nodeInfo = new NodeInfo(shortDeviceId, info.getNodeScore(), info.isScreenUnlock(), false, true,
                        info.getSelfFindingTraceID());
                LogUtil.i("DeviceMonitorService", new String[]{"onDeviceVerified add : " + nodeInfo.toString()});
                synchronized (foundDevMapLock) {
                    Map<String, NodeInfo> mBleNodeInfoMap = this.mBleNodeInfoMap;
                    if (mBleNodeInfoMap != null) {
                        mBleNodeInfoMap.put(shortDeviceId, nodeInfo);
                    }
                }
            } else if (verifyType == 1) {
                NodeInfo nodeInfo = new NodeInfo(shortDeviceId, info.getNodeScore(), info.isScreenUnlock(), true, false,
                        info.getSelfFindingTraceID());
                LogUtil.i("DeviceMonitorService", new String[]{"onDeviceVerified add : " + nodeInfo.toString()});
                synchronized (foundDevMapLock) {
                    Map<String, NodeInfo> mWlanNodeInfoMap = this.mWlanNodeInfoMap;
                    if (mWlanNodeInfoMap != null) {
                        mWlanNodeInfoMap.put(shortDeviceId, nodeInfo);
                    }
                }
            } else {
                LogUtil.i("DeviceMonitorService", new String[]{"Verify type is not wlan or ble"});
            }
            // Sent for any verify type that reaches this branch, including types that added no
            // entry to either node map.
            Message message = Message.obtain();
            message.what = 1;
            message.obj = shortDeviceId;
            message.arg1 = verifyType;
            handlerSelfFinding.sendMessage(message);
        } else {
            LogUtil.i("DeviceMonitorService",
                    new String[]{"Verified device is not support selfFinding or account trusted"});
        }
        // mBrMonitorST exists only with self-finding (own system).
        if (verifyType == 3) {
            LogUtil.i("DeviceMonitorService", new String[]{"discovery type br"});
            if (mBrMonitorST != null) {
                mBrMonitorST.handleBrDiscoverSuccess(info.getBrMac());
            }
            SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
            if (selfFindingMonitor != null) {
                selfFindingMonitor.sendHearBeatBroadCast(true);
            }
            if (BrMonitor.getInstance() != null) {
                LogUtil.i("DeviceMonitorService", new String[]{"init the brMonitor"});
                BrMonitor.getInstance().init(context, brChangeListener);
            }
        }
        // This lookup must stay before addOnlineDevice, so it reads the repository as it was and
        // onLinkChanged is raised only for a new device or a discovery type it lacked.
        DeviceInfo knownInfo = deviceRepo.getDeviceInfo(info.getDeviceId()).orElse(null);
        if (knownInfo == null || !knownInfo.hasDiscoveryType(verifyType)) {
            LogUtil.i("DeviceMonitorService", new String[]{"on link online, type is " + verifyType});
            mAuthManager.onLinkChanged(info, verifyType, true);
        }
        // A verified device is online on the link it was verified over.
        info.setDiscoveryType(verifyType, true);
        info.setDeviceOnline(true);
        deviceRepo.addOnlineDevice(info);
        if (info.isNonAccountTrusted()) {
            onDifferentAccountDeviceChange(info, true);
        }
        LogUtil.i("DeviceMonitorService",
                new String[]{"onDeviceVerified device info: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(info.getDeviceIp()) + "  "
                + DeviceInfoUtils.toFrontPortStrForPrint(info.getDevicePort())});
        if (info.hasDiscoveryType(8) && !info.hasDiscoveryType(7)) {
            factorChangeProc.enableMlinkCoapMonitor();
        }
        // Read after addOnlineDevice, so a count of 1 means this device is the first one online.
        int onlineDeviceCount = deviceRepo.getOnlineDeviceCount();
        recordDeviceInfo(info.getDeviceId());
        // Reported on every verification while 8 or more devices are online, not only when the
        // limit is first crossed.
        if (onlineDeviceCount >= MAX_DEVICE_COUNT) {
            ReportConstructErrorType mReportConstructErrorType = this.mReportConstructErrorType;
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportDeviceCountLimitation(ReportEvent.DeviceCountLimitation.DEVICE_COUNT_REACH_MAX_NUMBER.getErrorCode(),
                        onlineDeviceCount);
            }
        }
        if (onlineDeviceCount == ONLINE_DEVICE_NOTIFY_TRIGGER_COUNT) {
            Intent intent = new Intent();
            intent.setAction("com.hihonor.hwddmp.dms.FIRST_ONLINE");
            intent.setData(Uri.parse("ddmpmsg:com.hihonor.distribute.app"));
            intent.addFlags(FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            // Only receivers holding this permission get the first-online broadcast.
            sendBroadcast(intent, "com.hihonor.hwddmp.dms.permission.FIRST_ONLINE");
        }
        // A device coming online cancels the 5-minute timeout armed by judgeNetworkIdNeedChange.
        if (handlerOnline.hasMessages(MSG_NETWORK_ID_CHANGE)) {
            LogUtil.i("DeviceMonitorService", new String[]{"remove device id change timeout message"});
            handlerOnline.removeMessages(MSG_NETWORK_ID_CHANGE);
        }
    }

    private void onDifferentAccountDeviceChange(DeviceInfo info, boolean isOnline) {
        LogUtil.i("DeviceMonitorService",
                new String[]{"onDifferentAccountDeviceChange online=" + isOnline + " " + info.toSecureString()});
        MonitorStrategy mMonitorStrategy = this.mMonitorStrategy;
        if (mMonitorStrategy != null) {
            mMonitorStrategy.onDifferentAccountDeviceChange();
        }
        // The helper uses the credential-encrypted context, and the insert or delete is posted to
        // handler so the database work stays off the calling thread.
        DbOpenHelper helper = new DbOpenHelper(CommonUtils.getCredentialEncryptedContext(context));
        handler.post(() -> updateDifferentAccountDb(isOnline, helper, info));
    }

    private void onHonorAccountLogin() {
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Honor account log in from now"});
        // The flag is set before the switch is read again, so updateSelfFindingMonitor sees both
        // the login and the current user consent.
        honorAccountReadyFlag = true;
        synchronized (stSwitchLock) {
            swSwitchEnabledFlag = isAgreedByUser();
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Is ST switch enable: " + swSwitchEnabledFlag});
        }
        updateSelfFindingMonitor();
    }

    private void postEnableMonitor(final boolean isEnable) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // mIsConnect is static and written only inside posted runnables, so its writes
                    // happen on the handler's thread.
                    mIsConnect = isEnable;
                    monitorPostRun(isEnable);
                }
            });
        } catch (IllegalStateException e) {
            // A failed post is only logged and the state change is dropped.
            LogUtil.e("DeviceMonitorService", "enableMonitor error post " + e.getLocalizedMessage());
        }
    }

    private void postBluetoothChanged(final boolean isEnable) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isEnable) {
                        LogUtil.i("DeviceMonitorService", "start ble monitor ");
                        startBleMonitor();
                    } else {
                        LogUtil.i("DeviceMonitorService", "stop ble monitor");
                        stopBleMonitor();
                    }
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e("DeviceMonitorService", "postBluetoothChanged error post " + e.getLocalizedMessage());
        }
    }

    private void postEnableWifiMonitor(final boolean isEnable) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mIsConnect = isEnable;
                    if (isEnable) {
                        // The address swap only runs on enable. On the first enable,
                        // offLineLocalIp is filled by setLocalLastIp and copied into lastLocalIp.
                        // On later enables, the previous lastLocalIp is kept in offLineLocalIp
                        // before a fresh address is read. On disable, both fields stay as they
                        // are.
                        if (TextUtils.isEmpty(offLineLocalIp)) {
                            setLocalLastIp();
                            lastLocalIp = offLineLocalIp;
                        } else {
                            offLineLocalIp = lastLocalIp;
                            lastLocalIp = getDeviceIp();
                        }
                    }
                    // The monitor starts only for an enable that has an address. An enable without
                    // an address stops the monitor, the same as a disable.
                    if (!TextUtils.isEmpty(lastLocalIp) && isEnable) {
                        LogUtil.i("DeviceMonitorService", "start wifi monitor ");
                        startWifiMonitor(lastLocalIp);
                    } else {
                        LogUtil.i("DeviceMonitorService", "ip is null, stop wifi monitor");
                        stopWifiMonitor();
                    }
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e("DeviceMonitorService", "postEnableWifiMonitor error post " + e.getLocalizedMessage());
        }
    }

    private void postDeviceInfoChange(final int type) {
        deviceRepo.postDeviceInfoChanged(localDeviceInfo.getDeviceId(), type);
    }

    private void postWifiAuthLink(final boolean isEnable) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mIsConnect = isEnable;
                    String ip = "";
                    // ip stays empty when disabling, so the branch below always closes the link.
                    if (isEnable) {
                        ip = getDeviceIp();
                    }
                    if (!TextUtils.isEmpty(ip) && isEnable) {
                        LogUtil.i("DeviceMonitorService", "open wifi auth link");
                        openWifiAuthLink(ip);
                    } else {
                        LogUtil.i("DeviceMonitorService", "ip is null, stop wifi auth link");
                        closeWifiAuthLink();
                    }
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e("DeviceMonitorService", "postWifiAuthLink error post " + e.getLocalizedMessage());
        }
    }

    private void openWifiAuthLink(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        if (FactorChangeMonitor.isWifiNetworkConnected()) {
            // The IP is stored before publish info is fetched. If that fetch returns null, the IP
            // stays set but the port is left unchanged.
            localDeviceInfo.setDeviceIp(ip);
            LogUtil.i("DeviceMonitorService","openWifiAuthLink: init publish info");
            publishInfo = mAuthManager.getWifiPublishInfo();
            if (publishInfo == null) {
                LogUtil.e("DeviceMonitorService", "get publishInfo fail");
                return;
            }
            LogUtil.i("DeviceMonitorService","openWifiAuthLink info: " +
                DeviceInfoUtils.toBehindHalfStrForPrint(ip) + "  " +
                DeviceInfoUtils.toFrontPortStrForPrint(publishInfo.getPort()));
            // The same port goes to both the local device info and the shared server port, keeping
            // them in step.
            localDeviceInfo.setDevicePort(publishInfo.getPort());
            DeviceInfoUtils.setDeviceServerPort(publishInfo.getPort());
        }
    }

    private boolean processNodeInfo(PublishInfo publishInfo) {
        // The flag is read under stSwitchLock, which onSTSwitchStateChanged holds while changing
        // it. The lock is released before the map insert, which uses foundDevMapLock.
        synchronized (stSwitchLock) {
            if (!swSwitchEnabledFlag) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "SuperTerminal switch is disabled, no need to do auth");
                return false;
            }
        }
        NodeInfo nodeInfo = new NodeInfo(publishInfo, true, false);
        if (nodeInfo.getNodeId() == null) {
            LogUtil.e("DeviceMonitorService", "Node id is null: wlanDeviceFound");
            return false;
        }
        LogUtil.i("DeviceMonitorService", "onDeviceFound add : " + nodeInfo.toString());
        synchronized (foundDevMapLock) {
            // Keyed by device id hash, so a later publish for the same hash replaces the earlier
            // node.
            mWlanNodeInfoMap.put(publishInfo.getDeviceIdHash(), nodeInfo);
        }
        return true;
    }

    private void processSelfFindingDevice(PublishInfo publishInfo) {
        LogUtil.i("DeviceMonitorService", "the same device found");
        String neDevId = publishInfo.getDeviceIdHash();
        if (neDevId != null) {
            Message deviceNetworkMessage = Message.obtain();
            deviceNetworkMessage.what = 1;
            deviceNetworkMessage.obj = neDevId;
            // arg1 1 is the value that onNewDevicePassAuth treats as the WLAN path. A null hash
            // sends no message.
            deviceNetworkMessage.arg1 = 1;
            handlerSelfFinding.sendMessage(deviceNetworkMessage);
        }
    }

    private void processSuperBroadcastData(String data, String fid, byte seq, byte branchId) {
        if (TextUtils.isEmpty(data)) {
            LogUtil.e("DeviceMonitorService", "processSuperBroadcastData error: data is null");
            return;
        }
        // Malformed Base64 throws IllegalArgumentException from the decoder out of this method.
        byte[] bleData = Base64.getDecoder().decode(data);
        ReportConstructErrorType reportFactory = new ReportConstructErrorType();
        // The start event is reported before the listener check, so it is recorded even when no
        // listener is set.
        reportFactory.reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_BLE_BROADCAST.getEventCode(),
                CommonUtils.toSecureStringDeviceID(fid), seq);
        LogUtil.e("DeviceMonitorService", "processSuperBroadcastData: coap revceive seq:" + seq);
        if (bleSuperBroadcastListener != null) {
            bleSuperBroadcastListener.onDataReceived(fid, seq, branchId, bleData);
        } else {
            LogUtil.e("DeviceMonitorService", "no listener error!");
        }
    }

    private void processConnectionModuleData(byte seqNum, byte[] data, String udidHash) {
        DeviceInfo deviceInfo = getDeviceInfoByUdidHash(udidHash).orElse(null);
        if (deviceInfo == null) {
            Utils.logi("DeviceMonitorService", "processAppData:no device: devHash is :" + udidHash);
            return;
        }
        byte[] key = deviceInfo.getBroadcastKey();
        // Only a 16-byte broadcast key is accepted. A missing device or a bad key is only logged.
        // Decrypt failures, by contrast, are also reported as DECRYPT_ERROR.
        if (key == null || key.length != 16) {
            Utils.logi("DeviceMonitorService", "processAppData:get key error");
            return;
        }
        data = EncryptOFB.decryptMessage(data, key);
        if (!checkDataAvailable(data)) {
            Utils.logi("DeviceMonitorService", "processAppData: check data failed");
            ReportConstructErrorType reportFactory = new ReportConstructErrorType();
            reportFactory.reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.DECRYPT_ERROR.getErrorCode());
            return;
        }
        if (data.length < 1) {
            Utils.logi("DeviceMonitorService", "processAppData: data length invalid");
            return;
        }
        byte[] inputData = new byte[data.length - 1];
        System.arraycopy(data, 0, inputData, 0, inputData.length);
    }

    private void processServiceData(byte seqNum, byte[] data, String udidHash) {
        DeviceInfo deviceInfo = getDeviceInfoByUdidHash(udidHash).orElse(null);
        if (deviceInfo == null) {
            Utils.logi("DeviceMonitorService", "processServiceData:" + "no device:" + udidHash);
            return;
        }
        byte[] key = deviceInfo.getBroadcastKey();
        if (key == null || key.length != 16) {
            Utils.logi("DeviceMonitorService", "processServiceData: get key error");
            return;
        }
        data = EncryptOFB.decryptMessage(data, key);
        if (!checkDataAvailable(data)) {
            Utils.logi("DeviceMonitorService", "processServiceData: check data failed");
            ReportConstructErrorType reportFactory = new ReportConstructErrorType();
            reportFactory.reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.DECRYPT_ERROR.getErrorCode());
            return;
        }
        // Masking turns the signed byte into 0..255, so byte -1 becomes app id 255 rather than -1.
        int appId = data[0] & 0xff;
        String pkgName = SuperAppManager.getInstance().getPkgNameByAppId(appId);
        if (pkgName == null || pkgName.isEmpty()) {
            Utils.logi("DeviceMonitorService", "processServiceData: can not find pkgname by appid:" + appId);
            return;
        }
        String serviceName = SuperAppManager.getInstance().getServiceNameByAppId(appId);
        if (serviceName == null || serviceName.isEmpty()) {
            Utils.loge("DeviceMonitorService", "processServiceData: can not find service");
            return;
        }
        Utils.logi("DeviceMonitorService", "start bindRemoteService :" + serviceName);
        // Only a bind failure is reported. A missing package or service name is just logged.
        if (!SuperAppManager.getInstance().startBindService(pkgName, serviceName)) {
            ReportConstructErrorType reportFactory = new ReportConstructErrorType();
            reportFactory.reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.BIND_SERVICE_FAILED.getErrorCode());
            Utils.logi("DeviceMonitorService", "bindRemoteService, service not found or has no permission");
        }
    }

    private void processAppData(byte seqNum, byte[] data, String udidHash) {
        DeviceInfo deviceInfo = getDeviceInfoByUdidHash(udidHash).orElse(null);
        if (deviceInfo == null) {
            Utils.logi("DeviceMonitorService", "processAppData:no device: devHash is :" + udidHash);
            return;
        }
        byte[] key = deviceInfo.getBroadcastKey();
        if (key == null || key.length != 16) {
            Utils.logi("DeviceMonitorService", "processAppData:get key error");
            return;
        }
        data = EncryptOFB.decryptMessage(data, key);
        if (!checkDataAvailable(data)) {
            Utils.logi("DeviceMonitorService", "processAppData: check data failed");
            ReportConstructErrorType reportFactory = new ReportConstructErrorType();
            reportFactory.reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.DECRYPT_ERROR.getErrorCode());
            return;
        }
        int appId = data[0] & 0xff;
        String pkgName = SuperAppManager.getInstance().getPkgNameByAppId(appId);
        if (pkgName == null || pkgName.isEmpty()) {
            Utils.logi("DeviceMonitorService", "processAppData: can not find pkgname by appid:" + appId);
            return;
        }
        // payload sits between the leading app id and the trailing byte
        if (data.length < 2) {
            Utils.logi("DeviceMonitorService", "processAppData: data length invalid");
            return;
        }
        // For a 10-byte decrypted buffer, bytes 1 to 8 are copied into an 8-byte payload.
        byte[] inputData = new byte[data.length - 2];
        System.arraycopy(data, 1, inputData, 0, inputData.length);
        notifyBroadcastReceiveData(pkgName, inputData);
    }

    private void onWakeUpResult(String did, int scanSource, int scanPath, boolean success, String ip) {
        synchronized (mWakeUpTaskList) {
            Iterator<WakeUpTask> iter = mWakeUpTaskList.iterator();
            while (iter.hasNext()) {
                WakeUpTask wakeUpTask = iter.next();
                if (wakeUpTask.equals(did, scanSource, scanPath, ip)) {
                    IWakeUpCallback callback = wakeUpTask.getCallback();
                    if (success) {
                        Utils.logi("DeviceMonitorService", "onWakeUpResult: true");
                        // The iterator's remove is used so tasks can be dropped during the loop
                        // without a ConcurrentModificationException. Every matching task is
                        // handled, not just the first. Callbacks run while the list lock is held.
                        iter.remove();
                        try {
                            callback.onWakeUp(did, scanSource, wakeUpTask.getUdid());
                        } catch (RemoteException e) {
                            Utils.loge("DeviceMonitorService", "RemoteException: " + e.getMessage());
                        }
                        continue;
                    }
                    // When judgeStatus returns true, the task stays in the list and no callback
                    // fires for this result.
                    boolean userCancel = wakeUpTask.judgeStatus(scanPath);
                    if (!userCancel) {
                        Utils.logi("DeviceMonitorService", "onWakeUpResult: false");
                        iter.remove();
                        onWakeUpFailed(did, scanSource, wakeUpTask.getUdid(), callback);
                    }
                }
            }
        }
    }

    private void onWakeUpFailed(String did, int scanSource, String udidHash, IWakeUpCallback callback) {
        try {
            callback.onWakeUpFailed(did, scanSource, udidHash);
        } catch (RemoteException e) {
            Utils.loge("DeviceMonitorService", "RemoteException: " + e.getMessage());
        }
    }

    private void onSTSwitchStateChanged(boolean isOn) {
        // Enable and disable run under stSwitchLock so processNodeInfo never sees the flag
        // mid-change.
        synchronized (stSwitchLock) {
            if (isOn) {
                onSTSwitchEnabled();
            } else {
                onSTSwitchDisabled();
            }
        }
    }

    private void onSTSwitchEnabled() {
        LogUtil.i("DeviceMonitorService.SelfFinding", "ST switch is enabled from now");
        if (mCoapMonitor != null) {
            mCoapMonitor.setSuperTerminalSwitchState(true);
        }
        swSwitchEnabledFlag = true;
        localDeviceInfo.setSelfFinding(true);
        updateSelfFindingMonitor();
    }

    private void onSTSwitchDisabled() {
        LogUtil.i("DeviceMonitorService.SelfFinding", "ST switch is disabled from now");
        if (mCoapMonitor != null) {
            // The offline CoAP and BLE broadcasts go out before the flag is cleared and self
            // finding is updated.
            mCoapMonitor.setSuperTerminalSwitchState(false);
            mCoapMonitor.sendOfflineBroadcast();
        }
        if (mBleMonitor != null && selfFindingMonitor != null) {
            NodeInfo selfInfo = selfFindingMonitor.getSelfInfo();
            if (selfInfo != null) {
                // The current user id is written into the self info before it is advertised.
                selfInfo.setUserId(curUserID);
                mBleMonitor.startOfflineBroadcastST(this.startDiscoveryListener, selfInfo, BLE_ADV_DURATION_ACTIVE, OFFLINE_CODE);
            } else {
                LogUtil.e("DeviceMonitorService","self info is null");
            }
        } else {
            LogUtil.e("DeviceMonitorService","bleMonitor or selfFindingMonitor is null");
        }

        // The channel close comes after the self finding update, matching the logout path.
        swSwitchEnabledFlag = false;
        localDeviceInfo.setSelfFinding(false);
        updateSelfFindingMonitor();
        BusManager.closeSTChannelForSave();
    }

    private void onWlanStateChanged(Intent intent) {
        if (intent == null) {
            LogUtil.e("DeviceMonitorService.SelfFinding", "onBLEStateChanged: intent is null");
            return;
        }

        NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Only CONNECTED and DISCONNECTED are acted on. Every other state is logged and ignored.
        if (NetworkInfo.State.CONNECTED.equals(ni.getState())) {
            LogUtil.i("DeviceMonitorService.SelfFinding", "Wifi is connected");
            synchronized (selfFindingLock) {
                // The CoAP monitor is re-enabled only if it never initialized. The broadcast below
                // is sent on every connect.
                if (!coapMonitorInitialized) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "CoAP monitor is not ready, initialize it again");
                    postEnableWifiMonitor(true);
                }
            }
            sendBoadcastOnSwitchStateChanging();
        } else if (NetworkInfo.State.DISCONNECTED.equals(ni.getState())) {
            LogUtil.i("DeviceMonitorService.SelfFinding", "Wifi is disconnected");
            if (selfFindingMonitor == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
                return;
            }
            selfFindingMonitor.onSelfFindingPathTurnedOff(true);
        } else {
            LogUtil.w("DeviceMonitorService.SelfFinding", "Invalid wlan state");
            return;
        }
    }

    private void onHonorAccountLogout() {
        LogUtil.i("DeviceMonitorService.SelfFinding", "Honor account log out from now");
        // The flag is cleared before updateSelfFindingMonitor so the update sees the logged-out
        // state. The ST channel is closed last.
        honorAccountReadyFlag = false;
        updateSelfFindingMonitor();
        BusManager.closeSTChannelForSave();
    }

    private void onNewDevicePassAuth(String neDevId, int networkType) {
        if (neDevId == null) {
            LogUtil.e("DeviceMonitorService.SelfFinding", "Device hash id is null, plz check it");
            return;
        }
        synchronized (foundDevMapLock) {
            NodeInfo authedDecInfo = new NodeInfo();
            try {
                // The networkType values match the maps: 2 reads the BLE map and 1 reads the WLAN
                // map. Any other value returns without notifying.
                switch(networkType) {
                    case BLE_FOUND_DEV: // found over BLE
                        if (mBleNodeInfoMap.get(neDevId) == null) {
                            LogUtil.e("DeviceMonitorService.SelfFinding", "Node is not in BLE map yet: " + neDevId);
                            return;
                        }
                        // The notified node is the deepClone result, not the map entry. The entry
                        // is not removed after auth, so a repeated auth for the same hash finds it
                        // again.
                        Object authedNodeObj = mBleNodeInfoMap.get(neDevId).deepClone();
                        if (!(authedNodeObj instanceof NodeInfo)) {
                            LogUtil.e("DeviceMonitorService.SelfFinding", "authedNodeObj is not NodeInfo:BLE path");
                            return;
                        }
                        authedDecInfo = (NodeInfo) authedNodeObj;
                        break;
                    case WLAN_FOUND_DEV: // found over WLAN
                        if (mWlanNodeInfoMap.get(neDevId) == null) {
                            LogUtil.e("DeviceMonitorService.SelfFinding", "Node is not in Wlan map yet: " + neDevId);
                            return;
                        }
                        Object authedWlanNodeObj = mWlanNodeInfoMap.get(neDevId).deepClone();
                        if (!(authedWlanNodeObj instanceof NodeInfo)) {
                            LogUtil.e("DeviceMonitorService.SelfFinding", "authedNodeObj is not NodeInfo:WLan path");
                            return;
                        }
                        authedDecInfo = (NodeInfo) authedWlanNodeObj;
                        break;
                    default:
                        LogUtil.w("DeviceMonitorService.SelfFinding", "Found path is invalid: " + networkType);
                        return;
                }
            } catch (IOException e) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "IOException: " + e.getMessage());
            } catch (ClassNotFoundException e) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "ClassNotFoundException: " + e.getMessage());
            }
            if (authedDecInfo == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "authedDecInfo is null");
                return;
            } else {
                LogUtil.d("DeviceMonitorService.SelfFinding", "New dev pass auth : " + neDevId);
                notifySelfFindingMonitor(authedDecInfo);
                return;
            }
        }
    }

    private void recordDeviceInfo(String deviceId) {
        DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
        if (deviceInfo != null && deviceInfo.isDeviceOnline()) {
            LogUtil.i("DeviceMonitorService", new String[]{"recordDeviceInfo, count: "
                + deviceRepo.getOnlineDeviceCount() + " uuid: "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()) + " udid: "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceUdid())
                + " networkid: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getNetworkId())
                + " wifi: " + deviceInfo.hasDiscoveryType(1)
                + " ble: " + deviceInfo.hasDiscoveryType(2)
                + " br: " + deviceInfo.hasDiscoveryType(3)});
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{ExceptionFormatter.appendAndBuild(deviceId,
                new StringBuilder("recordDeviceInfo, info null, id: "))});
        }
    }

    private void regLocalDeviceInfoChangedCallBack() {
        if (deviceRepo == null) {
            LogUtil.e("DeviceMonitorService", "deviceRepo null.");
            return;
        }
        boolean isAdd = deviceRepo.regLocalDeviceInfoChangedCallBack();
        StringBuilder builder = new StringBuilder().append(isAdd ? "Success" : "Fail")
            .append("to add local info change listener to deivce:");
        LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendText(deviceId, builder)});
    }

    private void registerBrConnectionChange() {
        ConnectionManager.getInstance().setListener(21, new IConnectionListener() {
            @Override
            public void onConnectionEnabled(IConnection connection) {
                LogUtil.i("DeviceMonitorService", new String[]{"onConnectionEnabled"});
            }

            @Override
            public void onConnectionDisabled(IConnection connection) {
                LogUtil.i("DeviceMonitorService", new String[]{"conConnectionDisabled"});
                if (connection == null) {
                    Utils.loge("DeviceMonitorService", "onConnectionDisabled: connection == null.");
                    return;
                }
                // The high byte of the connection type holds the link type
                int connTypeId = (connection.getType() & 0xFF000000);
                if (connTypeId != 16777216) {
                    Utils.loge("DeviceMonitorService", "onConnectionDisabled: connType is NOT LINK_TYPE_BR");
                    return;
                }

                clearBtDevice(connection.getPeerMac());
            }

            @Override
            public void onDataReceived(IConnection connection, int module, long seq, byte[] value) {
                if (mBrMonitorST != null) {
                    mBrMonitorST.handleBrDiscoveryWithMac(connection, module, seq, value);
                }
            }
        });
    }

    private void removeContentObserverForSTSwitch() {
        LogUtil.i("DeviceMonitorService", new String[]{"begin to remove content observer for super switch"});
        context.getContentResolver().unregisterContentObserver(switchStateObserverForST);
    }

    private void removeDeviceFromDeviceRepo(DeviceInfo deviceInfo) {
        if ("PC".equals(deviceInfo.getDeviceType())) {
            if (!deviceInfo.isGroupTypeTrusted(1)) {
                mAuthManager.setDeviceOffline(deviceInfo);
                deviceRepo.removeDevice(deviceInfo.getDeviceId());
            }
        } else {
            mAuthManager.setDeviceOffline(deviceInfo);
            deviceRepo.removeDevice(deviceInfo.getDeviceId());
        }
    }

    private void removeMonitorFromList(DeviceMonitor deviceMonitor) {
        synchronized (lock) {
            if (monitorList == null) {
                return;
            }
            if (deviceMonitor != null) {
                monitorList.remove(deviceMonitor);
            }
            if (monitorList.size() == 0) {
                LogUtil.i("DeviceMonitorService",
                    new String[]{"removeMonitorFromList: there is no elements in monitorList"});
                monitorList = null;
            }
        }
    }

    private void removeSpeDeviceListener() {
        synchronized (lock) {
            if (deviceRepo != null) {
                LogUtil.i("DeviceMonitorService", new String[]{"remove spe listener."});
                deviceRepo.removeOnDeviceChangeListener(
                    ServiceProcessEngine.getInstance().getDeviceChangeListener());
            } else {
                LogUtil.e("DeviceMonitorService", "remove spe listener, deviceRepo is null");
            }
        }
    }

    private void reportConnEvent(String peerMac, int callbackResult, int failedReason) {
        if (mReportConstructErrorType != null) {
            mReportConstructErrorType
                .reportConnectException(DeviceInfoUtils.toFrontHalfStrForPrint(peerMac),
                    callbackResult, failedReason);
        }
    }

    private void reportMulConnEvent(String reportFirst, String reportSecond, int reportThird,
        int reportFourth, String reportFifth) {
        String newReportFirst;
        if (reportFirst == null || TextUtils.isEmpty(reportFirst)) {
            newReportFirst = "";
        } else {
            int length = reportFirst.length() < 8 ? reportFirst.length() : 8;
            newReportFirst = reportFirst.substring(0, length);
        }
        if (mReportConstructErrorType != null) {
            mReportConstructErrorType.reportMultipleConnectException(newReportFirst, reportSecond,
                reportThird, reportFourth, reportFifth);
        }
    }

    private void sendBoadcastOnSwitchStateChanging() {
        synchronized (selfFindingLock) {
            if (selfFindingMonitor != null) {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Send broadcast on ble/wifi being enable");
                selfFindingMonitor.sendHearBeatBroadCast(true);
            } else {
                LogUtil.w("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
            }
        }
    }

    private int sendConnectionModuleData(byte[] data) {
        if ((data == null) || (data.length == 0)) {
            LogUtil.e("DeviceMonitorService", "sendConnectionModuleData: args error");
            return -1;
        }

        if (data.length > 27) {
            LogUtil.e("DeviceMonitorService", "sendBroadcastMsg: to long");
            return -1;
        }

        boolean isBleOn = FactorChangeMonitor.isBluetoothStateOn();
        boolean isWifiOn = FactorChangeMonitor.isWifiNetworkConnected();
        if (!isBleOn && !isWifiOn) {
            LogUtil.e("DeviceMonitorService", "No broadcast channel available");
            return -6;
        }

        SuperBroadcastType typeTemp = SuperBroadcastType.CONNECTION_MODULE_DATA;
        String deviceID = "";
        if (!judgeBroadcastStatus(deviceID, typeTemp)) {
            return -2;
        }
        updateCurUserID();
        if (curUserID == 0) {
            return -7;
        }

        byte[] enData = createEncryptedConnectionModuleData(data);
        if (enData == null || enData.length == 0) {
            LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData failed");
            return -3;
        }

        synchronized (lock) {
            byte currentSequence = localDeviceInfo.addAndGetLastBroadcastSeq();
            LogUtil.e("DeviceMonitorService", "sendBroadcastMsg seq is :" + currentSequence);

            if (FactorChangeMonitor.isBluetoothStateOn()) {
                if (mBleSuperBroadcastManager != null) {
                    mBleSuperBroadcastManager
                        .startBroadcastMsg(typeTemp, currentSequence, enData, enData.length,
                            1500);
                    // reportEvent.start ble super broadcast
                    new ReportConstructErrorType()
                        .reportSuperBroadcastException(
                            ReportEvent.SuperBroadcastEventCode.START_BLE_BROADCAST.getEventCode());
                }
            }
            return 0;
        }
    }

    private void sendUnicastConRes(String uuid, int wakeUpConnectionPort,
        WakeUpResultCallback wakeUpResultCallback, String controlCode) {
        if (mCoapMonitor == null) {
            LogUtil.e("DeviceMonitorService", "sendUnicastConRes: coapmonitor is null");
            wakeUpResultCallback
                .onWifiWakeUpFailed(uuid, wakeUpConnectionPort, controlCode);
            return;
        }
        LogUtil.e("DeviceMonitorService", "sendUnicastConRes: start wifi wakeup");
        if (selfFindingMonitor != null) {
            NodeInfo selfInfo = selfFindingMonitor.getSelfInfo();
            mCoapMonitor
                .sendUnicastConRes(uuid, wakeUpConnectionPort, wakeUpResultCallback, controlCode, selfInfo);
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null: sendUnicastConRes");
        }
    }

    private void setBleMonitorIP(boolean isBleMonitorOldIp) {
        try {
            byte[] newIp;
            if (isBleMonitorOldIp && !TextUtils.isEmpty(offLineLocalIp)) {
                LogUtil.i("DeviceMonitorService", new String[]{"set BleMonitor old IP success"});
                newIp = CommonUtils.getIPBytes(offLineLocalIp);
            } else {
                LogUtil.i("DeviceMonitorService", new String[]{"set broadcast init ip as BleMonitor old IP"});
                newIp = CommonUtils.getIPBytes("0.0.0.0");
            }
            if (mBleMonitor != null) {
                mBleMonitor.setOldIp(newIp);
            }
        } catch (IllegalArgumentException illeArguExcep) {
            LogUtil.e("DeviceMonitorService", "IllegalArgumentException in setBleMonitorIP "
                + illeArguExcep.getLocalizedMessage());
        }
    }

    private synchronized void setCurrentMode(int mode) {
        if (mode == StrategyMode.NORMAL_ADVERTISE.ordinal()) {
            mCurrentMode = StrategyMode.NORMAL_ADVERTISE;
        } else if (mode == StrategyMode.INTERVAL_ADVERTISE.ordinal()) {
            mCurrentMode = StrategyMode.INTERVAL_ADVERTISE;
        } else if (mode == StrategyMode.CONTINUOUS_ADVERTISE.ordinal()) {
            mCurrentMode = StrategyMode.CONTINUOUS_ADVERTISE;
        } else {
            LogUtil.e("DeviceMonitorService", "Wrong mode");
        }
        LogUtil.i("DeviceMonitorService", new String[]{"setCurrentMode: " + mCurrentMode});
    }

    private void setDeviceOfflineforOldVersion(DeviceInfo deviceInfo) {
        if ("PC".equals(deviceInfo.getDeviceType())) {
            if (!deviceInfo.isGroupTypeTrusted(1)) {
                deviceRepo.setDeviceOffline(deviceInfo.getDeviceId(), false, true);
            }
        } else {
            deviceRepo.setDeviceOffline(deviceInfo.getDeviceId(), false, true);
        }
    }

    private void setFilter() {
        if (mScreenReceiver == null) {
            IntentFilter screenFil = new IntentFilter();
            mScreenReceiver = new ScreenBroadcastReceiver();
            screenFil.addAction(Intent.ACTION_SCREEN_OFF);
            screenFil.addAction(Intent.ACTION_SCREEN_ON);
            screenFil.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(mScreenReceiver, screenFil, RECEIVER_EXPORTED);
        }

        if (mHwIdReceiver == null) {
            IntentFilter hwidFil = new IntentFilter();
            hwidFil.addAction("com.hihonor.trustcircle.intent.action.TCIS_LOGIN");
            hwidFil.addAction("com.hihonor.trustcircle.intent.action.TCIS_LOGOUT");
            hwidFil.addAction("com.hihonor.trustcircle.intent.action.TCIS_SERVICE_TOKEN_INVALID");
            mHwIdReceiver = new HwIdReceiver();
            if (SystemUtils.isOverseaVersion()) {
                context.registerReceiver(mHwIdReceiver, hwidFil, null, null, RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(mHwIdReceiver, hwidFil,
                    "com.hihonor.permission.TRUST_CIRCLE_BROADCAST_SEND", null, RECEIVER_EXPORTED);
            }
        }
    }

    private void setLocalLastIp() {
        mWifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);

        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            LogUtil.e("DeviceMonitorService", "wifi switch is off, can not get ip");
            return;
        }

        LogUtil.i("DeviceMonitorService", new String[]{"setLocalLastIp wifi state: " + mWifiManager.getWifiState()});
        if (FactorChangeMonitor.isWifiNetworkConnected()) {
            offLineLocalIp = getDeviceIp();
            if (TextUtils.isEmpty(offLineLocalIp)) {
                LogUtil.e("DeviceMonitorService", "ip is invaild");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendAddress(offLineLocalIp,
                new StringBuilder("setLocalLastIp: "))});
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{"setLocalLastIp: wifi network connect is off"});
        }
    }

    private void setMonitorFlagAndBroadcastSwitch(boolean flag) {
        synchronized (lock) {
            if (monitorList == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"monitorList is null"});
                return;
            }
            LogUtil.i("DeviceMonitorService",
                new String[]{"setMonitorEnable request flag: " + isRequestFlag});
            for (DeviceMonitor deviceMonitor : monitorList) {
                deviceMonitor.setRequestFlag(isRequestFlag);
                deviceMonitor.deviceMonitorEnable(deviceMonitorListener, flag);
            }
        }
    }

    private void startBleMonitor() {
        if (!DeviceConfig.deviceSupportBleNetworking()) {
            LogUtil.i("DeviceMonitorService", new String[]{"BrMonitor: local device does not start Ble Monitor"});
            return;
        }
        PublishInfo infoTemp;
        byte[] infoCodeTemp;
        if (FactorChangeMonitor.isWifiNetworkConnected()) {
            if (publishInfo == null) {
                LogUtil.e("DeviceMonitorService", "publishInfo is null, create new one");
                infoTemp = new PublishInfo("0.0.0.0", 0);
                infoCodeTemp = INIT_OFFLINE_CODE;
            } else {
                LogUtil.i("DeviceMonitorService", new String[]{"wifi switch is on, publishInfo exist"});
                infoTemp = publishInfo;
                if (localDeviceInfo.getOfflineCode() != null
                    && localDeviceInfo.getOfflineCode().length == OFFLINE_CODE_LEN) {
                    LogUtil.i("DeviceMonitorService", new String[]{"offline code is not null"});
                    infoCodeTemp = localDeviceInfo.getOfflineCode();
                } else {
                    LogUtil.e("DeviceMonitorService", "offline code is null");
                    infoCodeTemp = INIT_OFFLINE_CODE;
                }
            }
        } else {
            infoTemp = new PublishInfo("0.0.0.0", 0);
            LogUtil.i("DeviceMonitorService",
                new String[]{"wifi switch is off, init publishInfo and set offline code"});
            infoCodeTemp = INIT_OFFLINE_CODE;
        }

        if (FactorChangeMonitor.isBluetoothStateOn()) {
            DeviceInfo.updateLocalDeviceName();
            if (mBleMonitor == null) {
                mBleMonitor = new BleMonitor(context, infoTemp, onDeviceFoundListener, infoCodeTemp);
                addMonitorToList(mBleMonitor);
                setBleMonitorIP(false);
            }
            LogUtil.i("DeviceMonitorService", new String[]{"startBleMonitor"});
            setMonitorFlagAndBroadcastSwitch(true);
        }

        synchronized (selfFindingLock) {
            bleMonitorInitialized = true;
        }
    }

    /**
     * Start BrMonitor for br device discovery.
     */
    private void startBrMonitorST() {
        LogUtil.i("DeviceMonitorService", new String[]{"startBrMonitorST"});
        if (selfFindingMonitor == null) {
            LogUtil.w("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null: startBrMonitorST");
            return;
        }
        if (mBrMonitorST == null) {
            PublishInfo infoTemp;
            infoTemp = new PublishInfo("0.0.0.0", 0);
            mBrMonitorST =
                new BrMonitorST(context, infoTemp, onDeviceFoundListener, deviceRepo);
            mBrMonitorST.setRequestFlag(true);
            mBrMonitorST.registerInfoChangeListener();
            mBrMonitorST.setNodeInfo(selfFindingMonitor.getSelfInfo());
        }
    }

    private void startCoapDiscovery() {
        synchronized (lock) {
            if (mMLinkCoapMonitor == null) {
                startMLinkCoapMonitor();
                LogUtil.d("DeviceMonitorService", "start new mlink coap monitor");
            }
            if (mMLinkCoapMonitor == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"mMLinkCoapMonitor is null"});
                return;
            }
            mMLinkCoapMonitor.startDiscovery(startDiscoveryListener);
            LogUtil.i("DeviceMonitorService", new String[]{"restart coap discovery"});
        }
    }

    private void startMLinkCoapMonitor() {
        LogUtil.i("DeviceMonitorService", new String[]{"startMLinkCoapMonitor"});
        mMLinkCoapMonitor = new MLinkCoapMonitor(context, publishInfo, onDeviceFoundListener);
        mMLinkCoapMonitor.setMLinkActiveCallback(new MLinkCoapMonitor.MLinkActiveCallback() {
            @Override
            public boolean isMLinkActive() {
                return isMagicHomeExisted();
            }
        });
        addMonitorToList(mMLinkCoapMonitor);
    }

    private void startMonitor(String ip) {
        LogUtil.i("DeviceMonitorService", new String[]{"startMonitor"});
        if (!isAlreadyFirstScreenUnlock) {
            LogUtil.i("DeviceMonitorService", new String[]{"screen still locked, can not start monitor"});
            return;
        }
        deviceRepo.loadDifferentAccountDevice();
        if (mMonitorStrategy != null) {
            mMonitorStrategy.setMonitorStrategy(MonitorStrategy.ONCE_STRATEGY, 0);
        }

        startWifiMonitor(ip);
        startBleMonitor();
    }
	private static final String SUPER_TERMINAL_TAG = "DeviceMonitorService.SelfFinding";


    private void startMqttMonitor() {
        LogUtil.i(TAG, "startMqttMonitor");
        mMLinkMqttMonitor = new MLinkMqttMonitor(context, publishInfo, onDeviceFoundListener, cloudDeviceChangedListener);
        mMLinkMqttMonitor.setMLinkActiveCallback(new MLinkMqttMonitor.MLinkActiveCallback() {
            @Override
            public boolean isMLinkActive() {
                // The MLink check runs each time the monitor asks, so it reflects the current
                // state rather than the state at start.
                return isMagicHomeExisted();
            }
        });
        mMLinkMqttMonitor.startDiscovery(startDiscoveryListener);
        addMonitorToList(mMLinkMqttMonitor);
    }

    private void startPowerKitKeepAlive()
    {
    	if (null != mDeviceMonitorPowerKit)
        {
    		mDeviceMonitorPowerKit.startKeepAlive(this);
            // 注册维护时间变化监听
    		mDeviceMonitorPowerKit.registerMaintenanceTime(this);
        }
    	else
    	{
    		LogUtil.e(TAG, "mDeviceMonitorPowerKit is null");
    	}
    }

    private void startSpeThread()
    {
        LogUtil.i(TAG, "startSpeThread.");
        // With no handler the engine is not initialised, but the SPE device listener is still
        // added.
        if (null != handler)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ServiceProcessEngine.getInstance().initCenter(localDeviceInfo);
                    ServiceProcessEngine.getInstance().addPeripheralListener(peripheralListener);
                }
            });
        }
        addSpeDeviceListener();
    }

    private void startWakeUpSTWithMac(String targetMacStr, int timeout, WakeUpResultCallback callback, String nodeId) {

        // A null mBrMonitorST fails the wake-up through the callback, so the callback must not be
        // null.
        if (null == mBrMonitorST)
        {         
        	LogUtil.e(TAG, "sendUnicastConRes: mBrMonitorST is null");
        	callback.onBrWakeUpFailed(targetMacStr, timeout, nodeId);
        	return;
        }

        if(null != selfFindingMonitor)
        {
        	LogUtil.e(TAG, "sendUnicastConRes: start br wakeup");
        	selfFindingMonitor.getSelfInfo();
        	mBrMonitorST.startBrDiscoverWithMacST(targetMacStr,
                    timeout,
                    nodeId,
                    callback);
        }
        else
        {
        	LogUtil.e(SUPER_TERMINAL_TAG, "selfFindingMonitor is null: startWakeUpSTWithMac");
        }
    }

    private void startWifiMonitor(String ip)
    {
    	// On devices without Wi-Fi networking support nothing is changed, including the stored ip.
    	if (!DeviceConfig.deviceSupportWifiNetworking())
    	{
            LogUtil.i(TAG, "BrMonitor: local device does not start Wifi Monitor "); 
    		return;
    	}
    	// An empty ip or a disconnected Wi-Fi network returns without logging.
    	if (TextUtils.isEmpty(ip) || !FactorChangeMonitor.isWifiNetworkConnected())
    	{
    		return;
    	}
        LogUtil.i(TAG, "startWifiMonitor");
        // The ip is stored before the mCoapMonitor check, so a monitor that is already running
        // still picks up a changed address.
        localDeviceInfo.setDeviceIp(ip);
        DeviceInfo.updateLocalDeviceName();
        if (mCoapMonitor == null)
        {
            LogUtil.i(TAG, "startWifiMonitor: start bus");
            // openWifiAuthLink is expected to fill publishInfo. The second null check catches the
            // case where it is still null, so no CoapMonitor is built without it.
            if (publishInfo == null)
            {
                openWifiAuthLink(ip);
            }

            if (publishInfo != null)
            {
                updateCurUserID();
                // Returning here leaves mCoapMonitor null and coapMonitorInitialized false, so a
                // later call goes through the whole start path again.
                if (curUserID == 0)
                {
                    LogUtil.e(TAG, "honor account not logged in!");
                    return;
                }
                publishInfo.setUserId(curUserID);
                mCoapMonitor = new CoapMonitor(context, publishInfo, onDeviceFoundListener);
                //初始化自寻址结点信息
                synchronized (stSwitchLock)
                {
                	mCoapMonitor.setSuperTerminalSwitchState(swSwitchEnabledFlag);
                }
                if(null != selfFindingMonitor)
                {
                	NodeInfo nodeInfo = selfFindingMonitor.getSelfInfo();
                	if (null != nodeInfo)
                	{
                		nodeInfo.setUserId(curUserID);
                		mCoapMonitor.setNodeInfo(nodeInfo);
                	}
                }
                addMonitorToList(mCoapMonitor);
            }
            else
            {
                LogUtil.e(TAG, "get publishInfo fail");
                return;
            }
            
        }

        // lastMonitorTimeMillis is 0 until the first stopWifiMonitor, so the first start measures
        // time since boot. Example: stopped at 1,000,000 ms and restarted at 1,200,000 ms gives
        // 200,000 ms, which is under 300,000, so useIvsBleAdv is true.
        long intervalMillis = SystemClock.elapsedRealtime() - lastMonitorTimeMillis;
        // less than five minutes since the wifi monitor was last stopped
        boolean useIvsBleAdv = (intervalMillis < 300000L);
        
        LogUtil.i(TAG, "wifiMonitor interval TimeMillis: " + intervalMillis + "ms");
        setBleMonitorIP(useIvsBleAdv);

        if(null != mBleMonitor)
        {
            mBleMonitor.setMonitorPublishInfo(publishInfo);
            mBleMonitor.setMonitorOfflineCode(localDeviceInfo.getOfflineCode());
        }

        setMonitorFlagAndBroadcastSwitch(true);
        // This is set only after every early return above has been passed, so true means the CoAP
        // side is fully started.
        synchronized (selfFindingLock)
        {
        	coapMonitorInitialized = true;
        }
    }
     
    private void stopWifiMonitor()
    {
        LogUtil.i(TAG, "stopWifiMonitor: stop bus");
        
        // Wi-Fi info is cleared even when no CoapMonitor exists, so state from a failed start does
        // not linger.
        clearWifiInfo();
        
        if(null == mCoapMonitor)
        {
            LogUtil.e(TAG, "mCoapMonitor is null, no need to stop.");
            return;
        }

        // The monitor is disabled first so it stops reporting before its devices are set offline
        // and it leaves the list.
        mCoapMonitor.deviceMonitorEnable(deviceMonitorListener, false);

        // Type 1 is the device type whose ids stopMonitor passes to cleanWifiDevice.
        clearBitTypeAndSetOffLine(1);

        removeMonitorFromList(mCoapMonitor);
        mCoapMonitor = null;
        // Clearing publishInfo makes the next startWifiMonitor rebuild it through
        // openWifiAuthLink.
        publishInfo = null;
        // This stop time is what the next startWifiMonitor compares against its five-minute
        // window.
        lastMonitorTimeMillis = SystemClock.elapsedRealtime();

        judgeNetworkIdNeedChange();

        synchronized (selfFindingLock)
        {
        	coapMonitorInitialized = false;
        }
    }


    private void stopBleMonitor()
    {
        // BLE info is cleared before the null check, so it is cleared even when the BLE monitor
        // was never started.
        clearBleInfo();
        if(null == mBleMonitor)
        {
            LogUtil.e(TAG, "mBleMonitor is null, no need to stop.");
            return;
        }
        LogUtil.i(TAG, "stopBleMonitor");
        mBleMonitor.deviceMonitorEnable(deviceMonitorListener, false);
        removeMonitorFromList(mBleMonitor);
        // Type 2 is the device type whose ids stopMonitor passes to cleanBtDevice.
        clearBitTypeAndSetOffLine(2);
        mBleMonitor = null;

        judgeNetworkIdNeedChange();
        synchronized (selfFindingLock) {
        	bleMonitorInitialized = false;
        }

    }


    private void stopMqttMonitor() {
        LogUtil.i(TAG, "stopMqttMonitor");
        if(null == mMLinkMqttMonitor) {
            LogUtil.e(TAG, "mMqttMonitor is null, no need to stop.");
            return;
        }
        removeMonitorFromList(mMLinkMqttMonitor);

        mMLinkMqttMonitor = null;
    }

    private void stopMLinkCoapMonitor() {
        LogUtil.i(TAG, "stopMLinkCoapMonitor");
        // lock guards both mMLinkCoapMonitor and monitorList, and updateRequestFlag iterates
        // monitorList under the same lock.
        synchronized (lock) {
            if (null == mMLinkCoapMonitor) {
                LogUtil.e(TAG, "mMLinkCoapMonitor is null, no need to stop.");
                return;
            }
            removeMonitorFromList(mMLinkCoapMonitor);
    
            mMLinkCoapMonitor = null;
        }
    }


    private void stopSpeThread()
    {
        removeSpeDeviceListener();
        ServiceProcessEngine.getInstance().removePeripheralListener(peripheralListener);
        ServiceProcessEngine.getInstance().destroyCenter();
    }


    private void stopMonitor()
    {
      //去使能关闭本地业务开关
        setMonitorFlagAndBroadcastSwitch(false);

        // The auth cleanup takes device ids from deviceRepo, so it must run before removeAllDevice
        // empties the repository.
        mAuthManager.cleanWifiDevice(deviceRepo.getAllDeviceIdByType(1));
        mAuthManager.cleanBtDevice(deviceRepo.getAllDeviceIdByType(2));
        deviceRepo.removeAllDevice();

        LogUtil.i(TAG, "stop bus");
        judgeNetworkIdNeedChange();        

        synchronized(lock) {
            monitorList = null;
            mMLinkCoapMonitor = null;
        }

        // These references are dropped without calling deviceMonitorEnable(false). Only
        // stopWifiMonitor and stopBleMonitor disable their monitors.
        mCoapMonitor = null;
        mBleMonitor = null;
        mMLinkMqttMonitor = null;

    }


    /**
     * 同步DeviceInfo的信息，比如设备状态变化，start/stop等
     * @param deviceFeatures 设备信息
     */
    private void syncDeviceInfo(int deviceFeatures)
    {
        deviceRepo.notifyDeviceInfoChange(deviceFeatures);
    }


    /**
     * The user id is read only while isUserIDUpdated is false. After the first read the cached
     * value is reused, even when it was 0.
     */
    private void updateCurUserID() {
        if (!isUserIDUpdated) {
            LogUtil.d(TAG, "Update current user Id");
            curUserID = HwIdHandler.getCurUserId(false);
            isUserIDUpdated = true;
        }
    }


    private void updateRequestFlag(boolean flag) {
        // The flag is stored before the lock is taken. When monitorList is null the new value is
        // still kept, but no monitor receives it.
        if (isRequestFlag == flag) {
            return;
        }
        isRequestFlag = flag;
        synchronized(lock) {
            if (monitorList == null)
            {
                LogUtil.e(TAG, "setRequestFlag failed for no device monitor");
                return;
            }
            for (DeviceMonitor monitor : monitorList) {
                monitor.setRequestFlag(flag);
            }
        }
    }


    private void updateSelfFindingMonitor()
    {
    	// The switch state cannot change between the check and the restart or stop of the
    	// self-finding monitor.
    	synchronized (stSwitchLock)
        {
        	if (swSwitchEnabledFlag)
        	{
        		LogUtil.i(SUPER_TERMINAL_TAG, "Everything is ready, let's do something...");
        		if (null != selfFindingMonitor)
        		{
        			selfFindingMonitor.reStartSelfFindingMonitor();
        		}
        		else
        		{
        			LogUtil.e(SUPER_TERMINAL_TAG, "selfFindingMonitor is null: updateSelfFindingMonitor");
        		}
        	}
        	else
        	{
        		LogUtil.i(SUPER_TERMINAL_TAG, "SuperTerminal switch is disabled, plz check");
        		if (null != selfFindingMonitor)
        		{
        			selfFindingMonitor.stopSelfFindingMonitor();
        		}
        		else
        		{
        			LogUtil.e(SUPER_TERMINAL_TAG, "selfFindingMonitor is null: updateSelfFindingMonitor");
        		}
        	}
        }
    }

    
    @Override
    public IBinder onBind(Intent intent)
    {
        LogUtil.i(TAG, "DeviceMonitorService onBind: intent= " + intent);
        return deviceMonitorBinder;
    }


    @Override
    public void onCreate()
    {
        // LogUtil is configured before the first log call in this service.
        LogUtil.setApplication(getApplication());
    	LogUtil.setIsDebug(true); // 此处控制debug日志是否打印
        LogUtil.i(TAG, "DeviceMonitorService onCreate");
        super.onCreate();

        // The application context is stored before any helper that depends on it is initialised.
        context = getApplicationContext();
        SystemUtils.setMyContext(context);

        ResourceService.startUpdateTimer(context);

        CommonUtils.initWhitelist(context);

        DeviceInfoUtils.initReportElements();
        mReportConstructErrorType = DeviceInfoUtils.getReportElements();

        prefs = context.getSharedPreferences("hwddmp_config", Context.MODE_PRIVATE);

        // The handler must exist before startSpeThread and the setLocalLastIp post below, which
        // both post to it.
        initHandler();
        initLocalDeviceInfo();

        bindBusService();

        BatteryChangedMonitor.init(context);
        regLocalDeviceInfoChangedCallBack();
        
        ServiceProcessEngine.getInstance().setContext(context);
        ServiceProcessEngine.getInstance().initSpe();

        PowerKitManager.getInstance();

        TrustedDeviceChangeHandler.getInstance().addLastGroupDeletedListener(context, lastGroupDeletedListener);
        if (!TrustedDeviceChangeHandler.getInstance().addDeviceNotTrustedListener(context, deviceNotTrustedListener)){
            if(null != mReportConstructErrorType)
            {                    
                mReportConstructErrorType.reportDistributedNetInterfaceFailed(ReportEvent.DistrutedNetInterfaceInvalid.REG_ON_OFF_LINE_INTERFACE_FAILED.getErrorCode());
            }
        }        

        if(null != mReportConstructErrorType)
        {
            mReportConstructErrorType.reportDMServiceRunStatus(ReportEvent.DistributedNetServiceRunningStatus.STARTED.getErrorCode(),TAG);
        }

        initSelfFinding();
        selfFindingTimer = new SelfFindingTimer();
        addContentObserverForSTSwitch();
        
        // AuthManager is initialised before startSpeThread and before the monitors are started at
        // the end of onCreate.
        mAuthManager = AuthManager.getInstance();
        mAuthManager.init(context, deviceVerifyListener);
        mAuthManager.setSelfFindingHandler(handlerSelfFinding);
        mAuthManager.setHanderSelfFindingTimer(handerSelfFindingTimer);
        mAuthManager.registerDeviceChangedListener(cloudDeviceChangedListener);
        
        startSpeThread();
                
        // The power kit and the monitor strategy exist only on this branch. Elsewhere
        // mDeviceMonitorPowerKit and mMonitorStrategy stay null.
        if(SystemUtils.isOwnSystem())
        {
            mDeviceMonitorPowerKit = new DeviceMonitorPowerKit(context,false);
            PowerKitManager.getInstance().initPowerKit(context,mPowerKitListener);        
            MovementMonitor.getInstance(context,movementChanged);
            mDeviceMonitorPowerKit.registerReceiver();
            mDeviceMonitorPowerKit.initPowerKitHandler();
            mMonitorStrategy = new MonitorStrategy(context, deviceRepo,mHeartbeatListener);
            mMonitorStrategy.setMonitorStrategy(MonitorStrategy.NORMAL_STRATEGY, 0L);
        }
        
        deviceMonitorEnableInternal(true);

        handler.post(new Runnable() {
            @Override
            public void run() {
                setLocalLastIp();
            }
        });
        
        ConnectionManager.getInstance().init(context);
        P2pLinkManager.getInstance().init(context);
        SheerChannelManager.getInstance().init(context);
        SheerChannelManager.getInstance().setBtDeviceVerifyListener(btDeviceVerifyListener);
        ApLinkManager.getInstance().init(context, new ApLinkManager.MLinkActiveCallback() {
            @Override
            public boolean isMLinkActive() {
                return isMagicHomeExisted();
            }
        });
        // These maps are created only here, after the binder is published to the service manager,
        // so they are null until this point.
        connectionList = new ConcurrentHashMap<Integer, Map<String, IConnection>>();
        connectTaskList = new ConcurrentHashMap<String, Map<Integer, ConnectTaskInfo>>();
        DiscoveryHandler.initListener(context, hwIdLoginListener);

        isAlreadyFirstScreenUnlock = CommonUtils.isScreenUnlock(context);
        // The binder is added to the service manager only when running as the system user.
        if (SystemUtils.myUserId() == SystemUtils.getSystemUserFeild())
        {
            AndroidUtils.addServiceToManager("DdmpDeviceMonitorService",deviceMonitorBinder);
        }

        UniBleManager.getInstance(this); // init UniBleManager
        UniBleUtils.initStaticPublish(this); // init PublishInfo
        bindNearby();
        setFilter();
        mNetworkingTrigger = new NetworkingTrigger(deviceRepo);
        if (BrMonitor.getInstance() == null) {
            LogUtil.e(TAG, "failed in getting BrMonitor instance");
        }
        // The monitors are started last, after every manager they use has been initialised above.
        startMqttMonitor();
        startMLinkCoapMonitor();
        startBleMonitor();
        initBleBroadcastManager();
        startBrMonitorST();
        registerBrConnectionChange();
    }

    private static final String HW_ID_LOGIN = "com.hihonor.trustcircle.intent.action.TCIS_LOGIN";

    private static final String HW_ID_LOGOUT = "com.hihonor.trustcircle.intent.action.TCIS_LOGOUT";

    private static final String HW_ID_INVALID = "com.hihonor.trustcircle.intent.action.TCIS_SERVICE_TOKEN_INVALID";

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
            if (devNum > MAX_ALL_DEVICE_NUMBER)
            {
                reportMulConnEvent("", packageName, 0, ReportEvent.MultipleConnExcepCode.DEVICE_COUNT_REACH_MAX_NUMBER.getErrorCode(), "device count reach max number");
                handleConnectFailed(cb, requestId, "device count reach max number");
                return 0;
            }

            return allNum;
        }
        /**
         * Precondition: deviceInfoST is non-null, because it is dereferenced without a check. On
         * false, the failure has already been reported and the callback answered, so the caller
         * should only return.
         */
        private boolean checkDeviceInfo(IConnectCallback connectCallback, String packageName,
                                        int requestId, DeviceInfoST deviceInfoST) {
            if (deviceInfoST.getNodeId() == null || deviceInfoST.getNodeId().isEmpty()) {
                LogUtil.e("DeviceMonitorService", "checkDeviceInfo: empty nodeId.");
                DeviceMonitorService.this.reportMulConnEvent("", packageName, 0,
                        ReportEvent.MultipleConnExcepCode.EMPTY_NODEID.getErrorCode(), "empty nodeId");
                DeviceMonitorService.this.handleConnectFailed(connectCallback, requestId, "empty nodeId");
                return false;
            }
            // This is a numeric upper bound, not a bit test. If getLinkTypeAllSupported() returns
            // 3, then 4 is rejected, while 3, 0 and negative values pass.
            if (deviceInfoST.getLinkType() > deviceInfoST.getLinkTypeAllSupported()) {
                LogUtil.e("DeviceMonitorService", "checkDeviceInfo: error linkType!");
                DeviceMonitorService.this.handleConnectFailed(connectCallback, requestId, "error linkType");
                DeviceMonitorService.this.reportMulConnEvent(deviceInfoST.getNodeId(), packageName, 0,
                        ReportEvent.MultipleConnExcepCode.ERROR_LINKTYPE.getErrorCode(), "error linkType");
                return false;
            }
            return true;
        }

        private void connectBr(String packageName, int requestId, DeviceInfoST deviceInfoST, IConnectCallback connectCallback) {
            LogUtil.d("DeviceMonitorService", "connectBr: enter. packageName=" + packageName + " requestId=" + requestId);
            if (deviceInfoST == null) {
                LogUtil.e("DeviceMonitorService", "connectBr: deviceInfo = null!");
                DeviceMonitorService.this.reportMulConnEvent("", packageName, 2,
                        ReportEvent.MultipleConnExcepCode.EMPTY_DEVICEINFO.getErrorCode(), "empty deviceInfo");
                DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, "", 2, "empty deviceInfo");
                return;
            }
            // nodeId and addr are captured by the anonymous listener, so they must stay
            // effectively final.
            final String nodeId = deviceInfoST.getNodeId();
            // The BR MAC comes from the repository entry, not from the caller's DeviceInfoST. The
            // node must already be known to deviceRepo.
            DeviceInfo remotedevInfo = DeviceMonitorService.this.deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (remotedevInfo == null) {
                LogUtil.e("DeviceMonitorService", "connectBr: remotedevInfo = null!");
                DeviceMonitorService.this.reportMulConnEvent(nodeId, packageName, 2,
                        ReportEvent.MultipleConnExcepCode.EMPTY_DEVICEINFO.getErrorCode(), "empty remotedevInfo");
                DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 2, "empty remotedevInfo");
                return;
            }
            String addr = remotedevInfo.getBrMac();
            ConnectionInfo connectionInfo = new ConnectionInfo();
            connectionInfo.setType(16777216);
            connectionInfo.setPeerMac(addr);
            connectionInfo.setClientListener(new IConnectionClientListener() {
                        @Override
                        public void onConnectionEnabled(IConnection connection) {
                            // A null connection returns without answering the callback, so the
                            // requester gets neither success nor failure.
                            if (connection == null) {
                                LogUtil.e("DeviceMonitorService", "connectDevice: onConnectionEnabled: connection = null!");
                                return;
                            }
                            // The connection is registered before the client is told. A client
                            // that reacts to the callback already finds it tracked, even on the
                            // failure branch below.
                            DeviceMonitorService.this.addConnection(connection);
                            // Only the type requested above counts as success. Any other type
                            // reports failure after the connection was already added.
                            switch (connection.getType()) {
                                case 16777216:
                                    // The BR MAC is passed as both the identifier and the peer
                                    // address; the local address is empty. Link type 2 matches the
                                    // 2 used in this path's failure reports.
                                    final DeviceConnectInfo brInfo = new DeviceConnectInfo(2, addr, "", addr);
                                    handleConnected(connectCallback, packageName, requestId, nodeId, brInfo);
                                    break;
                                default:
                                    LogUtil.d("DeviceMonitorService", "connectBr:not expected BR connection." + packageName + " reqId=" + requestId);
                                    DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 2, "not expected BR connection");
                                    break;
                            }
                        }

                        @Override
                        public void onOpenFailed(ConnectionInfo connectInfo, int error) {
                            LogUtil.d("DeviceMonitorService", "connectBr: fail=" + error + " packgName=" + packageName + " reqId=" + requestId);
                            DeviceMonitorService.this.reportConnEvent(nodeId, 2, error);
                            DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 2, String.valueOf(error));
                        }
                    });
            // The result arrives asynchronously. The callback is answered from the listener after
            // openConnection returns.
            ConnectionManager.getInstance().openConnection(connectionInfo);
        }

        /**
         * No link is opened here. Success is reported as soon as SmartCommunication returns
         * connection info and the repository knows the node. The distinct codes -1 and -2 separate
         * these two failure causes in reportConnEvent.
         */
        private void connectWlan(String packageName, int requestId, DeviceInfoST deviceInfoST, IConnectCallback connectCallback) {
            String nodeId = deviceInfoST.getNodeId();
            SessionAttribute sessionAttribute = new SessionAttribute(2);
            int[] wifiAndp2pConnType = { 1, 2 };
            sessionAttribute.setAttribute(SessionAttribute.KEY_PREFERRED_LINK_LIST, wifiAndp2pConnType);
            if (SmartCommunication.getInstance().getConnectionInfo(nodeId, 1, sessionAttribute, "") == null) {
                LogUtil.e("DeviceMonitorService", "connectWlan: connectionInfo=null! " + deviceInfoST.toString());
                DeviceMonitorService.this.reportConnEvent(nodeId, 1, -1);
                DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 1, "no suitable connection");
                return;
            }
            DeviceInfo localInfo = BusManager.getLocalDeviceInfo();
            DeviceInfo remotedevInfo = DeviceMonitorService.this.deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (remotedevInfo == null) {
                LogUtil.e("DeviceMonitorService", "connectWlan: remotedevInfo=null! " + deviceInfoST.toString());
                DeviceMonitorService.this.reportConnEvent(nodeId, 1, -2);
                DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 1, "error remotedevInfo");
                return;
            }
            String addr = remotedevInfo.getDeviceIp();
            LogUtil.i("DeviceMonitorService", new String[] { "connectWlan: remotedevInfo peer addr = " + addr });
            DeviceConnectInfo wlanInfo = new DeviceConnectInfo(1, nodeId, localInfo.getDeviceIp(), addr);
            DeviceMonitorService.this.handleConnected(connectCallback, packageName, requestId, nodeId, wlanInfo);
        }

        /**
         * Records the calling pid only for one of the two listed package names that also passes
         * the whitelist check. A caller that fails the check leaves the previous magicHomePid in
         * place rather than clearing it.
         */
        private void enableMagicLink() {
            // Holding the listener-set monitor serializes writes to magicHomePid with any other
            // block that locks mMLinkListenerSets.
            synchronized (DeviceMonitorService.this.mMLinkListenerSets) {
                PackageManager pm = DeviceMonitorService.this.getPackageManager();
                if (pm == null) {
                    LogUtil.e("DeviceMonitorService", "enableMagicLink: PackageManager null");
                    return;
                }
                // Binder.getCallingUid and getCallingPid describe the IPC caller only while the
                // incoming transaction is being handled. They must be read on this binder thread,
                // not inside a deferred callback.
                int uid = Binder.getCallingUid();
                // For callers running under a shared user id, getNameForUid returns the shared
                // name with a uid suffix. Such callers never equal either listed package name.
                String pkgName = pm.getNameForUid(uid);
                if (pkgName == null || pkgName.isEmpty()) {
                    LogUtil.e("DeviceMonitorService", "enableMagicLink: pkgName null");
                    return;
                }
                int pid = Binder.getCallingPid();
                if (("com.hihonor.magichome".equals(pkgName) || "com.hihonor.communication.demo"
                        .equals(pkgName)) &&
                        CommonUtils.isPackageInWhiteList(DeviceMonitorService.this.context, uid)) {
                    DeviceMonitorService.this.magicHomePid = pid;
                    LogUtil.i("DeviceMonitorService", new String[] { "enableMagicLink: magic home pid: " + DeviceMonitorService.this.magicHomePid });
                }
            }
        }

        // Builds the P2P link over the opened auth connection; the client hears the local and peer
        // P2P addresses, or the link's failure reason.
        private void connectP2p(IAuthConnection authConn, int pid, final int requestId, ConnectionInfo connectionInfo,
                final IConnectCallback cb, final DeviceInfo deviceInfo) {
            P2pLinkManager.getInstance().connectDevice(authConn, connectionInfo.getP2pRole(), requestId, pid,
                    new P2pLinkManager.Listener() {
                        @Override
                        public void onConnected(int id, String myIp, String peerIp) {
                            DeviceMonitorService.this.handleConnected(cb, requestId,
                                    new ConnectInfo(ConnectType.P2P, deviceInfo.getDeviceId(), myIp, peerIp));
                        }

                        @Override
                        public void onConnectFailed(int id, String peerMac, int reason) {
                            DeviceMonitorService.this.handleConnectFailed(cb, requestId, String.valueOf(reason));
                        }
                    }, true);
        }

        // Tries a BLE auth connection first and falls back to BR if it cannot be opened.
        private void useBleAuthConnConnectP2P(final int pid, final int requestId, ConnectionInfo connectionInfo, final IConnectCallback cb, DeviceInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] { "try to get ble auth conn" });
            // This one object serves both attempts. The BR fallback overwrites its type, auth
            // type, device info and peer MAC. The peer device ID set below is not cleared, so the
            // BR attempt still carries the short BLE-style ID.
            final ConnectionInfo authConnInfo = new ConnectionInfo();
            authConnInfo.setType(67108864);
            authConnInfo.setAuthConnType(67108864);
            // The peer is identified by the shortened form of its UDID.
            authConnInfo.setPeerDeviceID(CommonUtils.getShortDeviceId(deviceInfo.getDeviceUdid()));
            authConnInfo.setDeviceInfo(deviceInfo);
            // The peer MAC is cleared for the BLE attempt. The BR MAC is filled in only on
            // fallback.
            authConnInfo.setPeerMac(null);
            deviceInfo.getP2pMac();
            BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                @Override
                public void onAuthConnOpened(IAuthConnection authConn) {
                    connectP2p(authConn, pid, requestId, connectionInfo, cb, deviceInfo);
                }

                @Override
                public void onOpenFailed() {
                    if (DeviceMonitorService.this.mReportConstructErrorType != null)
                        DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_BLE_AUTH_CONNECT_FAILED.getErrorCode());
                    authConnInfo.setType(16777216);
                    authConnInfo.setAuthConnType(16777216);
                    authConnInfo.setDeviceInfo(deviceInfo);
                    authConnInfo.setPeerMac(deviceInfo.getBrMac());
                    BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                                @Override
                                public void onAuthConnOpened(IAuthConnection authConn) {
                                    connectP2p(authConn, pid, requestId, connectionInfo, cb, deviceInfo);
                                }

                                @Override
                                public void onOpenFailed() {
                                    if (DeviceMonitorService.this.mReportConstructErrorType != null)
                                        DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_BR_AUTH_CONNECT_FAILED.getErrorCode());
                                    DeviceMonitorService.this.handleConnectFailed(cb, requestId, "onOpenFailed");
                                }
                            });
                }
            });
        }

        /**
         * There is no fallback here: a BR auth failure goes straight to the client callback.
         */
        private void useBrAuthConnConnectP2P(int pid, int requestId, ConnectionInfo connectionInfo, final IConnectCallback cb, DeviceInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] { "try to get br auth conn" });
            ConnectionInfo authConnInfo = new ConnectionInfo();
            authConnInfo.setType(16777216);
            authConnInfo.setAuthConnType(16777216);
            authConnInfo.setDeviceInfo(deviceInfo);
            authConnInfo.setPeerMac(deviceInfo.getBrMac());
            deviceInfo.getP2pMac();
            BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                        @Override
                        public void onAuthConnOpened(IAuthConnection authConn) {
                            connectP2p(authConn, pid, requestId, connectionInfo, cb, deviceInfo);
                        }

                        @Override
                        public void onOpenFailed() {
                            if (DeviceMonitorService.this.mReportConstructErrorType != null)
                                DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_BR_AUTH_CONNECT_FAILED.getErrorCode());
                            DeviceMonitorService.this.handleConnectFailed(cb, requestId, "onOpenFailed");
                        }
                    });
        }

        private void useMagiclinkCoapAuthConnConnectP2P(int pid, final int requestId, ConnectionInfo connectionInfo, final IConnectCallback cb, DeviceInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] { "try to get coap auth conn" });
            ConnectionInfo authConnInfo = new ConnectionInfo();
            authConnInfo.setType(117440512);
            authConnInfo.setAuthConnType(117440512);
            authConnInfo.setDeviceInfo(deviceInfo);
            // This attempt addresses the peer by IP rather than by MAC.
            authConnInfo.setPeerIp(deviceInfo.getDeviceIp());
            deviceInfo.getP2pMac();
            BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                        @Override
                        public void onAuthConnOpened(IAuthConnection authConn) {
                            connectP2p(authConn, pid, requestId, connectionInfo, cb, deviceInfo);
                        }

                        @Override
                        public void onOpenFailed() {
                            if (DeviceMonitorService.this.mReportConstructErrorType != null)
                                DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_BR_AUTH_CONNECT_FAILED.getErrorCode());
                            DeviceMonitorService.this.handleConnectFailed(cb, requestId, "onOpenFailed");
                        }
                    });
        }

        // On failure of the wifi auth connection, falls back to the BLE/BR chain.
        private void useWifiAuthConnConnectP2P(final int pid, final int requestId, final ConnectionInfo connectionInfo, final IConnectCallback cb, final DeviceInfo deviceInfo) {
            final ConnectionInfo authConnInfo = new ConnectionInfo();
            authConnInfo.setDeviceInfo(deviceInfo);
            authConnInfo.setAuthConnType(33554432);
            deviceInfo.getP2pMac();
            BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                        @Override
                        public void onAuthConnOpened(IAuthConnection authConn) {
                            LogUtil.i("DeviceMonitorService", new String[] { "use wifi auth conn" });
                            connectP2p(authConn, pid, requestId, connectionInfo, cb, deviceInfo);
                        }

                        @Override
                        public void onOpenFailed() {
                            if (DeviceMonitorService.this.mReportConstructErrorType != null)
                                DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_WIFI_AUTH_CONNECT_FAILED.getErrorCode());
                            // Failure chain runs wifi, then BLE, then BR. Each failed stage
                            // reports its own exception code when mReportConstructErrorType is
                            // non-null. The client callback hears of failure only after the BR
                            // stage fails, so one request can produce three exception reports.
                            DeviceMonitorService.DeviceMonitorInterFace.this.useBleAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                        }
                    });
        }

        @Override
        public boolean addDeviceChangeListener(IDeviceListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to addDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                (new ReportConstructErrorType()).reportCofilictInterfaceCallException(ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return false;
            }
            DeviceMonitorService.this.deviceRepo.addDeviceChangeListener(listener);
            // Registering an active listener re-derives the request flag from the repository, so
            // the flag follows whether any active listener exists. The passive variants
            // deliberately leave the flag unchanged.
            DeviceMonitorService.this.updateRequestFlag(DeviceMonitorService.this.deviceRepo.haveActiveListener());
            return true;
        }

        @Override
        public boolean addDeviceChangeListenerPassive(IDeviceListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to addDeviceChangeListenerPassive for no BUS_SVC_BIND_PERMISSION permission");
                return false;
            }
            DeviceMonitorService.this.deviceRepo.addDeviceChangeListenerPassive(listener);
            return true;
        }

        @Override
        public void addDeviceRefreshListener(IDeviceRefreshListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "addDeviceRefreshListener: no permission");
                return;
            }
            // refreshListenerList is a plain ArrayList; every access must hold
            // refreshListenerLock. Duplicates and null are not filtered: adding the same listener
            // twice stores it twice.
            synchronized (DeviceMonitorService.this.refreshListenerLock) {
                DeviceMonitorService.this.refreshListenerList.add(listener);
            }
        }

        @Override
        public void addOnDeviceChangeListener(IDeviceChangeListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to addOnDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            DeviceMonitorService.this.deviceRepo.addOnDeviceChangeListener(listener);
            DeviceMonitorService.this.updateRequestFlag(DeviceMonitorService.this.deviceRepo.haveActiveListener());
        }

        @Override
        public void addOnDeviceChangeListenerPassive(IDeviceChangeListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to addOnDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            DeviceMonitorService.this.deviceRepo.addOnDeviceChangeListenerPassive(listener);
        }

        @Override
        public int bindRemoteServiceByBroadcast(String packageName) {
            // This uses the interface-level permission check, unlike the other entry points, and
            // signals refusal with -9 instead of false or silence.
            if (!DeviceMonitorService.this.isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to bindRemoteServiceByBroadcast for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            }
            return DeviceMonitorService.this.bindRemoteServiceByBroadcastInner(packageName);
        }

        @Override
        public void connectDevice(String packageName, int requestId, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, IConnectCallback cb) {
            // A permission failure returns without calling cb, unlike every other failure in this
            // method.
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "connectDevice: no permission");
                return;
            }
            LogUtil.d("DeviceMonitorService", "connectDevice: enter.");
            if (deviceInfo == null) {
                LogUtil.e("DeviceMonitorService", "connectDevice: deviceInfo = null!");
                DeviceMonitorService.this.handleConnectFailed(cb, requestId, "error deviceInfo");
                return;
            }
            String nodeId = deviceInfo.getDevIdHash();
            List<ConnectAddr> connectAddrList = deviceInfo.getConnectAddrs();
            if (connectAddrList == null || connectAddrList.isEmpty()) {
                LogUtil.e("DeviceMonitorService", "connectDevice: connectAddrList = null!");
                DeviceMonitorService.this.handleConnectFailed(cb, requestId, "error connectAddrList");
                return;
            }
            // Only the first address is used. If it is null, the request fails even when later
            // entries are usable.
            ConnectAddr connectAddr = connectAddrList.get(0);
            if (connectAddr == null) {
                LogUtil.e("DeviceMonitorService", "connectDevice: connectAddr = null!");
                DeviceMonitorService.this.handleConnectFailed(cb, requestId, "error connectAddr");
                return;
            }
            DeviceInfo localInfo = BusManager.getLocalDeviceInfo();
            if (localInfo == null) {
                LogUtil.e("DeviceMonitorService", "connectDevice: localInfo = null!");
                DeviceMonitorService.this.handleConnectFailed(cb, requestId, "error localInfo");
                return;
            }
            ConnectType type = connectAddr.getConnectType();
            final String addr = connectAddr.getAddress();
            ConnectionInfo connectionInfo = new ConnectionInfo();
            // LAN and MAGICLINK_AP answer or hand off synchronously and return. Only BLE and BR
            // fall through to the asynchronous openConnection below.
            switch (type) {
                case LAN:
                    ConnectInfo lanInfo = new ConnectInfo(ConnectType.LAN, nodeId, localInfo.getDeviceIp(), addr);
                    DeviceMonitorService.this.handleConnected(cb, requestId, lanInfo);
                    return;
                case BLE:
                    connectionInfo.setType(67108864);
                    connectionInfo.setPeerMac(addr);
                    connectionInfo.setPeerDeviceID(nodeId);
                    // Only BLE passes the node id as peer device ID. On success, BLE reports
                    // connection.getPeerDeviceID() while BR reports the MAC as its identifier.
                    break;
                case BR:
                    connectionInfo.setType(16777216);
                    connectionInfo.setPeerMac(addr);
                    break;
                case MAGICLINK_AP:
                    LogUtil.i("DeviceMonitorService", new String[] { "connectDevice: ConnectMagiclinkAp.." });
                    DeviceMonitorService.this.ConnectMagiclinkAp(packageName, requestId, addr, cb, deviceInfo.getProductId());
                    return;
                default:
                    LogUtil.e("DeviceMonitorService", "connectDevice: unhandled type:" + type);
                    DeviceMonitorService.this.handleConnectFailed(cb, requestId, "unhandled type");
                    return;
            }
            connectionInfo.setClientListener(new IConnectionClientListener() {
                        @Override
                        public void onConnectionEnabled(IConnection connection) {
                            if (connection == null) {
                                LogUtil.e("DeviceMonitorService", "connectDevice: onConnectionEnabled: connection = null!");
                                return;
                            }
                            DeviceMonitorService.this.addConnection(connection);
                            ConnectInfo connectInfo = null;
                            // For any connection type other than these two, handleConnected
                            // receives a null ConnectInfo.
                            switch (connection.getType()) {
                                case 16777216:
                                    connectInfo = new ConnectInfo(ConnectType.BR, addr, "", addr);
                                    break;
                                case 67108864:
                                    connectInfo = new ConnectInfo(ConnectType.BLE, connection.getPeerDeviceID(), "", addr);
                                    break;
                            }
                            DeviceMonitorService.this.handleConnected(cb, requestId, connectInfo);
                        }

                        @Override
                        public void onOpenFailed(ConnectionInfo connectInfo, int error) {
                            DeviceMonitorService.this.handleConnectFailed(cb, requestId, String.valueOf(error));
                        }
                    });
            ConnectionManager.getInstance().openConnection(connectionInfo);
        }

        private static final String TAG = "DeviceMonitorService";

        private static final int MAX_ALL_DEVICE_NUMBER = 32;

        /**
         * The request id check runs before the insert and uses >, so a package can hold up to 17
         * request ids before new ones are refused.
         */
        private static final int MAX_REQUESTID_NUMBER = 16;

        /**
         * Starts one connect attempt per set link bit of each listed device. Results come back
         * through cb, possibly several times per device.
         */
        @Override
        public void connectDevices(String packageName, int requestId, List<DeviceInfoST> deviceInfoList,
                IConnectCallback cb) {
            LogUtil.i(TAG, new String[]{StringHelpers.concat("connectDevices: enter. packageName=", packageName,
                    " requestId=", String.valueOf(requestId))});
            if (!isPermissionCheckOk()) {
                reportMulConnEvent("", packageName, 0,
                        MultipleConnExcepCode.NO_PERMISSION.getErrorCode(), "no permission");
                handleConnectFailed(cb, requestId, "no permission");
                return;
            }

            // A result of zero or less ends the call here, and this method sends nothing to cb.
            int taskNum = checkConnectRequestInfo(cb, packageName, requestId, deviceInfoList);
            if (taskNum <= 0) {
                LogUtil.e(TAG, "connectDevices:check=" + taskNum + " " + packageName + " reqId=" + requestId);
                return;
            }
            Map<Integer, ConnectTaskInfo> connectTasks = connectTaskList.get(packageName);
            if (connectTasks == null) {
                LogUtil.d(TAG, TextBuilders.concatInt("connectDevices: add first task Num=", taskNum));
                connectTasks = new HashMap<Integer, ConnectTaskInfo>();
                ConnectTaskInfo connectTask = new ConnectTaskInfo(taskNum);
                connectTasks.put(requestId, connectTask);
                connectTaskList.put(packageName, connectTasks);
            } else {
                // Refusing here leaves the existing tasks untouched. Only the new request id gets
                // a failure callback.
                if (connectTasks.size() > MAX_REQUESTID_NUMBER) {
                    reportMulConnEvent("", packageName, 0,
                            MultipleConnExcepCode.REQUESTID_COUNT_REACH_MAX_NUMBER.getErrorCode(),
                            "requestId count reach max number");
                    handleConnectFailed(cb, requestId, "requestId count reach max number");
                    return;
                }
                ConnectTaskInfo exist = connectTasks.get(requestId);
                if (exist != null) {
                    reportMulConnEvent("", packageName, 0,
                            MultipleConnExcepCode.REQUESTID_ALREADY_EXISTS.getErrorCode(),
                            "requestId already exists");
                    handleConnectFailed(cb, requestId, "requestId already exists");
                    return;
                }
                LogUtil.d(TAG, TextBuilders.concatInt("connectDevices: add new connectTask Num=", taskNum));
                ConnectTaskInfo connectTask = new ConnectTaskInfo(taskNum);
                connectTasks.put(requestId, connectTask);
                connectTaskList.put(packageName, connectTasks);
            }

            for (DeviceInfoST deviceInfoST : deviceInfoList) {
                LogUtil.d(TAG, "connectDevices:" + deviceInfoST.toString());
                // Only bits 0 to 4 are examined, and each set bit is isolated and handled on its
                // own. For example, linkType 7 (binary 111) calls connectWlan for 1 and connectBr
                // for 2, and reports an unhandled linkType for 4. Bits above 4 are ignored.
                for (int i = 0; i < 5; i++) {
                    int linkType = deviceInfoST.getLinkType() & (1 << i);
                    if (linkType > 0) {
                        switch (linkType) {
                            case 1:
                                connectWlan(packageName, requestId, deviceInfoST, cb);
                                break;
                            case 2:
                                connectBr(packageName, requestId, deviceInfoST, cb);
                                break;
                            default:
                                reportMulConnEvent(deviceInfoST.getNodeId(), packageName, 0,
                                        MultipleConnExcepCode.UNHANDLE_LINKTYPE.getErrorCode(), "unhandled linkType");
                                handleConnectFailed(cb, packageName, requestId, deviceInfoST.getNodeId(), linkType,
                                        "unhandled linkType");
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Connects to a device already known to the repository. A LAN reply is sent directly, and
         * other cases use a P2P path chosen by auth type. Every failure is sent to cb, except a
         * missing permission, which is only logged and reported.
         */
        @Override
        public void connectVerifiedDevice(String packageName, int requestId, String deviceId, IConnectCallback cb) {
            SessionAttribute sessionAttribute;
            int pid;
            DeviceInfo localInfo;
            String localIp;
            DeviceInfo deviceInfo;
            int authType;
            ConnectInfo lanConnectInfo;
            ConnectInfo authLanConnectInfo;
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "connectVerifiedDevice: no permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            sessionAttribute = new SessionAttribute(2);
            sessionAttribute.setAttribute(SessionAttribute.KEY_PREFERRED_LINK_LIST, new int[]{1, 3, 2, 7});
            ConnectionInfo connectionInfo = SmartCommunication.getInstance().getConnectionInfo(deviceId, -1, sessionAttribute, "");
            if (connectionInfo == null) {
                Utils.loge(TAG, "connectVerifiedDevice: connectionInfo = null!");
                handleConnectFailed(cb, requestId, "no suitable connection");
            } else {
                localInfo = BusManager.getLocalDeviceInfo();
                if (localInfo == null) {
                    LogUtil.e(TAG, "connectVerifiedDevice: localInfo = null!");
                    if (mReportConstructErrorType != null) {
                        mReportConstructErrorType.reportDistributedNetInterfaceFailed(
                                ReportEvent.DistrutedNetInterfaceInvalid.GET_LOCAL_NODE_FAILED.getErrorCode());
                    }
                    handleConnectFailed(cb, requestId, "error localInfo");
                } else {
                    deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
                    if (deviceInfo == null) {
                        LogUtil.e(TAG, "connectVerifiedDevice: deviceInfo = null!");
                        handleConnectFailed(cb, requestId, "error deviceInfo");
                    } else {
                        deviceInfo.getP2pMac();
                        // getCallingPid only names the caller while this binder call is being
                        // handled, so it is read here and passed to the async P2P helpers.
                        pid = Binder.getCallingPid();
                        localIp = localInfo.getDeviceIp();
                        // The auth type dispatch runs only when the stored device id matches the
                        // requested one. Each matched branch returns, and anything else falls
                        // through to the generic path below.
                        if (deviceInfo.getDeviceId() != null && deviceInfo.getDeviceId().equals(deviceId)) {
                            authType = mAuthManager.getAuthType(deviceId);

                            LogUtil.i(TAG, new String[]{TextBuilders.concatInt("this id is device uuid: auth type is ", authType)});
                            if (authType == 1) {
                                // A connection whose top byte equals 0x02 (0x02000000) is answered
                                // as a LAN connection with the local and peer IPs, and no P2P link
                                // is set up.
                                if ((connectionInfo.getType() & 0xFF000000) == 33554432) {
                                    authLanConnectInfo = new ConnectInfo(ConnectType.LAN, deviceId, localIp, connectionInfo.getPeerIp());
                                    handleConnected(cb, requestId, authLanConnectInfo);
                                } else {
                                    LogUtil.i(TAG, new String[]{"wifi auth conn available,try use wifi auth conn firstly"});
                                    useWifiAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                                }
                                return;
                            } else if (authType == 2) {
                                LogUtil.i(TAG, new String[]{"wifi auth conn not available,use ble auth conn"});
                                useBleAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                                return;
                            } else if (authType == 3) {
                                LogUtil.i(TAG, new String[]{"wifi and ble auth conn not available,use br auth conn"});
                                useBrAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                                return;
                            } else if (deviceInfo.hasDiscoveryType(7) || deviceInfo.hasDiscoveryType(6)) {
                                LogUtil.i(TAG, new String[]{"wifi auth conn not available,use coap auth conn"});
                                useMagiclinkCoapAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                                return;
                            } else {
                                LogUtil.e(TAG, TextBuilders.concatInt("invaild auth type:", authType));
                            }
                        }

                        // Generic path: this is the only LAN reply that calls
                        // flushDevice(deviceId, false) first. Any other connection type goes to
                        // wifi auth P2P.
                        if ((connectionInfo.getType() & 0xFF000000) == 33554432) {
                            WifiAuthManager.getInstance().flushDevice(deviceId, false);
                            lanConnectInfo = new ConnectInfo(ConnectType.LAN, deviceId, localIp, connectionInfo.getPeerIp());
                            handleConnected(cb, requestId, lanConnectInfo);

                        } else {
                            useWifiAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);

                        }
                    }
                }
            }
        }

        @Override
        public void disconnectDevice(String packageName, ConnectInfo connectInfo) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "disconnectDevice: no permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            if (connectInfo == null) {
                LogUtil.e(TAG, "disconnectDevice: info = null!");
                return;
            }
            ConnectType connectType = connectInfo.getType();
            if (connectType == null) {
                LogUtil.e(TAG, "disconnectDevice: connectType = null!");
                return;
            }
            String connectTypeName = connectType.name();
            LogUtil.i(TAG, new String[]{TextBuilders.concat("disconnectDevice: type = ", connectTypeName)});
            Map<String, IConnection> targetConnectionList;
            switch (connectType) {
                case LAN: {
                    LogUtil.i(TAG, new String[]{"disconnect LAN"});
                    return;
                }

                case BR: {
                    targetConnectionList = connectionList.get(16777216);
                    if (targetConnectionList == null) {
                        LogUtil.e(TAG, "disconnectDevice: BR: connections = null!");
                        return;
                    }

                    // For BR and BLE, the connect id is the key of the inner connection map.
                    String remoteMac = connectInfo.getConnectId();

                    IConnection connection = targetConnectionList.get(remoteMac);
                    ConnectionManager.getInstance().closeConnection(connection);
                    // The entry is removed after the close request. The group is dropped once it
                    // is empty, which keeps the rule that an absent key means no connections.
                    targetConnectionList.remove(remoteMac);
                    if (targetConnectionList.isEmpty()) {
                        connectionList.remove(16777216);
                    }

                }
                break;

                case BLE: {
                    targetConnectionList = connectionList.get(67108864);
                    String remoteMac;
                    IConnection connection;
                    if (targetConnectionList == null) {
                        LogUtil.e(TAG, "disconnectDevice: BLE: connections = null!");
                        return;
                    }
                    remoteMac = connectInfo.getConnectId();
                    connection = targetConnectionList.get(remoteMac);
                    ConnectionManager.getInstance().closeConnection(connection);
                    targetConnectionList.remove(remoteMac);
                    if (targetConnectionList.isEmpty()) {
                        connectionList.remove(67108864);
                    }
                    break;
                }
                case MAGICLINK_AP: {
                    String remoteMac = connectInfo.getConnectId();
                    ApLinkManager.getInstance().disconnectAP(packageName, remoteMac);
                    break;
                }

                default: {
                    LogUtil.e(TAG, TextBuilders.concat("disconnectDevice: unhandled type: ", connectTypeName));
                }
                break;
            }
        }

        @Override
        public void disconnectDevices(String packageName, List<DeviceInfoST> deviceInfoList) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "disconnectDevices: no permission");
                reportMulConnEvent("", packageName, 0, 
                        MultipleConnExcepCode.NO_PERMISSION.getErrorCode(), "no permission");
                return;
            }
            if (deviceInfoList == null) {
                LogUtil.e(TAG, TextBuilders.concat("disconnectDevices: null"
                                + " deviceInfo list. packageName=", packageName));
                reportMulConnEvent("", packageName, 0,
                        MultipleConnExcepCode.NULL_DEVICEINFO_LIST.getErrorCode(), "null deviceInfo list");
                return;
            }
            // Up to 32 devices are accepted. With 33 or more the whole batch is rejected, and
            // nothing is closed.
            if (deviceInfoList.size() > MAX_ALL_DEVICE_NUMBER) {
                LogUtil.e(TAG, TextBuilders.concat("disconnectDevices:"
                                + " device count reach max number. packageName=", packageName));
                reportMulConnEvent("", packageName, 0,
                        MultipleConnExcepCode.DEVICE_COUNT_REACH_MAX_NUMBER.getErrorCode(), 
                        "device count reach max number");
                return;
            }
            for (DeviceInfoST deviceInfoST : deviceInfoList) {
                LogUtil.d(TAG, "disconnectDevices:" + deviceInfoST.toString());
                DeviceInfo remotedevInfo = deviceRepo.getDeviceInfo(deviceInfoST.getNodeId()).orElse(null);
                // An unknown node is skipped, and the rest of the list is still processed.
                if (remotedevInfo == null) {
                    LogUtil.e(TAG, "disconnectDevices: remotedevInfo = null! nodeId=" 
                            + deviceInfoST.getNodeId());
                    continue;
                }
                for (int i = 0; i < 5; i++) {
                    int linkType = deviceInfoST.getLinkType() & (1 << i);
                    if (linkType > 0) {
                        switch (linkType) {
                            case 1:
                                LogUtil.i(TAG, new String[]{"disconnectDevices: disconnect WLAN"});
                                break;
                            case 2:
                                Map<String, IConnection> brList = connectionList.get(16777216);
                                if (brList == null) {
                                    LogUtil.e(TAG, "disconnectDevices: BR: connections = null!");
                                } else {
                                    // The BR MAC comes from the repository entry, not from the
                                    // request, so the node id alone selects the connection.
                                    String btMac = remotedevInfo.getBrMac();
                                    IConnection connection = brList.get(btMac);
                                    ConnectionManager.getInstance().closeConnection(connection);
                                    brList.remove(btMac);
                                    if (brList.isEmpty()) {
                                        connectionList.remove(16777216);
                                    }
                                }
                                break;
                            default:
                                LogUtil.e(TAG, TextBuilders.concatInt("disconnectDevices: unhandled linkType=", linkType));
                                break;
                        }
                    }
                }
            }
        }


        @Override
        public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to dump for no BUS_SVC_BIND_PERMISSION permission");
            } else {
                writer.println("----Local device info------------------");
                deviceRepo.getLocalDeviceDump(writer);
                writer.println("----Remote device infos----------------");
                deviceRepo.getAllDevicesDump(writer);
                mAuthManager.dump(writer);
            }
        }


        @Override
        public void deviceMonitorEnable(boolean isEnable) {
                if (!isPermissionCheckOk()) {
                    LogUtil.e(TAG, "Failed to deviceMonitorEnable for no BUS_SVC_BIND_PERMISSION permission");
                } else {
                        LogUtil.e(TAG, "Monitor already enabled");
                }
        }


        @Override
        public int getBatteryInfo(String devId) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getBatteryInfo for no BUS_SVC_BIND_PERMISSION permission");
                return 0;
            }

            return deviceRepo.getBatteryInfo(devId);
        }


        @Override
        public DeviceInfoExternalList getAllDevices() {
            LogUtil.d(TAG, "getAllDevices is called");
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getAllDevices for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                ArrayList<DeviceInfoExternal> devices = new ArrayList<>();
                return new DeviceInfoExternalList(devices);
            }

            return new DeviceInfoExternalList(deviceRepo.getAllWifiDevices());
        }

        @Override
        public List<BasicInfo> getAllNodeBasicInfo() {
            LogUtil.d(TAG, "getAllNodesBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getAllNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return new ArrayList<>();
            }

            return deviceRepo.getAllNodeBasicInfo();
        }

        @Override
        public List<BasicInfo> getGroupNodeBasicInfo(int groupType) {
            LogUtil.d(TAG, "getGroupNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getGroupNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                return new ArrayList<>();
            }

            return deviceRepo.getGroupNodeBasicInfo(groupType);
        }


        @Override
        public void deleteCloudDevice(String deviceId) {
            LogUtil.d(TAG, "deleteCloudDevice is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to deleteCloudDevice for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }

            mAuthManager.cloudDeviceDelete(deviceId);
        }


        @Override
        public List<NodeBasicInfo> getAllNodeBasicInfoWithStatus(boolean isAllNode) {
            LogUtil.d(TAG, CommonHelpers.concatBoolean("getMlinkAllNodeBasicInfo is called, isGetOnline:", isAllNode));
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getMlinkAllNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                return new ArrayList<>();
            }

            return deviceRepo.getAllNodeBasicInfoWithStatus(isAllNode);
        }


        @Override
        public String getDeviceId(String nodeId) {
            if (!isInterfacePermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getDeviceId for no BUS_SVC_BIND_PERMISSION permission");
                return "";
            }
            DeviceInfo localDeviceInfo = DeviceInfo.getLocalInstance(context);
            // The local node is matched first, so its udid is returned without a repository
            // lookup.
            if (localDeviceInfo.getNodeId().equals(nodeId)) {
                return localDeviceInfo.getDeviceUdid();
            }

            DeviceInfo remoteDeviceInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (remoteDeviceInfo == null) {
                LogUtil.w(TAG, StringHelpers.appendAndBuild(nodeId, new StringBuilder("Error: cannot find device info:")));
                return "";
            }
            return remoteDeviceInfo.getDeviceUdid();
        }


        @Override
        public int flushDevice(String devId, boolean isUseCache) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to flushDevice for no BUS_SVC_BIND_PERMISSION permission");
                return -1;
            }

            if (TextUtils.isEmpty(devId)) {
                LogUtil.e(TAG, "flushDevice deviceId is null");
                return -1;
            }

            boolean isSuccess = mAuthManager.flushWifiDevice(devId, isUseCache);

            return isSuccess ? 1 : 0;
        }

        @Override
        public PeripheralList getPeripherals(String nodeId) {
            // A denied caller gets an empty list, not null, and no error event is reported.
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getPeripherals for no BUS_SVC_BIND_PERMISSION permission");
                ArrayList<Peripheral> peripheralList = new ArrayList<>();
                return new PeripheralList(peripheralList);
            }
            // The repository result is wrapped as returned, so an unknown nodeId yields whatever
            // the repository gives for it.
            return new PeripheralList(deviceRepo.getPeripherals(nodeId));
        }

        @Override
        public NodeBasicInfo getRemoteNodeBasicInfo(String nodeId) {
            LogUtil.d(TAG, "getRemoteNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getRemoteNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return null;
            }
            // Unlike getNodeBasicInfo, this has no wear store fallback. A node missing from the
            // repository returns null.
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.w(TAG, ExceptionFormatter.appendAndGet(nodeId, new StringBuilder("Error: cannot find device info:")));
                return null;
            }

            return deviceInfo.getNodeBasicInfo();
        }

        @Override
        public long getNodeConnectType(String nodeId) {
            LogUtil.d(TAG, "getNodeConnectType is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getAllNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                // -1 is returned both for a denied caller and for a node that cannot be found.
                return -1;
            }
            DeviceInfo devInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (devInfo == null) {
                // Devices missing from the repository are looked up in the wear device store
                // before the call gives up.
                DeviceInfo wearDevInfo = WearDeviceSp.getInstance(context).getFilterDeviceInfo(nodeId);
                if (wearDevInfo == null) {
                    LogUtil.w(TAG, ExceptionFormatter.appendAndGet(nodeId, new StringBuilder("Error: cannot find device info:")));
                    return -1;
                }
                // The connect type comes from the device's capability value, whichever source
                // supplied the record.
                return wearDevInfo.getCapabilityValue();
            }
            return devInfo.getCapabilityValue();
        }


        @Override
        public NodeBasicInfo getLocalBasicInfo() {
            LogUtil.d(TAG, "getLocalBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getLocalBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());

                // If the bind permission check fails, the error event is still reported. A caller
                // holding DISTRIBUTED_DATASYNC then gets the local info anyway. Null is returned
                // only when both checks fail.
                if (checkCallingPermission("com.hihonor.permission.DISTRIBUTED_DATASYNC")
                        != PackageManager.PERMISSION_GRANTED) {
                    LogUtil.i(TAG, "Failed to getLocalBasicInfo for no DANGER_APP_PERMISSION permission");
                    return null;
                }
            }
            return DeviceInfo.getLocalInstance(context).getNodeBasicInfo();
        }

        @Override
        public DeviceInfoExternalList getNearFieldDevices() {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getAllDevices for no BUS_SVC_BIND_PERMISSION permission");
                return new DeviceInfoExternalList(new ArrayList<>());
            }
            return new DeviceInfoExternalList(new ArrayList<>());
        }

        @Override
        public String getUuidByNodeId(String nodeId) {
            LogUtil.d(TAG, "getUuidByNodeId is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getUuidByNodeId for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                // Every early exit returns an empty string rather than null.
                return "";
            }
            // An empty or null nodeId returns an empty string before any lookup.
            if (TextUtils.isEmpty(nodeId)) {
                LogUtil.e(TAG, "getUuidByNodeId, nodeId null");
                return "";
            }
            // The local network id must be present before it is compared with nodeId. Otherwise an
            // empty string is returned.
            if (TextUtils.isEmpty(localDeviceInfo.getNetworkId())) {
                LogUtil.e(TAG, "getUuidByNodeId, local networkId null");
                return "";
            }
            DeviceInfo devInfo = null;
            // If nodeId is the local network id, the local device info is used directly instead of
            // a repository lookup. The emptiness check above keeps an empty local id from being
            // matched.
            if (localDeviceInfo.getNetworkId().equals(nodeId)) {
                devInfo = localDeviceInfo;
            } else {
                devInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            }
            if (null == devInfo) {
                LogUtil.w(TAG, TextBuilders.appendAndGet(nodeId, new StringBuilder("getUuidByNodeId: cannot find device: ")));
                return "";
            }
            String deviceId = devInfo.getDeviceId();
            // Both ids are masked before logging so full identifiers stay out of the log.
            LogUtil.i(TAG, "getUuidByNodeId, nodeId: " + CommonUtils.toSecureStringDeviceID(nodeId)
                    + ", uuid: " + CommonUtils.toSecureStringDeviceID(deviceId));

            return deviceId;
        }

        @Override
        public String getUdidByNodeId(String nodeId) {
            LogUtil.d(TAG, "getUdidByNodeId is called");
            // Uses the interface-level permission check and reports no permission error event on
            // denial.
            if (!isInterfacePermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getUdidByNodeId for no BUS_SVC_BIND_PERMISSION permission");
                return "";
            }
            if (TextUtils.isEmpty(nodeId)) {
                LogUtil.e(TAG, "getUdidByNodeId, nodeId null");
                return "";
            }
            if (TextUtils.isEmpty(localDeviceInfo.getNetworkId())) {
                LogUtil.e(TAG, "getUdidByNodeId, local networkId null");
                return "";
            }
            DeviceInfo devInfo = null;
            // Same local-versus-remote resolution as getUuidByNodeId, but this returns the UDID
            // rather than the device id.
            if (localDeviceInfo.getNetworkId().equals(nodeId)) {
                devInfo = localDeviceInfo;
            } else {
                devInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            }
            if (null == devInfo) {
                LogUtil.w(TAG, TextBuilders.appendAndGet(nodeId, new StringBuilder("getUdidByNodeId: cannot find device: ")));
                return "";
            }
            String deviceId = devInfo.getDeviceUdid();
            // The node id and UDID are masked before they are logged.
            LogUtil.i(TAG, "getUdidByNodeId, nodeId: " + CommonUtils.toSecureStringDeviceID(nodeId)
                    + ", udid: " + CommonUtils.toSecureStringDeviceID(deviceId));

            return deviceId;
        }

        @Override
        public DeviceInfoExternal getLocalDevice() {
            LogUtil.d(TAG, "getLocalDevice is called");
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getLocalDevice for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return null;
            }
            return deviceRepo.getLocalDevice();
        }

        @Override
        public BasicInfo getNodeBasicInfo(String nodeId) {
            LogUtil.d(TAG, "getNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return null;
            }
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (deviceInfo == null) {
                // Same wear store fallback as getNodeConnectType, so wear devices kept only in
                // that store still yield basic info.
                deviceInfo = WearDeviceSp.getInstance(context).getFilterDeviceInfo(nodeId);
                if (deviceInfo == null) {
                    LogUtil.w(TAG, ExceptionFormatter.appendAndGet(nodeId, new StringBuilder("Error: cannot find device info:")));
                    return null;
                }
            }
            return deviceInfo.getBasicInfo();
        }

        @Override
        public BasicInfo getLocalNodeBasicInfo() {
            LogUtil.d(TAG, "getLocalNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getLocalNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return null;
            }

            return DeviceInfo.getLocalInstance(context).getBasicInfo();
        }

        @Override
        public NodeBasicInfoList getRemoteNodesBasicInfo() {
            LogUtil.d(TAG, "getRemoteNodesBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getRemoteNodesBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                // A denied caller gets an empty list so the result can be iterated without a null
                // check.
                ArrayList<NodeBasicInfo> nodeBasicInfoList = new ArrayList<>();
                return new NodeBasicInfoList(nodeBasicInfoList);
            }
            return new NodeBasicInfoList(deviceRepo.getRemoteDevices());
        }

        @Override
        public String getNodeInfo(String nodeId, String reqJsonStr) {
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getNodeInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return "";
            }
            return deviceRepo.getNodeInfo(nodeId, reqJsonStr);
        }

        @Override
        public String getNodeExtInfo(String nodeId, String reqJsonStr) {
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getNodeExtInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return "";
            }
            return deviceRepo.getNodeInfo(nodeId, reqJsonStr);
        }

        @Override
        public List<NodeBasicInfo> getMlinkAllNodeBasicInfo() {
            LogUtil.d(TAG, "getMlinkAllNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getMlinkAllNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                // A denied caller gets an empty list, not null.
                return new ArrayList<>();
            }
            return deviceRepo.getMlinkAllNodeBasicInfo();
        }

        @Override
        public void onDeviceFound(String udid, int deviceSubTypeID) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to onDeviceFound for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            // Pairs the UDID with its subtype so the callback receives one object per discovery.
            // Denied calls are dropped without a reply.
            PublishInfo publishInfo = new PublishInfo(udid, deviceSubTypeID);
            DeviceMonitorService.this.onDeviceFoundListener.onDeviceFound(publishInfo);
        }

        @Override
        public boolean getNodeIsUnlocked(String nodeId) {
            if (!isInterfacePermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getNodeIsUnlocked for no BUS_SVC_BIND_PERMISSION permission");
                return false;
            }
            // A null nodeId returns false instead of reaching the device id lookup.
            if (nodeId == null) {
                LogUtil.w(TAG,  "Failed to get node screen state due to nodeId is null, return false");
                return false;
            }
            // The node id is first resolved to a device id, then shortened. The self-finding
            // monitor tracks peers by the short form.
            String deviceID = CommonUtils.getShortDeviceId(getDeviceId(nodeId));
            // The null check and the call share one synchronized block, so both act on the same
            // monitor instance. With no monitor set, the result is false.
            synchronized (selfFindingLock) {
                if (selfFindingMonitor != null) {
                    return selfFindingMonitor.getPeerIsUnlocked(deviceID);
                } else {
                    LogUtil.w(TAG,  "Failed to get node screen state due to selfFindingMonitor is null, return false");
                    return false;
                }
            }
        }

        // Always reports the ability as disabled.
        @Override
        public boolean isDistributedAbilityEnabled(String pkgName) {
            LogUtil.d(TAG, TextBuilders.concatString("entry isDistributedAbilityEnabled pkgName: ", pkgName));
            return false;
        }

        @Override
        public void initCloudeDevList(String packageName, List<String> devList, boolean bIsAdd) {
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to initCloudeDevList for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i(TAG, "call " + "initCloudeDevList");
            // The package name, device list and add flag are passed through unchanged. bIsAdd
            // decides between adding and removing.
            DeviceMonitorService.this.mAuthManager.initCloudeDevList(packageName, devList, bIsAdd);
        }

        @Override
        public String getHiPlayDeviceIDByMac(String deviceMac) {
            // Calls from this same process skip the permission check. Other callers need
            // BIND_SERVICE.
            if ((Binder.getCallingPid() != Process.myPid())
                    && (checkCallingPermission("com.hihonor.hwddmp.servicebus.BIND_SERVICE")
                    != PackageManager.PERMISSION_GRANTED)) {
                LogUtil.e(TAG, "getHiPlayDeviceIDByMac: no permission");
                return "";
            }
            LogUtil.i(TAG, CommonHelpers.appendAndGet(deviceMac, new StringBuilder("getHiPlayDeviceInfobyMac: ")));
            // An empty MAC or an unset repository returns an empty string before any lookup.
            if (deviceRepo == null || TextUtils.isEmpty(deviceMac)) {
                return "";
            }
            // The repository is queried with the MAC string as the key.
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceMac).orElse(null);
            if (deviceInfo == null) {
                return "";
            }

            return deviceInfo.getDeviceUdid();
        }

        @Override
        public String getHiPlayDeviceMACByID(String deviceId) {
            // Uses the same rule as getHiPlayDeviceIDByMac: same-process calls pass, and other
            // callers need BIND_SERVICE.
            if ((Binder.getCallingPid() != Process.myPid())
                    && (checkCallingPermission("com.hihonor.hwddmp.servicebus.BIND_SERVICE")
                    != PackageManager.PERMISSION_GRANTED)) {
                LogUtil.e(TAG, "getHiPlayDeviceMACByID: no permission");
                return "";
            }
            LogUtil.i(TAG, ExceptionFormatter.appendAndGet(deviceId, new StringBuilder("getHiPlayDeviceInfobyDeviceID: ")));
            // An empty id or an unset repository returns an empty string before any lookup.
            if (deviceRepo == null || TextUtils.isEmpty(deviceId)) {
                return "";
            }
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
            if (deviceInfo == null) {
                return "";
            }

            // Returns the BR MAC of the device record found for this id.
            return deviceInfo.getBrMac();
        }

        @Override
        public String getNodeIdBydeviceId(String deviceId) {
            LogUtil.d(TAG, "getNodeIdBydeviceId is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getNodeIdBydeviceId for no BUS_SVC_BIND_PERMISSION permission");
                // Unlike the UUID and UDID lookups, this returns null, not an empty string, on
                // denial or a miss.
                return null;
            }
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.e(TAG, TextBuilders.appendAndGet(deviceId, new StringBuilder("getNodeIdBydeviceId: cannot find device info:")));
                return null;
            }
            NodeBasicInfo basicInfo = deviceInfo.getNodeBasicInfo();
            // A record without node basic info also yields null.
            if (basicInfo != null) {
                return basicInfo.getNodeId();
            }
            return null;
        }

        @Override
        public boolean isDevicePaired(String deviceId) {
            LogUtil.d(TAG, "isDevicePaired is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to call isDevicePaired for no BUS_SVC_BIND_PERMISSION permission");
                return false;
            }
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
            String deviceMac;
            if (deviceInfo == null) {
                // The fallback here uses getDeviceInfoById, not the filtered lookup used by the
                // node queries.
                deviceInfo = WearDeviceSp.getInstance(context).getDeviceInfoById(deviceId);
                if (deviceInfo == null) {
                    LogUtil.w(TAG, ExceptionFormatter.appendAndGet(deviceId,
                            new StringBuilder("get device pairing status failed, deviceInfo is null: ")));
                    return false;
                }
                deviceMac = deviceInfo.getDeviceMac();
            } else {
                deviceMac = deviceInfo.getDeviceMac();
            }
            // Pairing state is keyed by MAC. Without a MAC the result is false rather than a
            // Bluetooth query.
            if (deviceMac == null || deviceMac.isEmpty()) {
                LogUtil.w(TAG, ExceptionFormatter.appendAndGet(deviceId,
                        new StringBuilder("get device pairing status failed, deviceMac is null or empty: ")));
                return false;
            }
            // Only the MAC is used here. The answer comes from the Bluetooth pairing state, not
            // from the repository.
            return BtDeviceUtils.isPaired(deviceMac);
        }

        @Override
        public String getVersionType(String deviceId) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getDeviceVersionType for no BUS_SVC_BIND_PERMISSION permission");
                return null;
            }
            // Null is returned both for a denied caller and for an empty device id.
            if (TextUtils.isEmpty(deviceId)) {
                LogUtil.e(TAG, "getDeviceVersionType deviceId is null");
                return null;
            }
            return deviceRepo.getVersionType(deviceId);
        }

        @Override
        public void setDiscoveryMode(int discoveryMode, long interval) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to setDiscoveryMode for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            DeviceMonitorService.this.setCurrentMode(discoveryMode);
            // Modes 1 to 4 map onto the last four StrategyMode values. Only modes 3 and 4 pass the
            // caller's interval, and the others pass 0.
            if (discoveryMode == 1) {
                DeviceMonitorService.this.advertiseStrategy(StrategyMode.NORMAL_ADVERTISE, 0);
            } else if (discoveryMode == 2) {
                DeviceMonitorService.this.advertiseStrategy(StrategyMode.INTERVAL_ADVERTISE, 0);
            } else if (discoveryMode == 3) {
                DeviceMonitorService.this.advertiseStrategy(StrategyMode.CONTINUOUS_ADVERTISE, interval);
            } else if (discoveryMode != 4) {
                LogUtil.e("DeviceMonitorService", "Wrong mode");
            } else {
                DeviceMonitorService.this.advertiseStrategy(StrategyMode.TIMEOUT_SUSPEND, interval);
            }
        }

        @Override
        public void startDiscovery() {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to startDiscovery for no BUS_SVC_BIND_PERMISSION permission");
                // Permission refusals on discovery and listener calls are also sent to fault
                // reporting, not just logged.
                new ReportConstructErrorType().reportCofilictInterfaceCallException(ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            // monitorList is read under lock so it cannot be replaced during the loop. A null list
            // means no monitors were set up, and the call only logs.
            synchronized (DeviceMonitorService.this.lock) {
                if (DeviceMonitorService.this.monitorList == null) {
                    LogUtil.e("DeviceMonitorService", "startDiscovery failed for no device monitor");
                } else {
                    for (DeviceMonitor monitor : DeviceMonitorService.this.monitorList) {
                        monitor.startDiscovery(DeviceMonitorService.this.startDiscoveryListener);
                    }
                }
            }
        }

        @Override
        public void stopDiscovery() {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to stopDiscovery for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            // Holds the same lock as startDiscovery, so a start and a stop never interleave across
            // the monitors.
            synchronized (DeviceMonitorService.this.lock) {
                if (DeviceMonitorService.this.monitorList == null) {
                    LogUtil.e("DeviceMonitorService", "stopDiscovery failed for no device monitor");
                } else {
                    for (DeviceMonitor monitor : DeviceMonitorService.this.monitorList) {
                        monitor.stopDiscovery(DeviceMonitorService.this.stopDiscoveryListener);
                    }
                }
            }
        }

        @Override
        public void setDeviceDeleting(String pin, boolean isdeleting) throws RemoteException {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to setDeviceDeleting for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            // When no AuthManager exists the call is dropped without logging.
            if (DeviceMonitorService.this.mAuthManager != null) {
                DeviceMonitorService.this.mAuthManager.setDeviceDeleting(pin, isdeleting);
            }
        }

        @Override
        public void triggerDeviceJoinNetworking(ConnectAddr connAddr, String groupOwnerMac) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "triggerDeviceJoinNetworking: no permission");
            } else {
                DeviceMonitorService.this.mNetworkingTrigger.triggerDeviceJoinNetworking(connAddr, groupOwnerMac);
            }
        }

        @Override
        public void triggerDeviceQuitNetworking(ConnectAddr connAddr) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "triggerDeviceQuitNetworking: no permission");
            } else {
                DeviceMonitorService.this.mNetworkingTrigger.triggerDeviceQuitNetworking(connAddr);
            }
        }

        @Override
        public void setDnPolicy(int strategy, long timeoutMs) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to setDnPolicy for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"setMonitorStrategy, strategy is " + strategy + ",timeout is " + timeoutMs});
            if (DeviceMonitorService.this.mMonitorStrategy != null) {
                DeviceMonitorService.this.mMonitorStrategy.setMonitorStrategy(strategy, timeoutMs);
            }
        }

        @Override
        public void setDistributedAbilityStatus(String pkgName, boolean on) {
            LogUtil.d("DeviceMonitorService", "setDistributedAbilityStatus pkgName=" + pkgName + ", on=" + on);
        }

        @Override
        public void setRequestFlag(boolean flag) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to setRequestFlag for no BUS_SVC_BIND_PERMISSION permission");
            }
        }

        @Override
        public void refreshCloudeDevInfo(String deviceType, boolean isTrustlist) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to refreshCloudeDevInfo for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"call refreshCloudeDevInfo"});
            DeviceMonitorService.this.mAuthManager.refreshCloudeDevInfo(deviceType, isTrustlist);
        }

        @Override
        public List<String> requestNewestDevUdidList() {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to requestNewestDevUdidList for no BUS_SVC_BIND_PERMISSION permission");
                // A permission refusal returns null, not an empty list.
                return null;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"call requestNewestDevUdidList"});
            return DeviceMonitorService.this.mAuthManager.requestNewestDevUdidList();
        }

        @Override
        public void setAuthPin(String pinCode) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to setPin for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"call setAuthPin"});
            DeviceMonitorService.this.mAuthManager.setAuthPin(pinCode);
        }

        @Override
        public void verifyDevice(String callBackKey, com.hihonor.hwddmp.discover.DeviceInfo deviceinfo, VerifyCallback callback) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to verifyDevice for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatString("call verifyDevice, module is ", callBackKey)});
            DeviceMonitorService.this.mAuthManager.verifyDevice(callBackKey, deviceinfo, callback);
        }

        @Override
        public void requestPin(String callBackKey, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, RequestPinCallback callback) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to requestPin for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"call requestPin"});
            DeviceMonitorService.this.mAuthManager.requestPin(callBackKey, deviceInfo, callback);
        }

        @Override
        public void unbindDevice(String callBackKey, String udid, CommonCallback callback) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to unbindDevice for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatString("call unbindDevice, module is ", callBackKey)});
            DeviceMonitorService.this.mAuthManager.unbindDevice(callBackKey, udid, callback);
        }

        @Override
        public void removeDeviceChangeListener(IDeviceListener callBack) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            DeviceMonitorService.this.deviceRepo.removeDeviceChangeListener(callBack);
            // Once a listener is removed, the request flag is recomputed from whether any active
            // listener remains. The passive variants below leave the flag untouched.
            DeviceMonitorService.this.updateRequestFlag(DeviceMonitorService.this.deviceRepo.haveActiveListener());
        }

        @Override
        public void removeDeviceChangeListenerPassive(IDeviceListener callBack) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeDeviceChangeListenerPassive for no BUS_SVC_BIND_PERMISSION permission");
            } else {
                DeviceMonitorService.this.deviceRepo.removeDeviceChangeListenerPassive(callBack);
            }
        }

        @Override
        public void removeDeviceRefreshListener(IDeviceRefreshListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "removeDeviceRefreshListener: no permission");
                return;
            }
            // refreshListenerList is only changed under refreshListenerLock.
            synchronized (DeviceMonitorService.this.refreshListenerLock) {
                DeviceMonitorService.this.refreshListenerList.remove(listener);
            }
        }

        @Override
        public void removeOnDeviceChangeListener(IDeviceChangeListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeOnDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            DeviceMonitorService.this.deviceRepo.removeOnDeviceChangeListener(listener);
            DeviceMonitorService.this.updateRequestFlag(DeviceMonitorService.this.deviceRepo.haveActiveListener());
        }

        @Override
        public void removeOnDeviceChangeListenerPassive(IDeviceChangeListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeOnDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
            } else {
                DeviceMonitorService.this.deviceRepo.removeOnDeviceChangeListenerPassive(listener);
            }
        }

        @Override
        public void updateIotDeviceDeviceRepo(com.hihonor.hwddmp.discover.DeviceInfo hwdDeviceInfo) {
            LogUtil.d("DeviceMonitorService", "getProductIdWithNodeId is called");
            // Argument checks run before the permission check here, so a null or id-less device is
            // rejected without the check being reached.
            if (hwdDeviceInfo == null) {
                LogUtil.e("DeviceMonitorService", "devInfo null");
                return;
            }
            String deviceId = hwdDeviceInfo.getDevIdHash();
            if (TextUtils.isEmpty(deviceId)) {
                LogUtil.e("DeviceMonitorService", "failed generate devId");
                return;
            }
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to call isDevicePaired for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            List<ConnectAddr> connAddrList = hwdDeviceInfo.getConnectAddrs();
            ConnectAddr connAddr = connAddrList.get(0);
            if (connAddr == null) {
                LogUtil.e("DeviceMonitorService", "updateIotDeviceDeviceRepo: connectAddr = null!");
                return;
            }
            // Discovery type derived from the connection type of the first address
            int discoveryType;
            switch (connAddr.getConnectType()) {
                case MAGICLINK_AP:
                    discoveryType = 6;
                    break;
                case TRANSPARENT_BLE:
                    discoveryType = 11;
                    break;
                default:
                    discoveryType = 13;
                    break;
            }
            // The device id hash fills both id fields here and the network id below, so the
            // repository keys this device by that hash alone.
            DeviceInfo iotDevice = new DeviceInfo(deviceId, deviceId, hwdDeviceInfo.getPublishName(), "SHELF_DEV", "");
            iotDevice.setNetworkId(deviceId);
            boolean needConfig = true;
            // needConfig is true only when a capability list exists and contains CONFIG_NETWORK. A
            // null list counts as not needing configuration.
            if (hwdDeviceInfo.getCapabilityList() == null || !hwdDeviceInfo.getCapabilityList().contains(Capability.CONFIG_NETWORK)) {
                needConfig = false;
            }
            iotDevice.setNeedConfig(needConfig);
            // Only the TRANSPARENT_BLE type (11) gets its MAC, capability, product id and
            // discovery type set. Types 6 and 13 are still stored below, but with just the id,
            // name, network id and needConfig.
            if (discoveryType == 11) {
                iotDevice.setDeviceMac(connAddr.getAddress());
                iotDevice.setCapability(13, true);
                iotDevice.setProductId(hwdDeviceInfo.getProductId());
                iotDevice.setDiscoveryType(discoveryType, true);
            } else {
                LogUtil.e("DeviceMonitorService", "Not yet implemented");
            }
            DeviceMonitorService.this.deviceRepo.updateDeviceInfo(iotDevice);
        }

        @Override
        public int setBroadcastListener(String appName, ISuperBroadcastListener callback) {
            // Broadcast listener and send calls use isInterfacePermissionCheckOk, not the
            // isPermissionCheckOk used elsewhere. They report a refusal as -9 rather than
            // returning silently.
            if (!DeviceMonitorService.this.isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to setBroadcastListener for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            } else if (TextUtils.isEmpty(appName) || callback == null) {
                LogUtil.e("DeviceMonitorService", "setBroadcastListener failed: args error");
                return -1;
            } else {
                // The map is guarded by its own monitor, not by lock, so listener changes never
                // wait on a broadcast in progress.
                synchronized (DeviceMonitorService.this.mBroadcastListenerMap) {
                    // Only one listener is kept per app name, and a second registration replaces
                    // the first.
                    if (DeviceMonitorService.this.mBroadcastListenerMap.get(appName) != null) {
                        DeviceMonitorService.this.mBroadcastListenerMap.remove(appName);
                    }
                    DeviceMonitorService.this.mBroadcastListenerMap.put(appName, callback);
                    LogUtil.i("DeviceMonitorService", new String[]{"setBroadcastListener success" + appName});
                }
                return 0;
            }
        }

        @Override
        public int removeBroadcastListener(String appName) {
            if (!DeviceMonitorService.this.isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeBroadcastListener for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            } else if (TextUtils.isEmpty(appName)) {
                return -1;
            } else {
                // Removing a name that was never registered still returns 0.
                synchronized (DeviceMonitorService.this.mBroadcastListenerMap) {
                    if (DeviceMonitorService.this.mBroadcastListenerMap.get(appName) != null) {
                        DeviceMonitorService.this.mBroadcastListenerMap.remove(appName);
                    }
                }
                return 0;
            }
        }

        /**
         * Returns 0 on success and on every path that gets past the JSON build, including when
         * selfFindingMonitor is null and nothing is sent. Otherwise it returns -9 without
         * permission, -1 for a missing name or a payload outside 1 to 26 bytes, the negative value
         * from broadcastCommonJudge as is, -3 when encryption yields nothing, and -100 when the
         * JSON cannot be built.
         */
        @Override
        public int sendBroadcastMsg(String appName, byte[] payload) {
            int ret;
            if (!DeviceMonitorService.this.isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to sendBroadcastMsg for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            } else if (TextUtils.isEmpty(appName) || payload == null || payload.length == 0) {
                LogUtil.e("DeviceMonitorService", "sendBroadcastMsg: args error");
                new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
                return -1;
            } else if (payload.length > 26) {
                LogUtil.e("DeviceMonitorService", "sendBroadcastMsg: to long");
                new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
                return -1;
            } else {
                SuperBroadcastType payloadType = SuperBroadcastType.APP_DATA;
                int type = DeviceMonitorService.this.broadcastCommonJudge(appName, payloadType);
                if (type < 0) {
                    new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
                    return type;
                }
                byte[] encData = DeviceMonitorService.this.createEncryptedBroadcastData(appName, payload);
                if (encData == null || encData.length == 0) {
                    LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData failed");
                    new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
                    return -3;
                }
                // The sequence number is taken and the message built under the same lock, so two
                // concurrent sends cannot pair one number with the other's payload. A number is
                // consumed even when the JSON build then fails.
                synchronized (DeviceMonitorService.this.lock) {
                    byte loopInfo = DeviceMonitorService.this.localDeviceInfo.addAndGetLastBroadcastSeq();
                    String superBroadcastJsonMsg = DeviceMonitorService.this.createSuperBroadcastJson(encData, loopInfo, payloadType);
                    if (superBroadcastJsonMsg == null) {
                        LogUtil.e("DeviceMonitorService", "createSuperBroadcastJson failed");
                        ret = -100;
                    } else {
                        // The byte is widened with its sign, so a sequence above 127 would print
                        // as a negative number.
                        LogUtil.e("DeviceMonitorService", "sendBroadcastMsg seq is :" + (int) loopInfo);
                        if (DeviceMonitorService.this.selfFindingMonitor != null) {
                            NodeInfo self = DeviceMonitorService.this.selfFindingMonitor.getSelfInfo();
                            // The current user id is stamped onto the self node just before it
                            // goes out with the broadcast.
                            self.setUserId(DeviceMonitorService.this.curUserID);
                            // Broadcast over CoAP, and over BLE as well when Bluetooth is on
                            if (DeviceMonitorService.this.mCoapMonitor != null) {
                                // CoAP carries the JSON message while BLE below carries the raw
                                // encrypted bytes. Both use the same loopInfo, so the reported
                                // START events share one sequence number.
                                DeviceMonitorService.this.mCoapMonitor.startDiscovery(DeviceMonitorService.this.startDiscoveryListener, self, superBroadcastJsonMsg);
                                new ReportConstructErrorType().reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_COAP_BROADCAST.getEventCode(), "", loopInfo);
                            }
                            if (FactorChangeMonitor.isBluetoothStateOn() && DeviceMonitorService.this.mBleSuperBroadcastManager != null) {
                                DeviceMonitorService.this.mBleSuperBroadcastManager.startBroadcastMsg(payloadType, loopInfo, encData, encData.length, 1500);
                                new ReportConstructErrorType().reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_BLE_BROADCAST.getEventCode(), "", loopInfo);
                            }
                            return 0;
                        }
                        LogUtil.e("DeviceMonitorService", "selfFindingMonitor is null: sendBroadcastMsg");
                        return 0;
                    }
                }
                return ret;
            }
        }

        @Override
        public void setHAStatus(boolean isExisted, String udid) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to setHAStatus for no permission");
                return;
            }
            // Both reporters get the same status before MagicLink is enabled.
            FaultReporter.setHAStatus(isExisted, udid);
            BigDataReporter.setHAStatus(isExisted, udid);
            enableMagicLink();
        }

        @Override
        public void verifyDeviceById(String module, String deviceId, String reqId, String localIp, String localBrMac,
            VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "no permission");
                return;
            }
            BigDataReporter.reportEntrance(context, "verify", reqId, null, "p_shelf");
            LogUtil.i("DeviceMonitorService", new String[] {"call verifyDeviceById, module is " + module});
            mAuthManager.verifyDeviceById(module, deviceId, reqId, localIp, localBrMac, cb);
        }

        @Override
        public void verifyDeviceCommon(String module, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo,
            String localIp, String localBrMac, VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "no permission");
                return;
            }
            if (deviceInfo == null) {
                LogUtil.e("DeviceMonitorService", "verifyDeviceCommon: deviceInfo is null");
                return;
            }
            BigDataReporter.ReportMapBuilder reportMapBuilder = new BigDataReporter.ReportMapBuilder();
            reportMapBuilder.setStage("verify").setHonorPrdId(deviceInfo.getProductId()).setModule("p_shelf")
                    .setAndHideUdid(deviceInfo.getDevIdHash());
            BigDataReporter.reportEntrance(context, reportMapBuilder.build());
            LogUtil.i("DeviceMonitorService", new String[] {"call verifyDeviceCommon, module is " + module});
            mAuthManager.verifyDeviceCommon(module, deviceInfo, localIp, localBrMac, cb);
        }

        @Override
        public void verifyDeviceWithUdid(String module, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, byte type,
            String udid, VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService",
                    "Failed to verifyDeviceWithUdid for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[] {"call verifyDeviceWithUdid, module is " + module});
            mAuthManager.verifyDeviceWithUdid(module, deviceInfo, type, udid, cb);
        }

        @Override
        public void verifyDeviceWithPin(String module, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, byte type,
            String pin, VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService",
                    "Failed to verifyDeviceWithPin for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[] {"call verifyDeviceWithPin, module is " + module});
            mAuthManager.verifyDeviceWithPin(module, deviceInfo, type, pin, cb);
        }

        @Override
        public void verifyDeviceWithConnectInfor(String module, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo,
            String localIp, String localBrMac, VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to verifyDeviceWithConnectInfor "
                    + "for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService",
                new String[] {"call verifyDeviceWithConnectInfor, module is " + module});
            mAuthManager.verifyDeviceWithConnectInfor(module, deviceInfo, localIp, localBrMac, cb);
        }

        @Override
        public int wakeUpDevices(String module, int mediaType, List<DeviceInfoForWakeUp> deviceInfoList,
            IWakeUpCallback callback) {
            if (!isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to wakeUpDevices for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            }
            if (TextUtils.isEmpty(module)) {
                LogUtil.e("DeviceMonitorService", "wakeUpDevices: args error");
                return -1;
            }
            updateCurUserID();
            for (DeviceInfoForWakeUp deviceInfo : deviceInfoList) {
                WakeUpTask task = new WakeUpTask(module, mediaType, callback);
                if (!task.setWakeUpInfo(deviceInfo.getUdid(), deviceInfo.getPeerIp(), deviceInfo.getPeerBrMac())) {
                    LogUtil.e("DeviceMonitorService", "wakeUpDevices:no address available, dev:" + task.getUdid());
                    onWakeUpFailed(module, mediaType, task.getUdid(), callback);
                    continue;
                }
                if (curUserID == 0) {
                    LogUtil.e("DeviceMonitorService", "wakeUpDevices:no acconut!");
                    onWakeUpFailed(module, mediaType, task.getUdid(), callback);
                    continue;
                }
                if (!addWakeUpTask(task)) {
                    LogUtil.e("DeviceMonitorService", "wakeUpDevices:addWakeUpTask failed");
                    onWakeUpFailed(module, mediaType, task.getUdid(), callback);
                    continue;
                }
                if (task.getWifiResult()) {
                    LogUtil.i("DeviceMonitorService", new String[] {"wakeUpDevices:start wakeup by wifi"});
                    sendUnicastConRes(module, mediaType, mWakeUpResultCallback, deviceInfo.getPeerIp());
                }
                if (task.getBrResult()) {
                    LogUtil.i("DeviceMonitorService", new String[] {"wakeUpDevices:start wakeup by br"});
                    startWakeUpSTWithMac(module, mediaType, mWakeUpResultCallback, deviceInfo.getPeerBrMac());
                }
            }
            return 0;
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
                        mNightStrategyHandler.postDelayed(nightStrategyRunnable, NIGHT_DELAY);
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

    private class DeviceFoundCallBack implements DeviceMonitor.OnDeviceFoundListener {

        private Set<String> ipInVerifies = Collections.synchronizedSet(new HashSet<String>());

        @Override
        public void onDeviceFound(PublishInfo devInfo) {
            try {
                Thread curThread = deviceMonitorThread;
                if (curThread == null) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceFound thread null: " + curThread + ", handler: " + handler);
                    return;
                }
                if (!curThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceFound thread quit: " + curThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("DeviceMonitorService", new String[] {"device found, type: " + devInfo.getType()});
                        if (devInfo.getType() == 1) {
                            wlanDeviceFound(devInfo);
                        } else if (devInfo.getType() == 2) {
                            bleDeviceFound(devInfo);
                        } else if (devInfo.getType() == 7) {
                            magiclinkCoapDeviceFound(devInfo);
                        } else if (devInfo.getType() == 3) {
                            brDeviceFound(devInfo);
                        } else {
                            LogUtil.e("DeviceMonitorService", "device found, error type: " + devInfo.getType());
                        }
                    }
                });
            } catch (IllegalStateException error) {
                LogUtil.e("DeviceMonitorService", "onDeviceFound error post " + error.getLocalizedMessage());
            }
        }

        private void wlanDeviceFound(PublishInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] {"wlanDeviceFound, ip: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp()) + "  port: "
                + DeviceInfoUtils.toFrontPortStrForPrint(deviceInfo.getPort())});
            boolean isGetNodeInfo = false;
            if (deviceInfo.isSuperBroadcastContained() && isUnlock) {
                processSuperBroadcastData(deviceInfo.getSuperBroadcastData(), deviceInfo.getDeviceIdHash(),
                        deviceInfo.getSuperBroadcastSeq(), deviceInfo.getSuperBroadcastType());
            }
            if (deviceInfo.isNodeInfoContained()) {
                isGetNodeInfo = processNodeInfo(deviceInfo);
                if (!isGetNodeInfo) {
                    return;
                }
            }
            if (!ipInVerifies.add(deviceInfo.getIp())) {
                LogUtil.e("DeviceMonitorService", "onDeviceFound ipInVerifies add fail");
                return;
            }
            try {
                if (TextUtils.isEmpty(deviceInfo.getIp()) || deviceInfo.getPort() <= 0
                    || "0.0.0.0".equals(deviceInfo.getIp())
                    || "127.0.0.1".equals(deviceInfo.getIp())) {
                    LogUtil.e("DeviceMonitorService", "wlanDeviceFound: invalid ip/port");
                    return;
                }
                if (isDeviceVerified(deviceInfo, isGetNodeInfo)) {
                    return;
                }
                LogUtil.i("DeviceMonitorService", new String[] {"device start verify, type: " + deviceInfo.getType()});
                mAuthManager.startVerifyDeviceProgress(deviceInfo, false);
            } finally {
                ipInVerifies.remove(deviceInfo.getIp());
            }
        }

        private void brDeviceFound(PublishInfo deviceInfo) {
            NodeInfo nodeinfo = new NodeInfo(deviceInfo, false, true);
            if (nodeinfo.getNodeId() == null) {
                LogUtil.e("DeviceMonitorService", "Node id is null: brDeviceFound");
                return;
            }
            DeviceInfo repoDevice = getDeviceInfoByUdidHash(deviceInfo.getDeviceIdHash()).orElse(null);
            if (repoDevice != null && repoDevice.hasDiscoveryType(2) && repoDevice.isAccountTrusted()) {
                LogUtil.d("DeviceMonitorService", "BrDeviceFound: " + nodeinfo.getNodeIdStr());
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = deviceInfo.getDeviceIdHash();
                msg.arg1 = 2;
                handlerSelfFinding.sendMessage(msg);
            }
            if (repoDevice != null && repoDevice.hasDiscoveryType(3)) {
                mBrMonitorST.handleBrDiscoverSuccess(deviceInfo.getBrMac());
            } else {
                LogUtil.i("DeviceMonitorService",
                    new String[] {"BrDeviceFound: start to verify " + nodeinfo.getNodeIdStr()});
                mAuthManager.startVerifyDeviceProgress(deviceInfo, true);
            }
        }

        private void bleDeviceFound(PublishInfo deviceInfo) {
            synchronized (stSwitchLock) {
                if (!swSwitchEnabledFlag) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", new String[] {"SuperTerminal switch is disabled,"
                        + " no need to do auth"});
                    return;
                }
            }
            NodeInfo nodeinfo = new NodeInfo(deviceInfo, false, true);
            if (nodeinfo.getNodeId() == null) {
                LogUtil.e("DeviceMonitorService", "Node id is null: bleDeviceFound");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[] {"onDeviceFound add : " + nodeinfo.toString()});
            synchronized (foundDevMapLock) {
                mBleNodeInfoMap.put(deviceInfo.getDeviceIdHash(), nodeinfo);
            }
            DeviceInfo repoDevice = getDeviceInfoByUdidHash(deviceInfo.getDeviceIdHash()).orElse(null);
            if (repoDevice != null && repoDevice.hasDiscoveryType(2)
                    && repoDevice.isAccountTrusted()) {
                LogUtil.d("DeviceMonitorService", "BleDeviceFound: no need to verify " + nodeinfo.getNodeIdStr());
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = deviceInfo.getDeviceIdHash();
                msg.arg1 = 2;
                handlerSelfFinding.sendMessage(msg);
            } else {
                LogUtil.i("DeviceMonitorService",
                    new String[] {"BleDeviceFound: start to verify " + nodeinfo.getNodeIdStr()});
                mAuthManager.startVerifyDeviceProgress(deviceInfo, true);
            }
        }

        private void magiclinkCoapDeviceFound(PublishInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] {"magiclinkCoapDeviceFound, ip: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp())});
            mAuthManager.startCoapVerifyProgress(deviceInfo);
        }

        private void magiclinkCoapDeviceLost(PublishInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] {"magiclinkCoapDeviceLost, ip: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp())});
            deviceRepo.setDevOffline(deviceInfo.getIp(), 7);
            mAuthManager.removeCommAuthCon(deviceInfo.getIp(), false);
        }

        @Override
        public void onDeviceCheck(final String oldIp) {
            try {
                Thread curThread = deviceMonitorThread;
                if (curThread == null) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceCheck thread null: " + curThread + ", handler: " + handler);
                    return;
                }
                if (!curThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceCheck thread quit: " + curThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfo devInfo = deviceRepo.getDeviceInfo(oldIp).orElse(null);
                        if (devInfo == null || !devInfo.isDeviceOnline()) {
                            LogUtil.i("DeviceMonitorService", new String[] {"onDeviceCheck: no device info exist"});
                            return;
                        }
                        if (mAuthManager.verifyOnlineWifiDevice(devInfo)) {
                            LogUtil.i("DeviceMonitorService", new String[] {"onDeviceCheck: remote still online"});
                            return;
                        }
                        LogUtil.i("DeviceMonitorService",
                            new String[] {"onDeviceCheck: old ip check complete, setDeviceOffline"});
                        if (devInfo.hasDiscoveryType(2) || devInfo.hasDiscoveryType(3)) {
                            LogUtil.i("DeviceMonitorService",
                                new String[] {"onDeviceCheck: still has ble/br connection"});
                        } else {
                            deviceRepo.setDeviceOffline(oldIp, true, true);
                        }
                    }
                });
            } catch (IllegalStateException error) {
                LogUtil.e("DeviceMonitorService", "onDeviceCheck error post " + error.getLocalizedMessage());
            }
        }

        @Override
        public void onDeviceLost(final PublishInfo deviceInfo, byte[] extraData) {
            if (Arrays.equals(extraData, OFFLINE_CODE)) {
                // 超级终端下线广播逻辑
                LogUtil.i("DeviceMonitorService", new String[] {"received offline broadcast, set device offline"});
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = deviceInfo.getNodeId();
                Bundle bundle = new Bundle();
                bundle.putSerializable("offType", NodeInfo.OfflineType.BOTH);
                msg.setData(bundle);
                handlerSelfFinding.sendMessage(msg);
                return;
            }
            try {
                Thread curThread = deviceMonitorThread;
                if (curThread == null) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceLost thread null: " + curThread + ", handler: " + handler);
                    return;
                }
                if (!curThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceLost thread quit: " + curThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("DeviceMonitorService", new String[] {"device lost. ip: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp())});
                        if (!ipInVerifies.add(deviceInfo.getIp())) {
                            LogUtil.e("DeviceMonitorService", "onDeviceLost ipInVerifies add fail");
                            return;
                        }
                        try {
                            DeviceInfo devInfo = deviceRepo.getDeviceInfo(deviceInfo.getIp()).orElse(null);
                            if (devInfo == null || !devInfo.isDeviceOnline()) {
                                LogUtil.i("DeviceMonitorService", new String[] {"device already offline"});
                                return;
                            }
                            if (deviceInfo.getType() == 7) {
                                magiclinkCoapDeviceLost(deviceInfo);
                                return;
                            }

                            if (extraData == null || extraData.length != OFFLINE_CODE.length) {
                                LogUtil.e("DeviceMonitorService", "peer offlineCode invalid");
                                if (!mAuthManager.verifyOnlineWifiDevice(devInfo)) {
                                    LogUtil.i("DeviceMonitorService",
                                        new String[] {"peer offlineCode invalid device verify error,"
                                        + " set wifi offline"});
                                    clearWifiInfo(devInfo, deviceInfo);
                                    mAuthManager.setWifiDeviceOffline(deviceInfo);
                                }
                            } else {
                                if (devInfo.getOfflineCode() == null
                                    || devInfo.getOfflineCode().length != OFFLINE_CODE.length) {
                                    LogUtil.e("DeviceMonitorService", "devInfo offlineCode invalid");
                                    if (!mAuthManager.verifyOnlineWifiDevice(devInfo)) {
                                        LogUtil.i("DeviceMonitorService",
                                            new String[] {"devInfo offlineCode invalid device verify error,"
                                            + " set offline"});
                                        clearWifiInfo(devInfo, deviceInfo);
                                        mAuthManager.setWifiDeviceOffline(deviceInfo);
                                    }
                                    return;
                                }

                                if (Arrays.equals(extraData, devInfo.getOfflineCode())) {
                                    LogUtil.i("DeviceMonitorService",
                                        new String[] {"device offline code verify ok, set wifi offline"});
                                    clearWifiInfo(devInfo, deviceInfo);
                                    mAuthManager.setWifiDeviceOffline(deviceInfo);
                                } else {
                                    LogUtil.e("DeviceMonitorService",
                                        "device offline code verify fail, do not set offline");
                                }
                            }
                        } finally {
                            ipInVerifies.remove(deviceInfo.getIp());
                        }
                    }
                });
            } catch (IllegalStateException error) {
                LogUtil.e("DeviceMonitorService", "onDeviceLost error post " + error.getLocalizedMessage());
            }
        }
    }

    /**
     * Cloud change events are posted to the device monitor handler, so auth manager updates run
     * one at a time on that thread. Events that arrive before the thread exists or after it has
     * quit are logged and dropped. The other callbacks run directly on the caller's thread.
     */
    private class CloudDeviceChangedCallback implements MLinkMqttMonitor.OnCloudDeviceChangedListener {
        @Override
        public void onCloudDeviceChanged(MLinkMqttMonitor.CloudDevChangedInfo devChangedInfo,
                MLinkMqttMonitor.NotifyId type) {
            try {
                LogUtil.i("DeviceMonitorService", new String[]{"onCloudDeviceChanged type: " + type});
                if (deviceMonitorThread == null) {
                    LogUtil.e("DeviceMonitorService", "onDeviceRegister thread null: "
                            + deviceMonitorThread + ", handler: " + handler);
                    return;
                }
                if (!deviceMonitorThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService", "onDeviceRegister thread quit: "
                            + deviceMonitorThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case DEV_REG:
                                mAuthManager.cloudDeviceRegister(devChangedInfo);
                                break;
                            case DEV_ONLN:
                                mAuthManager.cloudDeviceOnline(devChangedInfo.getCloudDeviceId());
                                break;
                            case DEV_OFFLN:
                                mAuthManager.cloudDeviceOffline(devChangedInfo.getCloudDeviceId());
                                // Going offline updates both the auth manager and the repository
                                // entry for type 8. Registration, online and authcode events touch
                                // only the auth manager.
                                deviceRepo.setDevOffline(devChangedInfo.getCloudDeviceId(), 8);
                                break;
                            case DEV_AUTHCODE:
                                mAuthManager.cloudDeviceAuthcodeRefresh(devChangedInfo);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } catch (IllegalStateException e) {
                LogUtil.e("DeviceMonitorService", "onDeviceRegister error post " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onCancelThirdBind(String partnerId) {
            if (TextUtils.isEmpty(partnerId)) {
                LogUtil.e("DeviceMonitorService", "onCancelThirdBind partnerId null");
                return;
            }
            // Every type 9 device is set offline before the partner's devices are removed from the
            // repository and the auth manager. An empty partner id is rejected before any of this
            // happens.
            deviceRepo.setAllDevOffline(9);
            deviceRepo.removeThirdDevice(partnerId);
            mAuthManager.removeThirdDevice(partnerId);
        }

        @Override
        public void onCloudDeviceRemoved(String cloudDeviceId) {
            LogUtil.i("DeviceMonitorService", new String[]{
                    ExceptionFormatter.appendKey(cloudDeviceId, new StringBuilder("onDeviceRemoved key: "))});
            Optional<DeviceInfo> infoO = deviceRepo.getDeviceInfo(cloudDeviceId);
            DeviceInfo info = infoO.orElse(null);
            // An unknown cloud id returns before any state changes: ignored SSIDs stay and nothing
            // is unpaired.
            if (info == null) {
                LogUtil.e("DeviceMonitorService", "onDeviceRemoved no device");
                return;
            }
            IgnoredSsidManager.getInstance().clearIgnoredSsidListByDevId(context, cloudDeviceId);
            // The device is marked offline for each of types 7 to 10 by its cloud id before its
            // entry is removed by UDID.
            deviceRepo.setDevOffline(cloudDeviceId, 7);
            deviceRepo.setDevOffline(cloudDeviceId, 8);
            deviceRepo.setDevOffline(cloudDeviceId, 9);
            deviceRepo.setDevOffline(cloudDeviceId, 10);
            deviceRepo.removeDevice(info.getDeviceUdid());
            final String devBleMac = info.getDeviceMac();
            if (!TextUtils.isEmpty(devBleMac)) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{CommonHelpers.appendSecureMac(devBleMac, new StringBuilder("is a ble device: "))});
                BtDeviceUtils.unpair(devBleMac);
                String brMac = CommonUtils.getBrMacFromBleMac(devBleMac, info.getProductId());
                // The BR address comes from the BLE address and the product id. It is unpaired
                // only when it is non-empty and differs from the BLE address, so one address is
                // never unpaired twice.
                if (!TextUtils.isEmpty(brMac) && !TextUtils.equals(brMac, devBleMac)) {
                    BtDeviceUtils.unpair(brMac);
                }
            }
        }

        @Override
        public void setAllCloudDeviceOffline(int devType) {
            deviceRepo.setAllDevOffline(devType);
            mAuthManager.removeAllMqttCommAuthCon();
        }

        @Override
        public void onThirdDeviceChanged(List<MLinkMqttMonitor.CloudDevChangedInfo> devList,
                MLinkMqttMonitor.NotifyId type) {
            try {
                LogUtil.i("DeviceMonitorService", new String[]{"onThirdDeviceChanged type: " + type});
                if (deviceMonitorThread == null) {
                    LogUtil.e("DeviceMonitorService", "onThirdDeviceChanged thread null: "
                            + deviceMonitorThread + ", handler: " + handler);
                    return;
                }
                if (!deviceMonitorThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService", "onThirdDeviceChanged thread quit: "
                            + deviceMonitorThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case THIRD_DEV_REG:
                                mAuthManager.thirdDeviceRegister(devList);
                                break;
                            case THIRD_DEV_ONLINE:
                                mAuthManager.thirdDeviceOnline(devList);
                                break;
                            case THIRD_DEV_OFFLINE:
                                mAuthManager.thirdDeviceOffline(devList);
                                // Offline is recorded in the repository as type 9 for each id. The
                                // auth manager receives the whole list, including entries with
                                // empty ids.
                                for (MLinkMqttMonitor.CloudDevChangedInfo devChanged: devList) {
                                    if (TextUtils.isEmpty(devChanged.getCloudDeviceId())) {
                                        LogUtil.e("DeviceMonitorService", "THIRD_DEV_OFFLINE cloud device id null");
                                        continue;
                                    }
                                    deviceRepo.setDevOffline(devChanged.getCloudDeviceId(), 9);
                                }
                                break;
                            case THIRD_DEV_DEL:
                                mAuthManager.thirdDeviceDelete(devList);
                                for (MLinkMqttMonitor.CloudDevChangedInfo devChanged: devList) {
                                    if (TextUtils.isEmpty(devChanged.getCloudDeviceId())) {
                                        LogUtil.e("DeviceMonitorService", "THIRD_DEV_DEL cloud device id null");
                                        continue;
                                    }
                                    // Each deleted third-party device goes through the full cloud
                                    // removal on this handler thread, which includes unpairing its
                                    // Bluetooth addresses. Entries with an empty id reach the auth
                                    // manager but are skipped here.
                                    onCloudDeviceRemoved(devChanged.getCloudDeviceId());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            } catch (IllegalStateException e) {
                LogUtil.e("DeviceMonitorService", "onDeviceRegister error post " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Self finding monitor
     */
    public class SelfFindingMonitor {

        private static final String LOG_TAG_SELF_FINDING = "DeviceMonitorService.SelfFinding";

        private String DEFAULT_GROUP_ID = "0000";

        private String DEFAULT_WAKE_LOCK_TAG = "NULL";

        private boolean forceConduct = false;

        private boolean coapSupported;

        private boolean bleSupported;

        /**
         * Starts at the center interval (30 s). centerNodeUpdateGroupMonitor switches it to 35 s.
         */
        private long alarmInterval = CENTER_ALARM_INTERVAL;

        private Intent alarmIntent = null;

        private PendingIntent alarmPintent = null;

        /**
         * These handlers are created with the no-argument Handler constructor, so they bind to the
         * Looper of the thread that builds this SelfFindingMonitor. Constructing it on a thread
         * without a Looper throws.
         */
        private Handler handlerPreCheckOffline = new Handler();

        private Handler handlerCheckOffline = new Handler();

        private Handler handlerBLEScan = new Handler();

        /**
         * Delay values are in milliseconds: 10 s and 10 s, then 5 s from the pre-check to the
         * final check.
         */
        private long delayCheckOfflineUnlock = 10 * 1000;

        private long delayCheckOffline = 10 * 1000;

        private long delayPre2FinalCheckOffline = 5 * 1000;

        private long lastBroadcastTime = 0;

        private boolean innerFounctionGate = false;

        private GroupMonitor groupMonitor;

        private HiTraceId groupTraceID;

        private NodeInfo selfInfo;

        private PowerManager.WakeLock selfFindingWakeLock = null;

        /**
         * Alarms are cancelled only on the own system. When the alarm manager is missing, a trace
         * point and error report are made, but only if a group trace id exists.
         */
        private void cancelAlarm() {
            if (!SystemUtils.isOwnSystem()) {
                Utils.loge("DeviceMonitorService", "out device neednot cancelAlarm");
                return;
            }
            if (alarmPintent != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(alarmPintent);
                    LogUtil.d(LOG_TAG_SELF_FINDING, "Success to cancel alarm");
                } else {
                    LogUtil.e(LOG_TAG_SELF_FINDING, "Fail to get alarm manager when cancelAlarm()");
                    HiTraceId traceID = groupMonitor.getGroupTraceID();
                    if (traceID == null) {
                        LogUtil.e(LOG_TAG_SELF_FINDING, "Group trace id is null");
                        return;
                    }
                    HiTrace.setId(traceID);
                    HiTrace.tracePoint(4, traceID, "Fail to get alarm manager");
                    ReportConstructErrorType reportSelfFindingAlarmError = new ReportConstructErrorType();
                    reportSelfFindingAlarmError.reportSelfFindingAlarmException(
                            ReportEvent.SelfFindingAlarmFailed.CANNOT_GET_ALARM_MANAGER.getErrorCode());
                }
            } else {
                LogUtil.e(LOG_TAG_SELF_FINDING, "Fail to cancel alarm due to PIntent is null");
            }
        }

        /**
         * Pending checks are removed first so that repeated calls restart the timer instead of
         * stacking. In active mode (unlocked or charging) the sequence is a 10 s wait, then the
         * pre-check, then the final check 5 s later, about 15 s in all. In sleep mode the group
         * monitor checks right away.
         */
        private void checkNodeOffline() {
            removeHanlderForCheckOffline();
            if (isUnlock || selfInfo.getIsNodeCharging()) {
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Self is in active mode, check offline after 10s"});
                handlerCheckOffline.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doPreCheckOffline();
                    }
                }, delayCheckOffline);
            } else {
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Self is in sleep mode, check offline now"});
                groupMonitor.doCheckOfflineInSleepMode();
            }
        }

        private void disableBLEScanning() {
            if (mBleMonitor != null) {
                mBleMonitor.deviceMonitorEnable(deviceMonitorListener, false);
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Stop BLE scanning"});
            } else {
                LogUtil.w(LOG_TAG_SELF_FINDING, "BLE monitor is null");
            }
        }

        /**
         * The final check receives the current isUnlock value while holding groupMonitorLock.
         */
        private void doCheckOffline() {
            synchronized (groupMonitorLock) {
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Do final check offline"});
                groupMonitor.doCheckOffline(isUnlock);
            }
        }

        /**
         * The UUID comes from the type 2 device list. When no UUID is found, the failure is traced
         * and reported against nodeID.
         */
        private void doDoubleCheckWithBLE(String nodeID) {
            if (nodeID == null) {
                LogUtil.e(LOG_TAG_SELF_FINDING, "nodeId is null: doDoubleCheckWithCoAP");
                return;
            }
            LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Do double check with BLE for: " + nodeID});
            String nodeUUID = getNodeUUID(nodeID);
            if (nodeUUID != null) {
                if (mBrMonitorST != null) {
                    mBrMonitorST.startDiscoveryST(nodeUUID);
                } else {
                    LogUtil.w(LOG_TAG_SELF_FINDING, "mBrMonitorST is null when send UC");
                }
            } else {
                LogUtil.e(LOG_TAG_SELF_FINDING, "nodeUUID is null: doDoubleCheckWithBLE");
                HiTraceId traceID = groupMonitor.getGroupTraceID();
                if (traceID == null) {
                    LogUtil.e(LOG_TAG_SELF_FINDING, "Group trace id is null");
                    return;
                }
                HiTrace.setId(traceID);
                HiTrace.tracePoint(4, traceID, "Fail to get peer's UUID when doublecheck");
                ReportConstructErrorType reportSelfFindingNodeInfoError = new ReportConstructErrorType();
                reportSelfFindingNodeInfoError.reportSelfFindingNodeInfoException(
                        ReportEvent.GetSelfFindingNodeInfoFailed.CANNOT_GET_PEERS_UUID.getErrorCode(), nodeID);
            }
        }

        private void doDoubleCheckWithCoAP(String nodeID) {
            if (nodeID == null) {
                LogUtil.e(LOG_TAG_SELF_FINDING, "nodeId is null: doDoubleCheckWithCoAP");
                return;
            }
            LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Do double check with CoAP for: " + nodeID});
            String nodeIP = getNodeIP(nodeID);
            if (nodeIP != null) {
                // The unicast is sent only when startDiscoveryListener is set as well as the CoAP
                // monitor.
                if (mCoapMonitor != null && startDiscoveryListener != null) {
                    mCoapMonitor.sendUnicastCon(nodeIP, selfInfo);
                } else {
                    LogUtil.w(LOG_TAG_SELF_FINDING, "CoAp monitor is null when send UC");
                }
            } else {
                LogUtil.e(LOG_TAG_SELF_FINDING, "nodeIP is null: doDoubleCheckWithCoAP");
                HiTraceId traceID = groupMonitor.getGroupTraceID();
                if (traceID == null) {
                    LogUtil.e(LOG_TAG_SELF_FINDING, "Group trace id is null");
                    return;
                }
                HiTrace.setId(traceID);
                HiTrace.tracePoint(4, traceID, "Fail to get peer's ip when doublecheck");
                ReportConstructErrorType reportSelfFindingNodeInfoError = new ReportConstructErrorType();
                reportSelfFindingNodeInfoError.reportSelfFindingNodeInfoException(
                        ReportEvent.GetSelfFindingNodeInfoFailed.CANNOT_GET_PEERS_IP.getErrorCode(), nodeID);
            }
        }

        /**
         * The final check is posted before the pre-check runs, so it fires
         * delayPre2FinalCheckOffline (5 s) later even if the pre-check is slow. Both steps run
         * under groupMonitorLock.
         */
        private void doPreCheckOffline() {
            synchronized (groupMonitorLock) {
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Do pre check offline"});
                handlerPreCheckOffline.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doCheckOffline();
                    }
                }, delayPre2FinalCheckOffline);
                groupMonitor.doPreCheckOffline();
            }
        }

        /**
         * A negative duration, below INVALID_BLE_SCAN_DURATION (0), leaves scanning on with no
         * stop scheduled. Zero or more schedules a stop after that many milliseconds. Because
         * duration is a short, the longest timed scan is 32767 ms, about 33 s.
         */
        private void enableBLEScanning(final short duration) {
            if (mBleMonitor != null) {
                mBleMonitor.deviceMonitorEnable(deviceMonitorListener, true);
                if (duration < INVALID_BLE_SCAN_DURATION) {
                    LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Enable BLE scanning always"});
                } else {
                    LogUtil.i(LOG_TAG_SELF_FINDING,
                            new String[]{TextBuilders.concat("Enable ble scanning for (ms): ", duration)});
                    handlerBLEScan.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBleMonitor != null) {
                                mBleMonitor.deviceMonitorEnable(deviceMonitorListener, false);
                                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Stop BLE scanning (Screen OFF)"});
                            } else {
                                LogUtil.w(LOG_TAG_SELF_FINDING, "BLE monitor is null");
                            }
                        }
                    }, duration);
                }
            } else {
                LogUtil.w(LOG_TAG_SELF_FINDING, "BLE monitor is null");
            }
        }

        /**
         * Returns the IP of the first type 1 device that isCameDevice matches, or null if none
         * matches.
         */
        private String getNodeIP(String nodeID) {
            if (nodeID == null) {
                LogUtil.e(LOG_TAG_SELF_FINDING, "NodeId is null: getNodeIP");
                return null;
            }
            List<DeviceInfo> devList = deviceRepo.getAllDeviceIdByType(1);
            for (DeviceInfo devInfo : devList) {
                if (CommonUtils.isSameDevice(devInfo.getDeviceUdid(), nodeID)) {
                    return devInfo.getDeviceIp();
                }
            }
            return null;
        }

        /**
         * Returns the device id of the first matching type 2 device, or null if none matches.
         */
        private String getNodeUUID(String nodeID) {
            if (nodeID == null) {
                LogUtil.e(LOG_TAG_SELF_FINDING, "NodeId is null: getNodeUUID");
                return null;
            }
            List<DeviceInfo> devList = deviceRepo.getAllDeviceIdByType(2);
            for (DeviceInfo devInfo : devList) {
                if (CommonUtils.isSameDevice(devInfo.getDeviceUdid(), nodeID)) {
                    return devInfo.getDeviceId();
                }
            }
            return null;
        }

        /**
         * Returns seconds, truncated by integer division: 12,345 ms gives 12.
         */
        private long getTimeNow() {
            return System.currentTimeMillis() / TIME_TRANS_UNIT;
        }

        /**
         * groupMonitor is always null here, so the node info and GroupMonitor are always built.
         * The group trace id is taken from selfInfo. If POWER_SERVICE does not return a
         * PowerManager, selfFindingWakeLock stays null.
         */
        public SelfFindingMonitor() {
            initSelfTraceID();
            if (groupMonitor == null) {
                updateSelfNodeInfo();
                groupMonitor = new GroupMonitor(selfInfo, context, handlerSelfFinding);
                groupMonitor.setGroupTraceID(selfInfo.getTraceID());
            }
            if (selfFindingWakeLock == null) {
                Object sys = getSystemService(Context.POWER_SERVICE);
                if (sys instanceof PowerManager) {
                    selfFindingWakeLock = ((PowerManager) sys).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, DEFAULT_WAKE_LOCK_TAG);
                } else {
                    LogUtil.e(LOG_TAG_SELF_FINDING, "SelfFindingMonitor: no powerManager content");
                }
            }
        }

        /**
         * Once the group update shows this node is no longer the center, the alarm is rebuilt with
         * the peripheral interval (30 s to 35 s), and pending offline checks are dropped.
         */
        private void centerNodeUpdateGroupMonitor(NodeInfo groupInfo) {
            LogUtil.d(LOG_TAG_SELF_FINDING, "Self is center node, just update groupmonitor with node info");
            groupMonitor.updateGroupMonitorWithNodeInfo(groupInfo);
            if (!groupMonitor.isCenterNode()) {
                LogUtil.d(LOG_TAG_SELF_FINDING, "Self trans from center to peripheral node");
                cancelAlarm();
                alarmInterval = PERIPHERAL_ALARM_INTERVAL;
                reSetAlarm();
                removeHanlderForCheckOffline();
                handlerCheckOffline.removeCallbacksAndMessages(null);
            }
        }

        /**
         * The cached PendingIntent is reused, so the same instance is scheduled by reSetAlarm and
         * removed by cancelAlarm.
         */
        private void initIntent() {
            if (alarmIntent == null) {
                alarmIntent = new Intent();
                alarmIntent.setAction("DeviceMonitorService.SelfFinding.AlarmTimeOut");
                LogUtil.d("DeviceMonitorService.SelfFinding", "Init intent for alarm successfully");
            } else {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Intent for alarm is not null, and no need to init it again");
            }
            if (alarmPintent == null) {
                // FLAG_IMMUTABLE satisfies the mutability flag that newer Android releases require
                // for PendingIntents.
                alarmPintent = PendingIntent.getBroadcast(getApplicationContext(),
                        0,
                        alarmIntent,
                        PendingIntent.FLAG_IMMUTABLE);
                LogUtil.d("DeviceMonitorService.SelfFinding", "Init pintent for alarm successfully");
            } else {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Pintent for alarm is not null, and no need to init it again");
            }
        }

        /**
         * On failure the trace id stays null. updateSelfNodeInfo later copies it into selfInfo as
         * is.
         */
        private void initSelfTraceID() {
            final String componentName = "DeviceMonitorService.SelfFinding";
            groupTraceID =
                HiTrace.begin(componentName, 4);
            if (groupTraceID == null) {
                LogUtil.w("DeviceMonitorService.SelfFinding", "Fail to get trace id");
                return;
            }
            String traceIDStr = NodeInfo.getTraceIDString(groupTraceID);
            if (traceIDStr != null) {
                localDeviceInfo.setSelfFindingTraceID(traceIDStr);
            } else {
                LogUtil.w("DeviceMonitorService.SelfFinding", "traceIDStr is null");
            }
        }

        /**
         * A null token removes every pending callback and message on both offline-check handlers.
         */
        private void removeHanlderForCheckOffline() {
            handlerCheckOffline.removeCallbacksAndMessages(null);
            handlerPreCheckOffline.removeCallbacksAndMessages(null);
        }

        /**
         * Schedules one exact wake-up alarm alarmInterval ms from now. It still fires in idle
         * mode. Nothing is scheduled if initIntent has not yet built alarmPintent.
         */
        private void reSetAlarm() {
            if (!SystemUtils.isOwnSystem()) {
                Utils.loge("DeviceMonitorService", "out device neednot reSetAlarm");
                return;
            }
            if (alarmPintent != null) {
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (mgr != null) {
                    mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + alarmInterval,
                                alarmPintent);
                    LogUtil.d("DeviceMonitorService.SelfFinding", "Set alarm interval as (ms): " + alarmInterval);
                } else {
                    LogUtil.e("DeviceMonitorService.SelfFinding", "Fail to get alarm manager when reSetAlarm()");

                    // The failure is traced and reported only when a group trace id exists.
                    // Otherwise it is only logged.
                    HiTraceId tmpTraceId = groupMonitor.getGroupTraceID();
                    if (tmpTraceId == null) {
                        LogUtil.e("DeviceMonitorService.SelfFinding", "Group trace id is null");
                        return;
                    }
                    HiTrace.setId(tmpTraceId);
                    HiTrace.tracePoint(4,
                                    tmpTraceId, "Fail to get alarm manager");

                    ReportConstructErrorType reportConstructErrorType
                                                = new ReportConstructErrorType();
                    reportConstructErrorType.reportSelfFindingAlarmException(
                                ReportEvent.SelfFindingAlarmFailed.CANNOT_GET_ALARM_MANAGER.getErrorCode());
                }
            }
        }

        /**
         * The peer is always recorded in the group first. Whether self is center can change with
         * it, so the role check and the alarm interval come after that update.
         */
        private void peripheralNodeUpdateGroupMonitor(NodeInfo peerInfo) {
            // Following a center's broadcast requires self to be unlocked or charging. A locked
            // device on battery only records the peer.
            if (groupMonitor.needFollowBroadCast(peerInfo.getNodeId()) && (isUnlock || selfInfo.getIsNodeCharging())) {
                //paripheral need follow the BC
                LogUtil.i("DeviceMonitorService.SelfFinding", "On receving BC from center need to follow BC");
                groupMonitor.updateGroupMonitorWithNodeInfo(peerInfo);

                updateSelfNodeInfo();
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self info is : " + selfInfo.toString());
                updateGroupMonitorWithSelfInfo(selfInfo);

                heartBeatForSelfFinding();

                checkNodeOffline();

                //在收到集中节点的信标后，
                //需要先cancle前一个alarmTimoutHandler，再重新设置一个出来
                cancelAlarm();
                // The alarm interval is picked from the role after the group update: 30 s as
                // center, 35 s as peripheral.
                if (groupMonitor.isCenterNode()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self trans from peripheral to center");
                    alarmInterval = CENTER_ALARM_INTERVAL;
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self still is peripheral");
                    alarmInterval = PERIPHERAL_ALARM_INTERVAL;
                }
                reSetAlarm();
            } else {
                //paripheral dont need follow the BC
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is peripheral node, but no need to follow BC");
                // Without following, self only rebroadcasts and re-arms its alarm when this update
                // promoted it to center.
                groupMonitor.updateGroupMonitorWithNodeInfo(peerInfo);

                updateSelfNodeInfo();
                LogUtil.d("DeviceMonitorService.SelfFinding", "Self info is : " + selfInfo.toString());
                updateGroupMonitorWithSelfInfo(selfInfo);
                if (groupMonitor.isCenterNode()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self trans from peripheral to center");
                    heartBeatForSelfFinding();
                    alarmInterval = CENTER_ALARM_INTERVAL;
                    cancelAlarm();
                    reSetAlarm();
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self still is peripheral");
                }
            }
        }

        private void updateGroupMonitorWithPeerInfo(NodeInfo peerInfo) {
            if (!groupMonitor.isCenterNode()) {
                peripheralNodeUpdateGroupMonitor(peerInfo);
            } else {
                centerNodeUpdateGroupMonitor(peerInfo);
            }
        }

        private void updateGroupMonitorWithSelfInfo(NodeInfo info)
        {
            //更新GroupMonitor
            groupMonitor.updateGroupMonitorWithNodeInfo(info);

            //因为群组信息是可能由外部竞争产生的，所以需要更新一次selfsocre和groupID
            selfInfo.setCenterScore(groupMonitor.getCenterNodeScore());
            // Self's score and group id are written back after every group update, so later
            // broadcasts carry the group's current values.
            selfInfo.setGroupHashId(groupMonitor.getGroupID());
        }

        /**
         * Recomputes self state on every call. selfInfo is created only on the first call, and
         * groupMonitor may still be null then.
         */
        private void updateSelfNodeInfo() {
            // 更新自身的评分
            UpdateSelfScore mUpdateSelfScore
                = new UpdateSelfScore(context, isUnlock);

            // UpdateSelfScore is seeded with the cached lock state and its result replaces it.
            isUnlock = mUpdateSelfScore.isSelfUnlock();
            localDeviceInfo.setScreenUnlock(isUnlock);

            coapSupported = mUpdateSelfScore.isSupportCoap();
            bleSupported = mUpdateSelfScore.isSupportBLE();

            localDeviceInfo.setNodeScore(mUpdateSelfScore.getNodeScore());
            // 首次创建selfnodeinfo
            if (selfInfo == null) {
                String nodeId =
                        CommonUtils.getShortDeviceId(
                                CommonUtils.getLocalDeviceId());
                // Two or more uppercase hex digits, e.g. type 10 gives "0A". Locale.ENGLISH keeps
                // the digits ASCII.
                String nodeType = String.format(Locale.ENGLISH,
                        "%02X", DeviceInfoUtils.getHiPlayDeviceType().toNumber());
                LogUtil.d("DeviceMonitorService.SelfFinding", "Set self type as: " + nodeType);
                // A new node starts with center score 0x00 and the default group "0000".
                selfInfo = new NodeInfo(nodeId,
                        mUpdateSelfScore.getNodeScore(),
                        nodeType,
                        0x00,
                        DEFAULT_GROUP_ID);

                // Stays null if initSelfTraceID has not run or failed.
                selfInfo.setTraceID(groupTraceID);
            }
            selfInfo.setNodeScore(mUpdateSelfScore.getNodeScore());
            // 充电状态在每次信标发送前更新
            boolean isDeviceCharging = mUpdateSelfScore.isCharging();
            selfInfo.setIsNodeCharging(isDeviceCharging);
            selfInfo.setIsScreenUnlock(isUnlock);
            if (groupMonitor != null) {
                groupMonitor.setIsUnlock(isUnlock);
            }
        }

        private boolean isFunctionGateOpen() {
            if (!innerFounctionGate) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open");
                return false;
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is open");
                return true;
            }
        }

        /**
         * Holds the wake lock for 2 s, the same length as BLE_SCAN_DUTATION. The release is still
         * reached after an interrupt.
         */
        private class WakeLockRequirerTh extends Thread {
            @Override
            public void run() {
                if (selfFindingWakeLock == null) {
                    LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingWakeLock is null");
                    return;
                }
                try {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Acquire wake_lock from now");
                    selfFindingWakeLock.acquire();
                    Thread.sleep(2*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                selfFindingWakeLock.release();
                LogUtil.i("DeviceMonitorService.SelfFinding", "Release wake_lock from now");
            }
        }

        /**
         * Broadcasts are throttled to one per MIN_BROADCAST_DELAY. forceConduct skips the throttle
         * for exactly one beat.
         */
        private void heartBeatForSelfFinding()
        {
            selfInfo.setCenterScore(groupMonitor.getCenterNodeScore());
            selfInfo.setGroupHashId(groupMonitor.getGroupID());

            if (!forceConduct) {
                long timeSpending = getTimeNow() - lastBroadcastTime;
                LogUtil.i("DeviceMonitorService.SelfFinding", "The time spending from last broadcast is: " + timeSpending);
                // A throttled beat leaves lastBroadcastTime unchanged, so the next call measures
                // from the last real broadcast.
                if (timeSpending < MIN_BROADCAST_DELAY) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "The time spending from last broadcast is too short");
                    return;
                }
            }

            // Each transport re-reads the account. With no account, both skip and each files its
            // own report.
            heartbeatWithCoAp();

            heartbeatWithBLE();

            lastBroadcastTime = getTimeNow();
            // Cleared only after a real broadcast. A throttled call never had it set.
            forceConduct = false;
        }

        private void heartbeatWithCoAp() {
            updateCurUserID();
            // A user id of 0 means no valid account. No broadcast is sent.
            if (curUserID == 0) {
                LogUtil.w("DeviceMonitorService.SelfFinding", "Honor account is invalid, no need to conduct broadcast");
                ReportConstructErrorType reportConstructErrorType
                                            = new ReportConstructErrorType();
                reportConstructErrorType.reportAccountSystemException(
                        ReportEvent.AccountSystemException.GET_ACCOUNT_INFO_FAILED.getErrorCode());
                return;
            }
            selfInfo.setUserId(curUserID);

            if (mCoapMonitor != null && startDiscoveryListener != null) {
                //generage message and broadcast
                mCoapMonitor.startDiscovery(startDiscoveryListener, selfInfo);
                LogUtil.i("DeviceMonitorService.SelfFinding", "Start coap discovery (CoAp broadcast * n)");
            } else {
                LogUtil.w("DeviceMonitorService.SelfFinding", "CoAp monitor is null");
            }
        }

        private void heartbeatWithBLE() {
            updateCurUserID();
            if (curUserID == 0) {
                LogUtil.w("DeviceMonitorService.SelfFinding", "Honor account is invalid, no need to conduct broadcast");
                ReportConstructErrorType reportConstructErrorType
                                            = new ReportConstructErrorType();
                reportConstructErrorType.reportAccountSystemException(
                        ReportEvent.AccountSystemException.GET_ACCOUNT_INFO_FAILED.getErrorCode());
                return;
            }
            selfInfo.setUserId(curUserID);

            // Advertising lasts 5 s, or 2 s when locked and not charging.
            short advDuration = BLE_ADV_DURATION_ACTIVE;
            if (!isUnlock && !selfInfo.getIsNodeCharging()) {
                // 如果自己锁屏且未充电，则降低广播时间
                advDuration = BLE_ADV_DURATION_SLEEP;
            }
            // CoAP and BLE are skipped independently. A missing monitor or listener only logs.
            if (mBleMonitor != null && startDiscoveryListener != null) {
                //generage message and broadcast
                mBleMonitor.startDiscoveryST(startDiscoveryListener, selfInfo, advDuration);
                LogUtil.i("DeviceMonitorService.SelfFinding", "Start BLE discovery : " + advDuration);
            } else {
                LogUtil.w("DeviceMonitorService.SelfFinding", "BLE monitor is null");
            }
        }

        public void onReceivingNewNodeInfo(NodeInfo peerInfo) {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onReceivingNewNodeInfo");
                return;
            }
            LogUtil.d("DeviceMonitorService.SelfFinding", "On new node info receiving : " + peerInfo.toString());
            // Stamped before the group update so offline checks treat this peer as just seen.
            peerInfo.updateLastUpdateTime();

            updateGroupMonitorWithPeerInfo(peerInfo);
        }

        public void onScreenOff() {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onScreenOff");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self is locked from now");

            // Set before updateSelfNodeInfo so UpdateSelfScore is seeded with the locked state.
            isUnlock = false;
            localDeviceInfo.setScreenUnlock(isUnlock);
            // A charging device scans continuously. On battery it scans for 2 s under a wake lock
            // and drops locked peers.
            if (selfInfo.getIsNodeCharging()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is charging");
                enableBLEScanning(BLE_SCAN_ALWAYS);
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is not charging");
                enableBLEScanning(BLE_SCAN_DUTATION);
                new WakeLockRequirerTh().start();
                groupMonitor.tickoutLockedNodes();
            }

            updateSelfNodeInfo();
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self info is : " + selfInfo.toString());

            // A lock change is announced at once, bypassing the throttle.
            forceConduct = true;
            heartBeatForSelfFinding();
            checkNodeOffline();
            updateGroupMonitorWithSelfInfo(selfInfo);

            // The old alarm is removed before a new one is set for the current role.
            cancelAlarm();
            if (groupMonitor.isCenterNode()) {
                alarmInterval = CENTER_ALARM_INTERVAL;
            } else {
                alarmInterval = PERIPHERAL_ALARM_INTERVAL;
            }
            reSetAlarm();
        }

        /**
         * Bypasses the function gate, the throttle and CoAP, and sends a BLE broadcast right away.
         */
        public void handlerReceivingBCFromLockedNode() {
            LogUtil.d("DeviceMonitorService.SelfFinding", "Receving BC from lock node, do broadcast with BLE only");
            heartbeatWithBLE();
        }

        /**
         * Pending BLE-scan callbacks are cleared first so a timed scan cannot end the continuous
         * scan started below.
         */
        public void onPowerConnected() {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onPowerConnected");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self is charging from now");
            //先停止一切事情，再去执行其他任务
            handlerBLEScan.removeCallbacksAndMessages(null);
            selfInfo.setIsNodeCharging(true);
            // Scan mode only changes while locked. Unlocked scanning is left as is.
            if (!isUnlock) {
                //仅当自己锁屏期间才需要受屏幕解锁控制
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is locked");
                enableBLEScanning(BLE_SCAN_ALWAYS);
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is unlocked");
            }

            updateSelfNodeInfo();

            forceConduct = true;
            heartBeatForSelfFinding();

            updateGroupMonitorWithSelfInfo(selfInfo);
        }

        public void onPowerDisconnected() {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onPowerDisconnected");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self disconnect from charging from now");

            selfInfo.setIsNodeCharging(false);
            if (!isUnlock) {
                //仅当自己锁屏期间才需要受屏幕解锁控制
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is locked");
                // Continuous scanning is stopped before a 2 s scan starts.
                disableBLEScanning();
                enableBLEScanning(BLE_SCAN_DUTATION);
                (new WakeLockRequirerTh()).start();
                groupMonitor.tickoutLockedNodes();
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is unlocked");
            }

            updateSelfNodeInfo();

            forceConduct = true;
            heartBeatForSelfFinding();
            updateGroupMonitorWithSelfInfo(selfInfo);
        }

        /**
         * Requires an open gate, non-null arguments and a valid account. Unknown types only log.
         */
        public void doDoubleCheckOnlineState(NodeInfo.OfflineType offlineType,
                                                String nodeID) {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: doDoubleCheckOnlineState");
                return;
            }
            if (offlineType == null || nodeID == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "offlineType or nodeID is null: doDoubleCheckOnlineState");
                return;
            }
            updateCurUserID();
            if (curUserID == 0) {
                LogUtil.w("DeviceMonitorService.SelfFinding", "Honor account is invalid, no need to conduct double check");
                ReportConstructErrorType reportConstructErrorType
                                            = new ReportConstructErrorType();
                reportConstructErrorType.reportAccountSystemException(
                        ReportEvent.AccountSystemException.GET_ACCOUNT_INFO_FAILED.getErrorCode());
                return;
            }
            selfInfo.setUserId(curUserID);

            LogUtil.i("DeviceMonitorService.SelfFinding", "Doublecheck offline state for: "
                                + nodeID + " with: " + offlineType);
            if (offlineType == NodeInfo.OfflineType.BOTH) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Doublecheck offline with both wlan and BLE");
                doDoubleCheckWithCoAP(nodeID);
                doDoubleCheckWithBLE(nodeID);
            } else if (offlineType == NodeInfo.OfflineType.WLAN) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Doublecheck offline with only wlan");
                doDoubleCheckWithCoAP(nodeID);
            } else if (offlineType == NodeInfo.OfflineType.BLE) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Doublecheck offline with only BLE");
                doDoubleCheckWithBLE(nodeID);
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "OfflineType is invalid");
            }
        }

        public void onNewNodeJoinInLocalGroup() {
            LogUtil.i("DeviceMonitorService.SelfFinding", "New device join in local group, send once BC");
            // Sends a heartbeat for the new member without waiting for the alarm.
            sendHearBeatBroadCast(false);
        }

        public void onGroupTraceIDChanged() {
            HiTraceId tmpTraceId = groupMonitor.getGroupTraceID();

            if (tmpTraceId == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "Group trace id is null");
                return;
            }

            // Makes the group trace id current for later HiTrace calls.
            HiTrace.setId(tmpTraceId);
            LogUtil.i("DeviceMonitorService.SelfFinding", "Success to update local group trace id");
        }

        public boolean getPeerIsUnlocked(String nodeId) {
            return groupMonitor.getNodeUnlockState(nodeId);
        }

        public NodeInfo getSelfInfo() {
            return selfInfo;
        }

        /**
         * The gate is closed first, so callbacks that arrive during teardown return early.
         */
        public void stopSelfFindingMonitor() {
            innerFounctionGate = false;
            removeHanlderForCheckOffline();
            cancelAlarm();
            groupMonitor.disbandLocalGroup();
        }

        /**
         * Opens the gate first, then runs one cycle at once instead of waiting a full interval.
         */
        public void reStartSelfFindingMonitor() {
            innerFounctionGate = true;
            cancelAlarm();
            initIntent();
            onTimeoutOfAlarm();
        }

        public void onScreenUnlocked() {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onScreenUnlocked");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self is unlocked from now");
            isUnlock = true;
            localDeviceInfo.setScreenUnlock(isUnlock);
            updateSelfNodeInfo();        /* 屏幕解锁后，isUnlock的变化体现在此处 */
            // Drops everything still queued on handlerBLEScan.
            handlerBLEScan.removeCallbacksAndMessages(null);
            if (selfInfo.getIsNodeCharging()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is charging");
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is not charging");
            }
            LogUtil.d("DeviceMonitorService.SelfFinding", "Self info is : " + selfInfo.toString());
            forceConduct = true;
            heartBeatForSelfFinding();
            checkNodeOffline();
            updateGroupMonitorWithSelfInfo(selfInfo);        /* 屏幕也需要更新本地成员信息 */
            // The interval is picked only after updateGroupMonitorWithSelfInfo, since that update
            // may have changed the role.
            cancelAlarm();
            if (groupMonitor.isCenterNode()) {
                alarmInterval = CENTER_ALARM_INTERVAL;
            } else {
                alarmInterval = PERIPHERAL_ALARM_INTERVAL;
            }
            reSetAlarm();
        }

        //turnedOffPathType为true表示关闭的是WLAN路径，否则为BLE路径
        public void onSelfFindingPathTurnedOff(boolean turnedOffPathType) {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onSelfFindingPathTurnedOff");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "On self finding path turned off");
            // Removing the nodes and pushing the refreshed self info happen under groupMonitorLock
            // as one step.
            synchronized (groupMonitorLock) {
                if (turnedOffPathType) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Turned off path is WLAN, remove all nodes found with WLAN");
                    groupMonitor.tickoutWLanFoundNodes();
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Turned off path is BLE, remove all nodes found with BLE");
                    groupMonitor.tickoutBLEFoundNodes();
                }
                updateSelfNodeInfo();
                updateGroupMonitorWithSelfInfo(selfInfo);
            }
        }

        /**
         * One cycle of the alarm: cancel the alarm, refresh self info, run the role-specific group
         * update, heartbeat, offline check, then re-arm. Each branch re-checks the role after
         * updateGroupMonitorWithSelfInfo because that call can switch the role, and the next
         * interval must match the new role.
         */
        public void onTimeoutOfAlarm() {
            cancelAlarm();
            updateSelfNodeInfo();
            LogUtil.d("DeviceMonitorService.SelfFinding", "Self info is: " + selfInfo.toString());
            // The BLE scan and the wake lock run only when the screen is locked and the device is
            // on battery.
            if (!isUnlock && !selfInfo.getIsNodeCharging()) {
                enableBLEScanning(BLE_SCAN_DUTATION);
                WakeLockRequirerTh wakeLocker = new WakeLockRequirerTh();
                wakeLocker.start();
            }
            forceConduct = true;            //设为强制执行
            if (groupMonitor.isCenterNode()) {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Self is center node, and broadcast");
                updateGroupMonitorWithSelfInfo(selfInfo);
                if (!groupMonitor.isCenterNode()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Trans from center to peripheral from now");
                    alarmInterval = PERIPHERAL_ALARM_INTERVAL;
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self is still center node");
                    alarmInterval = CENTER_ALARM_INTERVAL;
                }
            } else {
                if (isUnlock || selfInfo.getIsNodeCharging()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Didn't receive broadcast from center, checkoffline");
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Peripheral wakes up in sleep mode with T=5min");
                }
                updateGroupMonitorWithSelfInfo(selfInfo);
                if (groupMonitor.isCenterNode()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Trans from peripheral to center from now");
                    alarmInterval = CENTER_ALARM_INTERVAL;
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self is still peripheral node");
                    alarmInterval = PERIPHERAL_ALARM_INTERVAL;
                }
            }
            heartBeatForSelfFinding();
            checkNodeOffline();
            reSetAlarm();
        }

        /**
         * Unlike the alarm and unlock paths, which always force, the caller decides forceConduct
         * here.
         */
        public void sendHearBeatBroadCast(boolean forceConduct) {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: sendHearBeatBroadCast");
                return;
            }
            this.forceConduct = forceConduct;
            updateSelfNodeInfo();
            updateGroupMonitorWithSelfInfo(selfInfo);
            heartBeatForSelfFinding();
        }
    }

    private class BroadcastReceiverForCapabilityChanged extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                LogUtil.i("DeviceMonitorService.SelfFinding", "On capability changed, action is: " + action);
                switch (action) {
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                        onWlanStateChanged(intent);
                        break;
                    }
                    case BluetoothAdapter.ACTION_STATE_CHANGED: {
                        onBLEStateChanged(intent);
                        break;
                    }
                    case Intent.ACTION_POWER_CONNECTED: {
                        onDevPowerConnected();
                        break;
                    }
                    case Intent.ACTION_POWER_DISCONNECTED : {
                        onDevPowerDisconnected();
                        break;
                    }
                    default: {
                        LogUtil.i("DeviceMonitorService.SelfFinding", "BroadcastReceiverForCapabilityChanged: Invalid action");
                    }
                }
            } else {
                LogUtil.e("DeviceMonitorService.SelfFinding", "Intent is null: BroadcastReceiverForCapabilityChanged");
            }
        }
    }

    private class BroadCastReceiverForAlarmTimeout extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The literal comes first, so a null action goes to the error branch.
            if ("DeviceMonitorService.SelfFinding.AlarmTimeOut".equals(intent.getAction())) {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Alarm time out");
                actionOnAlarmTimeout();
            } else {
                LogUtil.e("DeviceMonitorService.SelfFinding", "Alarm for self finding time out, but action of intent does not match");
            }
        }

        /**
         * Uses a fresh reporter here, so the keepalive error is reported even when
         * mReportConstructErrorType was never set.
         */
        public void actionOnAlarmTimeout() {
            if (selfFindingMonitor != null) {
                selfFindingMonitor.onTimeoutOfAlarm();
            } else {
                LogUtil.e("DeviceMonitorService.SelfFinding", "Self finding monitor is null when alarm time out");
                ReportConstructErrorType tmpReportType = new ReportConstructErrorType();
                tmpReportType.reportOfflineException(ReportEvent.OfflineException.KEEPALIVE_EXCEPTION.getErrorCode());
            }
        }

    }


    /**
     * Tracks one pending verification per key across two maps that are kept in step. A second
     * verifyStart for the same key overwrites the earlier start time and type.
     */
    public class SelfFindingTimer {
        private HashMap<String, Long> verifyStartTime = new HashMap<>();
        private HashMap<String, Integer> verifyType = new HashMap<>();

        /**
         * Both entries are removed before any check, so an unknown or half-filled key is only
         * logged and never leaves a stale entry behind.
         */
        public void verifyFinish(String key) {
            Long startTime = verifyStartTime.get(key);
            Integer type = verifyType.get(key);
            verifyStartTime.remove(key);
            verifyType.remove(key);
            if (startTime == null || type == null) {
                LogUtil.e("DeviceMonitorService", "SelfFindingTimer: verify finish, type: " + type + ", key not exist: " + DeviceInfoUtils.toFrontHalfStrForPrint(key));
                return;
            }

            long finishTime = System.currentTimeMillis();
            // Milliseconds to seconds, for example 1500 ms gives 1.5.
            float verifyTime = (float) ((finishTime - startTime) / 1000.00);
            LogUtil.i("DeviceMonitorService", "SelfFindingTimer: verify finish, type: " + type + ", id: " + DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", verify time: " + verifyTime);
            // With no reporter set, the result is only logged. The entries are still removed.
            if (null != mReportConstructErrorType) {
                if(type == 2) {
                    mReportConstructErrorType.reportVerifyElapsedTime(ReportEvent.AccountVerifyDuration.BLE_VERIFY_DURATION.getErrorCode(), verifyTime);
                } else if (type == 1) {
                    mReportConstructErrorType.reportVerifyElapsedTime(ReportEvent.AccountVerifyDuration.WLAN_VERIFY_DURATION.getErrorCode(), verifyTime);
                } else {
                    LogUtil.e("DeviceMonitorService", "SelfFindingTimer: wrong verify type:" + type + ", " + DeviceInfoUtils.toFrontHalfStrForPrint(key));
                }
            }
        }

        // wlan: 1 ; ble: 2
        public void verifyStart(String key, int type) {
            // Map sizes are logged so that entries from starts with no matching finish or fail
            // show up.
            LogUtil.d("DeviceMonitorService", "SelfFindingTimer: print map size - startTimeMap: "
                    + verifyStartTime.size() + ", typeMap: " + verifyType.size());
            LogUtil.i("DeviceMonitorService", "SelfFindingTimer: verify start, type: " + type + ", id: "
                    + DeviceInfoUtils.toFrontHalfStrForPrint(key));
            verifyStartTime.put(key, System.currentTimeMillis());
            verifyType.put(key, type);
        }

        public void verifyFail(String key, String failReason) {
            Long startTime = verifyStartTime.get(key);
            Integer type = verifyType.get(key);
            verifyStartTime.remove(key);
            verifyType.remove(key);
            // A null reason is handled like a missing key: logged, with nothing reported.
            if (startTime == null || type == null || failReason == null) {
                LogUtil.e("DeviceMonitorService", "VerifyTimer: error type: " + type +", id not exist: "
                        + DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", reason: " + failReason);
                return;
            }
            LogUtil.i("DeviceMonitorService", "SelfFindingTimer: verify fail, type: " + type + ", id: " +
                    DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", reason: " + failReason);
            if (null != mReportConstructErrorType) {
                if (type == 2) {
                    mReportConstructErrorType.reportAccountVerifyFailed(ReportEvent.AccountVerifyFailed.BLE_VERIFY_FAILED.getErrorCode(),
                            DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", reason: " + failReason);
                } else if (type == 1) {
                    mReportConstructErrorType.reportAccountVerifyFailed(ReportEvent.AccountVerifyFailed.WLAN_VERIFY_FAILED.getErrorCode(),
                            DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", reason: " + failReason);
                } else {
                    LogUtil.e("DeviceMonitorService", "SelfFindingTimer: wrong verify type:" + type + ", " + DeviceInfoUtils.toFrontHalfStrForPrint(key));
                }
            }
        }

    }

    public interface SwitchStateObserverForST {
        void onChange(boolean switchState);
    }
}
