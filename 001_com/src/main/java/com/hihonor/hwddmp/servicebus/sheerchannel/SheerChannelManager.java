/*
 * Manages Bluetooth device binding and channel sessions for a service bus. It starts bind and
 * verify connections, opens channels over two families of links, hands out channel ids, sends
 * outgoing bytes, and passes incoming data and link events back to per-channel IChannelListener
 * callbacks. Binding runs through authDevices and authListener, which saves the verified
 * DeviceInfo to WearDeviceSp. openChannel puts a ConnectDeviceInfo in connectingDevices, and a
 * client listener moves it into connectedDevices and connectedChannelMaps when the link comes up.
 * The MBB path (types 10 and 11) keeps one channel per device, while the MLink and shelf BLE paths
 * let several channels share one connection. Channel ids come from a 2048-slot bitmap offset by
 * SHEER_CHANNEL_ID_BASE and are released on the close and failure paths so their slots can be
 * reused; init must run first, since it stores the context and registers connectionListener with
 * the Bluetooth managers.
 */
package com.hihonor.hwddmp.servicebus.sheerchannel;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.IConnectonListenerExBle;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.bluetooth.BtConnectionManager;
import com.hihonor.hwddmp.connection.bluetooth.ble.BleMLinkConnection;
import com.hihonor.hwddmp.connection.bluetooth.ble.BleTransparentConnection;
import com.hihonor.hwddmp.connection.bluetooth.magiclink.BtMLinkManager;
import com.hihonor.hwddmp.connection.bluetooth.mbb.BtMbbManager;
import com.hihonor.hwddmp.ddmpdfx.MagicLinkSdkHAReporter;
import com.hihonor.hwddmp.ddmpdfx.dfxmanager.WearDfxManager;
import com.hihonor.hwddmp.deviceinfo.CommonCallback;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.deviceinfo.WearDeviceSp;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.servicebus.SheerChannel;
import com.hihonor.hwddmp.utils.BtPermissionUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. Its bookkeeping lives in the concurrent maps
 * below, which are keyed by peer device id, except connectedChannelMaps, which is keyed by channel
 * id.
 */
public class SheerChannelManager {
    private static final int SESSION_TYPE_BYTE = 2;

    private static final int SESSION_TYPE_MESSAGE = 1;

    /**
     * Exact length a node id must have for getMac to split it into six two-character groups.
     */
    private static final int NODE_ID_LENTH = 12;

    /**
     * Connection function tag that verifyDeviceWithConnectInfor sets on its ConnectionInfo.
     */
    private static final int CONNECT_TYPE_BIND = 1;

    /**
     * Connection function tag that the characteristic-based openChannel sets on its
     * ConnectionInfo.
     */
    private static final int CONNECT_TYPE_CONNECT = 2;

    /**
     * Number of two-character groups that getMac cuts from a node id.
     */
    private static final int BT_MAC_SPLIT_LENGTH = 6;

    /**
     * Added to each bitmap slot offset to form a channel id, so slot 5 becomes 0x600000005;
     * releaseId subtracts it again to find the slot.
     */
    private static final long SHEER_CHANNEL_ID_BASE = 0x600000000L;

    private static final int INVALID_STATE = -1;

    private static final String TAG = "SheerChannelManager";

    /**
     * Number of longs in the id bitmap; at 64 bits each this gives 2048 slots, offsets 0 to 2047.
     */
    private static final int MAX_PLACEHOLDER_LEN = 32;

    /**
     * Volatile, so the double-checked locking in getInstance does not hand another thread a
     * half-built instance.
     */
    private static volatile SheerChannelManager manager = null;

    /**
     * Held by the characteristic-based openChannel, by
     * channelClientListenerExBle.onConnectionEnabled and by onConnectionDisabled. It makes
     * checking a device in connectedDevices or connectingDevices and adding a channel to it one
     * step with respect to the link coming up or the channel list being copied.
     */
    private final Object sessionLock = new Object();

    /**
     * Taken only by onConnectionDisableImpl, so its scan and cleanup run one at a time between
     * concurrent disconnects.
     */
    private final Object mConnectedDevicesLock = new Object();

    private final int connectTimeout = 200;

    /**
     * Devices with a bind or verify in progress, keyed by the id given to the ConnectionInfo. The
     * auth listener removes the entry on the first success or failure report, so a second report
     * for the same device finds nothing and is ignored.
     */
    private final ConcurrentHashMap<String, AuthDeviceInfo> authDevices = new ConcurrentHashMap<>();

    /**
     * Devices whose channel open is pending. The entry carries the opener's channel ids and
     * listeners until a client listener moves it to connectedDevices or drops it on failure.
     */
    private final ConcurrentHashMap<String, ConnectDeviceInfo> connectingDevices = new ConcurrentHashMap<>();

    /**
     * Maps each open channel id to its peer device id. sendMessage and closeChannel resolve a
     * channel only through this map, so a channel becomes usable only once it has been put here.
     */
    private final ConcurrentHashMap<Long, String> connectedChannelMaps = new ConcurrentHashMap<>();

    /**
     * Used to save connected devices.<br>
     * Storage between devices unique ID and deviceinfo.
     */
    private final ConcurrentHashMap<String, ConnectDeviceInfo> connectedDevices = new ConcurrentHashMap<>();

    /**
     * Runs the delayed openConnection calls and the delayed onSheerChannelOpened notices, so
     * openChannel can return its id at once while the work waits 200 ms on another thread.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    // SheerChannel Module
    private final IConnectionListener connectionListener = new ConnectionListener();

    // SheerChannel Module ended

    private Context context;

    // SheerChannelEx Module
    private BtConnectionManager btConnectionManager;

    /**
     * Set at the end of a successful init and cleared by destroy; both methods check it, so
     * repeated calls do nothing.
     */
    private boolean isInit = false;

    /**
     * Supplied through setBtDeviceVerifyListener. It is used to look up and update verified
     * devices and to report verify and disconnect events for the BLE links.
     */
    private IBtDeviceVerifyListener btDeviceVerifyListener;

    /**
     * Guards placeholders and currentId in generateId and releaseId.
     */
    private final Object idLock = new Object();

    /**
     * Offset of the last id handed out; generateId resumes its search just after it, so freed
     * slots below it are reused only after the search wraps around. It starts at -1 so that the
     * first search begins at offset 0.
     */
    private int currentId = -1;

    /**
     * Allocation bitmap: bit (offset % 64) of element (offset / 64) stays set while that offset's
     * channel id is in use.
     */
    private final long[] placeholders = new long[MAX_PLACEHOLDER_LEN];

    /**
     * Acts only when the adapter turns off, handing each connected device to the teardown in
     * onBluetoothOff; other state values are only logged.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra reads as 0, which is not STATE_OFF, so such intents are logged
                // and ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state != BluetoothAdapter.STATE_OFF) {
                    LogUtil.i(TAG, new String[]{"action " + state + " not support yet"});
                    return;
                }
                LogUtil.i(TAG, new String[]{"onReceive: STATE_OFF"});
                SheerChannelManager.this.onBluetoothOff();
            }
        }
    };

    /**
     * Receives the result of the bind and verify connections started by bindDevice,
     * bindDeviceWithPin and verifyDeviceWithConnectInfor. It ends the auth entry and reports to
     * the stored VerifyCallback.
     */
    private final IConnectionClientListener authListener = new IConnectionClientListener() {
        /**
         * Called when the authentication connection is established.
         * Stores the verified device and reports the result to the caller.
         */
        @Override
        public void onConnectionEnabled(IConnection conn) {
            LogUtil.i(TAG, new String[]{"AuthListener-onConnectionEnabled: Enter!"});
            // Without a connection or peer id there is no key into authDevices, so the callback is
            // dropped and no caller hears a result.
            if (conn == null) {
                LogUtil.e(TAG, "AuthListener-onConnectionEnabled: null connection");
                return;
            }
            // Get the unique ID of the device
            String peerDeviceId = conn.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "AuthListener-onConnectionEnabled: no existed device id.");
                return;
            }

            LogUtil.i(TAG, new String[]{"AuthListener-onConnectionEnabled: deviceId: " + peerDeviceId});

            // Uses remove rather than get, so the entry is consumed here and a later duplicate
            // callback for this device stops at the null check.
            AuthDeviceInfo authDeviceInfo = authDevices.remove(peerDeviceId);
            if (authDeviceInfo == null) {
                LogUtil.e(TAG, "AuthListener-onConnectionEnabled: no existed auth device.");
                return;
            }

            // Stays empty unless the connection is one of the two BLE classes that expose a peer
            // udid.
            String peerUdid = "";
            if (conn instanceof BleMLinkConnection) {
                peerUdid = ((BleMLinkConnection) conn).getPeerUdid();
            } else if (conn instanceof BleTransparentConnection) {
                peerUdid = ((BleTransparentConnection) conn).getPeerUdid();
            }
            int connectType = authDeviceInfo.getConnectType();
            DeviceInfo info;
            // Type 184549376 is the type set by bindDeviceWithPin and
            // verifyDeviceWithConnectInfor. Its DeviceInfo is built around the udid read from the
            // link, also set as the network id, while other types use the id the bind was started
            // with.
            if (connectType == 184549376) {
                // ble authentication succeeded
                info = new DeviceInfo(peerUdid, authDeviceInfo.getDeviceName(),
                        authDeviceInfo.getDeviceMac(), connectType);
                info.setNetworkId(peerUdid);
                info.setProductId(authDeviceInfo.getProductId());
                // Both values are -1 when the verify carried no extra connect info, and they are
                // copied only when both were parsed.
                if (authDeviceInfo.getPairMode() != -1 && authDeviceInfo.getIsRandBleAddr() != -1) {
                    info.setIsRandomBleAddr(authDeviceInfo.getIsRandBleAddr());
                    info.setPairMode(authDeviceInfo.getPairMode());
                }
                info.setDiscoveryType(10, true);
                info.setDeviceOnline(true);
                if (btDeviceVerifyListener != null) {
                    btDeviceVerifyListener.onDeviceVerified(info, 10);
                }
                LogUtil.d(TAG, "AuthListener-onConnectionEnabled: report bigData");
                // Success event for a 184549376 bind, keyed by the peer device id under the
                // BLEDevice event name.
                HashMap<String, String> reportMap = new HashMap<>();
                reportMap.put("mac", peerDeviceId);
                reportMap.put("code", "bind");
                reportMap.put("ret", "0");
                reportMap.put("failure_info", "bind device success");
                MagicLinkSdkHAReporter.getInstance(context).postMagicLinkSdkHAMessage("BLEDevice", reportMap);
            } else {
                LogUtil.d(TAG, "AuthListener-onConnectionEnabled: report bigData");
                // Type 11 is reported as the mbb_br stage; any other type reaching this branch is
                // reported as mbb_ble.
                String wearStage = authDeviceInfo.getConnectType() == 11 ? "mbb_br" : "mbb_ble";
                WearDfxManager.getInstance().reportVerifySuccess(DataBusService.getContext(), peerDeviceId,
                        wearStage);

                info = new DeviceInfo(authDeviceInfo.getDeviceId(),
                        authDeviceInfo.getDeviceName(),
                        authDeviceInfo.getDeviceMac(), connectType);
            }
            // Saving before the callback means an app that reacts to onDeviceVerifyPass can
            // already find the device in WearDeviceSp, which openChannel and unbindDevice read.
            WearDeviceSp.getInstance(context).setDeviceInfo(info);
            // Notice that the application authentication is a success.
            onBindDeviceSuccess(authDeviceInfo.getCallback(), info);
        }

        // Failure of a bind or verify connection. It drops the auth entry, reports DFX only for
        // the MBB types 10 and 11, and passes errCode to the callback as a decimal string.
        @Override
        public void onOpenFailed(ConnectionInfo connectionInfo, int errCode) {
            LogUtil.e(TAG, "AuthListener-onOpenFailed: reason = " + errCode);
            if (connectionInfo == null) {
                LogUtil.e(TAG, "AuthListener-onOpenFailed: null connection info.");
                return;
            }

            String peerDeviceId = connectionInfo.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "AuthListener-onOpenFailed: no existed device id.");
                return;
            }
            AuthDeviceInfo authDeviceInfo = authDevices.remove(peerDeviceId);
            if (authDeviceInfo == null) {
                LogUtil.e(TAG, "AuthListener-onOpenFailed: no existed auth device.");
                return;
            }
            LogUtil.d(TAG, "AuthListener-onOpenFailed: report bigData");
            if (authDeviceInfo.getConnectType() == 11
                    || authDeviceInfo.getConnectType() == 10) {
                String wearStage = authDeviceInfo.getConnectType() == 11 ? "mbb_br" : "mbb_ble";
                WearDfxManager.getInstance().reportVerifyFail(peerDeviceId, errCode,
                        connectionInfo.getBTErrorInfo(), wearStage);
            }
            // Notice that the application authentication is a fail.
            onBindDeviceFail(authDeviceInfo.getCallback(), errCode);
        }
    };

    /**
     * Receives the open result for MBB channels started by the first openChannel, where each
     * device has one pending ConnectDeviceInfo carrying a single channel id.
     */
    private final IConnectionClientListener channelClientListener = new IConnectionClientListener() {
        /**
         * Called when the channel connection is established.
         * Registers the channel for the device and notifies the channel listener.
         */
        @Override
        public void onConnectionEnabled(IConnection conn) {
            LogUtil.i(TAG, new String[]{"ChannelListener-onConnectionEnabled: Enter!"});
            if (conn == null) {
                LogUtil.e(TAG, "ChannelListener-onConnectionEnabled: null connection");
                return;
            }
            // Get the unique ID of the device
            String peerDeviceId = conn.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "ChannelListener-onConnectionEnabled: no existed device id.");
                return;
            }

            // Uses get, not remove: the entry is removed only after the listener has been told,
            // below.
            ConnectDeviceInfo connectDeviceInfo = connectingDevices.get(peerDeviceId);
            if (connectDeviceInfo == null) {
                LogUtil.e(TAG, "ChannelListener-onConnectionEnabled: no existed connect device.");
                return;
            }

            // On this path channelId is the single id that openChannel gave the opener.
            long channelId = connectDeviceInfo.getChannelId();
            // The connection is stored before the maps are filled, so a send issued from inside
            // onSheerChannelOpened finds a usable connection.
            connectDeviceInfo.setConnection(conn);

            // The map entries go in before the callback, so the app can send or close on channelId
            // as soon as it is told the channel is open.
            connectedDevices.put(peerDeviceId, connectDeviceInfo);
            connectedChannelMaps.put(channelId, peerDeviceId);

            // The SheerChannel describes the channel to the app using the bus names and group id
            // captured when openChannel was called.
            SheerChannel channel = new SheerChannel();
            channel.setChannelId(channelId);
            channel.setMyBusName(connectDeviceInfo.getMyBusName());
            channel.setPeerBusName(connectDeviceInfo.getPeerBusName());
            channel.setPeerDeviceId(peerDeviceId);
            channel.setGroupId(connectDeviceInfo.getGroupId());
            try {
                // A RemoteException from a dead client is only logged; the channel stays mapped
                // and the pending entry is still removed.
                connectDeviceInfo.getListener().onSheerChannelOpened(channelId, channel);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "ChannelListener-onConnectionEnabled: failed, " + e.getMessage());
            }
            connectingDevices.remove(peerDeviceId);
            // report
            LogUtil.d(TAG, "channelClientListener-onConnectionEnabled: report bigData");
            // DFX success is reported only for the two MBB connection types and only when the
            // device is saved in WearDeviceSp; 167772160 maps to the mbb_br stage and 150994944 to
            // mbb_ble.
            if (conn.getType() == 150994944
                    || conn.getType() == 167772160) {
                DeviceInfo deviceInfo = WearDeviceSp.getInstance(
                    context).getDeviceInfoById(peerDeviceId);
                if (deviceInfo != null) {
                    String wearStage = conn.getType() == 167772160 ? "mbb_br" : "mbb_ble";
                    WearDfxManager.getInstance().reportConnectSuccess(peerDeviceId, wearStage);
                }
            }
        }

        // Open failure on the MBB path. The opener hears openChannelFailed with a payload of the
        // channel id and the error code joined by a semicolon, for example "25769803779;402326"
        // for id 0x600000003; the id then goes back to the bitmap.
        @Override
        public void onOpenFailed(ConnectionInfo connectionInfo, int errCode) {
            LogUtil.e(TAG, "ChannelListener-onOpenFailed: reason = " + errCode);
            if (connectionInfo == null) {
                LogUtil.e(TAG, "ChannelListener-onOpenFailed: null connection info.");
                return;
            }

            String peerDeviceId = connectionInfo.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "ChannelListener-onOpenFailed: no existed device id.");
                return;
            }
            ConnectDeviceInfo connectDeviceInfo = connectingDevices.get(peerDeviceId);
            if (connectDeviceInfo == null) {
                LogUtil.e(TAG, "ChannelListener-onOpenFailed: no existed connect device.");
                return;
            }

            try {
                connectDeviceInfo.getListener().onChannelEvent("openChannelFailed",
                        connectDeviceInfo.getChannelId() + ";" + errCode);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "ChannelListener-onOpenFailed: failed, " + e.getMessage());
            }
            // The id is freed here because the channel never reached connectedChannelMaps, so no
            // close path would free it later.
            releaseId(connectDeviceInfo.getChannelId());

            // report
            LogUtil.d(TAG, "channelClientListener-openChannelFailed: report bigData");
            // Wear DFX failure reporting covers only the MBB types 10 and 11 and needs the device
            // saved in WearDeviceSp, whose mac feeds the connection check below.
            if (connectDeviceInfo.getConnectType() == 11
                || connectDeviceInfo.getConnectType() == 10) {
                DeviceInfo deviceInfo = WearDeviceSp.getInstance(context)
                    .getDeviceInfoById(peerDeviceId);
                if (deviceInfo != null) {
                    String mac = deviceInfo.getDeviceMac();
                    int maybePairedElseWhere = 402327;
                    // When the error is 402326 or 402321, btConnectionManager exists and it says
                    // the mac is not connected, the DFX report carries 402327
                    // (maybePairedElseWhere) instead. The listener above has already received the
                    // original code.
                    if ((errCode == 402326
                        || errCode == 402321)
                        && btConnectionManager != null) {
                        if (!btConnectionManager.isTheDeviceConnected(mac)) {
                            LogUtil.d(TAG, "channelClientListener-openChannelFailed:"
                                + " report bigData : " + maybePairedElseWhere);
                            errCode = maybePairedElseWhere;
                        }
                    }
                    String wearStage = connectDeviceInfo.getConnectType() == 11 ? "mbb_br" : "mbb_ble";
                    WearDfxManager.getInstance().reportConnectFail(context, peerDeviceId, errCode,
                            connectionInfo.getBTErrorInfo(), wearStage);
                }
            }

            // Removed only after the listener and DFX steps; removing it leaves the device free
            // for a new openChannel.
            connectingDevices.remove(peerDeviceId);
        }
    };

    /**
     * Open result for the characteristic-based openChannel (types 184549376 and 218103808), where
     * one pending entry can collect several channels that all share the resulting connection.
     */
    private final IConnectionClientListener channelClientListenerExBle = new IConnectionClientListener() {
        /**
         * Called when the BLE channel connection is established.
         * Registers every pending channel of the device and notifies each channel listener.
         */
        @Override
        public void onConnectionEnabled(IConnection conn) {
            LogUtil.i(TAG, new String[]{"ChannelListener-onConnectionEnabledEx: Enter!"});
            if (conn == null) {
                LogUtil.e(TAG, "ChannelListener-onConnectionEnabledEx: null connection");
                return;
            }
            // Get the unique ID of the device
            String peerDeviceId = conn.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "ChannelListener-onConnectionEnabledEx: no existed device id.");
                return;
            }

            // Uses the same lock as openChannel's add-channel step. A channel added while the link
            // comes up is therefore either in the set iterated below or finds the device already
            // in connectedDevices.
            synchronized (sessionLock) {
                // A device that is already connected is only logged; the pending entry then
                // replaces it in connectedDevices.
                if (connectedDevices.containsKey(peerDeviceId)) {
                    LogUtil.e(TAG, "device exist");
                }
                // No pending entry means nothing asked for this link, so it is not recorded.
                ConnectDeviceInfo connectDeviceInfo = connectingDevices.get(peerDeviceId);
                if (connectDeviceInfo == null) {
                    LogUtil.e(TAG, "ChannelListener-onConnectionEnabledEx: no existed connect device.");
                    return;
                }
                LogUtil.i(TAG, new String[]{"no device"});
                connectDeviceInfo.setConnection(conn);
                connectedDevices.put(peerDeviceId, connectDeviceInfo);
                LogUtil.i(TAG, new String[]{"onConnectionEnabled connectedDevices"});
                // getChannelIdSet is a live key view of channelMap. Each channel gets its own
                // SheerChannel and is told through the listener it registered with.
                for (long channelId : connectDeviceInfo.getChannelIdSet()) {
                    SheerChannel channel = new SheerChannel();
                    channel.setChannelId(channelId);
                    channel.setMyBusName(connectDeviceInfo.getMyBusName());
                    channel.setPeerBusName(connectDeviceInfo.getPeerBusName());
                    channel.setPeerDeviceId(peerDeviceId);
                    channel.setGroupId(connectDeviceInfo.getGroupId());
                    try {
                        // Mapped before the callback so the app can send on the channel from
                        // inside onSheerChannelOpened. The try sits inside the loop, so a
                        // RemoteException for one channel does not stop the others.
                        connectedChannelMaps.put(channelId, peerDeviceId);
                        connectDeviceInfo.getListener(channelId).onSheerChannelOpened(channelId, channel);
                        LogUtil.i(TAG, new String[]{"Sheer Channel Opened: " + (channelId)});
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "ChannelListener-onConnectionEnabledEx: failed, " + e.getMessage());
                    }
                }
                // The pending entry is dropped only after each channel in its set has been mapped
                // and told.
                connectingDevices.remove(peerDeviceId);

                int connectType = connectDeviceInfo.getConnectType();
                LogUtil.i(TAG, new String[]{"connectType:" + connectType});

                // Looked up after the channels are opened. The device-verified report below
                // applies only to type 184549376 and is skipped when the verify listener has no
                // record of the device.
                DeviceInfo info = btDeviceVerifyListener.getDeviceInfo(peerDeviceId).orElse(null);

                if (connectType == 184549376) {
                    if (info == null) {
                        LogUtil.e(TAG, "ChannelListener-onConnectionEnabledEx: not found device.");
                        return;
                    }
                    info.setDiscoveryType(10, true);
                    info.setDeviceOnline(true);
                    if (btDeviceVerifyListener != null) {
                        btDeviceVerifyListener.onDeviceVerified(info, 10);
                    }
                }
            }
        }

        // Open failure on the shared BLE path: each channel that joined the pending entry is told
        // in turn, and all their ids are freed.
        @Override
        public void onOpenFailed(ConnectionInfo connectionInfo, int errCode) {
            LogUtil.e(TAG, "ChannelListener-onOpenFailed: reason = " + errCode);
            if (connectionInfo == null) {
                LogUtil.e(TAG, "ChannelListener-onOpenFailed: null connection info.");
                return;
            }

            String peerDeviceId = connectionInfo.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "ChannelListener-onOpenFailed: no existed device id.");
                return;
            }
            ConnectDeviceInfo connectDeviceInfo = connectingDevices.get(peerDeviceId);
            if (connectDeviceInfo == null) {
                LogUtil.e(TAG, "ChannelListener-onOpenFailed: no existed connect device.");
                return;
            }

            // The try wraps the whole loop, so a RemoteException from one listener leaves the
            // later channels in the set untold; the release loop below still frees every id.
            try {
                Set<Long> keys = connectDeviceInfo.getChannelIdSet();
                for (long key : keys) {
                    connectDeviceInfo.getListener(key).onChannelEvent("openChannelFailed",
                            key + ";" + errCode);
                }
            } catch (RemoteException e) {
                LogUtil.e(TAG, "ChannelListener-onOpenFailed: failed, " + e.getMessage());
            }
            for (long key : connectDeviceInfo.getChannelIdSet()) {
                releaseId(key);
            }

            connectingDevices.remove(peerDeviceId);
        }
    };

    /**
     * Completion hook that sendMessage and sendMessageEncrypt hand to postBytes. The result is
     * only logged, with 0 meaning success, so send failures do not reach the app.
     */
    private final ISendListener sendListener = (seq, result) -> {
        LogUtil.d(TAG, "sendListener: result = " + result + ", seq = " + seq);
        if (result != 0) {
            LogUtil.e(TAG, "sendListener: failed.");
        }
    };

    /**
     * The shared state is only consistent when reached through getInstance, because a second
     * instance would have its own maps and id bitmap.
     */
    public SheerChannelManager() {
    }

    /**
     * Double-checked locking on the class: the unsynchronized read keeps later calls cheap, and
     * the second check under the lock stops two racing first callers from creating two instances.
     */
    public static SheerChannelManager getInstance() {
        if (manager == null) {
            synchronized (SheerChannelManager.class) {
                if (manager == null) {
                    manager = new SheerChannelManager();
                }
            }
        }
        return manager;
    }

    /**
     * Next-fit search of the bitmap, first from currentId + 1 up to slot 2047, then wrapping from
     * 0 up to but not including currentId; returns -1 when no free slot is found. Example: after
     * slots 0 to 4 are taken and slot 2 is freed, the next call returns slot 5 (0x600000005), and
     * slot 2 is reused only after the search wraps.
     */
    private long generateId() {
        synchronized (idLock) {
            int loccalId = -1;
            loccalId = getIdInRegion(currentId + 1, placeholders.length * Long.SIZE);
            if (loccalId != -1) {
                currentId = loccalId;
                return SHEER_CHANNEL_ID_BASE + loccalId;
            } else {
                loccalId = getIdInRegion(0, currentId);
                if (loccalId != -1) {
                    currentId = loccalId;
                    return SHEER_CHANNEL_ID_BASE + loccalId;
                } else {
                    return -1L;
                }
            }
        }
    }

    /**
     * Static entry point that frees the slot of the given channel id in the manager passed in.
     */
    public static void handleChannelEntry(SheerChannelManager manager, Long channelId, String deviceId) {
        manager.releaseId(channelId);
    }

    /**
     * Reverses generateId: offset = id - SHEER_CHANNEL_ID_BASE, element = offset / 64, bit =
     * offset % 64. Example: 0x600000045 is offset 69, element 1, bit 5. Clearing a bit that is
     * already clear changes nothing.
     */
    private void releaseId(long id) {
        synchronized (idLock) {
            LogUtil.i(TAG, new String[]{"release ChannleId " + id});
            int partNumer = (int) ((id - SHEER_CHANNEL_ID_BASE) / Long.SIZE);
            int postion = (int) ((id - SHEER_CHANNEL_ID_BASE) % Long.SIZE);

            // Offsets of 2048 or more would index past the bitmap, so they are logged and dropped.
            if (partNumer >= placeholders.length) {
                LogUtil.e(TAG, "invalid channel ID: " + id);
                return;
            }

            placeholders[partNumer] &= ~(1L << postion);
        }
    }

    /**
     * Scans offsets from start (inclusive) to end (exclusive), claims the first clear bit by
     * setting it and returns its offset, or -1 if none is clear. It runs under idLock, taken by
     * generateId.
     */
    private int getIdInRegion(int start, int end) {
        int localid = -1;
        for (int i = start; i < end; i++) {
            int partNumer = i / Long.SIZE;
            int postion = i % Long.SIZE;

            if ((placeholders[partNumer] & (1L << postion)) == 0) {
                localid = i;
                placeholders[partNumer] |= (1L << postion);
                break;
            }
        }
        return localid;
    }

    /**
     * Turns a 12-character node id into a colon-separated MAC by cutting it into six pairs, so
     * "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6"; the characters are not checked to be hex. Null,
     * empty or wrongly sized input gives an empty string, which the characteristic-based
     * openChannel treats as failure.
     */
    private String getMac(String nodeId) {
        if (nodeId == null || nodeId.isEmpty()) {
            LogUtil.e(TAG, "nodeId null");
            return "";
        }

        if (nodeId.length() != NODE_ID_LENTH) {
            LogUtil.e(TAG, "nodeId length err");
            return "";
        }

        String[] macArray = new String[BT_MAC_SPLIT_LENGTH];
        for (int i = 0; i < BT_MAC_SPLIT_LENGTH; i++) {
            macArray[i] = nodeId.substring(i * 2, 2 * (i + 1));
        }

        String btMac = String.join(":", macArray);
        LogUtil.d(TAG, "device mac: " + btMac);
        return btMac;
    }

    /**
     * A null callback is skipped; the error code is sent as its decimal string, so 402105 becomes
     * "402105".
     */
    private void onBindDeviceFail(VerifyCallback callback, int errCode) {
        try {
            if (callback != null) {
                callback.onDeviceVerifyFail(String.valueOf(errCode));
            }
        } catch (RemoteException e) {
            LogUtil.e(TAG, "onOpenConnectionFail: failed, " + e.getMessage());
        }
    }

    /**
     * Passes the app the basic info of the verified device; a null callback is only logged.
     */
    private void onBindDeviceSuccess(VerifyCallback callback, DeviceInfo deviceinfo) {
        try {
            if (callback != null) {
                callback.onDeviceVerifyPass(deviceinfo.getBasicInfo());
            } else {
                LogUtil.e(TAG, "onBindDeviceSuccess: callback null");
            }
        } catch (RemoteException e) {
            LogUtil.e(TAG, "onBindDeviceSuccess: failed, " + e.getMessage());
        }
    }

    /**
     * Treats Bluetooth off as a drop of every connected link by running
     * connectionListener.onConnectionDisabled for each stored connection. ConcurrentHashMap
     * iteration tolerates those calls removing entries during the loop, and entries without a
     * connection stop at that method's invalid-param check.
     */
    private void onBluetoothOff() {
        connectedDevices.forEach((peerDeviceid, deviceInfo) -> {
            if (deviceInfo != null) {
                IConnection connection = deviceInfo.getConnection();
                connectionListener.onConnectionDisabled(connection);
            }
        });
    }

    /**
     * Finds a channel mapped to the device. With several, which one is found is not defined, since
     * ConcurrentHashMap has no iteration order. Only that channel's owner is told of the close
     * here, and only when the connection is not shared.
     */
    private void onConnectionDisableImpl(String peerDeviceId) {
        synchronized (mConnectedDevicesLock) {
            // clear session
            long sessionId = -1;
            // The first entry found that maps to this device wins; -1 marks that none did.
            for (Map.Entry<Long, String> entry : connectedChannelMaps.entrySet()) {
                if (entry.getValue().equals(peerDeviceId)) {
                    sessionId = entry.getKey();
                    break;
                }
            }
            if (sessionId == -1) {
                LogUtil.e(TAG, "onConnectionDisableImpl: failed, no existed channel "
                        + CommonUtils.toSecureStringDeviceID(peerDeviceId));
                // With no mapped channel, the first listener of a pending entry is told the open
                // failed with code 402325; nothing is removed from the maps here.
                ConnectDeviceInfo connectDeviceInfo = connectingDevices.get(peerDeviceId);
                if (connectDeviceInfo != null) {
                    try {
                        connectDeviceInfo.getListener().onChannelEvent(
                                "openChannelFailed",
                                connectDeviceInfo.getChannelId() + ";402325");
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "ChannelListener-onConnectionDisable: failed, " + e.getMessage());
                    }
                }
                return;
            }

            // Falls back to the pending entry when the device has no connected entry.
            ConnectDeviceInfo connectDeviceInfo = connectedDevices.get(peerDeviceId);
            if (connectDeviceInfo == null) {
                connectDeviceInfo = connectingDevices.get(peerDeviceId);
                if (connectDeviceInfo == null) {
                    LogUtil.e(TAG, "onConnectionDisableImpl: failed, no existed device.");
                    return;
                }
            }
            // Shared connections tell each of their channels in onConnectionDisabled.
            int connectType = connectDeviceInfo.getConnectType();
            if (connectType == 184549376 || connectType == 218103808) {
                return;
            }
            try {
                // Tells the entry's first listener that sessionId closed, then unmaps the channel,
                // drops the connected entry and frees the id.
                connectDeviceInfo.getListener().onSheerChannelClosed(sessionId);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "onConnectionDisableImpl: failed, " + e.getMessage());
            }
            connectedChannelMaps.remove(sessionId);
            connectedDevices.remove(peerDeviceId);
            releaseId(sessionId);
            return;
        }
    }

    /**
     * Reports errCode to the caller; a RemoteException from a dead client is only logged.
     */
    private void onUnbindDeviceFail(CommonCallback callback, final int errCode) {
        try {
            callback.onFailure(errCode);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "onCloseConnectionFail: failed, " + e.getMessage());
        }
    }

    /**
     * Reports a successful unbind; a RemoteException from a dead client is only logged.
     */
    private void onUnbindDeviceSuccess(CommonCallback callback) {
        try {
            callback.onSuccess();
        } catch (RemoteException e) {
            LogUtil.e(TAG, "onCloseConnectionSuccess: failed, " + e.getMessage());
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
     * registered, so that case is caught and logged.
     */
    private void unregisterBluetoothReceiver() {
        if (context == null) {
            LogUtil.e(TAG, "unregister receiver: context is null");
            return;
        }
        LogUtil.i(TAG, new String[]{"unregister bluetooth status receiver"});

        try {
            context.unregisterReceiver(mStatusReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "unregister bluetooth receiver error: " + e.getMessage());
        }
    }

    /**
     * <br>API Description </br> : connect device with discoverDeviceinfo
     *
     * @param deviceInfo : deviceInfo the device info discovered by applications
     * @param callback : callback the verify result callback with the application
     */
    public void bindDevice(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, VerifyCallback callback) {
        // Without a callback there is nowhere to report, so invalid arguments return silently
        // here. The later checks instead fail through the callback.
        if (deviceInfo == null || callback == null) {
            LogUtil.e(TAG, "bindDevice: failed, invalid parameter.");
            return;
        }
        // The discovery id hash is the authDevices key and is later given to the link as the peer
        // device id, so the auth callbacks find the entry under it.
        String peerDeviceId = deviceInfo.getDevIdHash();
        String peerDeviceName = deviceInfo.getDeviceName();
        LogUtil.i(TAG, new String[]{"bindDevice: peerDeviceId:" + CommonUtils.toSecureStringDeviceID(
                peerDeviceId) + ", peerDeviceName:" + peerDeviceName});
        // A missing id or name fails with 402101; the address checks below use 402102 to 402104.
        if (peerDeviceId == null || peerDeviceName == null) {
            LogUtil.e(TAG, "bindDevice: failed, invalid deviceId or deviceName.");
            onBindDeviceFail(callback, 402101);
            return;
        }
        // Only the first connect address is used.
        List<ConnectAddr> connectAddrList = deviceInfo.getConnectAddrs();
        if (connectAddrList == null || connectAddrList.size() == 0) {
            LogUtil.e(TAG, "bindDevice: failed, invalid connect address list.");
            onBindDeviceFail(callback, 402102);
            return;
        }
        ConnectAddr addr = connectAddrList.get(0);
        if (addr == null) {
            LogUtil.e(TAG, "bindDevice: failed, null connect address.");
            onBindDeviceFail(callback, 402103);
            return;
        }
        // get the connect mac address and connect type
        String peerMac = addr.getAddress();
        ConnectType connectType = addr.getConnectType();
        if (peerMac == null || connectType == null) {
            LogUtil.e(TAG, "bindDevice: failed, invalid connect address.");
            onBindDeviceFail(callback, 402104);
            return;
        }
        int connectTypeId;
        // Maps the discovered link to an internal connect type: BLE to 10, BR to 11 and
        // MAGICLINK_BLE to 184549376; anything else fails with 402105.
        switch (connectType) {
            case BLE:
                connectTypeId = 10;
                break;
            case BR:
                connectTypeId = 11;
                break;
            case MAGICLINK_BLE:
                connectTypeId = 184549376;
                break;
            default:
                LogUtil.e(TAG, "bindDevice: failed, invalid connect type.");
                onBindDeviceFail(callback, 402105);
                return;
        }
        // A device that is already verifying is rejected with 402114, and its running bind is left
        // alone.
        if (authDevices.containsKey(peerDeviceId)) {
            onBindDeviceFail(callback, 402114);
            LogUtil.e(TAG, "bindDevice: failed, device is verifying");
            return;
        } else {
            // Added before the link is started, so the auth callbacks, which look the entry up by
            // this id, can find it.
            authDevices.put(peerDeviceId,
                    new AuthDeviceInfo(peerDeviceId, peerDeviceName, peerMac, connectTypeId, callback));
        }
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setClientListener(authListener);
        connectionInfo.setPeerMac(peerMac);
        connectionInfo.setPeerDeviceID(peerDeviceId);
        connectionInfo.setDeviceInfo(new DeviceInfo("", "", peerDeviceName, "", ""));
        // big data
        WearDfxManager.getInstance().recordVerifyEntrance(deviceInfo);
        // Only types 10 and 11 start a bind here, on connection types 150994944 and 167772160, and
        // BR also asks for bonding. Type 184549376 reaches the default branch, which removes the
        // auth entry just added and fails with 402105.
        switch (connectTypeId) {
            case 10:
                connectionInfo.setType(150994944);
                BtMbbManager.getInstance().bind(connectionInfo);
                break;
            case 11:
                connectionInfo.setType(167772160);
                connectionInfo.setIsNeedBond(true);
                BtMbbManager.getInstance().bind(connectionInfo);
                break;
            default:
                authDevices.remove(peerDeviceId);
                onBindDeviceFail(callback, 402105);
                break;
        }
    }

    /**
     * Initializes the manager and starts listening to the bluetooth state.
     *
     * @param context application's context
     */
    public synchronized void init(Context context) {
        // Synchronized with destroy and with the synchronized(this) block in unbindDevice. A null
        // context returns before isInit is set, so a later call with a valid context still
        // initializes.
        LogUtil.i(TAG, new String[]{"SheerChannelManager: init"});
        if (context == null) {
            LogUtil.e(TAG, "init: context = null!");
            return;
        }
        if (isInit) {
            LogUtil.d(TAG, "init: already init.");
            return;
        }
        this.context = context;

        // start listen bluetooth status
        LogUtil.i(TAG, new String[]{"register bluetooth status receiver"});
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Bluetooth state changes now reach mStatusReceiver; destroy removes it through
        // unregisterBluetoothReceiver.
        context.registerReceiver(mStatusReceiver, filter);

        // SheerChannel Module
        BtMbbManager.getInstance().init(context, connectionListener);
        // Both managers report link drops and incoming data to the same connectionListener, which
        // resolves them against connectedDevices.
        BtMLinkManager.getInstance().init(context, connectionListener);
        // SheerChannel Module ended

        // SheerChannelEx Module
        if (!SystemUtils.isPreinstall()) {
            LogUtil.d(TAG, "not isPreinstall");
            // btConnectionManager stays null on preinstalled builds; its user in the open-failure
            // DFX step checks for that.
            btConnectionManager = new BtConnectionManager(context);
        }
        // SheerChannelEx Module ended

        LogUtil.i(TAG, new String[]{"init: success init."});
        // Set last, so only a completed init counts.
        isInit = true;
    }

    /**
     * Frees the ids of mapped channels and clears every map without calling any listener or
     * callback itself, then deinitializes both link managers. context is nulled, so init must run
     * again before further use.
     */
    public synchronized void destroy() {
        LogUtil.i(TAG, new String[]{"SheerChannelManager: destroy"});

        if (!isInit) {
            LogUtil.d(TAG, "destroy: non-init.");
            return;
        }
        // stop listen bluetooth status
        unregisterBluetoothReceiver();

        // Pending binds and opens are dropped here with no callback invoked.
        authDevices.clear();
        connectingDevices.clear();
        connectedDevices.clear();
        // Ids are freed while the map still lists the live channels; clearing the map first would
        // leave their bitmap slots set.
        connectedChannelMaps.forEach((channelId, deviceId) -> releaseId(channelId));
        connectedChannelMaps.clear();

        // SheerChannel Module
        BtMbbManager.getInstance().deInit();
        BtMLinkManager.getInstance().deInit();
        // SheerChannel Module ended

        // SheerChannelEx Module
        if (btConnectionManager != null) {
            LogUtil.d(TAG, "not isPreinstall");
            btConnectionManager.clear();
        }
        // SheerChannelEx Module ended

        context = null;
        LogUtil.i(TAG, new String[]{"destroy: success destroy."});
        isInit = false;
    }

    /**
     * <br>API Description </br> : unbind device
     *
     * @param deviceId : deviceId the device id discovered by applications
     * @param callback : callback the verify result callback with the application
     */
    public void unbindDevice(String deviceId, CommonCallback callback) {
        LogUtil.i(TAG, new String[]{"unbindDevice in"});

        if (deviceId == null) {
            LogUtil.e(TAG, "unbindDevice: failed, null deviceId.");
            onUnbindDeviceFail(callback, 402201);
            return;

        }
        // Two cases. A device still verifying is unbound by its bind mac and succeeds when
        // BtMbbManager.unbind returns 0. A saved device of type 10 or 11 is unbound by its stored
        // mac, the unbind result is not checked, and success means WearDeviceSp removed it.
        boolean isSuccess = false;
        boolean containsVersify = authDevices.containsKey(deviceId);
        if (containsVersify) {
            LogUtil.e(TAG, "unbind verifying device");
            AuthDeviceInfo deviceInfo = authDevices.get(deviceId);
            if (deviceInfo == null) {
                LogUtil.e(TAG, "unbind: device info is null");
                onUnbindDeviceFail(callback, 402202);
                return;
            }

            String mac = deviceInfo.getDeviceMac();
            if (mac == null) {
                LogUtil.e(TAG, "unbind: get device mac null!");
                onUnbindDeviceFail(callback, 402204);
                return;
            }
            LogUtil.e(TAG, "try unbind device: " + deviceInfo.getDeviceMac());

            // In the verifying branch the auth entry is removed only at the end, after the result
            // has been reported.
            int code = BtMbbManager.getInstance().unbind(mac);
            if (code == 0) {
                isSuccess = true;
            }
        } else {
            // synchronized(this) takes the same monitor as the synchronized init and destroy.
            synchronized (this) {
                DeviceInfo info = WearDeviceSp.getInstance(context).getDeviceInfoById(deviceId);
                if (info == null) {
                    LogUtil.e(TAG, "unbindDevice: failed, non-existed device.");
                    onUnbindDeviceFail(callback, 402202);
                    return;
                }
                // The saved connect capability doubles as the connect type; only the MBB types 10
                // and 11 can be unbound here.
                int connectType = (int) info.getConnCapEncode();
                if (connectType != 10
                        && connectType != 11) {
                    LogUtil.e(TAG, "unbindDevice: failed, invalid connect type " + connectType);
                    onUnbindDeviceFail(callback, 402203);
                    return;

                }
                String mac = info.getDeviceMac();
                if (mac == null) {
                    LogUtil.e(TAG, "unbindDevice: failed, invalid device mac. ");
                    onUnbindDeviceFail(callback, 402204);
                    return;
                }
                // call bt to unbind
                LogUtil.i(TAG, new String[]{"unbindDevice: Enter BtMbbManager unbind."});
                BtMbbManager.getInstance().unbind(mac);

                // remove from device in shared preference
                isSuccess = WearDeviceSp.getInstance(context).removeDeviceInfo(deviceId);
            }
        }
        // The callback is told once, and 402205 covers both a failed unbind call and a failed
        // removal from WearDeviceSp.
        if (isSuccess) {
            LogUtil.e(TAG, "unbind device success");
            onUnbindDeviceSuccess(callback);
        } else {
            LogUtil.e(TAG, "unbindDevice: failed, removeDeviceInfo exception.");
            onUnbindDeviceFail(callback, 402205);
        }

        // Runs whatever the outcome above. A mapped channel of an unshared type is closed and its
        // listener told, or a pending opener hears openChannelFailed; then the auth and pending
        // entries for the id are dropped.
        onConnectionDisableImpl(deviceId);
        authDevices.remove(deviceId);
        connectingDevices.remove(deviceId);
    }

    /**
     * <br>APIDescription </br> : open channel with connect infor
     *
     * @param myBusName   the mybusname of the opened channel
     * @param peerBusName the peer bus name of the opened channel
     * @param deviceId    the peer device ID of the opened channel
     * @param groupId     the group ID of the opened channel
     * @param attribute   the attribute opened by services
     * @param pkgName     the packagename of the service.
     * @param listener    the open channel result callback with the application
     * @return the local channelId, or -1 on failure
     */
    public long openChannel(String myBusName, String peerBusName, String deviceId,
                            String groupId, SessionAttribute attribute, String pkgName,
                            IChannelListener listener) {
        LogUtil.i(TAG, new String[]{"openChannel in"});
        // Only pkgName and listener are checked; attribute must be non-null because the delayed
        // task reads its type.
        if (pkgName == null || listener == null) {
            LogUtil.e(TAG, "openChannel: failed, invalid params.");
            return -1;
        }

        // Check whether Bluetooth channels can be created
        DeviceInfo deviceInfo = WearDeviceSp.getInstance(context).getDeviceInfoById(deviceId);
        // Only devices saved by a successful bind, with connect type 10 or 11 and a known mac, can
        // open a channel here.
        if (deviceInfo == null) {
            LogUtil.e(TAG, "openChannel: failed, not found authenticated device.");
            return -1;
        }
        int connectType = (int) deviceInfo.getConnCapEncode();
        if (connectType != 10
                && connectType != 11) {
            LogUtil.e(TAG, "openChannel: failed, invalid connect type " + connectType);
            return -1;
        }
        String peerMac = deviceInfo.getDeviceMac();
        if (peerMac == null) {
            LogUtil.e(TAG, "openChannel: failed, device mac is null.");
            return -1;
        }
        // obtain the local channelId
        long channelId = generateId();
        LogUtil.i(TAG, new String[]{"generateId:" + channelId});
        // The id is claimed before the busy check below, so a refusal there must give it back.
        if (channelId < 0) {
            LogUtil.e(TAG, "openChannel: failed, ID exhausted.");
            return -1;
        }

        // save the opened channel to memory
        if (connectingDevices.containsKey(deviceId)) {
            LogUtil.e(TAG, "openChannel: failed, device is connecting.");
            releaseId(channelId);
            return -1;
        } else {
            // One pending open per device on this path. The new entry holds this single channel id
            // and listener, and channelClientListener finds it by device id when the link comes up
            // or fails.
            connectingDevices.put(deviceId,
                    new ConnectDeviceInfo(channelId, myBusName, peerBusName, groupId, attribute, connectType,
                            listener, pkgName));
        }
        // make open-channel related parameters
        ConnectionInfo connectionInfo = new ConnectionInfo();
        // Results come back through channelClientListener, which looks up the pending entry by the
        // device id set below.
        connectionInfo.setClientListener(channelClientListener);
        connectionInfo.setPeerMac(peerMac);
        connectionInfo.setPeerDeviceID(deviceId);
        connectionInfo.setDeviceInfo(deviceInfo);

        // Type 10 opens on connection type 150994944 and type 11 on 167772160 without bonding.
        // Each waits 200 ms on threadPool, records the DFX entrance and opens, so this method
        // returns the id before the result arrives through channelClientListener.
        switch (connectType) {
            case 10:
                connectionInfo.setType(150994944);
                threadPool.execute(() -> {
                    try {
                        // An interrupt during the wait abandons the open; the pending entry and id
                        // stay as they are.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The DFX entrance is recorded after the wait, right before the open is
                    // attempted.
                    WearDfxManager.getInstance().recordConnectEntrance(deviceInfo, attribute.getType());
                    BtMbbManager.getInstance().openConnection(connectionInfo);
                });
                break;
            case 11:
                connectionInfo.setType(167772160);
                connectionInfo.setIsNeedBond(false);
                threadPool.execute(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    WearDfxManager.getInstance().recordConnectEntrance(deviceInfo, attribute.getType());
                    BtMbbManager.getInstance().openConnection(connectionInfo);
                });
                break;
            default:
                break;
        }
        LogUtil.i(TAG, new String[]{"openChannel: local ID:" + channelId});
        return channelId;
    }

    /**
     * send data through channel
     *
     * @param localChannelId channel to send the data through
     * @param sendData       data bytes to send
     * @param dataSize       data size to send
     * @return send result, 0:success; other:failed
     */
    public int sendMessage(long localChannelId, byte[] sendData, int dataSize) {
        // Resolves the channel to a device through connectedChannelMaps and then to the live
        // connection; dataSize is not consulted, and the whole sendData array is posted.
        String deviceId = connectedChannelMaps.get(localChannelId);
        if (deviceId == null) {
            LogUtil.e(TAG, "sendMessage: failed, no existed channel.");
            return -1;
        }
        // A channel can still be mapped after its device entry is gone; that case is refused like
        // an unknown channel.
        ConnectDeviceInfo deviceInfo = connectedDevices.get(deviceId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "sendMessage: failed, no existed device.");
            return -1;
        }
        IConnection connection = deviceInfo.getConnection();
        connection.postBytes(0, 0, 0, sendData, sendListener);
        // A return of 0 only means the bytes were handed to the connection; the send outcome goes
        // to sendListener, which logs it.
        return 0;
    }

    /**
     * send data through channel
     *
     * @param localChannelId channel to send the data through
     * @param sendData       data bytes to send
     * @param dataSize       data size to send
     * @param isEncrypt      isEncrypt true:encrypt  false:no encrypt
     * @return send result, 0:success; other:failed
     */
    public int sendMessageEncrypt(long localChannelId, byte[] sendData, int dataSize, boolean isEncrypt) {
        // Same lookup as sendMessage; only the encrypt flag differs.
        String deviceId = connectedChannelMaps.get(localChannelId);
        if (deviceId == null) {
            LogUtil.e(TAG, "sendMessage: failed, no existed channel.");
            return -1;
        }
        ConnectDeviceInfo deviceInfo = connectedDevices.get(deviceId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "sendMessage: failed, no existed device.");
            return -1;
        }
        IConnection connection = deviceInfo.getConnection();
        // The third postBytes argument is 0 when isEncrypt is true and 1 when it is false.
        connection.postBytes(0, 0, isEncrypt ? 0 : 1, sendData, sendListener);
        return 0;
    }

    /**
     * <br>API Description </br> : close channel
     *
     * @param localChannelId closed channel ID, obtained from IChannelListener.onSheerChannelOpened
     * @return 0 on success, -1 on failure
     */
    public int closeChannel(long localChannelId) {
        LogUtil.i(TAG, new String[]{"closeChannel: connectedDevices: " + localChannelId});

        // clear session
        String deviceId = connectedChannelMaps.get(localChannelId);
        // Unknown or already closed channels return -1 and nothing changes.
        if (deviceId == null) {
            LogUtil.e(TAG, "closeChannel: failed, no existed channel.");
            return -1;
        }
        // clear conn info
        ConnectDeviceInfo connectDeviceInfo = connectedDevices.get(deviceId);
        if (connectDeviceInfo == null) {
            LogUtil.e(TAG, "closeChannel: failed, no existed device.");
            return -1;
        }

        // close connect by type
        int connectType = connectDeviceInfo.getConnectType();
        // Connections of this type, and of 218103808 below, can be shared by several channels to
        // one device. Closing one channel only unmaps and releases its id while others remain. The
        // link itself is closed only when the last channel goes.
        if (connectType == 184549376) {
            // removeChannel returns how many channels remain. Closing one of three leaves 2, so
            // only this channel is unmapped and its id freed.
            int preSize = connectDeviceInfo.removeChannel(localChannelId);
            if (preSize > 0) {
                connectedChannelMaps.remove(localChannelId);
                releaseId(localChannelId);
                LogUtil.i(TAG, new String[]{"this device has other session"});
                return 0;
            }
            IConnection connection = connectDeviceInfo.getConnection();
            // The channel and device are removed and the id freed only when the link reports
            // itself closed. If it does not, the entries stay as they are and 0 is still returned.
            boolean close = BtMLinkManager.getInstance().closeMLinkConnection(connection);
            if (close) {
                deviceId = connectedChannelMaps.remove(localChannelId);
                if (deviceId == null) {
                    LogUtil.e(TAG, "closeMLinkChannel: failed, no existed channel. " + localChannelId);
                    return -1;
                }
                connectDeviceInfo = connectedDevices.remove(deviceId);
                if (connectDeviceInfo == null) {
                    LogUtil.e(TAG, "closeMLinkChannel: failed, no existed device.");
                    return -1;
                }
                releaseId(localChannelId);
                LogUtil.i(TAG, new String[]{"closeMLinkChannel: remove device"});
            }
            LogUtil.i(TAG, new String[]{"closeMLinkChannel: connectedDevices " + connectedDevices});
            LogUtil.i(TAG, new String[]{"closeMLinkChannel: local ID:" + localChannelId});
            return 0;
        }

        if (connectType == 218103808) {
            int preSize = connectDeviceInfo.removeChannel(localChannelId);
            if (preSize > 0) {
                connectedChannelMaps.remove(localChannelId);
                releaseId(localChannelId);
                LogUtil.i(TAG, new String[]{"SHELF this device has other session"});
                return 0;
            }
            IConnection connection = connectDeviceInfo.getConnection();
            // Same sequence as the 184549376 branch, using closeShelfConnection.
            boolean close = BtMLinkManager.getInstance().closeShelfConnection(connection);
            if (close) {
                deviceId = connectedChannelMaps.remove(localChannelId);
                if (deviceId == null) {
                    LogUtil.e(TAG, "SHELF closeMLinkChannel: failed, no existed channel. " + localChannelId);
                    return -1;
                }
                connectDeviceInfo = connectedDevices.remove(deviceId);
                if (connectDeviceInfo == null) {
                    LogUtil.e(TAG, "SHELF closeMLinkChannel: failed, no existed device.");
                    return -1;
                }
                releaseId(localChannelId);
                LogUtil.i(TAG, new String[]{"SHELF closeMLinkChannel: remove device"});
            }
            LogUtil.i(TAG, new String[]{"SHELF closeMLinkChannel: connectedDevices " + connectedDevices});
            LogUtil.i(TAG, new String[]{"SHELF closeMLinkChannel: local ID:" + localChannelId});
            return 0;
        }

        // Single-channel MBB path: unmap the channel, drop any pending entry for the device,
        // remove the connected entry, close the link by type and free the id.
        deviceId = connectedChannelMaps.remove(localChannelId);
        if (deviceId == null) {
            LogUtil.e(TAG, "closeChannel: failed, no existed channel.");
            return -1;
        }

        // A pending entry for the same device is dropped too, so a later openChannel for it is not
        // refused as still connecting.
        connectingDevices.remove(deviceId);

        // clear conn info
        connectDeviceInfo = connectedDevices.remove(deviceId);
        if (connectDeviceInfo == null) {
            LogUtil.e(TAG, "closeChannel: failed, no existed device.");
            return -1;
        }
        IConnection connection = connectDeviceInfo.getConnection();

        // close connect by type
        connectType = connectDeviceInfo.getConnectType();
        // Types 10 and 11 both close through BtMbbManager; any other type is only logged, and the
        // id is still freed below.
        switch (connectType) {
            case 10:
                BtMbbManager.getInstance().closeConnection(connection);
                break;
            case 11:
                BtMbbManager.getInstance().closeConnection(connection);
                break;
            default:
                LogUtil.e(TAG, "closeChannel: failed, unknown type, " + connectType);
                break;
        }
        // Freed even when the link type was unknown, so the slot is not lost.
        releaseId(localChannelId);
        LogUtil.i(TAG, new String[]{"closeChannel: local ID:" + localChannelId});
        return 0;
    }

    /**
     * Replaces any earlier listener. It must be set before the characteristic-based openChannel or
     * its connection callback run, because both call it directly.
     */
    public void setBtDeviceVerifyListener(IBtDeviceVerifyListener btDeviceVerifyListener) {
        this.btDeviceVerifyListener = btDeviceVerifyListener;
    }

    /**
     * Interface defined to implement a device verified listener
     */
    public interface IBtDeviceVerifyListener {
        /**
         * on Device Verified
         * @param deivceInfo device info
         * @param netType network type
         */
        void onDeviceVerified(DeviceInfo deivceInfo, int netType);

        /**
         * on Device Verified Fail
         * @param udid device udid
         */
        void onDeviceVerifiedFail(String udid);

        /**
         * on Device Disconnected
         * @param udid device udid
         * @param netType  network type
         */
        void onDeviceDisconnected(String udid, int netType);

        /**
         * update Device Info
         * @param deivceInfo device info
         */
        void updateDeviceInfo(DeviceInfo deivceInfo);

        /**
         * get Device info
         * @param udid device udid
         * @return device info
         */
        Optional<DeviceInfo> getDeviceInfo(String udid);
    }

    /**
     * bind device with pin code
     *
     * @param deviceInfo discovered deviceInfo
     * @param pin pin code
     * @param callback verify result callback
     */
    public void bindDeviceWithPin(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, String pin,
                                  VerifyCallback callback) {
        // Unlike bindDevice, the name comes from the publish name, the product id is carried
        // along, and only MAGICLINK_BLE is accepted.
        if (deviceInfo == null || callback == null) {
            LogUtil.e(TAG, "bindDeviceWithPin: failed, invalid parameter.");
            return;
        }
        String peerDeviceId = deviceInfo.getDevIdHash();
        String peerDeviceName = deviceInfo.getPublishName();
        String peerProductId = deviceInfo.getProductId();
        LogUtil.i(TAG, new String[]{"bindDeviceWithPin: peerDeviceId:" + CommonUtils.toSecureStringDeviceID(
                peerDeviceId) + ", peerDeviceName:" + peerDeviceName + ", productId:"
                + peerProductId});
        List<ConnectAddr> connectAddrList = deviceInfo.getConnectAddrs();
        if (connectAddrList == null || connectAddrList.size() == 0) {
            LogUtil.e(TAG, "bindDeviceWithPin: failed, invalid connect address list.");
            onBindDeviceFail(callback, 402102);
            return;
        }
        ConnectAddr addr = connectAddrList.get(0);
        if (addr == null) {
            LogUtil.e(TAG, "bindDeviceWithPin: failed, null connect address.");
            onBindDeviceFail(callback, 402103);
            return;
        }
        // get the connect mac address and connect type
        String peerMac = addr.getAddress();
        ConnectType connectType = addr.getConnectType();
        // Unlike bindDevice, an empty mac is rejected as well as a null one.
        if (TextUtils.isEmpty(peerMac) || connectType == null) {
            LogUtil.e(TAG, "bindDeviceWithPin: peerMac or connectType null");
            onBindDeviceFail(callback, 402104);
            return;
        }
        // An empty device id falls back to the mac, so the auth entry and the link's peer device
        // id both use the mac as key.
        if (TextUtils.isEmpty(peerDeviceId)) {
            LogUtil.i(TAG, new String[]{"bindDeviceWithPin: set perrMac as peerDeviceId"});
            peerDeviceId = peerMac;
        }
        switch (connectType) {
            case MAGICLINK_BLE:
                // if is exist then close
                if (authDevices.remove(peerDeviceId) != null) {
                    BtMLinkManager.getInstance().closeConnection(peerMac);
                }
                // The auth entry records type 184549376, so authListener builds the DeviceInfo
                // from the link's udid.
                AuthDeviceInfo authDeviceInfo = new AuthDeviceInfo(peerDeviceId, peerDeviceName,
                        peerMac, 184549376, callback);
                authDeviceInfo.setProductId(peerProductId);
                authDevices.put(peerDeviceId, authDeviceInfo);

                // authListener receives the verify result, and the link's peer device id is the
                // authDevices key.
                ConnectionInfo connectionInfo = new ConnectionInfo();
                connectionInfo.setClientListener(authListener);
                connectionInfo.setPeerMac(peerMac);
                connectionInfo.setPeerDeviceID(peerDeviceId);
                connectionInfo.setProductId(peerProductId);
                connectionInfo.setType(184549376);

                // bind
                BtMLinkManager.getInstance().bindWithPin(connectionInfo, pin);
                break;
            default:
                LogUtil.e(TAG, "bindDeviceWithPin: failed, invalid connect type.");
                onBindDeviceFail(callback, 402105);
                break;
        }
    }

    /**
     * verify device with extra connect information
     *
     * @param deviceInfo discovered deviceInfo
     * @param connectExtInfo json with isRandBleAddr and pairMode, empty for old version ble devices
     * @param pin pin code
     * @param callback verify result callback
     */
    public void verifyDeviceWithConnectInfor(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo,
                                             String connectExtInfo, String pin, VerifyCallback callback) {
        // Same flow as bindDeviceWithPin, plus pairing details taken from connectExtInfo and a BR
        // mac derived from the BLE mac and product id.
        if (deviceInfo == null || callback == null) {
            LogUtil.e(TAG, "verifyDeviceWithConnectInfor: failed, invalid parameter.");
            return;
        }
        String peerDeviceId = deviceInfo.getDevIdHash();
        String peerDeviceName = deviceInfo.getPublishName();
        String peerProductId = deviceInfo.getProductId();
        LogUtil.e(TAG, "verifyDeviceWithConnectInfor begin.");
        List<ConnectAddr> connectAddrList = deviceInfo.getConnectAddrs();
        if (connectAddrList == null || connectAddrList.size() == 0) {
            LogUtil.e(TAG, "verifyDeviceWithConnectInfor: failed, invalid connect address list.");
            onBindDeviceFail(callback, 402102);
            return;
        }
        ConnectAddr addr = connectAddrList.get(0);
        if (addr == null) {
            LogUtil.e(TAG, "verifyDeviceWithConnectInfor: failed, null connect address.");
            onBindDeviceFail(callback, 402103);
            return;
        }
        String peerMac = addr.getAddress();
        // Derived before the mac is validated below.
        String brMac = CommonUtils.getBrMacFromBleMac(addr.getAddress(), deviceInfo.getProductId());
        int pairMode;
        int isRandBleAddr;
        // An empty connectExtInfo leaves both values at -1. Otherwise both keys are required as
        // ints, for example {"isRandBleAddr":1,"pairMode":2}; a missing or non-int key throws
        // JSONException and fails with 402101.
        if (TextUtils.isEmpty(connectExtInfo)) {
            LogUtil.i(TAG, new String[]{"old version ble device"});
            pairMode = -1;
            isRandBleAddr = -1;
        } else {
            try {
                JSONObject extInfo = new JSONObject(connectExtInfo);
                isRandBleAddr = extInfo.getInt("isRandBleAddr");
                pairMode = extInfo.getInt("pairMode");
                LogUtil.i(TAG, new String[]{"isRandBleAddr\uff1a" + isRandBleAddr + ", pairMode: " + pairMode});
            } catch (JSONException e) {
                LogUtil.e(TAG, "connectExtInfor: content error.");
                onBindDeviceFail(callback, 402101);
                return;
            }
        }
        ConnectType connectType = addr.getConnectType();
        if (TextUtils.isEmpty(peerMac) || connectType == null) {
            LogUtil.e(TAG, "verifyDeviceWithConnectInfor: peerMac or connectType null");
            onBindDeviceFail(callback, 402104);
            return;
        }
        if (TextUtils.isEmpty(peerDeviceId)) {
            LogUtil.i(TAG, new String[]{"verifyDeviceWithConnectInfor: set perrMac as peerDeviceId"});
            peerDeviceId = peerMac;
        }
        // Only MAGICLINK_BLE is accepted; other types fail with 402105 and nothing is stored.
        switch (connectType) {
            case MAGICLINK_BLE:
                // if is exist then close
                if (authDevices.remove(peerDeviceId) != null) {
                    BtMLinkManager.getInstance().closeConnection(peerMac);
                }
                AuthDeviceInfo authDeviceInfo = new AuthDeviceInfo(peerDeviceId, peerDeviceName,
                        peerMac, 184549376, callback);
                authDeviceInfo.setProductId(peerProductId);
                // The auth entry stores the two values only when both were given, which is the
                // condition authListener checks before copying them to the DeviceInfo. The
                // ConnectionInfo receives them even when they are -1.
                if (isRandBleAddr != -1 && pairMode != -1) {
                    authDeviceInfo.setPairMode(pairMode);
                    authDeviceInfo.setIsRandBleAddr(isRandBleAddr);
                }
                authDevices.put(peerDeviceId, authDeviceInfo);

                ConnectionInfo connectionInfo = new ConnectionInfo();
                connectionInfo.setClientListener(authListener);
                connectionInfo.setPeerMac(peerMac);
                connectionInfo.setPeerDeviceID(peerDeviceId);
                connectionInfo.setIsBleRand(isRandBleAddr);
                connectionInfo.setPairMode(pairMode);
                connectionInfo.setBrMac(brMac);
                connectionInfo.setProductId(peerProductId);
                // Marks this link as a bind, as opposed to CONNECT_TYPE_CONNECT on channel opens.
                connectionInfo.setConnectionFunction(CONNECT_TYPE_BIND);
                connectionInfo.setType(184549376);

                // bind
                BtMLinkManager.getInstance().bindWithPin(connectionInfo, pin);
                break;
            default:
                LogUtil.e(TAG, "verifyDeviceWithConnectInfor: failed, invalid connect type.");
                onBindDeviceFail(callback, 402105);
                break;
        }
    }

    /**
     * open channel based on magic link protocol type
     *
     * @param myBusName myBusName id for identifying the client
     * @param peerBusName peer busname to be connected
     * @param deviceId deviceId to be connected
     * @param groupId groupId to identify the connection
     * @param dataCharacteristics characteristics used for the data transfer
     * @param attribute attrbutes to be operated, key is ssession type
     * @param pkgName pkg name of client
     * @param listener session client channel change listener
     * @return session id
     */
    public long openChannel(String myBusName, String peerBusName, String deviceId,
                            String groupId, List<MLCharacteristic> dataCharacteristics,
                            SessionAttribute attribute, String pkgName,
                            IChannelListener listener) {
        // attribute must be non-null, its type must be 1, and the caller needs the Bluetooth
        // connect permission.
        if (pkgName == null || listener == null) {
            LogUtil.e(TAG, "openChannelExMLink: failed, invalid params.");
            return -1;
        }

        if (attribute.getType() != 1) {
            LogUtil.e(TAG, "openChannelExMLink: failed, invalid attribute. " + attribute.getType());
            return -1;
        }
        if (!BtPermissionUtils.checkConnectPermission()) {
            LogUtil.e(TAG, "checkConnectPermission fail. ");
            return -1;
        }
        // Check whether Bluetooth channels can be created
        DeviceInfo deviceInfo = btDeviceVerifyListener.getDeviceInfo(deviceId).orElse(null);
        // The device must be known to btDeviceVerifyListener, which must therefore be set.
        if (deviceInfo == null) {
            LogUtil.e(TAG, "openChannelExMLink: failed, not found authenticated device.");
            return -1;
        }
        // Only the first preferred link type is read. BLE and MLINK_BLE map to connect type
        // 184549376, SHELF_BLE maps to 218103808, and others fail.
        int linkMethodType = attribute.getAttribute(SessionAttribute.KEY_PREFERRED_LINK_LIST)[0];
        LogUtil.e(TAG, "openChannel, attribute link type: " + linkMethodType);

        int connectType;
        switch (linkMethodType) {
            case SessionAttribute.LINK_TYPE_BLE:
            case SessionAttribute.LINK_TYPE_MLINK_BLE:
                connectType = 184549376;
                break;
            case SessionAttribute.LINK_TYPE_SHELF_BLE:
                connectType = 218103808;
                break;
            default:
                LogUtil.e(TAG, "error attribute: " + linkMethodType);
                return -1;
        }

        // reslove connectMac
        LogUtil.d(TAG, "node ID: " + deviceId);
        // The device id doubles as the peer MAC in 12-character form; getMac returns an empty
        // string for a bad id.
        String peerMac = getMac(deviceId);
        if (peerMac.isEmpty()) {
            return -1;
        }
        // The derived mac is written back to the verify listener's record before connecting.
        deviceInfo.setDeviceMac(peerMac);
        // update Device Mac
        btDeviceVerifyListener.updateDeviceInfo(deviceInfo);
        // The auth code is hex-encoded for the ConnectionInfo and is used only on the 184549376
        // branch.
        String authCode = HexUtils.stringToHex(deviceInfo.getAuthCode());
        // obtain the local channelId
        long channelId = generateId();
        // Id exhaustion is checked before any map is touched.
        if (channelId < 0) {
            LogUtil.e(TAG, "openChannelExMLink: failed, ID exhausted.");
            return -1;
        }
        // Under sessionLock the device is in one of three states: connected, pending or unknown.
        synchronized (sessionLock) {
            ConnectDeviceInfo connectDeviceInfo = connectedDevices.get(deviceId);
            // Already connected: the channel joins the live connection and is announced after 200
            // ms on threadPool. It is mapped only inside that task, so sends on the returned id
            // fail until then. The SheerChannel reuses the bus names and group id of the entry's
            // first opener.
            if (connectDeviceInfo != null) {
                LogUtil.i(TAG, new String[]{"device exist: " + CommonUtils.toSecureStringDeviceID(deviceId)});
                connectDeviceInfo.addChannel(channelId, listener);
                SheerChannel channel = new SheerChannel();

                channel.setChannelId(channelId);
                channel.setMyBusName(connectDeviceInfo.getMyBusName());
                channel.setPeerBusName(connectDeviceInfo.getPeerBusName());
                channel.setPeerDeviceId(deviceId);
                channel.setGroupId(connectDeviceInfo.getGroupId());

                threadPool.execute(() -> {
                    try {
                        Thread.sleep(200);
                        connectedChannelMaps.put(channelId, deviceId);

                        listener.onSheerChannelOpened(channelId, channel);
                    } catch (InterruptedException | RemoteException e) {
                        e.printStackTrace();
                    }
                });
                return channelId;
            }

            LogUtil.i(TAG, new String[]{"no device"});
            boolean containVersify;
            int connStragegy = attribute.getConnectionStrategy();
            // Strategy 3 only reuses an existing connection; with none, the id is freed and -1
            // returned.
            if (connStragegy == 3) {
                LogUtil.e(TAG, "REUSABLE_POLICY: no connection!");
                releaseId(channelId);
                return -1;
            }
            // save the opened channel to memory
            containVersify = connectingDevices.containsKey(deviceId);
            // Already pending: the channel is added to the pending entry and is announced when
            // channelClientListenerExBle sees the link come up; no second connection is started.
            if (containVersify) {
                LogUtil.i(TAG, new String[]{"device connecting id" + CommonUtils.toSecureStringDeviceID(deviceId)});
                ConnectDeviceInfo info = connectingDevices.get(deviceId);
                if (info == null) {
                    LogUtil.e(TAG, "device info null");
                    return -1;
                }
                info.addChannel(channelId, listener);
                return channelId;
            } else {
                // Unknown: a new pending entry is created with this channel as its first, and a
                // connection is started below.
                connectingDevices.put(deviceId,
                        new ConnectDeviceInfo(channelId, myBusName, peerBusName, groupId, attribute, connectType,
                                listener, pkgName));

                LogUtil.i(TAG,
                        new String[]{"device connecting put " + CommonUtils.toSecureStringDeviceID(deviceId)});
            }
        }
        // make open-channel related parameters
        ConnectionInfo connectionInfo = new ConnectionInfo();
        // Outside the lock; only the caller that created the pending entry reaches this point.
        connectionInfo.setClientListener(channelClientListenerExBle);
        connectionInfo.setPeerMac(peerMac);
        connectionInfo.setPeerDeviceID(deviceId);
        connectionInfo.setMLCharacteristicList(dataCharacteristics);
        connectionInfo.setProductId(deviceInfo.getProductId());
        // CONNECT_TYPE_CONNECT marks this link as a channel open rather than a bind.
        connectionInfo.setConnectionFunction(CONNECT_TYPE_CONNECT);
        // do connect
        LogUtil.e(TAG, "openChannelExMLink connect type = " + connectType);
        switch (connectType) {
            // Shelf links carry the DeviceInfo. MLink links instead carry the auth code, session
            // name, pairing details, derived BR mac and auth code id. Both open after a 200 ms
            // wait on threadPool.
            case 218103808:
                connectionInfo.setType(218103808);
                connectionInfo.setDeviceInfo(deviceInfo);
                threadPool.execute(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    BtMLinkManager.getInstance().openConnection(connectionInfo);
                });
                break;

            case 184549376:
                // The BR mac is derived from the BLE mac and product id, the same way as during
                // verify.
                String brMac = CommonUtils.getBrMacFromBleMac(peerMac, deviceInfo.getProductId());
                connectionInfo.setType(184549376);
                connectionInfo.setAuthCode(authCode);
                connectionInfo.setSessionName(myBusName);
                connectionInfo.setPairMode(deviceInfo.getPairMode());
                connectionInfo.setIsBleRand(deviceInfo.getIsRandomBleAddr());
                connectionInfo.setBrMac(brMac);
                connectionInfo.setAuthCodeId(deviceInfo.getAuthCodeId());
                // Only the first element of the notification timeout attribute is used, and only
                // when it is set.
                int[] connTimeout = attribute.getAttribute(SessionAttribute.KEY_EX_NOTIFICATION_TIMEOUT);
                if (connTimeout != null) {
                    connectionInfo.setExNotificationTimeout(connTimeout[0]);
                }
                threadPool.execute(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    BtMLinkManager.getInstance().openConnection(connectionInfo);
                });
                break;

            default:
                LogUtil.e(TAG, "openChannelExMLink err type: " + connectType);
                break;
        }

        LogUtil.i(TAG, new String[]{"openChannelExMLink: local ID:" + channelId});
        // The id is returned before the link result; openChannelFailed or onSheerChannelOpened
        // follow later through the listener.
        return channelId;
    }

    /**
     * send data in channel by characteristic
     *
     * @param channelId channelId to be specified
     * @param characteristic characteristic type to be specified
     * @param data data bytes to be sent
     * @param dataSize data size to be sent
     * @return send result, 0:success; other:failed
     */
    public int sendMessage(long channelId, MLCharacteristic characteristic,
                           byte[] data, int dataSize) {
        // Dispatches on the connection class and returns that BLE connection's own postBytes
        // result; other connection classes get -1, and dataSize is not consulted.
        String deviceId = connectedChannelMaps.get(channelId);
        if (deviceId == null) {
            LogUtil.e(TAG, "sendMessage: failed, no existed channel. " + channelId);
            return -1;
        }
        ConnectDeviceInfo deviceInfo = connectedDevices.get(deviceId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "sendMessage: failed, no existed device.");
            return -1;
        }
        IConnection conn = deviceInfo.getConnection();
        if (BleMLinkConnection.class.isAssignableFrom(conn.getClass())) {
            LogUtil.i(TAG, new String[]{"magiclink ble send byte"});
            return (((BleMLinkConnection) conn).postBytes(characteristic, data));
        } else if (BleTransparentConnection.class.isAssignableFrom(conn.getClass())) {
            LogUtil.i(TAG, new String[]{"Transparent ble send byte"});
            return (((BleTransparentConnection) conn).postBytes(characteristic, data));
        }
        LogUtil.e(TAG, "not support");
        return -1;
    }

    /**
     * when a channel client is died, need to invoke this func to release the client info of this channel
     *
     * @param packagename packagename to be released
     * @param serviceVid vid to be released
     */
    public void onBinderDied(String packagename, String serviceVid) {
        // Only the WEAR_MBB service vid is handled; other vids return without changes.
        LogUtil.i(TAG, new String[]{"onBinderDied: Enter."});
        if (TextUtils.isEmpty(packagename) || TextUtils.isEmpty(serviceVid)) {
            LogUtil.e(TAG, "onBinderDied: failed, invalid param.");
            return;
        }
        if (!serviceVid.equals("WEAR_MBB")) {
            return;
        }
        for (Map.Entry<String, ConnectDeviceInfo> entry : connectingDevices.entrySet()) {
            if (entry.getValue().getPkgName().equals(packagename)) {
                connectingDevices.remove(entry.getKey());
                break;
            }
        }

        // Collects the base channel id of each connected entry owned by the package, then closes
        // them through closeChannel after the scan, so no removals happen during iteration.
        List<Long> ids = new ArrayList<Long>();
        for (Map.Entry<String, ConnectDeviceInfo> entry : connectedDevices.entrySet()) {
            if (entry.getValue().getPkgName().equals(packagename)) {
                ids.add(entry.getValue().getChannelId());
            }
        }
        ids.forEach(this::closeChannel);
    }

    /**
     * Per-device channel state. channelId, listener, the bus names, group id and package are those
     * of the first opener. channelMap and MLinkBleChannelIdList hold every channel of the device,
     * including the first, and grow as addChannel joins more on the shared BLE path.
     */
    private static class ConnectDeviceInfo {

        private final long channelId;

        private final String myBusName;

        private final String peerBusName;

        private final IChannelListener listener;

        private final int connectType;

        private final String pkgName;

        private final String groupId;

        private final SessionAttribute attribute;

        /**
         * Channel ids in join order; onConnectionDisabled and the characteristic onDataReceived
         * walk a copy of this list.
         */
        private List<Long> MLinkBleChannelIdList = new ArrayList<>();

        /**
         * Last id passed to addMLinkBleChannelId; it is -1 when none is stored.
         */
        private long MLinkBleChannelId = -1;

        private IConnection conn;

        private IChannelListener MLinkBleChannelListener;

        /**
         * Channel id to listener for each channel on this device; its key set drives the open and
         * open-failure notices on the shared BLE path.
         */
        private ConcurrentHashMap<Long, IChannelListener> channelMap = new ConcurrentHashMap<>();

        /**
         * The first channel is entered in both the id list and the listener map, so the opener's
         * channel is counted and notified like any later one.
         */
        public ConnectDeviceInfo(long channelId, String myBusName, String peerBusName,
                          String groupId, SessionAttribute attribute,
                          int connectType, IChannelListener listener, String pkgName) {
            this.channelId = channelId;
            this.myBusName = myBusName;
            this.peerBusName = peerBusName;
            this.groupId = groupId;
            this.attribute = attribute;

            this.listener = listener;
            this.connectType = connectType;
            this.pkgName = pkgName;
            MLinkBleChannelIdList.add(channelId);
            channelMap.put(channelId, listener);
        }

        public SessionAttribute getAttribute() {
            return attribute;
        }

        public long getChannelId() {
            return channelId;
        }

        /**
         * Live view of channelMap's keys rather than a copy, so changes to channelMap show through
         * it.
         */
        public Set<Long> getChannelIdSet() {
            return channelMap.keySet();
        }

        public int getConnectType() {
            return connectType;
        }

        public IConnection getConnection() {
            return conn;
        }

        public String getGroupId() {
            return groupId;
        }

        /**
         * Listener of the first opener only; use getListener(long) for a specific channel.
         */
        public IChannelListener getListener() {
            return listener;
        }

        /**
         * Read-and-reset: returns the stored id and sets it back to -1, so an immediate second
         * call returns -1.
         */
        public long getMLinkBleChannelId() {
            long ret = MLinkBleChannelId;
            LogUtil.i(TAG, new String[]{"MLinkBleChannelId: " + MLinkBleChannelId});
            MLinkBleChannelId = -1;
            return ret;
        }

        /**
         * Returns the live list, or null rather than an empty list when there are no ids.
         */
        public List<Long> getMLinkBleChannelIdList() {
            if (MLinkBleChannelIdList == null || MLinkBleChannelIdList.isEmpty()) {
                return null;
            }
            for (long mlid : MLinkBleChannelIdList) {
                LogUtil.i(TAG, new String[]{"get channel ID: " + mlid});
            }
            return MLinkBleChannelIdList;
        }


        public IChannelListener getMLinkBleChannelListener() {
            return MLinkBleChannelListener;
        }

        public String getMyBusName() {
            return myBusName;
        }

        public String getPeerBusName() {
            return peerBusName;
        }

        public String getPkgName() {
            return pkgName;
        }

        public void setConnection(IConnection conn) {
            this.conn = conn;
        }

        /**
         * Adds the channel to both the id list and the listener map.
         */
        public void addChannel(long localId, IChannelListener listener) {
            MLinkBleChannelIdList.add(localId);
            channelMap.put(localId, listener);
        }

        /**
         * Appends id to the list and keeps it for one getMLinkBleChannelId call; no listener is
         * added.
         */
        public void addMLinkBleChannelId(long id) {
            MLinkBleChannelIdList.add(id);
            for (long mlid : MLinkBleChannelIdList) {
                LogUtil.i(TAG, new String[]{"add channel ID: " + mlid});
            }
            MLinkBleChannelId = id;
            LogUtil.i(TAG, new String[]{"MLinkBleChannelId: " + MLinkBleChannelId});
        }


        public IChannelListener getListener(long channelId) {
            return channelMap.get(channelId);
        }

        /**
         * Passing a long to List.remove boxes it and selects remove(Object), so the id is removed
         * by value and not taken as an index. Returns the number of channels left, for example 0
         * when the last one goes.
         */
        public int removeChannel(long channelId) {
            // remove channel id in magic link
            MLinkBleChannelIdList.remove(channelId);
            // remove channel listener
            channelMap.remove(channelId);
            return channelMap.size();
        }
    }

    /**
     * State of one bind or verify in progress, held in authDevices until authListener consumes it.
     * isRandBleAddr and pairMode stay -1 unless the verify carried connect info.
     */
    private static class AuthDeviceInfo {

        private final String deviceId;

        private final String deviceName;

        private final String deviceMac;

        private final int connectType;

        private final VerifyCallback callback;

        private String productId;

        private int isRandBleAddr = -1;

        private int pairMode = -1;

        public AuthDeviceInfo(String deviceId, String deviceName, String deviceMac,
                       int connectType, VerifyCallback callback) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.deviceMac = deviceMac;
            this.connectType = connectType;
            this.callback = callback;
        }

        public VerifyCallback getCallback() {
            return callback;
        }

        public int getConnectType() {
            return connectType;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceMac() {
            return deviceMac;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public int getIsRandBleAddr() {
            return isRandBleAddr;
        }

        public int getPairMode() {
            return pairMode;
        }

        public String getProductId() {
            return productId;
        }

        public void setIsRandBleAddr(int isRandBleAddr) {
            this.isRandBleAddr = isRandBleAddr;
        }

        public void setPairMode(int pairMode) {
            this.pairMode = pairMode;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }
    }

    /**
     * Shared link listener that init hands to BtMbbManager and BtMLinkManager and that
     * onBluetoothOff also calls; it handles link drops and incoming data.
     */
    private class ConnectionListener implements IConnectionListener, IConnectonListenerExBle {

        /**
         * onConnectionDisabled
         *
         * @param conn IConnection
         */
        @Override
        public void onConnectionDisabled(IConnection conn) {
            LogUtil.i(TAG, new String[]{"onConnectionDisabled: Enter!"});
            // A connection without a peer id cannot be matched to a device, so nothing is cleaned
            // up.
            if (conn == null || conn.getPeerDeviceID() == null) {
                LogUtil.e(TAG, "onConnectionDisabled: invalid param.");
                return;
            }

            // First closes whichever unshared channel onConnectionDisableImpl finds. The steps below
            // apply only to the two BLE connection classes and only when a verify listener is set.
            onConnectionDisableImpl(conn.getPeerDeviceID());

            if (SheerChannelManager.this.btDeviceVerifyListener == null) {
                return;
            }
            if (conn instanceof BleMLinkConnection) {
                ((BleMLinkConnection) conn).getConnectionInfo();
            } else if (conn instanceof BleTransparentConnection) {
                ((BleTransparentConnection) conn).getConnectionInfo();
            } else {
                LogUtil.i(TAG, new String[]{"onConnectionDisabled: not BleMLinkConnection"});
                return;
            }
            String peerDeviceId =  conn.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "onConnectionDisabled: no existed device id.");
                return;
            }
            // The disconnect is reported with netType 10 before the channels are closed.
            SheerChannelManager.this.btDeviceVerifyListener
                    .onDeviceDisconnected(peerDeviceId, 10);
            // A drop for a device that is not in connectedDevices stops here, after the disconnect
            // report.
            ConnectDeviceInfo connectDeviceInfo = connectedDevices.get(peerDeviceId);
            if (connectDeviceInfo == null) {
                LogUtil.e(TAG, "onConnectionDisabled: no existed connection!");
                return;
            }
            List<Long> MLinkBleChannelIdList;
            // The list is copied under sessionLock, so a channel that openChannel adds at the same
            // moment cannot disturb the loops below.
            synchronized (sessionLock) {
                MLinkBleChannelIdList = connectDeviceInfo.getMLinkBleChannelIdList();
                if (MLinkBleChannelIdList != null) {
                    MLinkBleChannelIdList = new ArrayList<>(MLinkBleChannelIdList);
                }
            }
            if (MLinkBleChannelIdList == null || MLinkBleChannelIdList.isEmpty()) {
                LogUtil.e(TAG, "MLinkBleChannelIdList null");
                return;
            }
            try {
                // The try wraps the loop, so a RemoteException from one listener leaves the later
                // channels untold; the loop after it still unmaps and frees every id in the copy.
                for (long session : MLinkBleChannelIdList) {
                    LogUtil.i(TAG, new String[]{"onConnectionDisabled channel ID: " + session});
                    connectDeviceInfo.getListener(session).onSheerChannelClosed(session);
                }
            } catch (RemoteException e) {
                LogUtil.e(TAG, "ChannelListener-onConnectionDisabled: failed, " + e.getMessage());
            }
            for (long session : MLinkBleChannelIdList) {
                connectedChannelMaps.remove(session);
                releaseId(session);
            }
            // The device entry goes last, after all its channels have been unmapped.
            connectedDevices.remove(peerDeviceId);
            LogUtil.i(TAG, new String[]{"connectedDevices remove " + peerDeviceId});

        }

        /**
         * onConnectionEnabled
         *
         * @param conn IConnection
         */
        @Override
        public void onConnectionEnabled(IConnection conn) {
            // Link-up is handled by the per-open client listeners, so this only logs.
            LogUtil.w(TAG, "onConnectionEnabled: Enter!");
        }

        /**
         * onDataReceived
         *
         * @param conn IConnection
         * @param data byte[]
         */
        @Override
        public void onDataReceived(IConnection conn, int appid, long channelId, byte[] data) {
            // Single-channel delivery: data goes to the entry's first listener under the entry's
            // own channel id, and the appid and channelId arguments are not consulted.
            LogUtil.d(TAG, "onDataReceived: Enter!");
            if (conn == null) {
                LogUtil.e(TAG, "onDataReceived: null connection!");
                return;
            }
            String peerDeviceId = conn.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "onDataReceived: no existed device id.");
                return;
            }
            // Incoming data for a device not in connectedDevices is dropped.
            ConnectDeviceInfo connection = connectedDevices.get(peerDeviceId);
            if (connection == null) {
                LogUtil.e(TAG, "onDataReceived: no existed connection!");
                return;
            }
            try {
                connection.getListener().onSheerDataReceived(connection.getChannelId(), data);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "onDataReceived: failed, reason = " + e.getMessage());
            }
        }

        @Override
        public void onDataReceived(IConnection conn, int appid, long channelId, MLCharacteristic characteristic,
                                   byte[] data) {
            // Fan-out delivery: the same characteristic and data go to each channel of the device,
            // walking a copy of the id list so channels added meanwhile do not disturb the loop.
            // Ids without a listener are skipped, and a RemoteException stops the remaining
            // deliveries.
            LogUtil.d(TAG, "onDataReceivedExBle: Enter!");
            if (conn == null) {
                LogUtil.e(TAG, "onDataReceived: null connection!");
                return;
            }
            String peerDeviceId = conn.getPeerDeviceID();
            if (peerDeviceId == null) {
                LogUtil.e(TAG, "onDataReceived: no existed device id.");
                return;
            }
            ConnectDeviceInfo connection = connectedDevices.get(peerDeviceId);
            if (connection == null) {
                LogUtil.e(TAG, "onDataReceived: no existed connection!");
                return;
            }
            List<Long> MLinkBleChannelIdList = connection.getMLinkBleChannelIdList();
            if (MLinkBleChannelIdList == null || MLinkBleChannelIdList.isEmpty()) {
                LogUtil.e(TAG, "MLinkBleChannelIdList null");
                return;
            }
            List<Long> copyMLinkBleChannelIdList = new ArrayList<>(MLinkBleChannelIdList);
            try {
                for (long session : copyMLinkBleChannelIdList) {
                    LogUtil.i(TAG, new String[]{"channel ID: " + session});
                    if (connection.getListener(session) != null) {
                        connection.getListener(session).onSheerDataReceivedExMLink(session, characteristic, data);
                    }
                }
            } catch (RemoteException e) {
                LogUtil.e(TAG, "onDataReceived: failed, reason = " + e.getMessage());
            }
        }
    }
}
