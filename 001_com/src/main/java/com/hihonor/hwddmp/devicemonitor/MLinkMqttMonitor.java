/*
 * Turns cloud push notifications about registered, deleted, online, offline, re-authorised and
 * third-party devices into callbacks on an OnCloudDeviceChangedListener. The CloudNotifyCallback
 * built in the constructor filters each notification, maps its id string to a NotifyId and posts
 * the body as a Message whose what is that enum's ordinal. MqttHandler runs on a private
 * HandlerThread, turns the ordinal back into a NotifyId and sends it to one parser per kind. Each
 * parser reads the JSON body, rejects incomplete or failed results, fills CloudDevChangedInfo
 * objects and calls the listener. mDeviceHashMap remembers each registered device's product id so
 * later events for PHONE_PRODUCT_ID devices can be skipped.
 */
package com.hihonor.hwddmp.devicemonitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.cloudlink.CloudLink;
import com.hihonor.hwddmp.cloudlink.CloudLinkCallback;
import com.hihonor.hwddmp.cloudlink.CloudMessageNotify;
import com.hihonor.hwddmp.cloudlink.CloudNotifyCallback;
import com.hihonor.hwddmp.connection.mqtt.MqttManager;
import com.hihonor.hwddmp.deviceinfo.MatterInfo;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class MLinkMqttMonitor extends DeviceMonitor {
    private static final String TAG = "MLinkMqttMonitor";

    private static final String PHONE_PRODUCT_ID = "0001";
    private static final String SUCCESS_CODE = "0";
    private static final String DEVICE_NOTIFY_TYPE = "1";
    private static final String REGISTER_LIST_KEY = "devList";
    private static final String ONLINE_LIST_KEY = "onlineDevList";
    private static final String OFFLINE_LIST_KEY = "offlineDevList";
    private static final String DELETE_LIST_KEY = "delDevList";
    private static final int THIRD_REGISTER_SUCCESS = 1;
    private static final int THIRD_DEVICE_ONLINE = 1;
    /**
     * Guards mDeviceHashMap and the post-to-handler step; handler methods run on mMqttThread while
     * posts come from the notify callback's thread.
     */
    private final Object mMLinkHandlerLock = new Object();
    /**
     * Serialises startDiscovery and stopDiscovery so notifyInit runs at most once while initState
     * is false.
     */
    private final Object mMqttMonitorLock = new Object();
    private final Object mMqttDeviceLock = new Object();
    private Context mContext = null;
    private String mPkgModuleName = null;
    private CloudMessageNotify mCloudMessageNotify = null;
    private MqttHandler mMqttHandler = null;
    private HandlerThread mMqttThread = null;
    /**
     * Maps cloud device id to product id; written on register, read on online/offline and removed
     * on delete, always under mMLinkHandlerLock.
     */
    private HashMap<String, String> mDeviceHashMap = new HashMap<String, String>();
    /**
     * Null when the three-argument constructor is used; every handler then returns early, so
     * notifications are parsed into nothing.
     */
    private OnCloudDeviceChangedListener mCloudDeviceChangedListener;
    /**
     * Stays null until setMLinkActiveCallback is called, and while it is null every incoming
     * notification is dropped.
     */
    private MLinkActiveCallback mMLinkActiveCallback = null;

    /**
     * Becomes true only after a successful notifyInit; stopDiscovery does not reset it.
     */
    private AtomicBoolean initState = new AtomicBoolean(false);

    public MLinkMqttMonitor(
            Context context,
            PublishInfo publishInfo,
            OnDeviceFoundListener listener,
            OnCloudDeviceChangedListener cloudDeviceChangedListener) {
        super(TAG, context, publishInfo, listener);

        mCloudDeviceChangedListener = cloudDeviceChangedListener;
        mContext = context;
        // With a package of "com.example" this yields "com.example+MLinkMqttMonitor", the module
        // name given to CloudMessageNotify.
        mPkgModuleName = mContext.getPackageName() + "+" + TAG;
        mCloudMessageNotify =
                new CloudMessageNotify(mContext, mPkgModuleName, createCloudNotifyCallback());

        // 绑定CloudLink
        CloudLink cloudlink = new CloudLink(mContext, "mqttmonitor", new CloudLinkLisener());
        // The CloudLink object is not kept in a field; its callbacks only log.
        cloudlink.bindCloudLink();
        // Starting the handler thread last is harmless for early notifications, because
        // sendMessage drops any message while isAlive() is false.
        initHandler();
    }

    public MLinkMqttMonitor(
            Context context, PublishInfo publishInfo, OnDeviceFoundListener listener) {
        this(context, publishInfo, listener, null);
    }

    private CloudNotifyCallback createCloudNotifyCallback() {
        return new CloudNotifyCallback() {
            @Override
            public void connectionComplete() {}

            @Override
            public void messageArrived(
                    String appId, String type, String id, String body, JSONObject property) {
                LogUtil.i(TAG, "CloudLink notify message");
                // Gate on the active callback: with no callback registered or an inactive link,
                // the notification is discarded rather than queued.
                if (mMLinkActiveCallback == null || !mMLinkActiveCallback.isMLinkActive()) {
                    LogUtil.e(TAG, "magic link is not activity");
                    return;
                }
                // Only type DEVICE_NOTIFY_TYPE with non-empty id and body is handled; any other
                // type is ignored silently.
                if (type != null
                        && type.equals(DEVICE_NOTIFY_TYPE)
                        && id != null
                        && !id.isEmpty()
                        && body != null
                        && !body.isEmpty()) {
                    try {
                        // The id must spell a NotifyId constant exactly, for example "DEV_ONLN";
                        // any other string throws IllegalArgumentException, which the empty catch
                        // swallows, so renaming a constant changes which cloud ids are accepted.
                        NotifyId notifyId = NotifyId.valueOf(id);
                        // The ordinal is what travels as msg.what; MqttHandler turns it back with
                        // NotifyId.values(), so both ends rely on the same constant order.
                        sendMessage(notifyId.ordinal(), body);
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    /**
     * 设备列表刷新回调接口
     */
    public interface OnCloudDeviceChangedListener {
        public void onCloudDeviceRemoved(String deviceId);

        // 设备登录变化时通知更新数据．
        public void onCloudDeviceChanged(CloudDevChangedInfo info, NotifyId notifyId);

        // 第三方设备&第三方设备列表通知.
        public void onThirdDeviceChanged(List<CloudDevChangedInfo> info, NotifyId notifyId);

        // 设备列表中设备登录状态统一设置接口.
        public void setAllCloudDeviceOffline(int status);

        // 取消该partnerId下所有绑定设备回调.
        public void onCancelThirdBind(String partnerId);
    }

    /**
     * The constant names are matched against cloud notification ids and their ordinals serve as
     * Message codes, so both names and order carry meaning.
     */
    public enum NotifyId {
        DEV_REG, // 设备注册
        DEV_DEL, // 设备删除
        DEV_ONLN, // 设备上线
        DEV_OFFLN, // 设备下线
        DEV_AUTHCODE, // 端侧Authcode更新
        THIRD_DEV_REG, // 第三方设备注册
        THIRD_DEV_DEL, // 第三方设备删除
        THIRD_DEV_ONLINE, // 第三方设备上线
        THIRD_DEV_OFFLINE, // 第三方设备下线
        CANCEL_GRANT // 第三方取消授权
    }

    /**
     * Value object passed to the listener; each parser fills only the fields its notification
     * carries, leaving the rest null or at the -1 defaults.
     */
    public static class CloudDevChangedInfo {
        private String authcode = null;
        private String authcodeId = null;
        private String cloudDeviceId = null;
        /**
         * Atomic so that a delete-in-progress flag set on one thread is seen on another; nothing
         * in this class sets it.
         */
        private AtomicBoolean isBeingDeleted = new AtomicBoolean(false);
        private String devName = null;
        private int devType = -1;
        private String mUdid = null;
        private String partnerId = null;
        private String mSsid = null;
        private int isRandomBleAddr = -1;
        private int pairMode = -1;
        private boolean isOnline;
        private String thirdDevId = null;
        private MatterInfo mMatterDeviceInfo = null;
        private String productId = null;

        private int status;

        public Boolean getDeleteStatus() {
            return isBeingDeleted.get();
        }

        public void setDeleteStatus(Boolean isBeingDeleted) {
            this.isBeingDeleted.set(isBeingDeleted);
        }

        public String getCloudDeviceId() {
            return cloudDeviceId;
        }

        public void setCloudDeviceId(String id) {
            this.cloudDeviceId = id;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAuthcodeId() {
            return authcodeId;
        }

        public void setAuthcodeId(String authcodeId) {
            this.authcodeId = authcodeId;
        }

        public String getAuthcode() {
            return authcode;
        }

        public void setAuthcode(String authcode) {
            this.authcode = authcode;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // Renders product id, cloud device id, authcode id and authcode only; name, type,
            // online state and the third-party fields are left out.
            return CommonHelpers.appendAndToString(
                    new StringBuilder("[product id = ")
                            .append(productId)
                            .append(", cloud device id = ")
                            .append(cloudDeviceId)
                            .append(", authcode id = ")
                            .append(authcodeId)
                            .append(", authcode = "),
                    authcode,
                    "]");
        }

        public String getDevName() {
            return devName;
        }

        public void setDevName(String devName) {
            this.devName = devName;
        }

        public int getDevType() {
            return devType;
        }

        public void setDevType(int devType) {
            this.devType = devType;
        }

        public String getUdid() {
            return mUdid;
        }

        public void setUdid(String udid) {
            this.mUdid = udid;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public void setPartnerId(String partnerId) {
            this.partnerId = partnerId;
        }

        public String getSsid() {
            return mSsid;
        }

        public void setSsid(String mSsid) {
            this.mSsid = mSsid;
        }

        public int getIsRandomBleAddr() {
            return isRandomBleAddr;
        }

        public void setRandomBleAddr(int isRandomBleAddr) {
            this.isRandomBleAddr = isRandomBleAddr;
        }

        public int getPairMode() {
            return pairMode;
        }

        public void setPairMode(int pairMode) {
            this.pairMode = pairMode;
        }

        public boolean isOnLine() {
            return isOnline;
        }

        public void setOnLine(boolean isOnLine) {
            this.isOnline = isOnLine;
        }

        public void setThirdDevId(String thirdDevId) {
            this.thirdDevId = thirdDevId;
        }

        public String getThirdDevId() {
            return thirdDevId;
        }

        public void setMatterDeviceInfo(MatterInfo matterDeviceInfo) {
            this.mMatterDeviceInfo = matterDeviceInfo;
        }

        public MatterInfo getMatterDeviceInfo() {
            return mMatterDeviceInfo;
        }
    }

    /**
     * Runs every notification on mMqttThread one at a time, so the parsers and listener callbacks
     * never overlap with each other.
     */
    private class MqttHandler extends Handler {
        MqttHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            NotifyId id = null;
            try {
                // An out-of-range what, for example 10 with ten constants, throws
                // ArrayIndexOutOfBoundsException and the message is dropped after logging.
                id = NotifyId.values()[msg.what];
            } catch (Exception e) {
                LogUtil.e(TAG, "handleMessage: msg.what not exist");
                return;
            }
            switch (id) {
                case DEV_REG:
                    LogUtil.i(TAG, "device register");
                    onCloudDeviceRegister(msg);
                    break;
                case DEV_DEL:
                    LogUtil.i(TAG, "device delete");
                    onCloudDeviceDelete(msg);
                    break;
                case DEV_ONLN:
                    LogUtil.i(TAG, "device online");
                    onCloudDeviceOnline(msg);
                    break;
                case DEV_OFFLN:
                    LogUtil.i(TAG, "device offline");
                    onCloudDeviceOffline(msg);
                    break;
                case DEV_AUTHCODE:
                    LogUtil.i(TAG, "device authcode refresh");
                    onCloudDeviceAuthcodeRefresh(msg);
                    break;
                // The four third-party kinds share one parser; the NotifyId picks which JSON list
                // key is read.
                case THIRD_DEV_REG:
                case THIRD_DEV_ONLINE:
                case THIRD_DEV_OFFLINE:
                case THIRD_DEV_DEL:
                    onThirdDeviceStatusChanged(msg, id);
                    break;
                case CANCEL_GRANT:
                    onCancelThirdBind(msg);
                    break;
                default:
                    LogUtil.e(TAG, "unknown notify id");
                    break;
            }
        }
    }

    /**
     * Needs all seven fields present and non-empty and resultCode equal to SUCCESS_CODE; getString
     * throws on a missing key, which ends in the content-error return.
     */
    private void onCloudDeviceRegister(Message msg) {
        if (mCloudDeviceChangedListener == null) {
            LogUtil.e(TAG, "mCloudDeviceChangedListener is null");
            return;
        }

        String content = (String) msg.obj;
        String productId;
        String deviceId;
        String authcodeId;
        String authcode;
        String resultCode;
        String resultDesc;
        String registerTime;
        try {
            JSONObject contentObject = new JSONObject(content);
            productId = contentObject.getString("prdId");
            deviceId = contentObject.getString("devId");
            authcodeId = contentObject.getString("authcodeId");
            authcode = contentObject.getString("authcode");
            resultCode = contentObject.getString("resultCode");
            resultDesc = contentObject.getString("resultDesc");
            registerTime = contentObject.getString("registerTime");
        } catch (Exception e) {
            LogUtil.e(TAG, "cloud device register notify: content error.");
            return;
        }

        if ((productId == null || productId.isEmpty())
                || (deviceId == null || deviceId.isEmpty())
                || (authcodeId == null || authcodeId.isEmpty())
                || (authcode == null || authcode.isEmpty())
                || (resultCode == null
                        || resultCode.isEmpty()
                        || !resultCode.equals(SUCCESS_CODE))
                || (resultDesc == null || resultDesc.isEmpty())
                || (registerTime == null || registerTime.isEmpty())) {
            LogUtil.e(TAG, "device register content error");
            return;
        }
        // The mapping is stored before the phone check, so phone devices are remembered too and
        // their later online, offline and delete events can be recognised and skipped.
        synchronized (mMLinkHandlerLock) {
            mDeviceHashMap.put(deviceId, productId);
        }
        // Phone registrations stop here and never reach the listener.
        if (productId.equals(PHONE_PRODUCT_ID)) {
            LogUtil.e(TAG, "phone device");
            return;
        }
        CloudDevChangedInfo info = new CloudDevChangedInfo();
        info.setProductId(productId);
        info.setCloudDeviceId(deviceId);
        info.setAuthcodeId(authcodeId);
        info.setAuthcode(authcode);
        mCloudDeviceChangedListener.onCloudDeviceChanged(info, NotifyId.DEV_REG);
    }

    /**
     * Parses devId, resultCode, resultDesc and delTime, then drops the device from mDeviceHashMap
     * and reports DEV_DEL.
     */
    private void onCloudDeviceDelete(Message msg) {
        if (mCloudDeviceChangedListener == null) {
            LogUtil.e(TAG, "mCloudDeviceChangedListener is null");
            return;
        }
        String content = (String) msg.obj;
        String deviceId;
        String resultCode;
        String resultDesc;
        String deleteTime;
        try {
            JSONObject contentObject = new JSONObject(content);
            deviceId = contentObject.getString("devId");
            resultCode = contentObject.getString("resultCode");
            resultDesc = contentObject.getString("resultDesc");
            deleteTime = contentObject.getString("delTime");
        } catch (Exception e) {
            LogUtil.e(TAG, "cloud device delete notify: content error.");
            return;
        }
        String productId;
        // Lookup and removal happen together under the lock and before content validation, so the
        // map entry is gone even when the checks below reject the notification.
        synchronized (mMLinkHandlerLock) {
            productId = mDeviceHashMap.get(deviceId);
            mDeviceHashMap.remove(deviceId);
        }
        if (productId != null && productId.equals(PHONE_PRODUCT_ID)) {
            LogUtil.e(TAG, "phone device");
            return;
        }
        if ((deviceId == null || deviceId.isEmpty())
                || (resultCode == null
                        || resultCode.isEmpty()
                        || !resultCode.equals(SUCCESS_CODE))
                || (resultDesc == null || resultDesc.isEmpty())
                || (deleteTime == null || deleteTime.isEmpty())) {
            LogUtil.e(TAG, "device delete content error");
            return;
        }
        // MqttManager's connectionDisconected is called with the id before the listener hears of
        // the delete; the offline path does the same.
        MqttManager.getInstance().connectionDisconected(deviceId);
        CloudDevChangedInfo info = new CloudDevChangedInfo();
        info.setCloudDeviceId(deviceId);
        mCloudDeviceChangedListener.onCloudDeviceChanged(info, NotifyId.DEV_DEL);
    }

    /**
     * Needs devId and time; a device whose stored product id is PHONE_PRODUCT_ID is skipped, while
     * one never registered here has no entry and is still reported.
     */
    private void onCloudDeviceOnline(Message msg) {
        if (mCloudDeviceChangedListener == null) {
            LogUtil.e(TAG, "mCloudDeviceChangedListener is null");
            return;
        }
        String content = (String) msg.obj;
        String deviceId;
        String onlineTime;
        try {
            JSONObject contentObject = new JSONObject(content);
            deviceId = contentObject.getString("devId");
            onlineTime = contentObject.getString("time");
        } catch (Exception e) {
            LogUtil.e(TAG, "cloud device online notify: content error.");
            return;
        }
        // Returning from inside the synchronized block releases the lock as usual, so the phone
        // shortcut cannot leave the map locked.
        synchronized (mMLinkHandlerLock) {
            String productId = mDeviceHashMap.get(deviceId);
            if (productId != null && productId.equals(PHONE_PRODUCT_ID)) {
                LogUtil.e(TAG, "phone device");
                return;
            }
        }
        if ((deviceId == null || deviceId.isEmpty())
                || (onlineTime == null || onlineTime.isEmpty())) {
            LogUtil.e(TAG, "device online content error");
            return;
        }
        CloudDevChangedInfo info = new CloudDevChangedInfo();
        info.setCloudDeviceId(deviceId);
        mCloudDeviceChangedListener.onCloudDeviceChanged(info, NotifyId.DEV_ONLN);
    }

    /**
     * Same parsing and phone filter as the online path, but it also calls MqttManager's
     * connectionDisconected before reporting DEV_OFFLN.
     */
    private void onCloudDeviceOffline(Message msg) {
        if (mCloudDeviceChangedListener == null) {
            LogUtil.e(TAG, "mCloudDeviceChangedListener is null");
            return;
        }
        String content = (String) msg.obj;
        String deviceId;
        String offlineTime;
        try {
            JSONObject contentObject = new JSONObject(content);
            deviceId = contentObject.getString("devId");
            offlineTime = contentObject.getString("time");
        } catch (Exception e) {
            LogUtil.e(TAG, "cloud device offline notify: content error.");
            return;
        }
        synchronized (mMLinkHandlerLock) {
            String productId = mDeviceHashMap.get(deviceId);
            if (productId != null && productId.equals(PHONE_PRODUCT_ID)) {
                LogUtil.e(TAG, "phone device");
                return;
            }
        }
        if ((deviceId == null || deviceId.isEmpty())
                || (offlineTime == null || offlineTime.isEmpty())) {
            LogUtil.e(TAG, "device offline content error");
            return;
        }
        MqttManager.getInstance().connectionDisconected(deviceId);

        CloudDevChangedInfo info = new CloudDevChangedInfo();
        info.setCloudDeviceId(deviceId);
        mCloudDeviceChangedListener.onCloudDeviceChanged(info, NotifyId.DEV_OFFLN);
    }

    /**
     * No phone filter and no map access here; any device passing the six field checks, with
     * resultCode equal to SUCCESS_CODE, gets its new authcode id and authcode reported.
     */
    private void onCloudDeviceAuthcodeRefresh(Message msg) {
        if (mCloudDeviceChangedListener == null) {
            LogUtil.e(TAG, "mCloudDeviceChangedListener is null");
            return;
        }
        String content = (String) msg.obj;
        String deviceId;
        String authcodeId;
        String authcode;
        String resultCode;
        String resultDesc;
        String refreshTime;

        try {
            JSONObject contentObject = new JSONObject(content);
            deviceId = contentObject.getString("devId");
            authcodeId = contentObject.getString("authcodeId");
            authcode = contentObject.getString("authcode");
            resultCode = contentObject.getString("resultCode");
            resultDesc = contentObject.getString("resultDesc");
            refreshTime = contentObject.getString("time");
        } catch (Exception e) {
            LogUtil.e(TAG, "cloud device authcode refresh notify: content error.");
            return;
        }

        if ((deviceId == null || deviceId.isEmpty())
                || (authcodeId == null || authcodeId.isEmpty())
                || (authcode == null || authcode.isEmpty())
                || (resultCode == null
                        || resultCode.isEmpty()
                        || !resultCode.equals(SUCCESS_CODE))
                || (resultDesc == null || resultDesc.isEmpty())
                || (refreshTime == null || refreshTime.isEmpty())) {
            LogUtil.e(TAG, "device authcode refresh content error");
            return;
        }
        CloudDevChangedInfo info = new CloudDevChangedInfo();
        info.setCloudDeviceId(deviceId);
        info.setAuthcodeId(authcodeId);
        info.setAuthcode(authcode);
        mCloudDeviceChangedListener.onCloudDeviceChanged(info, NotifyId.DEV_AUTHCODE);
    }

    /**
     * Empty content or a parse that yields no devices ends without a listener call; otherwise the
     * whole list goes out in one onThirdDeviceChanged call.
     */
    private void onThirdDeviceStatusChanged(Message msg, NotifyId notifyId) {
        if (mCloudDeviceChangedListener == null) {
            LogUtil.e(
                    TAG, "type " + notifyId + ", mCloudDeviceChangedListener is null");
            return;
        }
        String content = (String) msg.obj;
        if (TextUtils.isEmpty(content)) {
            LogUtil.e(TAG, "type " + notifyId + ", content is null");
            return;
        }
        List<CloudDevChangedInfo> thirdDevList = getThirdDevList(content, notifyId);
        if (thirdDevList == null || thirdDevList.size() == 0) {
            LogUtil.e(TAG, "no third device " + notifyId);
            return;
        }
        LogUtil.i(TAG, "third device " + notifyId + ", size:" + thirdDevList.size());
        mCloudDeviceChangedListener.onThirdDeviceChanged(thirdDevList, notifyId);
    }

    /**
     * Picks the JSON array key for each third-party kind; any other NotifyId gives null, which
     * getThirdDevList treats as nothing to report.
     */
    private String getDevListKey(NotifyId notifyId) {
        switch (notifyId) {
            case THIRD_DEV_REG:
                return REGISTER_LIST_KEY;
            case THIRD_DEV_ONLINE:
                return ONLINE_LIST_KEY;
            case THIRD_DEV_OFFLINE:
                return OFFLINE_LIST_KEY;
            case THIRD_DEV_DEL:
                return DELETE_LIST_KEY;
            default:
                LogUtil.e(TAG, "getThirdDevList null");
                return null;
        }
    }

    /**
     * Returns null for unknown kind, missing or empty array, or a JSONException; otherwise one
     * CloudDevChangedInfo per array element that is not null.
     */
    private List<CloudDevChangedInfo> getThirdDevList(String content, NotifyId notifyId) {
        try {
            JSONObject jsonCotent = new JSONObject(content);
            String devListKey = getDevListKey(notifyId);
            if (TextUtils.isEmpty(devListKey)) {
                return null;
            }
            JSONArray deviceArray = jsonCotent.optJSONArray(devListKey);
            if (deviceArray == null || deviceArray.length() == 0) {
                LogUtil.e(TAG, "deviceArray empty");
                return null;
            }

            List<CloudDevChangedInfo> thirdDevList = new ArrayList<>();
            for (int i = 0; i < deviceArray.length(); ++i) {
                JSONObject deviceInfo = (JSONObject) deviceArray.get(i);
                if (deviceInfo == null) {
                    LogUtil.e(TAG, "invalid device object");
                    continue;
                }
                CloudDevChangedInfo info = new CloudDevChangedInfo();
                // devId fills both the cloud device id and the udid, with "" when absent.
                info.setCloudDeviceId(deviceInfo.optString("devId", ""));
                LogUtil.i(
                        TAG,
                        "getThirdDevList devId:"
                                + CommonUtils.toSecureStringDeviceID(
                                        deviceInfo.optString("devId", "")));
                info.setUdid(deviceInfo.optString("devId", ""));
                // Only registration lists carry product, partner, third-party id, name and online
                // status; online, offline and delete lists give just the id.
                if (REGISTER_LIST_KEY.equals(devListKey)) {
                    info.setProductId(deviceInfo.optString("prdId", ""));
                    info.setPartnerId(deviceInfo.optString("partnerId", ""));
                    info.setThirdDevId(deviceInfo.optString("thirdDevId", ""));
                    info.setDevName(deviceInfo.optString("devName", ""));
                    info.setDevType(7);
                    // onlineStatus missing defaults to -1, so it reads offline; for example
                    // onlineStatus 1 equals THIRD_DEVICE_ONLINE and sets online true, while 0 or 2
                    // set false.
                    if (deviceInfo.optInt("onlineStatus", -1) == THIRD_DEVICE_ONLINE) {
                        info.setOnLine(true);
                    } else {
                        info.setOnLine(false);
                    }
                }
                thirdDevList.add(info);
            }

            return thirdDevList;
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("getThirdDevList ERROR:")));
            return null;
        }
    }

    /**
     * Reads partnerId from the body; a missing key throws JSONException and ends the call without
     * notifying the listener.
     */
    private void onCancelThirdBind(Message msg) {
        if (mCloudDeviceChangedListener == null) {
            LogUtil.e(TAG, "CANCEL_GRANT mCloudDeviceChangedListener is null");
            return;
        }
        String arg = (String) msg.obj;
        if (TextUtils.isEmpty(arg)) {
            LogUtil.e(TAG, "CANCEL_GRANT content is null");
            return;
        }
        LogUtil.i(TAG, TextBuilders.concatString("onCancelThirdBind content:", arg));
        String partnerId;
        try {
            JSONObject jsonCotent = new JSONObject(arg);
            partnerId = jsonCotent.getString("partnerId");
        } catch (JSONException e) {
            LogUtil.e(TAG, "onCancelThirdBind content error.");
            return;
        }
        LogUtil.i(TAG, TextBuilders.concatString("cancel third bind, partnerId:", partnerId));
        mCloudDeviceChangedListener.onCancelThirdBind(partnerId);
    }

    /**
     * Holding mMLinkHandlerLock while checking isAlive and posting keeps the check and the post
     * together; when the thread is absent or stopped, the message is dropped after a log line.
     */
    private void sendMessage(final int id, Object object) {
        synchronized (mMLinkHandlerLock) {
            if (!isAlive()) {
                LogUtil.e(TAG, "sendMessage fail");
                return;
            }
            Message msg = Message.obtain();
            msg.what = id;
            msg.obj = object;
            mMqttHandler.sendMessage(msg);
        }
    }

    /**
     * Same rule as sendMessage but delivers after delayMillis; the message still goes to the
     * handler thread, or is dropped if that thread is not alive.
     */
    private void sendMessageDelayed(final int id, Object object, long delayMillis) {
        synchronized (mMLinkHandlerLock) {
            if (!isAlive()) {
                LogUtil.e(TAG, "sendMessageDelayed fail");
                return;
            }
            Message msg = Message.obtain();
            msg.what = id;
            msg.obj = object;
            mMqttHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * Creates a new thread only when none exists or the old one has ended; getLooper waits until
     * the new thread's looper is ready, so the handler is never built on a null looper.
     */
    private void initHandler() {
        if (mMqttThread == null || !mMqttThread.isAlive()) {
            mMqttThread = new HandlerThread(getName());
            mMqttThread.start();
            mMqttHandler = new MqttHandler(mMqttThread.getLooper());
        }
    }

    /**
     * This monitor does not support enabling or disabling; it always reports failure with code -1
     * for the requested direction.
     */
    @Override
    public void deviceMonitorEnable(DeviceMonitor.DeviceMonitorListener listener, boolean enable) {
        LogUtil.i(TAG, "deviceMonitorEnable invoked");
        if (listener == null) {
            LogUtil.e(TAG, "deviceMonitorEnable: listener is null");
            return;
        }
        LogUtil.e(TAG, "not support");
        if (enable) {
            listener.onEnableFailed(this, -1);
        } else {
            listener.onDisableFailed(this, -1);
        }
    }

    /**
     * A null argument is ignored, so an existing callback cannot be cleared through this method.
     */
    public void setMLinkActiveCallback(MLinkActiveCallback cb) {
        if (cb == null) {
            LogUtil.e(TAG, "callback is null");
            return;
        }
        mMLinkActiveCallback = cb;
    }

    /**
     * The first successful call runs notifyInit and reports onStartDiscovery; later calls log "has
     * init" and return without calling the listener at all.
     */
    @Override
    public void startDiscovery(DeviceMonitor.StartDiscoveryListener listener) {
        LogUtil.i(TAG, "startDiscovery invoked");
        if (listener == null) {
            LogUtil.e(TAG, "listener is null");
            return;
        }
        synchronized (mMqttMonitorLock) {
            if (initState.get()) {
                LogUtil.e(TAG, "has init");
                return;
            }
            // On failure initState stays false, so a later startDiscovery tries notifyInit again.
            if (!mCloudMessageNotify.notifyInit()) {
                LogUtil.e(TAG, "startDiscovery failed");
                listener.onStartDiscoveryFailed(this, -1);
            } else {
                LogUtil.i(TAG, "startDiscovery success");
                listener.onStartDiscovery(this);
                initState.set(true);
            }
        }
    }

    @Override
    public void setRequestFlag(boolean enable) {
        super.setRequestFlag(enable);
    }

    /**
     * Reports success at once without undoing notifyInit or clearing initState, so a following
     * startDiscovery returns early as already initialised.
     */
    @Override
    public void stopDiscovery(DeviceMonitor.StopDiscoveryListener listener) {
        LogUtil.i(TAG, "stopDiscovery invoked");
        if (listener == null) {
            LogUtil.e(TAG, "listener is null");
            return;
        }
        synchronized (mMqttMonitorLock) {
            listener.onStopDiscovery(this);
        }
    }

    /**
     * Callback for the CloudLink binding made in the constructor; every method only logs, so MQTT
     * payloads received here are not processed.
     */
    private class CloudLinkLisener extends CloudLinkCallback.Stub {
        @Override
        public void connectionLost(String reason, int code) {
            LogUtil.e(TAG, TextBuilders.concatString("connectionLost:", reason));
        }

        @Override
        public void connectComplete(boolean flag) {
            LogUtil.d(TAG, "connect connectComplete");
        }

        @Override
        public void messageArrived(String topic, byte[] payload) {
            LogUtil.d(TAG, "receive data from mqtt");
        }

        @Override
        public void onServiceConnected() {
            LogUtil.d(TAG, "bind cloudlink service success");
        }

        @Override
        public void onServiceDisconnected() {
            LogUtil.e(TAG, "bind cloudlink service fail");
        }
    }

    /**
     * Lets the owner say whether the link is active; notifications are handled only while
     * isMLinkActive returns true.
     */
    public interface MLinkActiveCallback {
        boolean isMLinkActive();
    }

    /**
     * Quits the thread and clears both references; afterwards isAlive is false, so sendMessage
     * drops messages until initHandler builds a new thread.
     */
    private void freeHandler() {
        if (mMqttThread != null) {
            mMqttThread.quit();
            mMqttThread = null;
        }
        if (mMqttHandler != null) {
            mMqttHandler = null;
        }
    }

    /**
     * True only when the handler and thread both exist and the thread is still running; each
     * failing case logs its own reason.
     */
    private boolean isAlive() {
        if (mMqttHandler == null) {
            LogUtil.e(TAG, "mMqttHandler is null");
            return false;
        }
        if (mMqttThread == null) {
            LogUtil.e(TAG, "mMqttThread is null");
            return false;
        }
        if (!mMqttThread.isAlive()) {
            LogUtil.e(TAG, "mMqttThread is expired");
            return false;
        }
        return true;
    }
}
