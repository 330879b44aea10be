package com.hihonor.controlcenter_aar;

import android.content.Context;
import android.content.SharedPreferences;

import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.bean.DccResult;
import com.hihonor.controlcenter_aar.bean.ServiceInfo;
import com.hihonor.controlcenter_aar.common.DccAarLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the control-centre bridge for a business of this app. The control centre sends
 * its commands to DccAarService, which hands them to the callback given to init. The devices
 * each business is connected with are kept (per business, in shared preferences) so that
 * queryRunningServiceInfo can tell them after a restart of the process.
 */
public final class DccAarApi {
    private static final String TAG = "DccAarApi";

    private static final String PREFS_NAME = "dcc_aar_running_services";

    private static final int OPERATION_DISCONNECT = 0;

    private static final int OPERATION_CONNECT = 1;

    private static final Map<String, BusinessMsgListener> BUSINESS_MSG_LISTENERS = new ConcurrentHashMap<>();

    private static volatile ControlCenterCallBack sCallBack;

    private static volatile Context sContext;

    private DccAarApi() {
    }

    public static void init(Context context, String businessId, ControlCenterCallBack callBack) {
        DccAarLog.info(TAG, "init business " + businessId);
        sContext = context.getApplicationContext();
        sCallBack = callBack;
    }

    public static void unInit(Context context) {
        DccAarLog.info(TAG, "unInit");
        sCallBack = null;
    }

    public static ControlCenterCallBack getCallBack() {
        return sCallBack;
    }

    public static Map<String, BusinessMsgListener> getBusinessMsgListenerMap() {
        return BUSINESS_MSG_LISTENERS;
    }

    /**
     * Lists the businesses with their connected devices.
     *
     * @param context context
     * @param onlyConnected true to leave out businesses without a connected device
     * @param businessId the business to list, or null for all
     * @return the running services
     */
    public static List<ServiceInfo> queryRunningServiceInfo(Context context, boolean onlyConnected,
            String businessId) {
        List<ServiceInfo> result = new ArrayList<>();
        SharedPreferences prefs = prefs(context);
        for (String id : prefs.getAll().keySet()) {
            if (businessId != null && !businessId.equals(id)) {
                continue;
            }
            ServiceInfo info = new ServiceInfo(id);
            for (String deviceId : prefs.getStringSet(id, new HashSet<>())) {
                info.getConnectedDevIdNameMap().put(deviceId, deviceId);
            }
            if (!onlyConnected || !info.getConnectedDevIdNameMap().isEmpty()) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Called by DccAarService after a command went to the business: a connect that the business
     * accepted adds the remote device to the business, a disconnect removes it.
     */
    static void onCommandDispatched(Context context, CallBusinessCmd cmd, boolean accepted) {
        if (cmd.getOperation() == OPERATION_CONNECT && accepted) {
            updateConnection(context, cmd, true);
        } else if (cmd.getOperation() == OPERATION_DISCONNECT) {
            updateConnection(context, cmd, false);
        }
    }

    /**
     * The business's answer to a command. A failed connect removes the device again.
     */
    public static void replyOperationResult(CallBusinessCmd cmd, DccResult result) {
        DccAarLog.info(TAG, "replyOperationResult " + cmd.toSimpleString() + ", " + result);
        Context context = sContext;
        if (context != null && cmd.getOperation() == OPERATION_CONNECT && result.getRetCode() != 0) {
            updateConnection(context, cmd, false);
        }
    }

    private static synchronized void updateConnection(Context context, CallBusinessCmd cmd, boolean connected) {
        String businessId = cmd.getLocalBusinessId();
        String deviceId = cmd.getRemoteDeviceId();
        if (businessId == null || deviceId == null) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        Set<String> devices = new HashSet<>(prefs.getStringSet(businessId, new HashSet<>()));
        if (connected) {
            devices.add(deviceId);
        } else {
            devices.remove(deviceId);
        }
        prefs.edit().putStringSet(businessId, devices).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
