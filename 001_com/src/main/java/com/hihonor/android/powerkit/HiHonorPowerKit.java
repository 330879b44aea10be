package com.hihonor.android.powerkit;

import android.content.Context;
import android.os.RemoteException;

import com.hihonor.android.powerkit.adapter.AppCycleUsedInfo;
import com.hihonor.android.powerkit.adapter.PowerKitApi;
import com.hihonor.android.powerkit.adapter.PowerUsageState;

import java.util.List;
import java.util.Map;

/**
 * Process-wide facade that forwards each call to PowerKitApi, using the context captured when the
 * instance was first created. Each RES_TYPE value is a distinct bit from 0x01 to 0x400, and
 * RES_TYPE_ALL (0xffff) has all of them set. For example, RES_TYPE_CPU | RES_TYPE_GPS = 0x05.
 */
public class HiHonorPowerKit {
    /**
     * Means resource takes effects when app runs in foreground.
     */
    public static final int EVENT_TYPE_ENTER = 1;

    /**
     * Means resource takes effects when app runs in background.
     */
    public static final int EVENT_TYPE_EXIT = 2;

    /**
     * Means resource takes effects when app runs in foreground and background.
     */
    public static final int RES_TYPE_ALL = 0xffff;

    /**
     * Means resource takes effects when CPU is always running.
     */
    public static final int RES_TYPE_CPU = 0x01;

    /**
     * Means resource takes effects when phone screen off.
     */
    public static final int RES_TYPE_WAKELOCK = 0x02;

    /**
     * Means resource takes effects when use system service.
     */
    public static final int RES_TYPE_GPS = 0x04;

    /**
     * Means resource takes effects when use bluetooth service.
     */
    public static final int RES_TYPE_BT_SCN = 0x08;

    /**
     * Means resource takes effects when use wifi service.
     */
    public static final int RES_TYPE_WIFI_SCN = 0x10;

    /**
     * Means resource takes effects when use back groud service.
     */
    public static final int RES_TYPE_NETLOCATION = 0x20;

    /**
     * Means resource takes effects when apps is autostart.
     */
    public static final int RES_TYPE_AUTOSTART = 0x40;

    /**
     * Means resource takes effects when app use power.
     */
    public static final int RES_TYPE_HIGH_CURRENT = 0x80;

    /**
     * Means apps are set alarm.
     */
    public static final int RES_TYPE_ALARM = 0x100;

    /**
     * Means network-related services are started when user closes all foreground apps and details.
     */
    public static final int RES_TYPE_NETWORK = 0x200;

    /**
     * Means resource takes effects when CPU is always running.
     */
    public static final int RES_TYPE_KWAKELOCK = 0x400;

    /**
     * Means applying for using GPS proxy.
     */
    public static final int STATE_PROXY_GPS = 13;

    /**
     * Means for app init when power kit init.
     */
    public static final int STATE_RESOURCE_ABNORMAL = 50;

    /**
     * Means for thermal mgr of power kit.
     */
    public static final int STATE_THERMAL = 9;

    /**
     * Means for phone night is changed because of night mode.
     */
    public static final int STATE_NIGHT = 20;

    private static final String TAG = "HihonorPowerKit";
    /**
     * Passed as the time or type argument by the unregister and unapply calls. Those calls also
     * pass false for the apply flag.
     */
    private static final int INVALID_VALUE = -1;

    /**
     * volatile is required for the double-checked locking in getInstance. Without it, another
     * thread could see a reference to a partly constructed instance.
     */
    private static volatile HiHonorPowerKit sInstance = null;
    /**
     * Returned directly by getPowerKitJarVersion, without any call to the service.
     */
    private static final String POWERKIT_JAR_VERSION = "8.0.0.0";
    private PowerKitApi mApi = null;
    private Context mContext;

    /**
     * The context is kept for the lifetime of the singleton. Every call except
     * notifyCallingModules uses it.
     */
    private HiHonorPowerKit(Context context, PowerKitConnection connection) {
        mContext = context;
        mApi = new PowerKitApi(context, connection);
    }

    /**
     * get instance
     *
     * @param context    context
     * @param connection powerkit connection
     * @return HiHonorPowerKit powerKit
     */
    public static HiHonorPowerKit getInstance(Context context, PowerKitConnection connection) {
        // Only the first call's context and connection are used. Later calls get the existing
        // instance and their arguments are ignored, even if they differ.
        if (null == sInstance) {
            synchronized (HiHonorPowerKit.class) {
                if (null == sInstance) {
                    sInstance = new HiHonorPowerKit(context, connection);
                }
            }
        }
        return sInstance;
    }

    /**
     * The mode between low power, high power.
     *
     * @param modeType mode type
     * @return result
     */
    public boolean setActiveState(int modeType, int actionType) throws RemoteException {
        return mApi.setActiveState(mContext, modeType, actionType);
    }

    public boolean registerMaintenanceTime(String pkgName, long startTime, long endTime)
        throws RemoteException {
        // true selects registration. unRegisterMaintenanceTime calls the same method with false.
        return mApi.registerMaintenanceTime(mContext, true, pkgName, startTime, endTime);
    }

    /**
     * Interface to unregister user-maintaining time.
     *
     * @param pkgName App package name.
     * @return Register result
     */
    public boolean unRegisterMaintenanceTime(String pkgName) throws RemoteException {
        // Removal passes false and INVALID_VALUE (-1) for both times.
        return mApi.registerMaintenanceTime(mContext, false, pkgName, INVALID_VALUE, INVALID_VALUE);
    }

    /**
     * Interface to register listener function.
     *
     * @param listener  SinkListener object
     * @param eventType Listener type
     * @return Register result
     */
    public boolean registerListener(Sink listener, int eventType) throws RemoteException {
        return mApi.enableStateEvent(listener, eventType);
    }

    /**
     * close sink.
     *
     * @param listener  sink listener
     * @param eventType eventType
     * @return boolean disableState
     * @throws RemoteException RemoteException
     */
    public boolean unregisterListener(Sink listener, int eventType) throws RemoteException {
        return mApi.disableStateEvent(listener, eventType);
    }

    /**
     * Apply for using resource.
     *
     * @param resourceName resourceName
     * @param eventType    eventType
     * @param type         type
     * @param message      message
     * @return boolean applyForResourceUse
     * @throws RemoteException RemoteException
     */
    public boolean applyForResourceUse(String resourceName, int eventType, long type,
                                       String message) throws RemoteException {
        // true applies. Both unapply overloads call the same method with false and INVALID_VALUE
        // as type.
        return mApi.applyForResourceUse(mContext, true, resourceName, eventType, type, message);
    }

    public boolean unapplyForResourceUse(String resourceName, int eventType)
        throws RemoteException {
        // Same as the three-argument overload with a null message.
        return mApi.applyForResourceUse(mContext, false, resourceName, eventType, INVALID_VALUE,
            null);
    }

    public boolean unapplyForResourceUse(String resourceName, int eventType, String message)
        throws RemoteException {
        return mApi.applyForResourceUse(mContext, false, resourceName, eventType, INVALID_VALUE,
            message);
    }

    /**
     * Interface to apply for querying the unused application.
     *
     * @return unused application
     */
    public Map<String, Long> getAppsUnusedTime() throws RemoteException {
        return mApi.getAppsUnusedTime(mContext);
    }

    /**
     * Interface to query resource used by application.
     *
     * @param packageNameList Package name list
     * @return Application resource used information
     */
    public List<AppCycleUsedInfo> getAppsCycleUsedInfo(List<String> packageNameList)
        throws RemoteException {
        return mApi.getAppsCycleUsedInfo(mContext, packageNameList);
    }

    /**
     * Interface to notify calling modules.
     *
     * @param context         Context token
     * @param event           type
     * @param packageNameList packageNameList
     * @return Notify result
     */
    public boolean notifyCallingModules(Context context, String event,
                                        List<String> packageNameList) throws RemoteException {
        // Sends the package name of the context passed here, not that of the context held by the
        // instance.
        return mApi.notifyCallingModules(context.getPackageName(), event, packageNameList);
    }

    /**
     * Clear resource used by application cycle.
     */
    public void clearCycleUsedInfo() throws RemoteException {
        mApi.clearCycleUsedInfo(mContext);
    }

    /**
     * Interface to query power consumption value.
     *
     * @param packageName Application package name
     * @param startTime   Start time of queried power consumption within one hour, in mills
     * @param endTime     end time of queried power consumption within one hour, in mills
     * @return Aapplication power consumption information.
     */
    public List<PowerUsageState> getAppPowerUsage(String packageName, long startTime,
                                                  long endTime) throws RemoteException {
        return mApi.getAppPowerUsage(mContext, packageName, startTime, endTime);
    }

    /**
     * Interface to apply for allowing caller to trigger your callback.
     *
     * @param packageName     package name
     * @param packageNameList package name list
     * @return Apply result
     */
    public boolean applyForAlarmExemption(String packageName, List<String> packageNameList)
        throws RemoteException {
        // Unlike the single-list overload, this one forwards packageName as well.
        // unapplyForAlarmExemption mirrors it with false.
        return mApi.applyForAlarmExemption(mContext, packageName, packageNameList, true);
    }

    public boolean unapplyForAlarmExemption(String packageName, List<String> packageNameList)
        throws RemoteException {
        return mApi.applyForAlarmExemption(mContext, packageName, packageNameList, false);
    }

    /**
     * Query notification status when user sleeps.
     *
     * @return status
     */
    public boolean isUserSleeping() throws RemoteException {
        return mApi.isUserSleeping(mContext);
    }

    /**
     * Interface to apply for allowing caller to trigger alarm callback.
     *
     * @param packageNameList package list
     * @return apply result
     */
    public boolean applyForAlarmExemption(List<String> packageNameList) throws RemoteException {
        // Omits a package name. The boolean chooses apply (true) or unapply (false).
        return mApi.applyForAlarmExemption(mContext, packageNameList, true);
    }

    /**
     * Interface to unallow caller to trigger alarm callback.
     *
     * @param packageNameList package name list
     * @return Unapply result
     */
    public boolean unapplyForAlarmExemption(List<String> packageNameList) throws RemoteException {
        return mApi.applyForAlarmExemption(mContext, packageNameList, false);
    }

    /**
     * Interface to apply for alarm interval.
     *
     * @param packageNameList package name list
     * @param alarmInterval   time
     * @return apply result
     */
    public boolean applyForAlarmAdjustInterval(List<String> packageNameList, long alarmInterval)
        throws RemoteException {
        return mApi.applyForAlarmAdjustInterval(mContext, packageNameList, true, alarmInterval);
    }

    /**
     * Interface to unapply for alarm interval.
     *
     * @param packageNameList packageNameList
     * @param alarmInterval   time
     * @return Unapply result
     */
    public boolean unapplyForAlarmAdjustInterval(List<String> packageNameList, long alarmInterval)
        throws RemoteException {
        // Unapplying still forwards alarmInterval, with false as the flag.
        return mApi.applyForAlarmAdjustInterval(mContext, packageNameList, false, alarmInterval);
    }

    /**
     * Enable elec network power cutting policy.
     *
     * @param electricity mElectricLevel
     * @param batteryDrop mBatteryDrop
     * @param netWorkType mNetWorkType
     * @return result
     */
    public boolean setPowerOptimizeType(int electricity, int batteryDrop, int netWorkType)
        throws RemoteException {
        return mApi.setPowerOptimizeType(mContext, electricity, batteryDrop, netWorkType);
    }

    /**
     * Interface to get PowerMonitor version.
     *
     * @return version
     */
    public String getPowerKitVersion() throws RemoteException {
        // Version reported by the service, which can differ from the fixed value of
        // getPowerKitJarVersion.
        return mApi.getPowerKitVersion(mContext);
    }

    /**
     * Interface to get PowerKit jar version.
     *
     * @return version
     */
    public String getPowerKitJarVersion() throws RemoteException {
        // Comes from a local constant, so this body never makes a remote call and never throws
        // RemoteException.
        return POWERKIT_JAR_VERSION;
    }

    /**
     * Interface to get power mode.
     *
     * @return mode
     */
    public int getPowerMode() throws RemoteException {
        return mApi.getPowerMode(mContext);
    }

    /**
     * Interface to get power optimize type.
     *
     * @return type.
     */
    public int getPowerOptimizeType() throws RemoteException {
        return mApi.getPowerOptimizeType(mContext);
    }

    /**
     * Interface set push msg type.
     *
     * @param pkgName package name
     * @param type    type
     * @return result
     */
    public boolean setPushMessageType(String pkgName, int type) throws RemoteException {
        return mApi.setPushMessageType(mContext, pkgName, type);
    }

}
