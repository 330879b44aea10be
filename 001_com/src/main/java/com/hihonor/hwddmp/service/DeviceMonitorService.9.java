package com.hihonor.hwddmp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.ConnectTaskInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.BleMonitor;
import com.hihonor.hwddmp.devicemonitor.BrMonitor;
import com.hihonor.hwddmp.devicemonitor.BrMonitorST;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.devicemonitor.DeviceMonitor;
import com.hihonor.hwddmp.devicemonitor.MLinkCoapMonitor;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.MovementMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.UniBleManager;
import com.hihonor.hwddmp.discover.UniBleUtils;
import com.hihonor.hwddmp.link.wifi.ApLinkManager;
import com.hihonor.hwddmp.powerkit.DeviceMonitorPowerKit;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.resourcemanage.ResourceService;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.hwddmp.spe.ServiceProcessEngine;
import com.hihonor.hwddmp.trustengine.DiscoveryHandler;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.trustengine.TrustedDeviceChangeHandler;
import com.hihonor.hwddmp.utils.AndroidUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.DeviceConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.hwddmp.wakeup.WakeUpResultCallback;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceMonitorService extends Service implements PowerKitRequester
{
	private static final String TAG = "DeviceMonitorService";
	private static final String SUPER_TERMINAL_TAG = "DeviceMonitorService.SelfFinding";

    private Context context = null;

    private ConcurrentHashMap<Integer, Map<String, IConnection>> connectionList;
    
    private ConcurrentHashMap<String, Map<Integer, ConnectTaskInfo>> connectTaskList;

    private DeviceRepository deviceRepo;

    private AuthManager mAuthManager;

    private MonitorStrategy mMonitorStrategy;

    private final Object selfFindingLock = new Object();
    private final Object stSwitchLock = new Object();
    private final Object lock = new Object();

    private CoapMonitor mCoapMonitor = null;
    private BleMonitor mBleMonitor = null;
    private BrMonitorST mBrMonitorST = null;
    private MLinkMqttMonitor mMLinkMqttMonitor = null;
    private MLinkCoapMonitor mMLinkCoapMonitor = null;

    private List<DeviceMonitor> monitorList = null;
    private boolean isRequestFlag = false;

    private Handler handler = null;
    
    private SharedPreferences prefs = null;

    private DeviceInfo localDeviceInfo;

    private DeviceMonitorPowerKit mDeviceMonitorPowerKit = null;

    /**
     * Uses the SystemClock.elapsedRealtime base, which is unaffected by wall-clock changes.
     */
    private long lastMonitorTimeMillis = 0L;
    
    /** 诊断上报器 */
    private ReportConstructErrorType mReportConstructErrorType = null;
    
    private boolean isAlreadyFirstScreenUnlock = false;
    
    private PublishInfo publishInfo = null;

    private NetworkingTrigger mNetworkingTrigger = null;

    /**
     * Guarded by stSwitchLock.
     */
    private boolean swSwitchEnabledFlag = false;
    private boolean isUserIDUpdated = false;
    private long curUserID = 0L;

    private SelfFindingMonitor selfFindingMonitor = null;
    private SelfFindingTimer selfFindingTimer = null;

    /**
     * Both flags are read and written under selfFindingLock.
     */
    private boolean bleMonitorInitialized = false;
    private boolean coapMonitorInitialized = false;

    private CloudDeviceChangedCallback cloudDeviceChangedListener = new CloudDeviceChangedCallback();
    private DeviceFoundCallBack onDeviceFoundListener = new DeviceFoundCallBack();
    private DeviceMonitorInterFace deviceMonitorBinder = new DeviceMonitorInterFace();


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
            mMonitorStrategy.setMonitorStrategy(1, 0L);
        }
        
        deviceMonitorEnableInternal(true);

        handler.post(new Runnable() {
            @Override
            public void run() {
                setLocalLastIp();
            }
        });
        
        ConnectionManager.getInstance().init(context);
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

}
