package com.hihonor.hwddmp.authmanager;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.authmanager.bluetooth.SessionKey;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.matter.MatterConnectionManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.MatterInfo;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.errorcode.MLinkWifiErrorCode;
import com.hihonor.hwddmp.matter.MatterDeviceManager;
import com.hihonor.hwddmp.matter.callback.MatterDeviceOnlineListener;
import com.hihonor.hwddmp.sessionservice.SessionManager;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.ExecutorThreadFactory;

/**
 * Checks devices and manages their auth connections, coming from cloud device lists, Matter
 * online/offline events and client PIN requests. It also keeps stored session keys in
 * SharedPreferences under "udid:" plus the decimal hashCode of the udid.
 */
public class AuthManager implements Handler.Callback {
    /**
     * Maps product ids to a bind value; both listed products map to 3.
     */
    private static final Map<String, Integer> SPECIAL_BIND_PROD_LIST = new HashMap();

    private static int subscribeId = 1;

    private MLinkMqttMonitor.OnCloudDeviceChangedListener cloudDeviceChangedListener;

    private ConnectionManager mConnectionManager;

    private IDeviceVerifyListener mDeviceVerifyListener;

    private SharedPreferences mSharedPreferences;

    private AuthManager.DoubleHashMap mCommonAuthConnMap = new AuthManager.DoubleHashMap();

    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap = new HashMap<>();

    /**
     * Channel listener for client PIN requests: it binds an auth connection to the opened channel,
     * then asks for the PIN.
     */
    private IConnectionClientListener mClientRequestPinListener = new IConnectionClientListener() {
        /**
         * on connection enabled
         *
         * @param connection mLinkConnection
         */
        @Override
        public void onConnectionEnabled(IConnection connection) {
            LogUtil.i("AuthManager", new String[] { "on request pin onConnectionEnabled" });
            // An auth connection already tied to this channel is reused; a new one is created only
            // when none exists.
            CommonAuthConnection commAuthCon = AuthManager.this.getAuthConnByTransChannel(connection, false);
            if (commAuthCon == null) {
                commAuthCon = AuthManager.this.createAuthConnByTransChannel(connection, false);
                if (commAuthCon == null) {
                    LogUtil.e("AuthManager", "client:create auth connection error,return");
                    // On failure the error is reported, the channel is closed and any map entry
                    // under the peer SSID is dropped, so a retry starts with no stale auth
                    // connection.
                    AuthManager.this.notifyRequestResult(
                        MLinkWifiErrorCode.RequestPinError.REQUEST_PIN_CREATE_AUTHCON_ERROR.getErrorCode());
                    AuthManager.this.mConnectionManager.closeConnection(connection);
                    if (connection != null && connection.getPeerSsid() != null) {
                        AuthManager.this.mCommonAuthConnMap.remove(connection.getPeerSsid(), false);
                    }
                    return;
                }
            }
            // The channel must be set before requestPin, which sends over it.
            commAuthCon.setConnection(connection);
            commAuthCon.requestPin();
        }

        @Override
        public void onOpenFailed(ConnectionInfo connectionInfo, int error) {
            // With no connection info, nothing is passed to notifyRequestResult; only the log
            // records the failure.
            if (connectionInfo == null) {
                LogUtil.i("AuthManager", new String[] { "onOpenFailed:info is null" });
                return;
            }
            LogUtil.e("AuthManager",
                "client: onOpenFailed, reason " + error + "type is " + connectionInfo.getType());
            AuthManager.this.notifyRequestResult(error);
        }
    };

    final ScheduledExecutorService stopDiscoveryExecutor = Executors
        .newSingleThreadScheduledExecutor(new ExecutorThreadFactory(0));

    static {
        SPECIAL_BIND_PROD_LIST.put("I513", Integer.valueOf(3));
        SPECIAL_BIND_PROD_LIST.put("HOJ7", Integer.valueOf(3));
    }

    private AuthManager() {
    }

    /**
     * Registers one Matter online/offline listener per changed device. Devices unknown to the
     * verify listener at this point get no listener.
     */
    private void activeMatterDeviceHeartbeat(Set<MLinkMqttMonitor.CloudDevChangedInfo> changedSet) {
        for (MLinkMqttMonitor.CloudDevChangedInfo cloudDevChangedInfo : changedSet) {
            String udid = cloudDevChangedInfo.getUdid();
            DeviceInfo deviceInfo = (DeviceInfo) this.mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
            if (deviceInfo == null) {
                LogUtil.e("AuthManager", "activeMatterDeviceHeartbeat: deviceInfo is null");
            } else {
                LogUtil.i("AuthManager", new String[] { "activeMatterDeviceHeartbeat start" });
                MatterDeviceManager.getInstance().registerOnOffLineListener(udid, new MatterDeviceOnlineListener() {
                    @Override
                    public void postOnline() {
                        // Looked up again inside the callback, because the device record may have
                        // changed or gone since registration.
                        DeviceInfo deviceInfo = (DeviceInfo) AuthManager.this.mDeviceVerifyListener.getDeviceInfo(udid)
                            .orElse(null);
                        if (deviceInfo == null) {
                            LogUtil.e("AuthManager", "deviceInfo is null");
                            return;
                        }
                        // An already online device is skipped, so one online transition gives only
                        // one onDeviceVerified for discovery type 16.
                        if (deviceInfo.isDeviceOnline()) {
                            LogUtil.i("AuthManager", new String[] { "device already online" });
                            return;
                        }
                        LogUtil.i("AuthManager", new String[] { "postOnline" });
                        deviceInfo.setDiscoveryType(16, true);
                        deviceInfo.setDeviceOnline(true);
                        AuthManager.this.onDeviceVerified(16, deviceInfo);
                    }

                    @Override
                    public void postOffline() {
                        LogUtil.i("AuthManager", new String[] { "postOffline" });
                        // The disconnect is reported before the lookup, so it happens even when
                        // the device record no longer exists.
                        AuthManager.this.onDisconnected(udid, 16, 0L);
                        DeviceInfo deviceInfo = (DeviceInfo) AuthManager.this.mDeviceVerifyListener.getDeviceInfo(udid)
                            .orElse(null);
                        if (deviceInfo == null) {
                            LogUtil.e("AuthManager", "deviceInfo is null");
                            return;
                        }
                        LogUtil.i("AuthManager", new String[] { "close session after offline" });
                        // The session is found by the channel id of the Matter node whose id
                        // equals the device id.
                        long channelId = MatterConnectionManager.getInstance()
                            .getConnectionChannelIdByNodeId(deviceInfo.getDeviceId());
                        SessionManager.getInstance().closeSession(channelId, false, false);
                    }
                });
            }
        }
    }

    /**
     * Parses one cloud device JSON string. Returns null for empty input, a missing or empty
     * "devId", or malformed JSON, including malformed "customDevInfo". Missing optional fields
     * fall back to "" or -1.
     */
    private MLinkMqttMonitor.CloudDevChangedInfo buildCloudDevice(String strDev) {
        if (TextUtils.isEmpty(strDev)) {
            LogUtil.e("AuthManager", "buildCloudDevice dev empty");
            return null;
        }
        try {
            JSONObject jsDev = new JSONObject(strDev);
            String cloudDevId = jsDev.optString("devId", "");
            if (TextUtils.isEmpty(cloudDevId)) {
                LogUtil.e("AuthManager", "buildCloudDevice devId empty");
                return null;
            }
            int status;
            MLinkMqttMonitor.CloudDevChangedInfo cloudDev = new MLinkMqttMonitor.CloudDevChangedInfo();
            cloudDev.setCloudDeviceId(jsDev.getString("devId"));
            cloudDev.setProductId(jsDev.optString("prdId", ""));
            cloudDev.setAuthcodeId(jsDev.optString("authcodeId", ""));
            cloudDev.setAuthcode(jsDev.optString("authcode", ""));
            // Only the exact string "Y" marks the device online; any other value or absence means
            // offline.
            if (!jsDev.optString("online", "").equals("Y")) {
                cloudDev.setOnLine(false);
            } else {
                cloudDev.setOnLine(true);
            }
            String customDevInfo = jsDev.optString("customDevInfo", "");
            if (!customDevInfo.isEmpty()) {
                JSONObject customJsDev = new JSONObject(customDevInfo);
                cloudDev.setRandomBleAddr(customJsDev.optInt("isRandBleAddr", -1));
                cloudDev.setPairMode(customJsDev.optInt("pairMode", -1));
                cloudDev.setSsid(customJsDev.optString("ssid"));
            }
            cloudDev.setAuthcode(jsDev.optString("authcode", ""));
            cloudDev.setDevName(jsDev.optString("deviceName", ""));
            cloudDev.setStatus(status = jsDev.optInt("status", -1));
            cloudDev.setPartnerId(jsDev.optString("partnerId", ""));
            cloudDev.setThirdDevId(jsDev.optString("thirdDevId", ""));

            int devType = jsDev.optInt("devType", -1);
            cloudDev.setDevType(devType);
            // For devType 7 the cloud device id also serves as the udid; other types take "udid",
            // which may be "".
            if (devType == 7) {
                cloudDev.setUdid(jsDev.getString("devId"));
            } else {
                cloudDev.setUdid(jsDev.optString("udid", ""));
            }
            String matterInfoString = jsDev.optString("matterInfo", "");
            if (!TextUtils.isEmpty(matterInfoString)) {
                LogUtil.d("AuthManager", "matterInfoString: " + matterInfoString);
                MatterInfo matterInfo = buildMatterInfo(matterInfoString);
                cloudDev.setMatterDeviceInfo(matterInfo);
            }
            LogUtil.i("AuthManager",
                new String[] { "cloudDevId " + CommonUtils.toSecureStringDeviceID(cloudDevId) + ", online:"
                    + cloudDev.isOnLine() + ", status:" + status + ", devType:" + devType + ", udid:"
                    + CommonUtils.toSecureStringDeviceID(cloudDev.getUdid()) });
            return cloudDev;
        } catch (JSONException e) {
            LogUtil.e("AuthManager", "buildCloudDevice JSONException:" + e.getMessage());
            return null;
        }
    }

    /**
     * Builds or updates the local device record from a cloud entry, then tries to restore a stored
     * session key. Any stored entry that fails a check is deleted, so the device must be verified
     * again.
     */
    private DeviceInfo buildDevice(MLinkMqttMonitor.CloudDevChangedInfo cloudDevice) {
        if (cloudDevice.getDevType() == 7) {
            return buildThirdDevice(cloudDevice);
        }
        String udid = cloudDevice.getUdid();
        DeviceInfo device = (DeviceInfo) this.mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
        if (device == null) {
            LogUtil.i("AuthManager", new String[] { "buildDevice new device" });
            device = new DeviceInfo(udid, udid, cloudDevice.getDevName(), "", "");
        }
        device.setCloudDevId(cloudDevice.getCloudDeviceId());
        device.setNetworkId(udid);
        device.setAuthCode(cloudDevice.getAuthcode());
        device.setProductId(cloudDevice.getProductId());
        device.setAuthCodeId(cloudDevice.getAuthcodeId());
        device.setMatterDeviceInfo(cloudDevice.getMatterDeviceInfo());
        // Cloud reachability counts only when the device is online and status is 2. Otherwise type
        // 8 is cleared and the auth connection under the cloud id is removed. The device goes
        // offline only if no other discovery type is left.
        if (cloudDevice.isOnLine() && cloudDevice.getStatus() == 2) {
            device.setDiscoveryType(8, true);
            LogUtil.i("AuthManager", new String[] { "buildDevice device set Device online" });
            device.setDeviceOnline(true);
        } else {
            device.setDiscoveryType(8, false);
            removeCommAuthCon(cloudDevice.getCloudDeviceId(), false);
            if (!device.hasAnyDiscoveryType()) {
                device.setDeviceOnline(false);
            }
        }
        // hashCode can be negative, giving keys such as "udid:-12345"; checkIfNeedRemoveSp
        // compares the same form.
        String hashUdid = String.valueOf(udid.hashCode());
        LogUtil.i("AuthManager",
            new String[] { "buildDevice, udid:" + CommonUtils.toSecureStringDeviceID(udid) + ", hash:" + hashUdid });
        if (!this.mSharedPreferences.contains("udid:" + hashUdid)) {
            LogUtil.e("AuthManager", "sp not contains " + hashUdid);
            return device;
        }
        int sessionIndex = -1;
        String sessionKey = "";
        String sessionKeyIv = "";
        long time = -1L;
        Set<String> spIndexSet = this.mSharedPreferences.getStringSet("udid:" + hashUdid, new HashSet());
        if (spIndexSet == null || spIndexSet.size() == 0) {
            LogUtil.e("AuthManager", "sp contains " + hashUdid + ", but values null");
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        // Each set member is a tagged value, "session_index:", "session_key:", "session_key_iv:"
        // or "time:". The set has no order, and a number that fails to parse leaves its default of
        // -1.
        for (String spValue : spIndexSet) {
            if (!TextUtils.isEmpty(spValue))
                try {
                    if (spValue.startsWith("session_index:")) {
                        sessionIndex = Integer.parseInt(spValue.substring("session_index:".length()));
                    } else if (spValue.startsWith("session_key:")) {
                        sessionKey = spValue.substring("session_key:".length());
                    } else if (spValue.startsWith("session_key_iv:")) {
                        sessionKeyIv = spValue.substring("session_key_iv:".length());
                    } else if (spValue.startsWith("time:")) {
                        time = Long.parseLong(spValue.substring("time:".length()));
                    } else {
                        LogUtil.e("AuthManager", "Invalid tag:" + spValue);
                    }
                } catch (NumberFormatException e) {
                    LogUtil.e("AuthManager", "builder error" + e.getLocalizedMessage());
                }
        }
        // An index or time that is missing or fails to parse stays at -1 and fails this check.
        if (sessionIndex <= 0 || time <= 0L) {
            LogUtil.e("AuthManager", "invalid param need verify");
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        // Flag 2 is Base64.NO_WRAP: the stored strings carry no line breaks.
        byte[] cipherSk = Base64.decode(sessionKey, 2);
        byte[] iv = Base64.decode(sessionKeyIv, 2);
        byte[] plainSk = CommonUtils.decrypt(cipherSk, iv);
        if (plainSk == null || plainSk.length == 0) {
            LogUtil.e("AuthManager", "decrypt session key null");
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        // The decrypted bytes are a hex string; the key must decode to exactly 16 bytes.
        Optional<byte[]> op = CommonUtils.hexStringToBytes(new String(plainSk));
        byte[] sk = op.get();
        if (sk == null || sk.length != 16) {
            LogUtil.e("AuthManager", "decrypt session key invalid");
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        long nowTime = System.currentTimeMillis();
        // toHours truncates: an age of 119 h 59 min gives 119 and the key is kept, while 120 h
        // clears it. A stored time in the future gives a negative age, which also clears it.
        long tHours = TimeUnit.MILLISECONDS.toHours(nowTime - time);
        // a stored session key is only reused for less than 120 hours
        if (tHours >= 120L || tHours < 0L) {
            LogUtil.e("AuthManager", "verify is more than 5 days, clear session key, hours:" + tHours);
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        SessionKey sessionKeyObj = new SessionKey(sessionIndex, sk);
        device.setSessionKey(sessionKeyObj);
        // An auth connection for the restored key is created only when the device is reachable via
        // cloud type 8.
        if (device.hasDiscoveryType(8))
            createCommonAuthConn(device.getCloudDevId(), device, 8);
        return device;
    }

    /**
     * On a JSON error the partly filled MatterInfo is still returned. An error inside "nocInfo"
     * leaves the NOC list unset, even for entries already parsed.
     */
    private com.hihonor.hwddmp.deviceinfo.MatterInfo buildMatterInfo(String matterInfoString) {
        com.hihonor.hwddmp.deviceinfo.MatterInfo matterInfo = new com.hihonor.hwddmp.deviceinfo.MatterInfo();
        try {
            JSONObject matterJsDev = new JSONObject(matterInfoString);
            matterInfo.setVendorId(matterJsDev.optString("vid", ""));
            matterInfo.setProductId(matterJsDev.optString("pid", ""));
            JSONArray nocJsArray = matterJsDev.optJSONArray("nocInfo");
            if (nocJsArray != null) {
                ArrayList<com.hihonor.hwddmp.deviceinfo.MatterInfo.NocInfo> nocInfos = new ArrayList<>();
                for (int i = 0; i < nocJsArray.length(); i++) {
                    JSONObject nocObject = nocJsArray.getJSONObject(i);
                    com.hihonor.hwddmp.deviceinfo.MatterInfo.NocInfo nocInfo = new com.hihonor.hwddmp.deviceinfo.MatterInfo.NocInfo();
                    nocInfo.setFabricId(nocObject.optString("fabricId", ""));
                    nocInfo.setNodeId(nocObject.optString("nodeId", ""));
                    nocInfo.setType(nocObject.optString("type", ""));
                    nocInfos.add(nocInfo);
                }
                matterInfo.setNocInfos(nocInfos);
            }
        } catch (JSONException e) {
            LogUtil.e("AuthManager", "buildMatterInfo JSONException:" + e.getMessage());
        }
        return matterInfo;
    }

    /**
     * A devType 7 device always gets a new record with no session key restore. Discovery type 9
     * and the online flag both follow the cloud online flag alone.
     */
    private DeviceInfo buildThirdDevice(MLinkMqttMonitor.CloudDevChangedInfo cloudDevice) {
        String udid = cloudDevice.getUdid();
        LogUtil.i("AuthManager", new String[] { "buildThirdDevice, udid:" + udid });
        DeviceInfo device = new DeviceInfo(udid, udid, cloudDevice.getDevName(), "", "");
        device.setNetworkId(udid);
        device.setCloudDevId(cloudDevice.getCloudDeviceId());
        device.setThirdDevId(cloudDevice.getThirdDevId());
        device.setPartnerId(cloudDevice.getPartnerId());
        device.setAuthCode(cloudDevice.getAuthcode());
        device.setProductId(cloudDevice.getProductId());
        device.setAuthCodeId(cloudDevice.getAuthcodeId());
        if (cloudDevice.isOnLine()) {
            device.setDiscoveryType(9, true);
            device.setDeviceOnline(true);
        } else {
            device.setDiscoveryType(9, false);
            device.setDeviceOnline(false);
        }
        return device;
    }

    /**
     * For each cloud id in the last list but not the new one, auth connections under the cloud id
     * and the device IP are removed, and links 8 and 7 are reported down. The removal callback is
     * skipped for devices whose delete status is set.
     */
    private void checkIfNeedRemoveDevice(HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> newMap,
        HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> lastMap) {
        Set<String> keySet = lastMap.keySet();
        for (String cloudDevId : keySet) {
            if (newMap.containsKey(cloudDevId))
                continue;
            LogUtil.e("AuthManager", "initCloudeDevList need delete cloud:" + cloudDevId);
            removeCommAuthCon(cloudDevId, false);
            DeviceInfo deviceInfo = (DeviceInfo) this.mDeviceVerifyListener.getDeviceInfo(cloudDevId).orElse(null);
            onLinkChanged(deviceInfo, 8, false);
            if (deviceInfo != null && deviceInfo.getDeviceIp() != null) {
                removeCommAuthCon(deviceInfo.getDeviceIp(), false);
                onLinkChanged(deviceInfo, 7, false);
            }
            if (((MLinkMqttMonitor.CloudDevChangedInfo) lastMap.get(cloudDevId)).getDeleteStatus()) {
                LogUtil.i("AuthManager", new String[] { "device status is deleting, do nothing" });
                continue;
            }
            this.cloudDeviceChangedListener.onCloudDeviceRemoved(cloudDevId);
        }
    }

    /**
     * Cleans SharedPreferences against cloudDeviceExtInfoMap. Keys starting "cloudDevId" are kept,
     * other keys not starting "udid:" are deleted, and a "udid:" key survives only if some
     * non-type-7 cloud udid hashes to it. With an empty map every "udid:" entry is deleted.
     */
    private void checkIfNeedRemoveSp() {
        Map spValues = this.mSharedPreferences.getAll();
        if (spValues == null) {
            LogUtil.e("AuthManager", "spValues == null");
            return;
        }
        Set<Map.Entry<String, ?>> spEntrySet = spValues.entrySet();
        for (Map.Entry<String, ?> entry : spEntrySet) {
            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                LogUtil.e("AuthManager", "checkIfNeedRemoveSp not device, continue");
                continue;
            }
            if (((String) entry.getKey()).startsWith("cloudDevId")) {
                LogUtil.i("AuthManager", new String[] { "checkIfNeedRemoveSp CLOUD_DEV_ID:" + (String) entry.getKey() });
                continue;
            }
            if (!((String) entry.getKey()).startsWith("udid:")) {
                LogUtil.e("AuthManager", "checkIfNeedRemoveSp invalid key:" + (String) entry.getKey());
                this.mSharedPreferences.edit().remove((String) entry.getKey()).commit();
                continue;
            }
            String spHashUdid = ((String) entry.getKey()).substring("udid:".length());
            if (TextUtils.isEmpty(spHashUdid)) {
                LogUtil.e("AuthManager", "checkIfNeedRemoveSp spHashUdid null");
                this.mSharedPreferences.edit().remove((String) entry.getKey()).commit();
                continue;
            }
            boolean needDelete = true;
            Set<String> cloudDevIdSet = this.cloudDeviceExtInfoMap.keySet();
            for (String cloudDevId : cloudDevIdSet) {
                MLinkMqttMonitor.CloudDevChangedInfo cloudDevChangedInfo = this.cloudDeviceExtInfoMap.get(cloudDevId);
                if (cloudDevChangedInfo == null) {
                    LogUtil.e("AuthManager", "checkIfNeedRemoveSp devInfo null");
                    continue;
                }
                if (cloudDevChangedInfo.getDevType() == 7) {
                    LogUtil.i("AuthManager", new String[] { "third device, no need rmove sp" });
                    continue;
                }
                String udid = cloudDevChangedInfo.getUdid();
                if (TextUtils.isEmpty(udid)) {
                    LogUtil.e("AuthManager", "checkIfNeedRemoveSp udid null");
                    continue;
                }
                LogUtil.i("AuthManager",
                    new String[] { "checkIfNeedRemoveSp udid:" + CommonUtils.toSecureStringDeviceID(udid)
                        + ", hash:" + String.valueOf(udid.hashCode()) + ", spHashUdid:" + spHashUdid });
                if (spHashUdid.equals(String.valueOf(udid.hashCode()))) {
                    needDelete = false;
                    break;
                }
            }
            if (needDelete)
                this.mSharedPreferences.edit().remove("udid:" + spHashUdid).commit();
        }
    }

    /**
     * Only publish types 6, 7 and 8 are accepted; null is rejected.
     */
    private boolean checkWifiPublishInfo(PublishInfo info) {
        if (info == null)
            return false;
        if (info.getType() != 6 && info.getType() != 8 && info.getType() != 7)
            return false;
        return true;
    }

    /**
     * Prefers the first LAN address. Without one it falls back to the first list entry, whatever
     * its type.
     */
    private ConnectAddr chooseConnectionStrategy(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        if (deviceInfo.getConnectAddrs() == null || deviceInfo.getConnectAddrs().isEmpty()) {
            LogUtil.e("AuthManager", "chooseConnectionStrategy: connect address is null");
            return null;
        }
        for (ConnectAddr connectAddr : deviceInfo.getConnectAddrs()) {
            if (connectAddr == null) {
                continue;
            }
            if (connectAddr.getConnectType() == ConnectType.LAN) {
                LogUtil.i("AuthManager", new String[] { "choose auth connection strategy: " + ConnectType.LAN });
                return connectAddr;
            }
        }
        ConnectAddr addr = (ConnectAddr) deviceInfo.getConnectAddrs().get(0);
        LogUtil.i("AuthManager", new String[] { "choose auth connection strategy: " + addr });
        return addr;
    }

    private void closeIAuthConnection(IAuthConnection connection) {
        if (connection == null) {
            LogUtil.e("AuthManager", "closeIAuthConnection:input is null");
            return;
        }
        LogUtil.i("AuthManager", new String[] { "closeIAuthConnection,type is " + connection.getCipherType() });
        // Only a CommonAuthConnection holds an underlying channel to close; other types are only
        // logged.
        if (connection instanceof CommonAuthConnection) {
            IConnection authConnection = ((CommonAuthConnection) connection).getConnection();
            if (authConnection != null) {
                LogUtil.i("AuthManager", new String[] { "close ble or br Connection" });
                this.mConnectionManager.closeConnection(authConnection);
            }
        }
    }
}
