/*
 * Allocates IDs for virtual control channels from a 2048-slot bitmap, passes them to VManager, and
 * reports successful sessions to the listener registered for the local bus name. openVChannel
 * takes a slot, installs the shared vChannelListener on VManager and asks it to connect. VManager
 * later calls OnSessionSuccess with the channel JSON and ID, or OnSessionFailed, which returns the
 * slot to the bitmap. The bitmap and last-used slot are guarded by channelIdLock, and the
 * allocator works like the one in ThirdDevChannelManager with a different base.
 */
package com.hihonor.hwddmp.servicebus.vchannel;

import android.os.RemoteException;

import com.hihonor.hwddmp.connection.vconnection.VManager;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.StubChannel;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * vchannel管理类
 *
 */
public class VChannelManager {
    private static final String TAG = "VChannelManager";

    private static final int MAX_PLACEHOLDER_LEN = 32;

    /**
     * Offset added to a slot index, giving IDs 0x800000000 to 0x8000007FF, apart from the range
     * used by ThirdDevChannelManager.
     */
    private static final long CONTROL_CHANNEL_ID_BASE = 0x800000000L;

    private static volatile VChannelManager manager;

    private final Object channelIdLock = new Object();

    /**
     * Last slot handed out, -1 before the first allocation.
     */
    private int currentId = -1;

    /**
     * 32 words of 64 bits; slot i is bit i % 64 of word i / 64, set while the ID is in use.
     */
    private final long[] placeholders = new long[MAX_PLACEHOLDER_LEN];

    /**
     * One shared instance, set on VManager at every openVChannel call.
     */
    private final VChannelListener vChannelListener = new VChannelListener() {
        @Override
        public void OnSessionSuccess(String proxyBusName, long channelId) {
            JSONObject info = null;
            String stubBusName = "";
            try {
                // The first argument is parsed as the JSON describing the channel; it must carry
                // myBusName, deviceId, peerBusName and groupId, or the method returns without
                // notifying anyone.
                info = new JSONObject(proxyBusName);
                stubBusName = info.getString("myBusName");
            } catch (JSONException e) {
                LogUtil.e(
                        TAG,
                        ExceptionFormatter.format(e, new StringBuilder("getStubInfo:")));
                return;
            }
            IChannelListener cl =
                    ChannelListenerManager.getInstance()
                            .getChannelListener(stubBusName);
            if (cl == null) {
                LogUtil.e(TAG, TextBuilders.concatString(
                        "openProxyChannel: no listener for ", stubBusName));
                return;
            }
            JSONObject channelInfoTmp = new JSONObject();
            try {
                channelInfoTmp.put("PEER_DEVICE_ID", info.getString("deviceId"));
                String nearby = "nearby";
                channelInfoTmp.put(
                        "PEER_PKG_NAME", nearby);
                channelInfoTmp.put(
                        "PEER_BUS_NAME", info.getString(
                                "peerBusName"));
                channelInfoTmp.put("PEER_UID", 0);
                channelInfoTmp.put("PEER_PID", 0);
                channelInfoTmp.putOpt("PEER_CERT", "nearby");
                channelInfoTmp.put("MY_BUS_NAME", stubBusName);
                channelInfoTmp.put("GROUP_ID", info.getString("groupId"));
                channelInfoTmp.put("BUS_VERSION", 0);
                // Route type 10 for these channels, against 9 in ThirdDevChannelManager.
                channelInfoTmp.put("ROUTE_TYPE", 10);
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
                cl.onProxyChannelOpened(channelId, aidlChannelInfo);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "listener onProxyChannelOpened fail");
            }
        }

        @Override
        public void OnSessionFailed(String params, long vChannelHandle) {
            // Only values at or above the base are freed, so -1 or handles from lower ranges never
            // reach releaseId. Within this class, a failed session is the only path that returns
            // an ID to the bitmap.
            if (vChannelHandle >= CONTROL_CHANNEL_ID_BASE) {
                releaseId(vChannelHandle);
            }
        }
    };

    /**
     * Next-fit: scans from the slot after currentId to 2047, then wraps to 0 up to but not
     * including currentId. Example: after slots 0 and 1 are taken and slot 0 is freed, the next
     * call returns 2, not 0. Returns base plus slot, or -1 when no slot is free.
     */
    private long generateId() {
        synchronized (channelIdLock) {
            int remainId = getIdInRegion(currentId + 1, placeholders.length * Long.SIZE);
            if (remainId != -1) {
                currentId = remainId;
                return CONTROL_CHANNEL_ID_BASE + currentId;
            }

            remainId = getIdInRegion(0, currentId);
            if (remainId != -1) {
                currentId = remainId;
                return CONTROL_CHANNEL_ID_BASE + currentId;
            }
        }
        return -1;
    }

    /**
     * Sets and returns the first clear slot in [start, end), or -1 when none is clear; callers
     * hold channelIdLock.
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
     * 单例模式。
     *
     * @return VChannelManager
     */
    public static VChannelManager getInstance() {
        if (manager == null) {
            synchronized (VChannelManager.class) {
                if (manager == null) {
                    manager = new VChannelManager();
                }
            }
        }
        return manager;
    }

    private void releaseId(long channelId) {
        synchronized (channelIdLock) {
            // Example: handle 0x800000041 gives slot 65, so bit 1 of word 1 is cleared.
            long id = channelId - CONTROL_CHANNEL_ID_BASE;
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
     * 建立vchannel.
     *
     * @param deviceId 设备名称
     * @return channelId 通道id
     */
    public long openVChannel(String deviceId) {
        LogUtil.e(TAG, "open vchannel for control device");
        // The ID is taken before the connection is requested, so VManager can hand it back in its
        // callbacks.
        long id = generateId();
        VManager vManager = VManager.getInstance();
        vManager.setVChannelListener(vChannelListener);
        vManager.openConnection(deviceId, id);
        return id;
    }
}
