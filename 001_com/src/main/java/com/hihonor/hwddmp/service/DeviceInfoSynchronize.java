/*
 * Keeps this device's status in step with its peers over short-lived inner proxy channels.
 * Outgoing info is queued per peer in channelInfoMap. The first queued item opens a channel and
 * arms a 20-second timeout. When that channel opens on the client side, every queued item is
 * framed as a 4-byte little-endian type followed by the payload, sent, and the channel is closed.
 * Incoming frames are split the same way and dispatched by type to the DeviceRepository. Listener
 * callbacks and broadcasts run on one HandlerThread, and channelInfoMap is also locked because
 * sendDirectDeviceInfo queues from the caller's thread.
 */
package com.hihonor.hwddmp.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.hwddmp.deviceinfo.Address;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.servicebus.StubMessage;
import com.hihonor.hwddmp.servicebus.proxychannel.IInnerChannelListener;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelManager;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class DeviceInfoSynchronize {

    /**
     * Info type codes travel as the first four bytes of each frame; INFO_TYPE_COUNT is one past
     * the highest code, 6, and is the bound used by isMsgTypeValid.
     */
    public static final int INFO_TYPE_BATTERY_INFO = 3;
    public static final int INFO_TYPE_CAPABILITY = 0;
    public static final int INFO_TYPE_CONNECTION_INFO = 1;
    public static final int INFO_TYPE_COUNT = 7;
    public static final int INFO_TYPE_DEVICE_NAME = 2;
    public static final int INFO_TYPE_OFFLINE = 5;
    public static final int INFO_TYPE_P2P_INFO = 6;
    public static final int INFO_TYPE_SCREEN_STATUS = 4;
    /**
     * openInnerChannel and sendMessage both report failure with this value.
     */
    private static final int INVALID_RET = -1;
    /**
     * Width of the little-endian int type header that precedes every payload.
     */
    private static final int MSG_HEAD_LEN = 4;
    private static final String TAG = "DeviceInfoSynchronize";
    /**
     * Built once at class load from the company name; the same string is passed to
     * registerInnerChannelListener and to openInnerChannel.
     */
    private static final String CHANNEL_NAME =
            "com." + CommonUtils.getCompanyName() + ".hwddmp.service.DeviceInfoSynchronize";
    /**
     * How long a queued peer may wait for its channel to open before the channel is closed and its
     * queue dropped.
     */
    private final int TIMEOUT_MS = 20 * 1000; // 超时时间：20s
    /**
     * Created by initHandler only when absent or dead; freeHandler quits it and sets the field
     * back to null.
     */
    private HandlerThread sendThread = null;
    /**
     * Keyed by device ID, so there is at most one pending channel and message queue per peer;
     * every read and write holds a lock on this map.
     */
    private final HashMap<String, ChannelInfo> channelInfoMap = new HashMap<>();
    private DeviceInfoSyncHandler handler;
    private DeviceRepository deviceRepo;
    /**
     * Apart from early argument checks, each callback posts its work to handler, so map updates
     * and sends run on sendThread rather than on the channel layer's thread.
     */
    private IInnerChannelListener deviceChangeListener = new IInnerChannelListener() {
        @Override
        public void onChannelClosed(final long channelId, final String deviceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, new String[]{TextBuilders.appendFrontHalf(deviceId, new StringBuilder("onChannelClosed, channelId: ").append(channelId).append(", deviceId:"))});
                    synchronized (channelInfoMap) {
                        ChannelInfo channelInfo = channelInfoMap.get(deviceId);
                        if (channelInfo == null) {
                            LogUtil.i(TAG, new String[]{("onChannelClosed channel info null, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId)});
                            return;
                        }
                        // A different ID means the entry belongs to a newer channel for the same
                        // device, so a late close for the old channel must not drop that entry or
                        // its queue.
                        if (channelInfo.getChannelId() != channelId) {
                            LogUtil.i(TAG, new String[]{"onChannelClosed find new channel, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", old channelId: " + channelId + ", new channelId: " + channelInfo.getChannelId()});
                            return;
                        }
                        // Removing the entry and cancelling its timeout lets the next send open a
                        // fresh channel.
                        channelInfoMap.remove(deviceId);
                        handler.removeCallbacks(channelInfo.getTimeoutRunnable());
                        LogUtil.i(TAG, new String[]{"close channel, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId});
                    }
                }
            });
        }

        @Override
        public void onChannelOpened(final long channelId, final String deviceId, final boolean isServer) {
            LogUtil.i(TAG, new String[]{"onChannelOpened, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId + ", isServer: " + isServer});
            // Only the side that called openInnerChannel holds queued messages, so a server-side
            // open has nothing to flush.
            if (isServer) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {

                    synchronized (channelInfoMap) {
                        ChannelInfo channelInfo = channelInfoMap.get(deviceId);
                        if (channelInfo == null) {
                            LogUtil.i(TAG, new String[]{"onChannelOpened channel info null, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId + ", isServer: " + isServer});
                            return;
                        }
                        if (channelInfo.getChannelId() != channelId) {
                            LogUtil.i(TAG, new String[]{"onChannelOpened find new channel, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", old channelId: " + channelId + ", new channelId: " + channelInfo.getChannelId()});
                            return;
                        }

                        // Messages go out in the order they were queued, including any added
                        // before this runnable acquired the lock.
                        for (ChannelInfo.DeviceInfoMsg deviceInfoMsg : channelInfo.getMsgList()) {
                            sendMsg(channelId, deviceId, deviceInfoMsg.msg, deviceInfoMsg.type);
                            LogUtil.i(TAG, new String[]{"send msg, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId + ", type: " + deviceInfoMsg.type + ", time:" + deviceInfoMsg.timeStamp});
                        }
                        int ret = ProxyChannelManager.getInstance().closeChannel(channelId);
                        LogUtil.i(TAG, new String[]{"send finish, close channel, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId + ", ret: " + ret});
                        // The channel serves a single flush; removing the entry makes a later send
                        // open a new channel, and cancelling the timeout stops it from later
                        // closing or removing anything.
                        channelInfoMap.remove(deviceId);
                        handler.removeCallbacks(channelInfo.getTimeoutRunnable());
                    }
                }
            });
        }

        @Override
        public void onMessageReceived(final long channelId, final String deviceId, final byte[] message) {
            // Checked before posting so the posted runnable can read message.length directly.
            if (message == null) {
                LogUtil.e(TAG, "onMessageReceived message null");
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, new String[]{TextBuilders.appendFrontHalf(deviceId, new StringBuilder("onMessageReceived, channelId id: ").append(channelId).append(", msglen: ").append(message.length).append(", id: "))});
                    // A frame needs the 4-byte header plus at least one payload byte, so a message
                    // of exactly four bytes is rejected too.
                    if (message.length <= MSG_HEAD_LEN) {
                        LogUtil.e(TAG, "onMessageReceived error message, len: " + message.length);
                        return;
                    }
                    if (TextUtils.isEmpty(deviceId)) {
                        LogUtil.e(TAG, "onMessageReceived can not find device, channelId id: " + channelId + ", msglen: " + message.length);
                        return;
                    }
                    // A peer missing from the repository has nowhere to store the update, so its
                    // channel is closed instead.
                    DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
                    if (deviceInfo == null) {
                        ProxyChannelManager.getInstance().closeChannel(channelId);
                        LogUtil.i(TAG, new String[]{("onMessageReceived deviceInfo null, closeChannel, device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId)});
                    } else {
                        setDeviceInfo(channelId, deviceId, deviceInfo, message);
                    }
                }
            });
        }
    };
    private DeviceInfo localDeviceInfo;
    /**
     * Returns the encoded local info for a type; INFO_TYPE_OFFLINE and unknown codes give null, so
     * an offline notice is only sent when an explicit payload comes through sendDirectDeviceInfo.
     */
    private byte[] getMsg(int type) {
        switch (type) {
            case INFO_TYPE_CAPABILITY:
                return this.localDeviceInfo.getConnCapMsg();
            case INFO_TYPE_CONNECTION_INFO:
                return this.localDeviceInfo.getConnInfoMsg();
            case INFO_TYPE_DEVICE_NAME:
                return this.localDeviceInfo.getDeviceNameMsg();
            case INFO_TYPE_BATTERY_INFO:
                return this.localDeviceInfo.getBatteryInfoMsg();
            case INFO_TYPE_SCREEN_STATUS:
                return this.localDeviceInfo.getScreenStatusMsg();
            case INFO_TYPE_P2P_INFO:
                return this.localDeviceInfo.getP2pInfoMsg();
            default:
                return null;
        }
    }

    /**
     * Starts the sending thread at once; registerInfoChangeListener must still be called to
     * register deviceChangeListener.
     */
    DeviceInfoSynchronize(DeviceRepository repo, DeviceInfo deviceInfo) {
        this.deviceRepo = repo;
        this.localDeviceInfo = deviceInfo;
        initHandler();
    }

    /**
     * Quitting the looper discards runnables still queued on handler, including pending timeouts;
     * the handler field itself is kept.
     */
    void freeHandler() {
        if (sendThread != null) {
            sendThread.quit();
            sendThread = null;
            LogUtil.i(TAG, new String[]{"quit thread, thread: " + sendThread + ", handler: " + handler});
        } else {
            LogUtil.e(TAG, "free thread null, thread: " + sendThread + ", handler: " + handler);
        }
    }

    /**
     * Callers can post info type codes as Message.what; DeviceInfoSyncHandler turns each valid
     * code into a broadcast.
     */
    Handler getHandler() {
        return handler;
    }

    private void initHandler() {
        // A live thread is reused; handler is rebound to this instance in either case.
        if (sendThread == null || !sendThread.isAlive()) {
            sendThread = new HandlerThread(TAG);
            sendThread.start();
            handler = new DeviceInfoSyncHandler(sendThread.getLooper());
        }
        handler.setDeviceInfoSync(this);
    }

    /**
     * Only bits 0, 2, 3, 4 and 5 are compared, so a change confined to other bits is not reported.
     * Example: old {0,1} and new {0} give false; old {0} and new {0,3} give true.
     */
    private boolean isDeviceCapabilityChanged(BitSet oldCap, BitSet newCap) {
        return oldCap.get(0) != newCap.get(0)
                || oldCap.get(3) != newCap.get(3)
                || oldCap.get(2) != newCap.get(2)
                || oldCap.get(4) != newCap.get(4)
                || oldCap.get(5) != newCap.get(5);
    }

    /**
     * The registration return code is only logged.
     */
    void registerInfoChangeListener() {
        LogUtil.i(TAG, new String[]{TextBuilders.concatInt("registerInfoChangeListener: ", ProxyChannelManager.getInstance().registerInnerChannelListener(CHANNEL_NAME, this.deviceChangeListener))});
    }

    /**
     * Broadcast form: checks the type on the handler thread, then queues the local message for
     * every ID from getAllDevicesIDByIdType(2) through the per-device method, with no explicit
     * payload.
     */
    private void sendDeviceInfo(int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, new String[]{"sendDeviceInfo for type: " + type});
                if (!isMsgTypeValid(type)) {
                    LogUtil.e(TAG, "sendDeviceInfo err type: " + type);
                    return;
                }
                for (String id : deviceRepo.getAllDevicesIDByIdType(2)) {
                    sendDeviceInfo(id, type, null);
                }
            }
        });
    }

    /**
     * Queues one message for a peer, opening its channel if none is pending; a peer missing from
     * the repository or an empty message is skipped with only a log line.
     */
    private void sendDeviceInfo(final String deviceId, final int type, final byte[] msg) {
        DeviceInfo curDeviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
        String deviceIdStrPrint = DeviceInfoUtils.toFrontHalfStrForPrint(deviceId);
        LogUtil.i(TAG, new String[]{ExceptionFormatter.formatFields("sendDeviceInfo , device id: ", deviceIdStrPrint, ", type: ", type)});
        if (curDeviceInfo == null) {
            LogUtil.e(TAG, TextBuilders.concatString("sendDeviceInfo get device info null, device id: ", deviceIdStrPrint));
            return;
        }
        DeviceInfo latestDeviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
        if (latestDeviceInfo == null) {
            LogUtil.i(TAG, new String[]{TextBuilders.concatString("sendDeviceInfo deviceInfo null, device id: ", deviceIdStrPrint)});
            return;
        }
        // The explicit msg is used only for INFO_TYPE_OFFLINE and is ignored for any other type.
        // Example: type 5 with a 4-byte msg sends that msg; type 5 with null gets getMsg(5), which
        // is null, and returns.
        byte[] sendMsg = (msg == null || type != INFO_TYPE_OFFLINE) ? getMsg(type) : msg;
        if (sendMsg == null || sendMsg.length == 0) {
            LogUtil.i(TAG, new String[]{ExceptionFormatter.formatFields("sendDeviceInfo getMsg err, device id: ", deviceIdStrPrint, ", type: ", type)});
            return;
        }
        synchronized (channelInfoMap) {
            ChannelInfo channelInfo = channelInfoMap.get(deviceId);
            // No entry means no channel is pending, so one is opened; otherwise the message joins
            // the existing queue and goes out when that channel opens.
            if (channelInfo == null) {
                final long channelId = ProxyChannelManager.getInstance().openInnerChannel(CHANNEL_NAME, deviceId);
                if (channelId == INVALID_RET) {
                    LogUtil.e(TAG, "openInnerChannel fail, device id: " + deviceIdStrPrint);
                    return;
                }
                LogUtil.i(TAG, new String[]{"sendDeviceInfo to open channel, device id: " + deviceIdStrPrint + ", type: " + type + ", channelId: " + channelId});
                channelInfo = new ChannelInfo();
                channelInfo.setChannelId(channelId);
                // If the channel has not opened within TIMEOUT_MS, it is closed and its queued
                // messages dropped; onChannelOpened and onChannelClosed cancel this when they
                // remove the entry.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        int ret = ProxyChannelManager.getInstance().closeChannel(channelId);
                        LogUtil.e(TAG, "openInnerChannel timeout, device id: " + deviceIdStrPrint + ", channelId: " + channelId + ", ret: " + ret);
                        synchronized (channelInfoMap) {
                            channelInfoMap.remove(deviceId);
                        }
                    }
                };
                channelInfo.setTimeoutRunnable(runnable);
                // Stored while the lock is held, so an onChannelOpened runnable racing this call
                // waits, then finds the entry with this message already queued.
                channelInfoMap.put(deviceId, channelInfo);
                handler.postDelayed(runnable, (long) TIMEOUT_MS);
            }
            // The nanoTime stamp is only logged when the message is sent.
            long curTime = System.nanoTime();
            channelInfo.addMsg(type, sendMsg, curTime);
            LogUtil.i(TAG, new String[]{"sendDeviceInfo add msg, device id: " + deviceIdStrPrint + ", type: " + type + ", time: " + curTime + ", channelId: " + channelInfo.getChannelId()});
        }
    }

    /**
     * resultCode is used as the info type, and the payload is built from type and errorCode, so
     * the payload reaches the peer only when resultCode equals INFO_TYPE_OFFLINE.
     */
    protected void sendDirectDeviceInfo(String deviceId, int type, int resultCode, long errorCode) {
        LogUtil.i(TAG, new String[]{"disconnectByInforming: deviceId: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", linkType: " + type + ", type: " + resultCode + ", connectionCode: " + errorCode});
        sendDeviceInfo(deviceId, resultCode, DeviceInfo.getNetworkingTypeAndOfflineCodeMsg(type, errorCode));
    }

    /**
     * Frames the payload behind a 4-byte little-endian type. Example: type 2 with a 3-byte payload
     * gives 7 bytes beginning 02 00 00 00. A failure is only logged, and the caller still closes
     * the channel after its loop.
     */
    private void sendMsg(long channelId, String deviceId, byte[] deviceMsg, int type) {
        ByteBuffer buf = ByteBuffer.allocate(deviceMsg.length + MSG_HEAD_LEN);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(type);
        buf.put(deviceMsg);
        byte[] sendMsg = buf.array();
        StubMessage stubMessage = new StubMessage();
        stubMessage.setBuf(sendMsg);
        stubMessage.setOffset(0);
        stubMessage.setLength(sendMsg.length);
        if (ProxyChannelManager.getInstance().sendMessage(channelId, stubMessage, 1) == INVALID_RET) {
            LogUtil.e(TAG, TextBuilders.newBuilderIntString("sendMessage fail, type: ", type, ", device id: ").append(DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)).append(", channelId: ").append(channelId).toString());
        } else {
            LogUtil.i(TAG, new String[]{TextBuilders.newBuilderIntString("sendMessage succ, type: ", type, ", device id: ").append(DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)).append(", channelId: ").append(channelId).toString()});
        }
    }

    /**
     * The message is stored first; the MAC is then copied, lowercased, into the p2p field only
     * when capability 3 is set and address 3 exists with a non-empty MAC.
     */
    private void setDeviceConnInfo(DeviceInfo deviceInfo, byte[] msg) {
        deviceInfo.setConnInfoMsg(msg);
        Address p2p;
        if (deviceInfo.getCapability(3) && (p2p = deviceInfo.getAddressInfo(3)) != null) {
            String p2pMac = p2p.getMac();
            if (p2pMac != null && !"".equals(p2pMac)) {
                p2pMac = p2pMac.toLowerCase();
                LogUtil.i(TAG, new String[]{CommonHelpers.appendSecureMac(p2pMac, new StringBuilder("setDeviceConnInfo:set p2pMac in p2pInfo to "))});
                deviceInfo.setP2pMac(p2pMac);
            }
        }
    }

    private void setDeviceInfo(long channelId, String deviceId, DeviceInfo deviceInfo, byte[] message) {
        // The wrap limits buf to the first four bytes for the type, and the payload is a separate
        // copy of the rest. Example: a 10-byte message gives a 6-byte payload.
        ByteBuffer buf = ByteBuffer.wrap(message, 0, MSG_HEAD_LEN);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        byte[] payload = Arrays.copyOfRange(message, MSG_HEAD_LEN, message.length);
        int type = buf.getInt();
        LogUtil.i(TAG, new String[]{"onMessageReceived, type: " + type + ", channelId: " + channelId + ", msglen: " + message.length});
        switch (type) {
            case INFO_TYPE_CAPABILITY:
                // Capability is read before and after applying the payload; only a change in the
                // compared bits posts postDeviceInfoChanged with code 2.
                BitSet oldCap = deviceInfo.getCapability();
                deviceInfo.setConnCapMsg(payload);
                BitSet newCap = deviceInfo.getCapability();
                if (isDeviceCapabilityChanged(oldCap, newCap)) {
                    LogUtil.i(TAG, new String[]{"setDeviceInfo, oldCap: " + oldCap + ", newCap: " + newCap});
                    this.deviceRepo.postDeviceInfoChanged(deviceId, 2);
                    return;
                }
                return;
            case INFO_TYPE_CONNECTION_INFO:
                setDeviceConnInfo(deviceInfo, payload);
                return;
            case INFO_TYPE_DEVICE_NAME:
                this.deviceRepo.setDeviceName(deviceId, deviceInfo.getDeviceName(payload));
                return;
            case INFO_TYPE_BATTERY_INFO:
                this.deviceRepo.setBatteryInfo(deviceId, deviceInfo.getBatteryLevel(payload), deviceInfo.getIsCharging(payload));
                return;
            case INFO_TYPE_SCREEN_STATUS:
                this.deviceRepo.setDeviceScreenOn(deviceId, deviceInfo.getIsScreenOn(payload));
                return;
            case INFO_TYPE_OFFLINE:
                // Decoded as two shorts and passed in order to disconnectByInforming; any other
                // count drops the message without a log line.
                List<Short> errorCodeInfo = DeviceInfo.getNetworkingTypeAndOfflineCode(payload);
                if (errorCodeInfo.size() != 2) {
                    return;
                }
                this.deviceRepo.disconnectByInforming(deviceId, errorCodeInfo.get(0).shortValue(), errorCodeInfo.get(1).shortValue());
                return;
            case INFO_TYPE_P2P_INFO:
                this.deviceRepo.setP2pInfo(deviceId, payload);
                return;
            // Unknown types are only logged; the channel is left as it is.
            default:
                LogUtil.i(TAG, new String[]{TextBuilders.newBuilderLongString("err type, channelId: ", channelId, ", len: ").append(message.length).append(", type: ").append(type).toString()});
                return;
        }
    }

    /**
     * Only the upper bound is checked, so a negative code passes; getMsg returns null for it and
     * the send stops there.
     */
    private boolean isMsgTypeValid(int type) {
        if (type < INFO_TYPE_COUNT) {
            return true;
        }
        return false;
    }

    /**
     * Pending state for one peer: its channel ID, queued messages in arrival order, and the
     * timeout runnable to cancel once the entry is removed.
     */
    private class ChannelInfo {
        private long channelId;
        private List<DeviceInfoMsg> msgList;
        private Runnable timeoutRunnable;

        private class DeviceInfoMsg {
            byte[] msg;
            int type;
            long timeStamp;

            DeviceInfoMsg(int type, byte[] msg, long timeStamp) {
                this.type = type;
                this.msg = msg;
                this.timeStamp = timeStamp;
            }
        }

        /**
         * channelId stays 0 until sendDeviceInfo sets the opened channel's ID.
         */
        ChannelInfo() {
            this.channelId = 0L;
            this.msgList = new ArrayList<>();
        }

        void addMsg(int type, byte[] msg, long timeStamp) {
            this.msgList.add(new DeviceInfoMsg(type, msg, timeStamp));
        }

        void clearMsg() {
            this.msgList.clear();
        }

        long getChannelId() {
            return this.channelId;
        }

        /**
         * Returns the live list, so it is read under the channelInfoMap lock.
         */
        List<DeviceInfoMsg> getMsgList() {
            return this.msgList;
        }

        Runnable getTimeoutRunnable() {
            return this.timeoutRunnable;
        }

        void setChannelId(long channelId) {
            this.channelId = channelId;
        }

        void setTimeoutRunnable(Runnable timeoutRunnable) {
            this.timeoutRunnable = timeoutRunnable;
        }
    }

    /**
     * Bound to sendThread's looper, so everything it runs, posted runnables included, executes on
     * that thread one at a time.
     */
    private class DeviceInfoSyncHandler extends Handler {
        private DeviceInfoSynchronize deviceInfoSync;

        DeviceInfoSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (deviceInfoSync == null) {
                LogUtil.e(TAG, "handleMessage: deviceInfoSync is null");
            } else if (isMsgTypeValid(msg.what)) {
                LogUtil.i(TAG, new String[]{"handleMessage: send info type: " + msg.what});
                deviceInfoSync.sendDeviceInfo(msg.what);
            } else {
                LogUtil.e(TAG, "handleMessage: err type: " + msg.what);
            }
        }

        void setDeviceInfoSync(DeviceInfoSynchronize deviceInfoSync) {
            this.deviceInfoSync = deviceInfoSync;
        }
    }
}
