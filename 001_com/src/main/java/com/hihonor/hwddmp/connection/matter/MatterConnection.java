/*
 * Wraps one Matter device node as a generic connection. openConnection gives the device manager a
 * callback, and that callback passes connect and disconnect events to the manager-supplied
 * listener, along with this connection's session info and channel id. Each response string from
 * the device is turned into bytes and delivered to the channel listener registered under the
 * session name. Outgoing bytes are decoded as UTF-8 and sent to the node as a control command.
 * Most of the address, sequence and descriptor getters return fixed values.
 */
package com.hihonor.hwddmp.connection.matter;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.matter.MatterDeviceManager;
import com.hihonor.hwddmp.matter.callback.MatterListener;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MatterConnection implements IConnection {
    private static final String TAG = "MatterConnection";
    private Context context;
    /**
     * The callback reads mListener when an event fires, not when it is created, so openConnection
     * must store the listener before it starts the connect.
     */
    private MatterListener mMatterListener = new MatterListener() {
        @Override
        public void onConnected() {
            mListener.onConnected(sessionInfo, channelId);
        }

        @Override
        public void onDisconnected() {
            mListener.onDisconnected(sessionInfo, channelId);
        }

        @Override
        public int onExecActionRsp(String actionRsp) {
            // A null or empty response returns -1 and delivers nothing. A non-empty response
            // returns 0 once delivery has been attempted, even if no channel listener was found.
            if (TextUtils.isEmpty(actionRsp)) {
                LogUtil.e(TAG, "para invalid");
                return -1;
            }

            LogUtil.i(TAG, "onExecActionRsp: " + actionRsp);
            byte[] byteRsp = actionRsp.getBytes(Charset.defaultCharset());
            onDataReceived(sessionName, byteRsp);
            return 0;
        }

        @Override
        public int onGetPropertyRsp(String propertyRsp) {
            if (TextUtils.isEmpty(propertyRsp)) {
                LogUtil.e(TAG, "para invalid");
                return -1;
            }

            LogUtil.i(TAG, "onGetPropertyRsp：" + propertyRsp);
            byte[] byteRsp = propertyRsp.getBytes(Charset.defaultCharset());
            onDataReceived(sessionName, byteRsp);
            return 0;
        }

        @Override
        public int onSetPropertyRsp(String propertyRsp) {
            if (TextUtils.isEmpty(propertyRsp)) {
                LogUtil.e(TAG, "para invalid");
                return -1;
            }

            LogUtil.i(TAG, "onSetPropertyRsp：" + propertyRsp);
            byte[] byteRsp = propertyRsp.getBytes(Charset.defaultCharset());
            onDataReceived(sessionName, byteRsp);
            return 0;
        }
    };
    /**
     * Starts false. The manager sets it to true on connect and to false on disconnect or close,
     * and sendMessage refuses any connection that is false.
     */
    private boolean isAvailable = false;
    private long channelId = 0;
    private String nodeId = null;
    private String sessionInfo = null;
    private String sessionName = null;
    private MatterConnectionManager.Listener mListener = null;

    /**
     * matter connection construction
     * @param nodeId node id
     * @param sessionInfo session info
     */
    public MatterConnection(String nodeId, String sessionName, String sessionInfo, long channelId) {
        this.context = SystemUtils.getMyContext();
        this.nodeId = nodeId;
        this.sessionInfo = sessionInfo;
        this.sessionName = sessionName;
        this.channelId = channelId;
    }

    /**
     * Looks up the listener by the session name, which is the bus name taken from the session
     * props, and tags the data with this connection's channel id. If no listener is registered,
     * the data is dropped with an error log.
     */
    private void onDataReceived(String srvName, byte[] byteRsp) {
        // 1.根据sessionName找到对应的listener
        IChannelListener channelListener = ChannelListenerManager.getInstance().getChannelListener(
            srvName);
        if (channelListener == null) {
            LogUtil.e(TAG, "onDataReceived: no listener for " + srvName);
            return;
        }

        // 2.调用listener的onMessageReceived方法通知数据
        try {
            LogUtil.i(TAG, "revData: " + new String(byteRsp));
            channelListener.onMessageReceived(channelId, byteRsp);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "bind listener onMessageReceived fail");
        }
    }

    /**
     * Disconnects the node and drops the event listener. The manager's closeConnection also marks
     * the connection unavailable and removes it from its map.
     */
    public void closeConnection() {
        LogUtil.e(TAG, "closeConnection.");
        MatterDeviceManager.getInstance().disconnect(nodeId);
        mListener = null;
    }

    @Override
    public boolean getAuth() {
        return false;
    }

    public long getChannelId() {
        return channelId;
    }

    @Override
    public int getFd() {
        return -1;
    }

    @Override
    public long getGlobalSeqNum() {
        return 0;
    }

    @Override
    public String getPeerDeviceID() {
        return nodeId;
    }

    @Override
    public String getPeerIP() {
        return "";
    }

    @Override
    public String getPeerMac() {
        return "";
    }

    @Override
    public String getPeerSsid() {
        return "";
    }

    @Override
    public long getSeqNum() {
        return 0;
    }

    /**
     * The fixed code identifies this transport to users of IConnection.
     */
    @Override
    public int getType() {
        // connection type code of the Matter transport
        return 285212672;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public boolean isServer() {
        return false;
    }

    /**
     * The listener is stored before connect so that events fired during or after the connect can
     * reach it.
     */
    public void openConnection(MatterConnectionManager.Listener listener) {
        mListener = listener;
        LogUtil.e(TAG, "openConnection");
        MatterDeviceManager.getInstance().connect(nodeId, mMatterListener);
    }

    @Override
    public void postBytes(int busType, long beginTime, int busStream, byte[] raw,
        ISendListener lsn) {
        // A null payload sends nothing and reports -7 to lsn when one is given.
        if (raw == null) {
            if (lsn != null) {
                lsn.onResult(beginTime, -7);
            }
            LogUtil.e(TAG, "postBytes: raw = null!");
            return;
        }
        LogUtil.i(TAG, "postBytes: post bytes to matter protocol");

        // For example, the UTF-8 bytes of a JSON command become the string that controlDevice
        // receives for this node.
        MatterDeviceManager.getInstance()
            .controlDevice(nodeId, new String(raw, StandardCharsets.UTF_8));
    }

    public void setAvailable(boolean available) {
        LogUtil.e(TAG, "setAvailable: " + available);
        isAvailable = available;
    }

    @Override
    public void postBytes(int busType, long beginTime, int busStream, byte[] raw,
        ISendListener lsn, Map<String, Object> args) {
        // The extra args are ignored, and the call behaves like the five-argument form.
        postBytes(busType, beginTime, busStream, raw, lsn);
    }
}
