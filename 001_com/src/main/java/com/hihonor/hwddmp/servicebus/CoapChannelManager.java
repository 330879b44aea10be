/*
 * Keeps a registry of CoAP connections to remote devices and gives each one a numeric channel id
 * that callers use to open, send on, receive from and close it. Each connection is keyed by a
 * "bind info" JSON string built from the bus name and a {"UDID": ...} device id JSON, and the key
 * maps to its channel id in the channels map. openAuthChannel starts an outgoing connection
 * through HwConnection and records its id. The connection callback later reports the connect
 * result, and onConnected accepts the link, attaches the data callback and tells the bus's auth
 * listener that the channel is open. Incoming bytes and disconnects are mapped back to a channel
 * id through the same key before the listener is notified; init must run before any call that uses
 * hwConnection.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.android.softnet.HwConnection;
import com.hihonor.android.softnet.connect.ConnectOption;
import com.hihonor.android.softnet.connect.ConnectionCallback;
import com.hihonor.android.softnet.connect.DataCallback;
import com.hihonor.android.softnet.connect.DataPayload;
import com.hihonor.android.softnet.connect.Strategy;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CoapChannelManager {
    private static final String TAG = "CoapChannelManager";

    /**
     * Channel ids are the base plus a counter index, so every id this class hands out has 3 in
     * bits 32 and 33, for example 0x300000000 for index 0 and 0x300000005 for index 5.
     */
    public static final long COAP_CHANELID_BASE = 0x300000000L;
    public static final long COAP_CHANELID_MAX = 0x3FFFFFFFFL;
    public static final long INVALID_ID = -1L;

    /**
     * Status code that HwConnection connectDevice, disconnectDevice, sendByte and acceptConnect
     * return on success; closeChannel and sendData return their own -1 or 0.
     */
    private final int RESULT_CODE_SUCCESS = 0;

    /**
     * Values written into the connect option JSON by getConnectOption ("authFrom" and "type") and
     * into the per-send extInfo ("encrypt").
     */
    private final int CONNECT_OPTION_DEFAULT_AUTHFORM = 1;
    private final int CONNECT_OPTION_DEFAULT_ENCRYPT = 0;
    private final int CONNECT_OPTION_DEFAULT_TYPE = 1;

    /**
     * Values of the "state" key in the extInfo passed to onConnectionInit; 0 leads to onConnected,
     * and -1 or -2 lead to onDisconnected.
     */
    private final int CONNECT_STATE_CONNECTED = 0;
    private final int CONNECT_STATE_FAILED = -1;
    private final int CONNECT_STATE_DISCONNECTED = -2;

    /**
     * Value of the "side" key that marks this end as the accepting (server) side of a connection.
     */
    private final int CONNECT_STATE_SERVICE_SIDE = 1;

    private final int SEND_BYTE_MAX_SIZE = 2000;

    private final int DEVICE_ID_MAX_LEN = 64;
    //Half of deviceId will display by log
    private final int DEVICE_HALF_OPERATION = 2;

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile CoapChannelManager singleton;

    private HwConnection hwConnection = null;

    private Channel channel;

    /**
     * Maps a bind info JSON string to its channel id, with one entry per bus name and device id
     * JSON pair; a second put for the same key replaces the old id.
     */
    private Map<String, Long> channels = new HashMap<String, Long>();

    public CoapChannelManager() {
        channel = new Channel();
    }

    /**
     * Double-checked locking: the fast path returns without locking once the instance exists, and
     * the check inside the lock stops two threads from each creating one.
     */
    public static CoapChannelManager getInstance() {
        if (singleton != null) {
            return singleton;
        }

        synchronized (CoapChannelManager.class) {
            if (singleton == null) {
                singleton = new CoapChannelManager();
            }
            return singleton;
        }
    }

    /**
     * Holds the channel id counter and an "in use" flag that tells generateChannelId whether the
     * current id has already been given to a connection.
     */
    private class Channel {
        private final static int CHANNEL_ID_START_VAL = 0;

        private AtomicInteger channelIdIndex = new AtomicInteger(CHANNEL_ID_START_VAL);
        private AtomicBoolean isInUsed = new AtomicBoolean(false);

        /**
         * Returns the current id without advancing the counter, so repeated calls give the same
         * value.
         */
        long getChannelId() {
            return COAP_CHANELID_BASE + channelIdIndex.get();
        }

        long getChannelIdIncrement() {
            return COAP_CHANELID_BASE + channelIdIndex.incrementAndGet();
        }

        void initChannelIdIndex() {
            channelIdIndex.set(CHANNEL_ID_START_VAL);
        }

        boolean isInUsed() {
            return isInUsed.get();
        }

        /**
         * Set to true after an id is bound to a successful connect, and cleared by
         * generateChannelId once it has moved on to a new id.
         */
        void setInUsed(boolean inUsed) {
            isInUsed.getAndSet(inUsed);
        }
    }

    /**
     * first holds the bus name and second holds the device id JSON string, as parsed back out of a
     * bind info key.
     */
    private class Pair {
        String first;
        String second;

        Pair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Reuses the current id unless it is marked in use, in which case it advances first. Trace:
     * the first open returns 0x300000000, and after a successful connect that id is marked in use;
     * the next call increments to 0x300000001 and clears the flag. A failed connect never sets the
     * flag, so the next attempt gets the same id again.
     */
    private long generateChannelId() {
        long channelId = channel.getChannelId();

        if (channel.isInUsed()) {
            channelId = channel.getChannelIdIncrement();
            // If the incremented id is above COAP_CHANELID_MAX, the index is reset to zero so the
            // id goes back to the base value.
            if (channelId > COAP_CHANELID_MAX) {
                channel.initChannelIdIndex();
                channelId = channel.getChannelId();
            }

            channel.setInUsed(false);
        }

        return channelId;
    }

    /**
     * Wraps a raw device id as {"UDID": deviceId}, which is the device id form passed to
     * HwConnection and stored in bind info. An empty id or one longer than 64 characters gives
     * empty.
     */
    private Optional<String> generateDeviceIdJson(String deviceId) {
        if (TextUtils.isEmpty(deviceId) || deviceId.length() > DEVICE_ID_MAX_LEN) {
            LogUtil.e(TAG, "generateDeviceIdJson: input invalid deviceId, length="
                + deviceId.length());
            return Optional.empty();
        }

        try {
            JSONObject deviceIdJson = new JSONObject();

            deviceIdJson.put("UDID", deviceId);

            return Optional.of(deviceIdJson.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, "generateDeviceIdJson: JSONException");
        }

        return Optional.empty();
    }

    /**
     * Keeps the first half of the id for logs, using integer division: a 64-character id keeps 32
     * characters plus "****", and a 5-character id keeps 2. An empty or oversized id gives the
     * fixed placeholder.
     */
    private String desensitizeDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId) || deviceId.length() > DEVICE_ID_MAX_LEN) {
            return "deviceId-unknow";
        }

        return deviceId.substring(0, deviceId.length() / DEVICE_HALF_OPERATION) + "****";
    }

    /**
     * Reverse of generateDeviceIdJson: it parses {"UDID": ...} and returns the inner id. It gives
     * empty for empty input, bad JSON, a missing key, or an id that is empty or longer than 64
     * characters.
     */
    private Optional<String> getOriginalDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "getOriginalDeviceId: input invalid deviceId");
            return Optional.empty();
        }

        try {
            JSONObject deviceIdJson = new JSONObject(deviceId);

            String udid = deviceIdJson.getString("UDID");
            if (TextUtils.isEmpty(udid) || udid.length() > DEVICE_ID_MAX_LEN) {
                return Optional.empty();
            }

            return Optional.of(udid);
        } catch (JSONException e) {
            LogUtil.e(TAG, "getOriginalDeviceId: JSONException");
        }

        return Optional.empty();
    }

    // busName is currently the package name itself
    private Optional<String> getBusName(String packageName) {
        return Optional.of(packageName);
    }

    // moduleName is currently the busName itself
    private String generateModuleName(String busName) {
        return busName;
    }

    /**
     * A parse failure or a missing "state" key returns -1, which equals CONNECT_STATE_FAILED, so
     * the connection callback treats unreadable extInfo as a failed connection and takes the
     * disconnect path.
     */
    private int getConnectOptionState(String extInfo) {
        int state = -1;

        try {
            JSONObject connectOptionExtInfo = new JSONObject(extInfo);
            state = connectOptionExtInfo.getInt("state");
        } catch (JSONException e) {
            LogUtil.e(TAG,
                "getConnectOptionState: JSONException: " + e);
            return -1;
        }

        return state;
    }

    /**
     * Builds the {"encrypt": 0} extInfo that sendData passes with every sendByte call.
     */
    private Optional<String> generateNonEncrptExtInfo() {
        try {
            JSONObject extInfoJson = new JSONObject();

            extInfoJson.put("encrypt", CONNECT_OPTION_DEFAULT_ENCRYPT);

            return Optional.of(extInfoJson.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, "generateNonEncrptExtInfo: JSONException : " + e);
        }

        return Optional.empty();
    }

    /**
     * Produces a log-safe description of a bind info key, with its UDID shortened by
     * desensitizeDeviceId. If parsing fails part way, the fields read so far are kept and the rest
     * stay as the literal words "busName" or "deviceId".
     */
    private String bindInfoToLog(String bindInfo) {
        final String INVALID_FLAG = "busName";
        final String DESENSITIZE_FLAG = "deviceId";
        String busName = INVALID_FLAG;
        String deviceId = DESENSITIZE_FLAG;

        try {
            JSONObject bindInfoJson = new JSONObject(bindInfo);

            busName = bindInfoJson.getString("busName");

            JSONObject deviceIdJson =
                new JSONObject(bindInfoJson.getString("deviceId"));
            deviceId = desensitizeDeviceId(deviceIdJson.getString("UDID"));
        } catch (JSONException e) {
            LogUtil.e(TAG, "bindInfoToLog: JSONException");
        }

        return new StringBuilder().
            append("busName").append("(").append("packageModuleName")
            .append(")=").append(busName).
            append(", ").append("deviceId").append("=").append(deviceId).
            toString();
    }

    /**
     * The returned JSON string is the exact key used in the channels map. Because the key is
     * compared as a string, a callback only finds an entry when its module name and device id JSON
     * are exactly the same strings that were used when the entry was stored.
     */
    private Optional<String> generateBindInfo(String busName, String originalDeviceId) {
        if (TextUtils.isEmpty(busName) || TextUtils.isEmpty(originalDeviceId)) {
            LogUtil.e(TAG, "generateBindInfo: null busName or deviceId");
            return Optional.empty();
        }

        try {
            JSONObject bindDeviceJson = new JSONObject();

            bindDeviceJson.put("busName", busName);
            bindDeviceJson.put("deviceId", originalDeviceId);

            return Optional.of(bindDeviceJson.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, "generateBindInfo: JSONException");
        }

        return Optional.empty();
    }

    /**
     * Splits a bind info key back into its bus name and its device id JSON, which closeChannel and
     * sendData pass on to HwConnection.
     */
    private Optional<Pair> bindInfoToPair(String bindDeviceInfo) {
        try {
            JSONObject bindDeviceJson = new JSONObject(bindDeviceInfo);

            return Optional.of(new Pair(bindDeviceJson.getString("busName"),
                bindDeviceJson.getString("deviceId")));
        } catch (JSONException e) {
            LogUtil.e(TAG, "bindInfoToPair: JSONException");
        }

        return Optional.empty();
    }

    /**
     * Reverse lookup from channel id to key by a linear scan over the map. It returns the first
     * match in HashMap iteration order, or empty if no entry holds this id.
     */
    private Optional<String> findBindInfo(long channelId) {
        Set<Map.Entry<String, Long>> set = channels.entrySet();
        Iterator<Map.Entry<String, Long>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // entry.getValue() is a Long that is unboxed here for the numeric comparison with the
            // long channelId.
            if (channelId == entry.getValue()) {
                String bindInfo = entry.getKey();

                LogUtil.i(TAG, "findBindInfo: find bindInfo="
                    + bindInfoToLog(bindInfo) + " by channel=" + channelId);
                return Optional.of(bindInfo);
            }
        }

        LogUtil.i(TAG, "findBindInfo: no bindInfo with this channel=" + channelId);
        return Optional.empty();
    }

    /**
     * Returns INVALID_ID for a null key or for a key that is not in the map; otherwise it unboxes
     * the stored id.
     */
    private long findChannelId(String bindInfo) {
        if (bindInfo == null) {
            LogUtil.e(TAG, "findChannelId: null bindInfo");
            return INVALID_ID;
        }

        if (!channels.containsKey(bindInfo)) {
            LogUtil.e(TAG, "findChannelId: "
                + "there is no exited channel which bindInfo=" + bindInfoToLog(bindInfo));
            return INVALID_ID;
        }

        long channelId = channels.get(bindInfo);
        LogUtil.i(TAG, new StringBuilder().
            append("findChannelId: find exited channel=").append(channelId).
            append(" by bindInfo=").append(bindInfoToLog(bindInfo)).
            toString());

        return channelId;
    }

    /**
     * Builds a COAP-strategy option whose extInfo is a JSON object with "type" 1. Its "authParams"
     * and "extInfo" values are themselves JSON objects turned into strings, not nested objects.
     */
    private Optional<ConnectOption> getConnectOption() {
        try {
            JSONObject authParams = new JSONObject();
            authParams.put("authFrom", CONNECT_OPTION_DEFAULT_AUTHFORM);

            JSONObject extInfo = new JSONObject();
            extInfo.put("encrypt", CONNECT_OPTION_DEFAULT_ENCRYPT);

            JSONObject connectOptionExtInfo = new JSONObject();

            connectOptionExtInfo.put("authParams", authParams.toString());
            connectOptionExtInfo.put("extInfo", extInfo.toString());

            connectOptionExtInfo.put("type", CONNECT_OPTION_DEFAULT_TYPE);

            ConnectOption connectOption = new ConnectOption.Builder().
                strategy(Strategy.COAP).
                extInfo(connectOptionExtInfo.toString()).build();

            return Optional.of(connectOption);
        } catch (JSONException e) {
            LogUtil.e(TAG,
                "getConnectOption: JSONException: " + e);
        }

        return Optional.empty();
    }

    /**
     * Returns true only when extInfo parses and its "side" equals 1; bad JSON or a missing key
     * counts as the client side.
     */
    private boolean checkServerSide(String extInfo) {
        int side = 0;

        try {
            JSONObject connectOptionExtInfo = new JSONObject(extInfo);
            side = connectOptionExtInfo.getInt("side");
        } catch (JSONException e) {
            LogUtil.e(TAG,
                "checkServerSide: JSONException: " + e);
            return false;
        }

        if (side == CONNECT_STATE_SERVICE_SIDE) {
            return true;
        }

        return false;
    }

    /**
     * Must be called before openAuthChannel, closeChannel, sendData or any callback, because
     * hwConnection is null until this runs.
     */
    public void init(Context context) {
        hwConnection = HwConnection.getInstance(context);
    }

    /**
     * Starts an asynchronous outgoing CoAP connect and returns the channel id that the key will
     * map to, or INVALID_ID on any failure. The returned id only proves that the connect request
     * was accepted; onConnected later tells the listener whether the link actually opened.
     */
    public long openAuthChannel(String packageName, String deviceId) {
        LogUtil.i(TAG, new StringBuilder().
            append("openAuthChannel: ").
            append("busName").append("=").append(packageName).
            append(", ").
            append("deviceId").append("=").append(desensitizeDeviceId(deviceId)).
            toString());

        // The package name must contain a '+'; any name without one is rejected before a device id
        // JSON is built.
        if (TextUtils.isEmpty(packageName) || !packageName.contains("+")
            || TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "openAuthChannel: "
                + "open coap auth channel failed: invalid para");
            return INVALID_ID;
        }

        Optional<String> deviceIdJsonOpt = generateDeviceIdJson(deviceId);
        if (!deviceIdJsonOpt.isPresent()) {
            LogUtil.e(TAG, "openAuthChannel: "
                + "fail to get DeviceIdJson from input deviceId");
            return INVALID_ID;
        }
        String deviceIdJson = deviceIdJsonOpt.get();

        Optional<String> bindInfoOpt = generateBindInfo(packageName, deviceIdJson);
        if (!bindInfoOpt.isPresent()) {
            LogUtil.e(TAG, "openAuthChannel: fail to generate bindInfo");
            return INVALID_ID;
        }
        String bindInfo = bindInfoOpt.get();

        // An existing channel for the same bus and device is only logged here; the put below
        // replaces its id with the new one.
        long oldChannel = findChannelId(bindInfo);
        if (oldChannel != INVALID_ID) {
            LogUtil.i(TAG, new StringBuilder().
                append("openAuthChannel: ").
                append(bindInfoToLog(bindInfo)).
                append(" reopen channel, oldChannelId=").append(oldChannel).
                toString());
        }

        Optional<ConnectOption> connectOptionOpt = getConnectOption();
        if (!connectOptionOpt.isPresent()) {
            LogUtil.e(TAG, "openAuthChannel: fail to get connect option");
            return INVALID_ID;
        }

        String moduleName = generateModuleName(packageName);

        // The id is picked before connecting but is only marked in use after connectDevice
        // succeeds, so a failed attempt leaves it free for the next call.
        long channelId = generateChannelId();

        ConnectionCallback connectionCallback = getConnectionCallback();

        // The module name serves as both the local and the remote module name, and the device is
        // named by its UDID JSON, not the raw id.
        int connectResult =
            hwConnection.connectDevice(moduleName, deviceIdJson, moduleName,
                connectOptionOpt.get(), connectionCallback);
        if (connectResult != RESULT_CODE_SUCCESS) {
            LogUtil.e(TAG, "openAuthChannel: "
                + "fail to start connect device by coap, result=" + connectResult);
            return INVALID_ID;
        }

        channel.setInUsed(true);

        // On the client side, onConnected finds the channel id through this entry, using the same
        // bind info key.
        channels.put(bindInfo, channelId);

        return channelId;
    }

    /**
     * Returns 0 after a successful disconnect and -1 if the id is unknown, the key cannot be
     * parsed, or disconnectDevice fails.
     */
    public int closeChannel(long channelId) {
        LogUtil.i(TAG, "closeChannel: channelId=" + channelId);

        Optional<String> bindInfoOpt = findBindInfo(channelId);
        if (!bindInfoOpt.isPresent()) {
            LogUtil.i(TAG, "closeChannel: channelId=" + channelId + " is not existed");
            return -1;
        }
        String bindInfo = bindInfoOpt.get();

        Optional<Pair> pairOpt = bindInfoToPair(bindInfo);
        if (!pairOpt.isPresent()) {
            LogUtil.e(TAG, "closeChannel: "
                + "fail to generate bindInfo pair, bindInfo=" + bindInfoToLog(bindInfo));
            return -1;
        }
        Pair pair = pairOpt.get();

        String moduleName = generateModuleName(pair.first);
        // pair.second is the device id JSON taken from the key, which is the same form that
        // connectDevice received.
        int result = hwConnection.disconnectDevice(moduleName, pair.second, moduleName);
        if (result != RESULT_CODE_SUCCESS) {
            LogUtil.e(TAG,
                "closeChannel: "
                + "disconnectDevice failed, result=" + result + " channel=" + channelId);
            return -1;
        }

        // The entry is removed only when disconnectDevice succeeds, so after a failure the channel
        // stays listed and close can be tried again.
        channels.remove(bindInfo);

        LogUtil.i(TAG, new StringBuilder().
            append("closeChannel: channel=").append(channelId).
            append(" has been closed by busName=").append(pair.first).
            toString());

        return 0;
    }

    /**
     * Sends the whole array in one sendByte call without encryption, returning 0 on success and -1
     * otherwise.
     */
    public int sendData(long channelId, byte[] data) {
        LogUtil.i(TAG, new StringBuilder().
            append("sendData: channelId=").append(channelId).
            append(", dataLen=").append(data.length).
            toString());

        Optional<String> bindInfoOpt = findBindInfo(channelId);
        if (!bindInfoOpt.isPresent()) {
            LogUtil.i(TAG, "sendData: channelId=" + channelId + " is not existed");
            return -1;
        }
        String bindInfo = bindInfoOpt.get();

        Optional<Pair> pairOpt = bindInfoToPair(bindInfo);
        if (!pairOpt.isPresent()) {
            LogUtil.e(TAG, "sendData: "
                + "fail to generate bindInfo pair, bindInfo=" + bindInfoToLog(bindInfo));
            return -1;
        }
        Pair pair = pairOpt.get();

        String moduleName = generateModuleName(pair.first);

        Optional<String> extInfoOpt = generateNonEncrptExtInfo();
        if (!extInfoOpt.isPresent()) {
            LogUtil.e(TAG, "sendData: fail to generate non-encryt extInfo");
            return -1;
        }

        int byteResult = hwConnection.sendByte(moduleName, pair.second, moduleName,
            data, data.length, extInfoOpt.get());
        if (byteResult != RESULT_CODE_SUCCESS) {
            LogUtil.e(TAG, new StringBuilder().
                append("sendData: ").
                append("fail to send msg to remote device by channel=").append(channelId).
                toString());
            // A failed send removes the channel from the map without calling the listener's
            // onChannelClosed, so later sends or closes on this id return -1.
            channels.remove(bindInfo);
            return -1;
        }

        return 0;
    }

    /**
     * Maps an incoming message to its channel through the module name and device id key, and drops
     * the message if no channel is registered for it.
     */
    private void onMsgReceived(String packageModuleName, String deviceId, byte[] msg) {
        LogUtil.i(TAG, new StringBuilder().
            append("onMsgReceived: ").
            append("dataLen=").append(msg.length).
            toString());

        Optional<String> busNameOpt = getBusName(packageModuleName);
        if (!busNameOpt.isPresent()) {
            LogUtil.e(TAG, new StringBuilder().
                append("onMsgReceived: ").
                append("fail to get busName by moduleName=").append(packageModuleName).
                toString());
            return;
        }
        String busName = busNameOpt.get();

        Optional<String> bindInfoOpt = generateBindInfo(busName, deviceId);
        if (!bindInfoOpt.isPresent()) {
            LogUtil.e(TAG, "onMsgReceived: fail to generate bindInfo");
            return;
        }
        String bindInfo = bindInfoOpt.get();

        long channelId = findChannelId(bindInfo);
        if (channelId == INVALID_ID) {
            LogUtil.e(TAG, "onMsgReceived: "
                + "fail to find channelId by bindInfo=" + bindInfoToLog(bindInfo));
            return;
        }

        // The listener is looked up by bus name, which here is the module name reported by the
        // callback.
        notifyDataReceived(busName, channelId, msg);
    }

    /**
     * Handles a successful connect from either end. It accepts the link, then stores the bus and
     * device key against a channel id and reports the raw UDID to the bus's auth listener.
     */
    private void onConnected(String packageModuleName, String deviceId,
        boolean isServerSide) {
        LogUtil.i(TAG,
            "onConnected: remote device connected");

        // The connection is accepted and the data callback attached before the listener check, so
        // a bus with no listener still ends up with an accepted link but no map entry.
        int acceptResult =
            hwConnection.acceptConnect(packageModuleName, deviceId, packageModuleName,
                getDataCallback());
        if (acceptResult != RESULT_CODE_SUCCESS) {
            LogUtil.e(TAG,
                "onConnected: fail to accept connect");
            return;
        }

        Optional<String> busNameOpt = getBusName(packageModuleName);
        if (!busNameOpt.isPresent()) {
            LogUtil.e(TAG, new StringBuilder().
                append("onConnected: ").
                append("fail to get busName by moduleName=").append(packageModuleName).
                toString());
            return;
        }
        String busName = busNameOpt.get();

        IAuthChannelListener authChannelListener =
            ChannelListenerManager.getInstance().getAuthListener(busName);
        if (authChannelListener == null) {
            LogUtil.e(TAG, new StringBuilder().
                append("onConnected: ").
                append(busName).append(" do not add listener yet").toString());
            return;
        }

        // The listener receives the raw UDID, while the map key built below keeps the JSON form.
        Optional<String> originalDeviceIdOpt = getOriginalDeviceId(deviceId);
        if (!originalDeviceIdOpt.isPresent()) {
            LogUtil.e(TAG, new StringBuilder().
                append("onConnected: "
                    + "fail to get original deviceId from deviceIdJson").
                toString());
            return;
        }

        Optional<String> bindInfoOpt = generateBindInfo(busName, deviceId);
        if (!bindInfoOpt.isPresent()) {
            LogUtil.e(TAG, "onConnected: fail to generate bindInfo");
            return;
        }
        String bindInfo = bindInfoOpt.get();

        long channelId = INVALID_ID;
        // The accepting side has no entry from openAuthChannel, so it takes a new id and marks it
        // in use at once. The initiating side reuses the id that openAuthChannel stored, and gets
        // INVALID_ID if no entry exists.
        if (isServerSide) {
            LogUtil.i(TAG, "onConnected: server side generate channelId");

            channelId = generateChannelId();
            channel.setInUsed(true);
        } else {
            channelId = findChannelId(bindInfo);
        }
        if (channelId == INVALID_ID) {
            LogUtil.e(TAG, "onConnected: "
                + "channelId is invalid");
            return;
        }

        channels.put(bindInfo, channelId);

        LogUtil.i(TAG, new StringBuilder().
            append("onConnected: ").append("notify ").
            append(bindInfoToLog(bindInfo)).append(" channel opened").
            append(", channelId=").append(channelId).
            toString());

        try {
            // The string "requestId" is passed as a fixed value, not an id from any request.
            authChannelListener.onChannelOpened(channelId, "requestId",
                originalDeviceIdOpt.get(), isServerSide);
        } catch (RemoteException exception) {
            LogUtil.e(TAG,
                new StringBuilder().append("onConnected: remoteException:").append(exception)
                    .toString());
        }
    }

    /**
     * Removes the channel for this bus and device and notifies the listener. When no channel is
     * found, nothing is removed or notified.
     */
    private void onDisconnected(String packageModuleName, String deviceId) {
        LogUtil.i(TAG, "onDisconnected: remote device disconnected");

        Optional<String> busNameOpt = getBusName(packageModuleName);
        if (!busNameOpt.isPresent()) {
            LogUtil.e(TAG, new StringBuilder().
                append("onDisconnected: ").
                append("fail to get busName by moduleName=").append(packageModuleName).
                toString());
            return;
        }
        String busName = busNameOpt.get();

        Optional<String> bindInfoOpt = generateBindInfo(busName, deviceId);
        if (!bindInfoOpt.isPresent()) {
            LogUtil.e(TAG, "onDisconnected: fail to generate bindInfo");
            return;
        }
        String bindInfo = bindInfoOpt.get();

        long channelId = findChannelId(bindInfo);

        if (channelId != INVALID_ID) {
            LogUtil.i(TAG, new StringBuilder().
                append("onDisconnected: remove disconnected channel=").append(channelId).
                append(", bindInfo=").append(bindInfoToLog(bindInfo)).
                toString());

            channels.remove(bindInfo);

            notifyChannelClosed(busName, channelId);
        } else {
            LogUtil.e(TAG, "onDisconnected: fail to find channelId, "
                + "do not notify channel closed");
        }
    }

    /**
     * Delivers data to the auth listener registered for the bus name. A missing listener or a
     * RemoteException is only logged, so the message is lost.
     */
    private void notifyDataReceived(String packageName, long channelId, byte[] data) {
        IAuthChannelListener authListener =
            ChannelListenerManager.getInstance().getAuthListener(packageName);
        if (authListener == null) {
            LogUtil.e(TAG, new StringBuilder().
                append("notifyDataReceived: ").
                append("module").append(":").
                append(packageName).
                append(" has not registed auth listener").
                toString());
            return;
        }

        try {
            authListener.onMsgReceived(channelId, data);
        } catch (RemoteException exception) {
            LogUtil.e(TAG,
                new StringBuilder().append("notifyDataReceived: remoteException:").
                    append(exception).toString());
        }
    }

    /**
     * Tells the bus's auth listener that the channel has closed; a missing listener or a
     * RemoteException is only logged.
     */
    private void notifyChannelClosed(String packageName, long channelId) {
        IAuthChannelListener authListener =
            ChannelListenerManager.getInstance().getAuthListener(packageName);
        if (authListener == null) {
            LogUtil.e(TAG, new StringBuilder().
                append("notifyChannelClosed: ").
                append(packageName).append(" do not add listener yet").
                toString());
            return;
        }

        try {
            authListener.onChannelClosed(channelId, "requestId");
        } catch (RemoteException exception) {
            LogUtil.e(TAG, new StringBuilder().
                append("notifyChannelClosed: remoteException:").
                append(exception).
                toString());
        }
    }

    /**
     * Only block and byte payloads reach the channel layer; the file, stream and update callbacks
     * ignore their input.
     */
    private DataCallback getDataCallback() {
        DataCallback callback = new DataCallback() {
            @Override
            public int onBlockReceive(String deviceId, String moduleName, byte[] extDataPayload,
                int length, String extInfo) {
                // The callback's argument order is deviceId first and then moduleName, which is
                // swapped here to match onMsgReceived. The length argument is not used, so the
                // whole array is delivered.
                onMsgReceived(moduleName, deviceId, extDataPayload);
                return 0;
            }

            @Override
            public int onByteReceive(String deviceId, String moduleName, byte[] data, int length,
                String extInfo) {
                onMsgReceived(moduleName, deviceId, data);
                return 0;
            }

            @Override
            public String onCommonUpdate(String updateInfo) {
                return "";
            }

            @Override
            public int onFileReceive(String deviceId, String moduleName, String fileName, String extInfo) {
                return 0;
            }

            @Override
            public int onSendFileStateUpdate(String deviceId, String moduleName, int state, String extInfo) {
                return 0;
            }

            @Override
            public int onStreamReceive(String deviceId, String moduleName, DataPayload dataPayload,
                String extInfo) {
                return 0;
            }
        };

        return callback;
    }

    /**
     * Turns each connection-init event into onConnected or onDisconnected, depending on the
     * "state" value in its extInfo.
     */
    public ConnectionCallback getConnectionCallback() {
        ConnectionCallback connectionCallback = new ConnectionCallback() {
            @Override
            public void onConnectionInit(String deviceIdJson, String moduleName, String connectExtInfo) {
                int state = getConnectOptionState(connectExtInfo);
                if (state == CONNECT_STATE_CONNECTED) {
                    onConnected(moduleName, deviceIdJson, checkServerSide(connectExtInfo));
                } else if ((state == CONNECT_STATE_DISCONNECTED)
                    || (state == CONNECT_STATE_FAILED)){
                    onDisconnected(moduleName, deviceIdJson);
                } else {
                    LogUtil.e(TAG,
                        new StringBuilder().append("onConnectionInit: unknown connection state=")
                            .append(state).toString());
                }
            }

            // State updates after init are ignored, so connect and disconnect handling relies only
            // on onConnectionInit.
            @Override
            public void onConnectionStateUpdate(String deviceId, String moduleName, int state, String reason) {
            }
        };

        return connectionCallback;
    }
}
