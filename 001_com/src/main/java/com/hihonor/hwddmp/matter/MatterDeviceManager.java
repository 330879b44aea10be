package com.hihonor.hwddmp.matter;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.matter.callback.MatterCloudRequestListener;
import com.hihonor.hwddmp.matter.callback.MatterDeviceOnlineListener;
import com.hihonor.hwddmp.matter.callback.MatterListener;
import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfVerifyCallback;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry of the Matter devices: commissioning (verify), control, cluster commands, removal and
 * online state, for the home and app identity set by the cloud device manager.
 *
 * Plain stand-in: a Matter controller stack (commissioning sessions, operational certificates,
 * cluster encoding) cannot be had here, so the manager keeps the identities, listeners and
 * connection records, and every operation that needs the stack answers failure
 * (ERROR_NO_CONTROLLER) through its callback.
 */
public final class MatterDeviceManager {
    /** Result code of operations that need a Matter controller stack. */
    public static final int ERROR_NO_CONTROLLER = -2;

    private static final String TAG = "MatterDeviceManager";

    private static volatile MatterDeviceManager sInstance;

    private final Map<String, MatterDeviceOnlineListener> mOnlineListeners = new ConcurrentHashMap<>();

    private final Map<String, MatterListener> mConnections = new ConcurrentHashMap<>();

    private Context mContext;

    private volatile String mAppDevId;

    private volatile String mHomeId;

    private volatile MatterCloudRequestListener mCloudListener;

    private MatterDeviceManager(Context context) {
        mContext = context;
    }

    public static MatterDeviceManager getInstance() {
        return getInstance(null);
    }

    public static MatterDeviceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MatterDeviceManager.class) {
                if (sInstance == null) {
                    sInstance = new MatterDeviceManager(context == null ? null : context.getApplicationContext());
                }
            }
        }
        if (sInstance.mContext == null && context != null) {
            sInstance.mContext = context.getApplicationContext();
        }
        return sInstance;
    }

    public void setmAppDevId(String appDevId) {
        mAppDevId = appDevId;
    }

    public void setmHomeId(String homeId) {
        mHomeId = homeId;
    }

    /**
     * Forgets the home and app identity and the cloud listener, as on logout.
     */
    public void clearMatterInfo() {
        mAppDevId = null;
        mHomeId = null;
        mCloudListener = null;
    }

    /**
     * @param homeId home the listener serves ("" for any)
     * @param listener asks the cloud for certificates during commissioning
     * @param showToast whether commissioning may show progress to the user
     */
    public void setMatterCloudListener(String homeId, MatterCloudRequestListener listener, boolean showToast) {
        LogUtil.i(TAG, "setMatterCloudListener, showToast: " + showToast);
        mCloudListener = listener;
    }

    public void registerOnOffLineListener(String deviceId, MatterDeviceOnlineListener listener) {
        if (TextUtils.isEmpty(deviceId) || listener == null) {
            return;
        }
        mOnlineListeners.put(deviceId, listener);
    }

    public void unregisterOnOffLineListener(String deviceId) {
        if (deviceId != null) {
            mOnlineListeners.remove(deviceId);
        }
    }

    /**
     * Commissions a found Matter device into the current home.
     */
    public void verifyDevice(DeviceInfo deviceInfo, String connectParam, ShelfVerifyCallback callback) {
        if (callback == null) {
            return;
        }
        if (deviceInfo == null || TextUtils.isEmpty(mHomeId) || mCloudListener == null) {
            callback.onDeviceVerifyFail("matter home or cloud listener not set");
            return;
        }
        callback.onDeviceVerifyFail(errorJson(ERROR_NO_CONTROLLER, "matter controller unavailable"));
    }

    /**
     * Removes a device from its fabric.
     */
    public void deleteDevice(String deviceId, ShelfRequestCallback callback) {
        unregisterOnOffLineListener(deviceId);
        disconnect(deviceId);
        if (callback != null) {
            callback.onRequestResult(errorJson(ERROR_NO_CONTROLLER, "matter controller unavailable"));
        }
    }

    /**
     * Opens a session to the node; the listener hears onDisconnected while no session can be made.
     */
    public void connect(String nodeId, MatterListener listener) {
        if (TextUtils.isEmpty(nodeId) || listener == null) {
            return;
        }
        mConnections.put(nodeId, listener);
        LogUtil.e(TAG, "connect: matter controller unavailable");
        mConnections.remove(nodeId);
        listener.onDisconnected();
    }

    public void disconnect(String nodeId) {
        MatterListener listener = nodeId == null ? null : mConnections.remove(nodeId);
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    /**
     * Sends a control command (JSON) to a connected node.
     *
     * @return 0 when sent, ERROR_NO_CONTROLLER otherwise
     */
    public int controlDevice(String nodeId, String command) {
        MatterListener listener = nodeId == null ? null : mConnections.get(nodeId);
        if (listener == null) {
            LogUtil.e(TAG, "controlDevice: node not connected");
            return ERROR_NO_CONTROLLER;
        }
        listener.onExecActionRsp(errorJson(ERROR_NO_CONTROLLER, "matter controller unavailable"));
        return ERROR_NO_CONTROLLER;
    }

    public void executeClusterCmd(String nodeId, int version, String deviceType, String cluster, String action,
        ShelfRequestCallback callback) {
        if (callback != null) {
            callback.onRequestResult(errorJson(ERROR_NO_CONTROLLER, "matter controller unavailable"));
        }
    }

    /**
     * @return the clusters the device's data model offers; empty while no controller reads it
     */
    public List<String> getAllCluster(String sn) {
        return new ArrayList<>();
    }

    public List<String> getAllAction(String sn, String cluster) {
        return new ArrayList<>();
    }

    public List<String> getActionParams(String sn, String cluster, String action) {
        return new ArrayList<>();
    }

    private static String errorJson(int errorCode, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            json.put("errorMsg", message);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }
}
