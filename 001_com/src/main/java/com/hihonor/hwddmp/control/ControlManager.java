package com.hihonor.hwddmp.control;

import com.hihonor.hwddmp.control.execaction.ExecActionReq;
import com.hihonor.hwddmp.control.getproperty.GetPropertyReq;
import com.hihonor.hwddmp.control.protocol.Protocol;
import com.hihonor.hwddmp.control.setproperty.SetPropertyReq;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Takes the raw requests a peer sends over a control connection, finds out which request they
 * hold (read, write or execute) and hands them to ControlDeviceManager for the device.
 */
public class ControlManager {
    private static final String TAG = "ControlManager";

    private static final ControlManager INSTANCE = new ControlManager();

    private ControlManager() {
    }

    public static ControlManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the controller's result, or -1 when the data holds no known request
     */
    public int handleRequest(String nodeId, byte[] rawData) {
        if (nodeId == null || rawData == null) {
            LogUtil.e(TAG, "handleRequest: input null");
            return -1;
        }
        ControlDeviceManager manager = ControlDeviceManager.getInstance();
        Protocol request = new GetPropertyReq().parse(rawData);
        if (request != null) {
            return manager.getServiceProperty(nodeId, (GetPropertyReq) request);
        }
        request = new SetPropertyReq().parse(rawData);
        if (request != null) {
            return manager.setServiceProperty(nodeId, (SetPropertyReq) request);
        }
        request = new ExecActionReq().parse(rawData);
        if (request != null) {
            return manager.execAction(nodeId, (ExecActionReq) request);
        }
        LogUtil.e(TAG, "handleRequest: unknown request");
        return -1;
    }
}
