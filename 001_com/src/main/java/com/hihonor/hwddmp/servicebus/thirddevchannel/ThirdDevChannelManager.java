/*
 * Hands out channel IDs for proxy channels to third-party devices and reports each opened channel
 * to the listener registered for the local bus name. openMqttThirdDevChannel reads deviceId and
 * myBusName from a JSON string, takes a free slot from a 2048-bit bitmap, records the ID under the
 * device and asks ThirdDevManager to connect. About 200 ms later a background thread calls
 * sessionOpened with the same JSON and ID. The bitmap, the last-used slot and the per-device lists
 * are shared state guarded by idLock, and IDs go back to the bitmap through releaseDeviceIds.
 */
package com.hihonor.hwddmp.servicebus.thirddevchannel;

import android.os.RemoteException;

import com.hihonor.hwddmp.connection.mqtt.thirddev.ThirdDevManager;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.StubChannel;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ExceptionFormatter;

/**
 * 三方设备代理通道管理
 *
 */
public class ThirdDevChannelManager {
    private static final String TAG = "ThirdDevChannelManager";

    /**
     * Offset added to a bitmap slot index, so IDs run from 0x700000000 to 0x7000007FF; releaseId
     * subtracts it again to find the bit.
     */
    private static final long PROXY_CHANNEL_ID_BASE = 0x700000000L;

    /**
     * Delay in milliseconds before the background thread in openMqttThirdDevChannel reports the
     * channel as opened.
     */
    private static final int SESSION_OPENED_TIME_INTERVAL = 200;

    /**
     * Number of 64-bit words in the bitmap, giving 32 × 64 = 2048 slots.
     */
    private static final int MAX_PLACEHOLDER_LEN = 32;

    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile ThirdDevChannelManager manager;

    /**
     * Guards currentId, placeholders and deviceIds.
     */
    private final Object idLock = new Object();

    /**
     * Slot handed out last, -1 before the first allocation; the next search starts just after it.
     */
    private int currentId = -1;

    /**
     * Bitmap of taken slots: slot i lives in word i / 64 at bit i % 64, and a set bit means the ID
     * is in use.
     */
    private final long[] placeholders = new long[MAX_PLACEHOLDER_LEN];

    /**
     * Channel IDs taken per peer device, guarded by idLock. They are freed together when the
     * device's connection closes, which is once every channel opened to it has been closed.
     */
    private final Map<String, List<Long>> deviceIds = new HashMap<>();

    /**
     * Next-fit search: first scans from the slot after currentId to the end, then wraps to scan
     * from 0 up to but not including currentId. On the first call currentId is -1, so the first
     * pass covers 0 to 2047 and the wrap range 0 to -1 is empty. With currentId 2047 the first
     * pass is empty and the second returns the lowest free slot. Returns base plus slot, or -1
     * when no slot is free.
     */
    private long generateId() {
        synchronized (idLock) {
            int remainId = getIdInRegion(currentId + 1, placeholders.length * Long.SIZE);
            if (remainId != -1) {
                currentId = remainId;
                return PROXY_CHANNEL_ID_BASE + currentId;
            }

            remainId = getIdInRegion(0, currentId);
            if (remainId != -1) {
                currentId = remainId;
                return PROXY_CHANNEL_ID_BASE + currentId;
            }
        }
        return -1;
    }

    /**
     * Scans slots in [start, end), sets the bit of the first clear one and returns its index, or
     * -1 if all are taken. Callers hold idLock, since it both reads and writes the bitmap.
     * Example: slot 70 is word 1, bit 6.
     */
    private int getIdInRegion(int leftClosedStartPos, int rightOpenEndPos) {
        for (int i = leftClosedStartPos; i < rightOpenEndPos; i++) {
            int placeHolderIndex = i / Long.SIZE;
            int indexInAPlaceHolder = i % Long.SIZE;
            if ((placeholders[placeHolderIndex] & (1L << indexInAPlaceHolder)) == 0) {
                placeholders[placeHolderIndex] =
                        placeholders[placeHolderIndex] | (1L << indexInAPlaceHolder);
                return i;
            }
        }
        return -1;
    }

    /**
     * 单例获取
     *
     * @return 返回ThirdDevChannelManager唯一对象
     */
    public static ThirdDevChannelManager getInstance() {
        if (manager == null) {
            synchronized (ThirdDevChannelManager.class) {
                if (manager == null) {
                    manager = new ThirdDevChannelManager();
                }
            }
        }
        return manager;
    }

    /**
     * 释放ID
     *
     * @param channelId 通道ID
     */
    private void releaseId(long channelId) {
        synchronized (idLock) {
            // Example: channel 0x700000046 gives slot 70, so bit 6 of word 1 is cleared. Only the
            // upper bound is checked here; slots above 2047 are logged and left alone.
            long id = channelId - PROXY_CHANNEL_ID_BASE;
            int placeHolderIndex = (int) (id / Long.SIZE);
            int indexInAPlaceHolder = (int) (id % Long.SIZE);
            if (placeHolderIndex >= placeholders.length) {
                LogUtil.e(TAG, "invalid channel ID: " + channelId);
                return;
            }
            placeholders[placeHolderIndex] =
                    placeholders[placeHolderIndex] & ~(1L << indexInAPlaceHolder);
        }
    }

    /**
     * Frees the channel IDs of a peer device whose connection has closed.
     *
     * @param deviceId peer device id
     */
    public void releaseDeviceIds(String deviceId) {
        synchronized (idLock) {
            // Removing the list means a second call for the same device finds null and frees
            // nothing. releaseId takes idLock again, which works because Java monitors are
            // reentrant.
            List<Long> ids = deviceIds.remove(deviceId);
            if (ids != null) {
                for (long id : ids) {
                    releaseId(id);
                }
            }
        }
    }

    /**
     * 打开一个Mqtt连接
     *
     * @param channelProp channel类属性信息
     * @return channelId
     */
    public long openMqttThirdDevChannel(String channelProp) {
        String deviceId = "";
        String stubBusName = "";
        final long id;
        try {
            // getString throws JSONException when deviceId or myBusName is missing, which ends the
            // call with -1 before any ID is taken.
            JSONObject jsonData = new JSONObject(channelProp);
            deviceId = jsonData.getString("deviceId");
            stubBusName = jsonData.getString("myBusName");
            // The ID is allocated before openConnection runs, and no connection is opened when
            // no slot is free.
            id = generateId();
            if (id == -1) {
                LogUtil.e(TAG, "no free channel ID");
                return -1;
            }
            synchronized (idLock) {
                // Recorded under idLock because generateId let go of the lock on return; this list
                // is what releaseDeviceIds later frees.
                deviceIds.computeIfAbsent(deviceId, key -> new ArrayList<>()).add(id);
            }
            ThirdDevManager.getInstance().openConnection(deviceId, stubBusName);
        } catch (JSONException e) {
            String errorInfo = "unpackChannelProp:";
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder(errorInfo)));
            return -1;
        }

        // The ID is returned right away and the listener is told about the channel later on this
        // thread, so the caller holds the ID before onProxyChannelOpened runs. An interrupt during
        // the sleep skips the report.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SESSION_OPENED_TIME_INTERVAL);
                    sessionOpened(channelProp, id);
                } catch (InterruptedException e) {
                }
            }
        }.start();

        return id;
    }

    /**
     * Builds the channel description from the same JSON given to openMqttThirdDevChannel and
     * passes it, as a client-side StubChannel, to the listener registered under myBusName. A
     * missing deviceId, peerBusName or groupId, or no listener, ends it without a callback; the ID
     * stays recorded under the device either way.
     */
    public void sessionOpened(String channelProp, long channelId) {
        JSONObject jsonElement = new JSONObject();
        String stubBusName = "";
        try {
            jsonElement = new JSONObject(channelProp);
            stubBusName = jsonElement.getString("myBusName");
        } catch (JSONException e) {
            LogUtil.e(
                    TAG, ExceptionFormatter.format(e, new StringBuilder("getStubInfo:")));
            return;
        }
        if (stubBusName == null) {
            LogUtil.e(TAG, "sessionOpened can not get busname");
            return;
        }
        IChannelListener cl = ChannelListenerManager.getInstance().getChannelListener(stubBusName);

        if (cl == null) {
            LogUtil.e(TAG, "openProxyChannel: no listener for " + stubBusName);
            return;
        }
        JSONObject channelInfoTmp = new JSONObject();
        try {
            channelInfoTmp.put("PEER_DEVICE_ID", jsonElement.getString("deviceId"));
            String pkgName = "nearby";
            channelInfoTmp.put("PEER_PKG_NAME", pkgName);
            channelInfoTmp.put("PEER_BUS_NAME", jsonElement.getString("peerBusName"));
            channelInfoTmp.put("PEER_UID", 0);
            channelInfoTmp.put("PEER_PID", 0);
            channelInfoTmp.putOpt("PEER_CERT", "nearby");
            channelInfoTmp.put("MY_BUS_NAME", stubBusName);
            channelInfoTmp.put("GROUP_ID", jsonElement.getString("groupId"));
            channelInfoTmp.put("BUS_VERSION", 0);
            // Route type is 9 for these channels, while VChannelManager reports 10 for its own.
            channelInfoTmp.put("ROUTE_TYPE", 9);
            channelInfoTmp.put("HAS_PRIORITY", false);
        } catch (JSONException e) {
            LogUtil.e(
                    TAG,
                    ExceptionFormatter.format(e, new StringBuilder("getStubInfo:")));
            return;
        }

        StubChannel aidlChannelInfo = new StubChannel();
        aidlChannelInfo.setChannelId(channelId);
        aidlChannelInfo.setServerSide(false);
        aidlChannelInfo.setChannelProp(channelInfoTmp.toString());

        try {
            // A RemoteException from the listener is only logged; the ID and connection are left
            // as they are.
            cl.onProxyChannelOpened(channelId, aidlChannelInfo);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "listener onProxyChannelOpened fail");
        }
    }
}
