/*
 * Represents one peer node as an IConnection. Outgoing bytes go to ControlManager, and control
 * responses from the node go back to the client listener for this session. openConnection stores
 * the VManager.Listener and asks ControlDeviceManager to connect nodeId using the inner
 * controllerListener. The connect and disconnect outcomes come back through that same callback
 * object, which passes the constructor's sessionInfo and channelId up to the VManager.Listener.
 * Each response callback turns its payload into bytes and hands them to onDataReceived, which
 * looks up the channel listener by sessionName. Most IConnection getters return fixed values; only
 * the peer device id and the availability flag reflect state.
 */
package com.hihonor.hwddmp.connection.vconnection;

import android.content.Context;
import android.os.RemoteException;

import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.control.ControlDeviceManager;
import com.hihonor.hwddmp.control.ControlManager;
import com.hihonor.hwddmp.control.api.IControllerListener;
import com.hihonor.hwddmp.control.execaction.ExecActionReq;
import com.hihonor.hwddmp.control.execaction.ExecActionRsp;
import com.hihonor.hwddmp.control.getproperty.GetPropertyReq;
import com.hihonor.hwddmp.control.getproperty.GetPropertyRsp;
import com.hihonor.hwddmp.control.meta.Action;
import com.hihonor.hwddmp.control.meta.ActionData;
import com.hihonor.hwddmp.control.meta.Property;
import com.hihonor.hwddmp.control.reportevent.ReportEvent;
import com.hihonor.hwddmp.control.reportstatus.ReportStatus;
import com.hihonor.hwddmp.control.setproperty.SetPropertyReq;
import com.hihonor.hwddmp.control.setproperty.SetPropertyRsp;
import com.hihonor.hwddmp.control.utils.JsonUtils;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class VConnection implements IConnection {
    private static final String TAG = "VConnection";
    private final String nodeId;
    private final String sessionInfo;
    private final String sessionName;
    private final long channelId;
    /**
     * Changed only through setAvailable. VManager sets it true on connect and false on disconnect
     * or close.
     */
    private boolean isAvailable = false;
    /**
     * Set by openConnection and cleared by closeConnection. The onConnected and onDisconnect
     * callbacks call it without a null check, so they rely on openConnection having already run.
     */
    private VManager.Listener listener = null;
    private final Context context = SystemUtils.getMyContext();
    /**
     * The same instance is passed to ControlDeviceManager in both connect and disconnect. All five
     * response handlers return -1 for a null payload and 0 once the bytes have been forwarded.
     */
    private final IControllerListener controllerListener = new IControllerListener() {
        @Override
        public int onExecActionRsp(ExecActionRsp payload) {
            if (payload == null) {
                LogUtil.e(TAG, "para invalid");
                return -1;
            }
            // The bytes from translateToBytes are passed to the client listener unchanged.
            byte[] data = payload.translateToBytes();
            onDataReceived(sessionName, data);
            LogUtil.e(TAG, "onExecActionRsp, bytes: " + Arrays.toString(data));
            return 0;
        }

        @Override
        public int onGetPropertyRsp(GetPropertyRsp payload) {
            if (payload == null) {
                LogUtil.e(TAG, "para invalid");
                return -1;
            }
            byte[] data = payload.translateToBytes();
            onDataReceived(sessionName, data);
            LogUtil.e(TAG, "onGetPropertyRsp, bytes: " + Arrays.toString(data));
            return 0;
        }

        @Override
        public int onServiceStatusChanged(ReportStatus payload) {
            if (payload == null) {
                LogUtil.e(TAG, "para invalid");
                return -1;
            }
            byte[] data = payload.translateToBytes();
            onDataReceived(sessionName, data);
            LogUtil.e(TAG, "onExecActionRsp, bytes: " + Arrays.toString(data));
            return 0;
        }

        @Override
        public int onServiceEventReported(ReportEvent payload) {
            if (payload == null) {
                LogUtil.e(TAG, "para invalid");
                return -1;
            }
            byte[] data = payload.translateToBytes();
            onDataReceived(sessionName, data);
            LogUtil.e(TAG, "onExecActionRsp, bytes: " + Arrays.toString(data));
            return 0;
        }

        @Override
        public int onSetPropertyRsp(SetPropertyRsp payload) {
            if (payload == null) {
                LogUtil.e(TAG, "para invalid");
                return -1;
            }
            byte[] data = payload.translateToBytes();
            onDataReceived(sessionName, data);
            LogUtil.e(TAG, "onSetPropertyRsp, bytes: " + Arrays.toString(data));
            return 0;
        }

        @Override
        public void onConnected() {
            LogUtil.d(TAG, "Connect Success");
            // Reports the sessionInfo and channelId given to the constructor, not values taken
            // from the controller.
            listener.onConnected(sessionInfo, channelId);
        }

        @Override
        public void onDisconnect(int result) {
            LogUtil.d(TAG, "onConnectFail");
            // The result code is not passed on, so a refused connect from openConnection is
            // reported the same way as a later disconnect.
            listener.onDisconnected(sessionInfo, channelId);
        }
    };

    /**
     * name becomes sessionName, which is the key used to find the client listener for incoming
     * data. sessionInfo and channelId are handed back through the listener callbacks.
     */
    public VConnection(String nodeId, String name, String sessionInfo, long channelId) {
        this.nodeId = nodeId;
        this.sessionInfo = sessionInfo;
        this.sessionName = name;
        this.channelId = channelId;
    }

    /**
     * Looks up the client listener again for every message, so a listener registered after the
     * connection opened still receives data. When no listener is registered, the data is logged
     * and dropped.
     */
    private void onDataReceived(String sessionName, byte[] data) {
        IChannelListener clientListener =
                ChannelListenerManager.getInstance().getChannelListener(sessionName);
        if (clientListener == null) {
            LogUtil.e(TAG, TextBuilders.concatString("onDataReceived: no listener for ", sessionName));
            return;
        }
        try {
            clientListener.onMessageReceived(channelId, data);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "bind listener onMessageReceived fail");
        }
    }

    /**
     * console for test
     */
    private void test() {
        // Runs the set, get and exec samples in that order. Each one sends a request for nodeId
        // and then feeds a locally built response to controllerListener as if it came from the
        // node.
        testSetProperty();
        testGetProperty();
        testExecAction();
    }

    /**
     * Builds an exec-action request for service "light" with the same action listed twice. Each
     * entry carries two in-data items, light=1 and bright="white".
     */
    private void testExecAction() {
        String req;
        String seqId = "12345";
        String service = "light";
        String actionName = "lightAction";
        String dataName1 = "light";
        Object value1 = 1;
        String dataName2 = "bright";
        Object value2 = "white";

        List<ActionData> inDataList = new ArrayList<>();
        ActionData actionData1 = new ActionData(dataName1, value1);
        ActionData actionData2 = new ActionData(dataName2, value2);
        inDataList.add(actionData1);
        inDataList.add(actionData2);

        Action action = new Action(actionName);
        action.setInData(inDataList);

        // 3.serviceActionList
        List<Action> actionList = new ArrayList<>();
        actionList.add(action);
        actionList.add(action);

        // 2.serviceList
        Map<String, List<Action>> serviceList = new HashMap<>();
        serviceList.put(service, actionList);

        // 1.execAction
        ExecActionReq payload = new ExecActionReq(Integer.parseInt(seqId), serviceList);
        // The request is serialized to JSON and sent as UTF-8 bytes, so clearing the lists
        // afterwards does not change what was sent.
        req = JsonUtils.readJsonFromObject(payload);
        byte[] rawData = req.getBytes(StandardCharsets.UTF_8);
        ControlManager.getInstance().handleRequest(nodeId, rawData);
        LogUtil.d(TAG, "req: ".concat(req));

        actionList.clear();
        serviceList.clear();
        List<ActionData> outDataList = new ArrayList<>();
        outDataList.add(actionData1);
        outDataList.add(actionData2);
        // 3.serviceActionList
        Action action2 = new Action(0, actionName);
        action2.setOutData(outDataList);
        actionList.add(action2);
        actionList.add(action2);
        // 2.serviceList
        serviceList.put(service, actionList);
        // 1.execAction
        ExecActionRsp response = new ExecActionRsp(Integer.parseInt(seqId), 0, serviceList);
        controllerListener.onExecActionRsp(response);
        LogUtil.d(TAG, "rsp: " + response.toString());
    }

    private void testGetProperty() {
        String req;
        String seqId = "12345";
        String[] service = {"light"};
        String[] propertyList = {"switch", "color"};
        String[] propertyValueColor = {"red", "green", "blue"};
        Map<String, List<String>> serviceList = new HashMap<>();

        serviceList.put(service[0], Arrays.asList(propertyList));

        GetPropertyReq payload = new GetPropertyReq(Integer.parseInt(seqId), serviceList);
        req = JsonUtils.readJsonFromObject(payload);
        byte[] rawData = req.getBytes(StandardCharsets.UTF_8);
        ControlManager.getInstance().handleRequest(nodeId, rawData);
        LogUtil.d(TAG, "req: ".concat(req));

        Map<String, List<Property>> propertyMap = new HashMap<>();
        List<Property> itemList = new ArrayList<>();
        // nextInt(2) yields 0 or 1, so switch becomes 0.0 or 1.0 and color becomes "red" or
        // "green".
        itemList.add(new Property(propertyList[0], Float.valueOf((new Random()).nextInt(2))));
        itemList.add(new Property(propertyList[1], propertyValueColor[(new Random()).nextInt(2)]));
        propertyMap.put(service[0], itemList);
        GetPropertyRsp response = new GetPropertyRsp(Integer.parseInt(seqId), 0, propertyMap);
        controllerListener.onGetPropertyRsp(response);
        LogUtil.d(TAG, "rsp: " + response.toString());
    }

    private void testSetProperty() {
        String req;
        String seqId = "12345";
        String[] service = {"light"};
        String[] propertyList = {"switch", "color"};
        String[] propertyValueColor = {"red", "green", "blue"};

        List<Property> inValueList = new ArrayList<>();
        Map<String, List<Property>> serviceList = new HashMap<>();

        inValueList.add(new Property(propertyList[0], Float.valueOf((new Random()).nextInt(2))));
        inValueList.add(new Property(propertyList[1], propertyValueColor[(new Random()).nextInt(2)]));
        serviceList.put(service[0], inValueList);

        SetPropertyReq payload = new SetPropertyReq(Integer.parseInt(seqId), serviceList);
        req = JsonUtils.readJsonFromObject(payload);
        byte[] rawData = req.getBytes(StandardCharsets.UTF_8);
        ControlManager.getInstance().handleRequest(nodeId, rawData);
        LogUtil.d(TAG, "req: ".concat(req));


        // The response reuses the serviceList that was sent, so it echoes back the requested
        // values.
        SetPropertyRsp response = new SetPropertyRsp(Integer.parseInt(seqId), 0, serviceList);
        controllerListener.onSetPropertyRsp(response);
        LogUtil.d(TAG, "rsp: " + response.toString());
    }

    /**
     * Does not change isAvailable; VManager.closeConnection sets that separately afterwards.
     */
    public void closeConnection() {
        LogUtil.e(TAG, "closeConnection.");
        ControlDeviceManager.getInstance().disconnect(nodeId, controllerListener);
        listener = null;
    }

    /**
     * These getters return fixed values: no auth, fd -1, zero sequence numbers and empty peer IP,
     * MAC and SSID. getPeerDeviceID and isAvailable are the exceptions.
     */
    @Override
    public boolean getAuth() {
        return false;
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

    @Override
    public int getType() {
        // A constant type code that is the same for every instance.
        return 268435456;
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
     * The listener is stored before connect is called, so it is already set when any connect
     * callback arrives. A nonzero connect result is turned into onDisconnect, which reports the
     * failure through the listener.
     */
    public void openConnection(VManager.Listener listener) {
        this.listener = listener;
        LogUtil.e(TAG, "openConnection");
        int ret  = ControlDeviceManager.getInstance().connect(nodeId, controllerListener);
        if(ret != 0) {
            controllerListener.onDisconnect(ret);
        }
    }

    /**
     * Only raw, listener and seqNum are used. A null raw reports -7 to the listener with seqNum as the id.
     * Otherwise the bytes go unchanged to ControlManager for nodeId, and the listener gets no
     * success callback.
     */
    @Override
    public void postBytes(int module, long seqNum, int type, byte[] raw, ISendListener listener) {
        // Example: postBytes(0, 42, 0, null, l) calls l.onResult(42, -7) and sends nothing.
        if (raw == null) {
            if (listener != null) {
                listener.onResult(seqNum, -7);
            }
            LogUtil.e(TAG, "postBytes: raw = null!");
            return;
        }
        ControlManager.getInstance().handleRequest(nodeId, raw);
    }

    public void setAvailable(boolean available) {
        LogUtil.e(TAG, CommonHelpers.concatBoolean("setAvailable: ", available));
        isAvailable = available;
    }

    @Override
    public void postBytes(int module, long seqNum, int type, byte[] raw, ISendListener listener, Map<String, Object> extra) {
        postBytes(module, seqNum, type, raw, listener);
    }
}
