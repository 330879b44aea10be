/*
 * Hands out channel IDs for Matter device connections and turns a successful Matter session into a
 * client-side proxy channel for a local bus listener. openMatterChannel takes a free ID from a
 * 2048-slot bitmap, registers the shared session listener with MatterConnectionManager and starts
 * the connection. The session outcome arrives later through that listener. On success it builds a
 * StubChannel from the peer's JSON description and hands it to the listener registered for the
 * named bus; on failure it returns the ID to the bitmap.
 */
package com.hihonor.hwddmp.servicebus.matterchannel;

import android.os.RemoteException;

import com.hihonor.hwddmp.connection.matter.MatterConnectionManager;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.StubChannel;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class MatterChannelManager {
    private static final String TAG = "MatterChannelManager";

    /**
     * Number of 64-bit words in the ID bitmap, giving 32 * 64 = 2048 channel slots.
     */
    private static final int MAX_PLACEHOLDER_LEN = 32;

    /**
     * Added to every bitmap index so Matter channel IDs sit in their own numeric range; slot 0
     * becomes 0x900000000 and slot 2047 becomes 0x9000007FF.
     */
    private static final long MATTER_CHANNEL_ID_BASE = 0x900000000L;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile MatterChannelManager manager;

    /**
     * Guards placeholders and currentId; generateId and releaseId hold it for their whole
     * read-modify-write.
     */
    private final Object channelIdLock = new Object();

    /**
     * Index of the most recently issued slot; starting at -1 makes the first search begin at slot
     * 0.
     */
    private int currentId = -1;

    /**
     * One bit per slot, set while the ID is in use; slot i is bit i % 64 of word i / 64.
     */
    private final long[] placeholders = new long[MAX_PLACEHOLDER_LEN];

    /**
     * Round-robin allocation that scans forward from just past the last issued slot to the end,
     * then wraps to the start. With currentId = 2047 the first scan is empty and the second covers
     * 0 to 2046. Returns -1 when no slot is free, otherwise the slot plus MATTER_CHANNEL_ID_BASE.
     */
    private long generateId() {
        synchronized (channelIdLock) {
            int ret = getIdInRegion(currentId + 1, placeholders.length * Long.SIZE);
            if (ret != -1) {
                currentId = ret;
                return ret + MATTER_CHANNEL_ID_BASE;
            }
            // The wrap-around scan ends before currentId, so the last issued slot itself is
            // examined in neither pass.
            ret = getIdInRegion(0, currentId);
            if (ret != -1) {
                currentId = ret;
                return ret + MATTER_CHANNEL_ID_BASE;
            }
            return -1L;
        }
    }

    /**
     * Claims the first clear bit in [start, end) by setting it, and returns its index or -1; for i
     * = 70 it tests word 1, bit 6. It runs only under channelIdLock from generateId, so the test
     * and the set cannot interleave with another thread.
     */
    private int getIdInRegion(int start, int end) {
        int ret = -1;
        for (int i = start; i < end; i++) {
            int low = i / Long.SIZE;
            int high = i % Long.SIZE;
            if ((placeholders[low] & (1L << high)) == 0) {
                placeholders[low] |= 1L << high;
                ret = i;
                break;
            }
        }
        return ret;
    }

    public static MatterChannelManager getInstance() {
        if (null == manager) {
            synchronized (MatterChannelManager.class) {
                if (null == manager) {
                    manager = new MatterChannelManager();
                }
            }
        }
        return manager;
    }

    /**
     * Reverses the base offset to find the slot's bit and clears it; 0x900000046 maps to word 1,
     * bit 6. IDs whose word index lies past the bitmap are logged and ignored, and clearing an
     * already clear bit changes nothing.
     */
    private void releaseId(long id) {
        synchronized (channelIdLock) {
            int low = (int) ((id - MATTER_CHANNEL_ID_BASE) / Long.SIZE);
            int high = (int) ((id - MATTER_CHANNEL_ID_BASE) % Long.SIZE);
            if (low >= placeholders.length) {
                LogUtil.e(TAG, "invalid channel ID: " + id);
                return;
            }
            placeholders[low] &= ~(1L << high);
        }
    }

    /**
     * Returns the allocated ID before the session exists; -1 means the bitmap is full and no
     * connection is attempted.
     */
    public long openMatterChannel(String deviceId) {
        LogUtil.e(TAG, "open channel for matter device");

        long myId = generateId();
        if (myId == -1L) {
            LogUtil.e(TAG, "no free matter channel ID");
            return myId;
        }
        // The listener is set before openConnection so the session result for this ID reaches
        // mMatterChannelListener.
        MatterConnectionManager.getInstance().setMatterChannelListener(mMatterChannelListener);
        MatterConnectionManager.getInstance().openConnection(deviceId, myId);
        return myId;
    }

    public interface MatterChannelListener {
        void onSessionSuccess(String peerBus, long channelId);

        void onSessionFailed(String peerBus, long myChannelId);
    }

    /**
     * Shared callback for every channel opened here; each outcome carries the ID from
     * openMatterChannel, so a failure frees the right slot.
     */
    private final MatterChannelListener mMatterChannelListener = new MatterChannelListener() {
        @Override
        public void onSessionSuccess(String peerDeviceInfo, long myChannelId) {
            // Stays null if parsing fails before the device lookup, so that failure report carries
            // no device info.
            DeviceInfo deviceInfo = null;
            JSONObject peerBusInfoJson;
            String peerDeviceId;
            String myBusName;
            try {
                // peerDeviceInfo must be a JSON object with string keys deviceId, myBusName,
                // peerBusName and groupId; a missing key raises JSONException.
                peerBusInfoJson = new JSONObject(peerDeviceInfo);
                peerDeviceId = peerBusInfoJson.getString("deviceId");
                deviceInfo = DeviceIdInterface.getDeviceInfo(peerDeviceId);
                myBusName = peerBusInfoJson.getString("myBusName");
            } catch (JSONException e) {
                LogUtil.e(TAG, ExceptionFormatter.formatException(e, new StringBuilder("getStubInfo:")));
                BigDataReporter.reportConnectFailed(DataBusService.getContext(), "p_shelf",
                        "shelf_matter", 600002, deviceInfo);
                return;
            }
            // The proxy channel is offered only to the listener registered under the local bus
            // name sent by the peer.
            IChannelListener listener = ChannelListenerManager.getInstance().getChannelListener(myBusName);
            if (listener == null) {
                BigDataReporter.reportConnectFailed(DataBusService.getContext(), "p_shelf",
                        "shelf_matter", 600022, deviceInfo);
                LogUtil.e(TAG, TextBuilders.concatString("openProxyChannel: no listener for ", myBusName));
                return;
            }

            JSONObject channelPropJson = new JSONObject();
            try {
                channelPropJson.put("PEER_DEVICE_ID", peerDeviceId);
                channelPropJson.put("PEER_PKG_NAME", "nearby");
                channelPropJson.put("PEER_BUS_NAME", peerBusInfoJson.getString("peerBusName"));
                channelPropJson.put("PEER_UID", 0);
                channelPropJson.put("PEER_PID", 0);
                channelPropJson.putOpt("PEER_CERT", "nearby");
                channelPropJson.put("MY_BUS_NAME", myBusName);
                channelPropJson.put("GROUP_ID", peerBusInfoJson.getString("groupId"));
                channelPropJson.put("BUS_VERSION", 0);
                channelPropJson.put("ROUTE_TYPE", 11);
                channelPropJson.put("HAS_PRIORITY", false);
            } catch (JSONException e) {
                LogUtil.e(TAG, ExceptionFormatter.formatException(e, new StringBuilder("getStubInfo:")));
                BigDataReporter.reportConnectFailed(DataBusService.getContext(), "p_shelf",
                        "shelf_matter", 600002, deviceInfo);
                return;
            }

            // Marked as client side, and carries the same ID that was allocated in
            // openMatterChannel.
            StubChannel proxyChannel = new StubChannel();
            proxyChannel.setChannelId(myChannelId);
            proxyChannel.setServerSide(false);
            proxyChannel.setChannelProp(channelPropJson.toString());

            try {
                listener.onProxyChannelOpened(myChannelId, proxyChannel);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "listener onProxyChannelOpened fail");
                BigDataReporter.reportConnectFailed(DataBusService.getContext(), "p_shelf",
                        "shelf_matter", 600021, deviceInfo);
                return;
            }

            // Success is reported only when Matter details are known, since the report needs the
            // Matter vendor and product IDs.
            if (deviceInfo != null && deviceInfo.getMatterDeviceInfo() != null) {
                LinkedHashMap<String, String> matterChannelReport =
                        new BigDataReporter.ReportMapBuilder().setModule("p_shelf")
                                .setConnectType("shelf_matter")
                                .setDeviceName(deviceInfo.getDeviceName())
                                .setHonorPrdId(deviceInfo.getProductId())
                                .setMatterVid(deviceInfo.getMatterDeviceInfo().getVendorId())
                                .setMatterPid(deviceInfo.getMatterDeviceInfo().getProductId())
                                .setAndHideUdid(peerDeviceId).build();
                BigDataReporter.reportConnectSuccess(DataBusService.getContext(), matterChannelReport);
            }
        }

        @Override
        public void onSessionFailed(String peerDeviceInfo, long myChannelId) {
            LogUtil.e(TAG, "open session failed");
            // Frees the bitmap slot so the ID can be issued again.
            releaseId(myChannelId);
        }
    };
}
