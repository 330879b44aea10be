/*
 * Routes proxy channel events to one of three listener kinds, chosen once by the constructor used
 * and recorded in type. Each callback switches on that type and forwards to the matching listener.
 * RemoteExceptions from the NORMAL and AUTH listeners are caught and logged rather than thrown.
 * onChannelClosed and onChannelOpened first drop any AppInfo whose app type differs from this
 * object's. For NORMAL opens, getStubChannel resolves the peer ID through BusManager with
 * devIdType and packs the peer details into a JSON property string inside a StubChannel.
 */
package com.hihonor.hwddmp.servicebus.proxychannel;

import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.servicebus.IAuthChannelListener;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.StubChannel;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;

/**
 * Forwards proxy channel callbacks to the normal, auth or inner listener
 */
public class ProxyChannelListener {
    private static final String TAG = "ProxyChannelListener";

    /**
     * Only the listener that matches type is set and the other two stay null, so each switch
     * branch must read only its own field.
     */
    private IChannelListener normalListener;

    private IAuthChannelListener authListener;

    private IInnerChannelListener proxyListener;

    private AppInfo.AppType type;

    /**
     * Passed to BusManager.getUserDevId when a StubChannel is built; the NORMAL constructor takes
     * it from the caller, while the AUTH and INNER constructors fix it at 3 and 2.
     */
    private int devIdType;

    /**
     * ProxyChannelListener:the constructor of ProxyChannelListener
     *
     * @param listener callback
     * @param type device type
     */
    public ProxyChannelListener(IChannelListener listener, int type) {
        this.normalListener = listener;
        this.authListener = null;
        this.proxyListener = null;
        this.type = AppInfo.AppType.NORMAL;
        // The int argument is stored as devIdType, not as the app type, which is always NORMAL
        // here.
        this.devIdType = type;
    }

    /**
     * ProxyChannelListener:the constructor of ProxyChannelListener
     *
     * @param listener identity callback
     */
    public ProxyChannelListener(IAuthChannelListener listener) {
        this.normalListener = null;
        this.authListener = listener;
        this.proxyListener = null;
        this.type = AppInfo.AppType.AUTH;
        this.devIdType = 3;
    }

    /**
     * ProxyChannelListener:the constructor of ProxyChannelListener
     *
     * @param listener callback
     */
    public ProxyChannelListener(IInnerChannelListener listener) {
        this.normalListener = null;
        this.authListener = null;
        this.proxyListener = listener;
        this.type = AppInfo.AppType.INNER;
        this.devIdType = 2;
    }

    /**
     * onMessageReceived:receive message
     *
     * @param channelId channel id
     * @param peerUdid device id
     * @param data message
     */
    public void onMessageReceived(long channelId, String peerUdid, byte[] data) {
        // Only the INNER branch passes peerUdid on; it calls a local interface, so no
        // RemoteException is caught there.
        switch (this.type) {
            case NORMAL:
                try {
                    // A non-zero result is only logged; the message is neither retried nor
                    // reported back to the sender.
                    int ret = this.normalListener.onMessageReceived(channelId, data);
                    if (ret != 0) {
                        LogUtil.e(TAG, "onMessageReceived failed: notify binder error");
                    }
                } catch (RemoteException e) {
                    LogUtil.e(TAG,
                        CommonHelpers.appendExceptionMessage(e, new StringBuilder("onMessageReceived failed: ")));
                }
                break;
            case AUTH:
                try {
                    this.authListener.onMsgReceived(channelId, data);
                } catch (RemoteException e) {
                    LogUtil.e(TAG,
                        CommonHelpers.appendExceptionMessage(e, new StringBuilder("onMessageReceived failed: ")));
                }
                break;
            case INNER:
                this.proxyListener.onMessageReceived(channelId, peerUdid, data);
                break;
            default:
                LogUtil.e(TAG, "onMessageReceived failed: what happened");
                break;
        }
    }

    /**
     * onChannelClosed:callback
     *
     * @param channelId channel id
     * @param channelInfo app info
     */
    public void onChannelClosed(long channelId, AppInfo channelInfo) {
        if (channelInfo == null) {
            LogUtil.e(TAG, "onChannelClosed: invalid para");
            return;
        }

        // A type mismatch means the event belongs to another listener kind, so it is logged and
        // dropped.
        if (this.type != channelInfo.getAppType()) {
            StringBuilder strBuilder = new StringBuilder("onChannelClosed failed: type does not" +
                " match + " + this.type + " and " + channelInfo.getAppType());
            LogUtil.e(TAG, strBuilder.toString());
            return;
        }

        switch (this.type) {
            case NORMAL:
                try {
                    // The record for this channel is finished with false before the listener is
                    // called, so it is closed even if the remote call then throws; the open path
                    // passes true instead.
                    TransEventWrapper.getInstance().finishRecord(channelId, false);
                    int ret = this.normalListener.onProxyChannelClosed(channelId);
                    if (ret != 0) {
                        LogUtil.e(TAG, "onChannelClosed failed: notify binder error");
                    }
                } catch (RemoteException e) {
                    LogUtil.e(TAG,
                        CommonHelpers.appendExceptionMessage(e, new StringBuilder("onChannelClosed failed: ")));
                }
                break;
            case AUTH:
                try {
                    // The AUTH listener identifies the channel by the request ID from AppInfo,
                    // while the INNER listener receives the peer device ID.
                    this.authListener.onChannelClosed(channelId, channelInfo.getRequestId());
                } catch (RemoteException e) {
                    LogUtil.e(TAG,
                        CommonHelpers.appendExceptionMessage(e, new StringBuilder("onChannelClosed failed: ")));
                }
                break;
            case INNER:
                this.proxyListener.onChannelClosed(channelId, channelInfo.getPeerDeviceId());
                break;
            default:
                LogUtil.e(TAG, "onChannelClosed failed: what happened");
                break;
        }
    }

    /**
     * onChannelOpened: Callback
     *
     * @param channelId channel id
     * @param channelInfo app info
     * @param isServer true:server, false:client
     * @return open result
     */
    public int onChannelOpened(long channelId, AppInfo channelInfo, boolean isServer) {
        // Returns -1 for a null AppInfo, -2 for a type mismatch, and -1 when no stub can be built
        // or the type is unknown.
        if (channelInfo == null) {
            LogUtil.e(TAG, "onChannelOpened: invalid para");
            return -1;
        }

        if (this.type != channelInfo.getAppType()) {
            StringBuilder strBuilder = new StringBuilder("onChannelOpened failed: type does not" +
                " match + " + this.type + " and " + channelInfo.getAppType());
            LogUtil.e(TAG, strBuilder.toString());
            return -2;
        }

        switch (this.type) {
            case NORMAL:
                // Null when BusManager yields an empty peer ID or a JSON put fails; the listener
                // is then never told of the open.
                StubChannel info = getStubChannel(channelId, channelInfo, isServer);
                if (info == null) {
                    return -1;
                }

                // Starts at -1 so a RemoteException still returns a failure: if the listener
                // throws, the caller gets -1; if it returns 0, the caller gets 0.
                int ret = -1;

                try {
                    TransEventWrapper.getInstance().finishRecord(channelId, true);
                    ret = this.normalListener.onProxyChannelOpened(channelId, info);
                } catch (RemoteException e) {
                    LogUtil.e(TAG,
                        CommonHelpers.appendExceptionMessage(e, new StringBuilder("onChannelOpened failed: ")));
                }

                if (ret != 0) {
                    LogUtil.e(TAG, "onChannelOpened failed: rejected by binder");
                }
                return ret;
            case AUTH:
                // AUTH and INNER opens always report 0 once the call is made; an AUTH
                // RemoteException is only logged.
                try {
                    this.authListener.onChannelOpened(channelId, channelInfo.getRequestId(),
                            channelInfo.getPeerDeviceId(), isServer);
                } catch (RemoteException e) {
                    LogUtil.e(TAG,
                        CommonHelpers.appendExceptionMessage(e, new StringBuilder("onChannelOpened failed: ")));
                }
                return 0;
            case INNER:
                this.proxyListener.onChannelOpened(
                    channelId, channelInfo.getPeerDeviceId(), isServer);
                return 0;
            default:
                LogUtil.e(TAG, "onChannelOpened failed: what happened");
                return -1;
        }
    }

    /**
     * onChannelEvent:callback
     *
     * @param channelId channel id
     * @param reason reason
     */
    public void onChannelEvent(long channelId, int reason) {
        // reason -13 is reported to the binder as 400008
        int kmsErr = reason;
        if (reason == -13) {
            kmsErr = 400008;
        }
        // Only NORMAL instances forward channel events; AUTH and INNER instances fall through to
        // the error log.
        switch (this.type) {
            case NORMAL:
                try {
                    StringBuilder sb = new StringBuilder();
                    // The payload is "channelId;code": channel 7 with reason -13 gives "7;400008",
                    // and reason -5 gives "7;-5".
                    sb.append(channelId).append(";").append(kmsErr);
                    int ret = this.normalListener.onChannelEvent("openChannelFailed", sb
                            .toString());
                    if (ret != 0) {
                        LogUtil.e(TAG, "onChannelEvent failed: notify binder error");
                    }
                } catch (RemoteException e) {
                    LogUtil.e(TAG,
                        CommonHelpers.appendExceptionMessage(e, new StringBuilder("onChannelEvent : ")));
                }
                break;
            default:
                LogUtil.e(TAG, "onChannelEvent failed: what happened");
                break;
        }
    }

    /**
     * onSendMsgStatusResult: callback
     *
     * @param channelId channel id
     * @param msgId msg id
     * @param result result
     */
    public void onSendMsgStatusResult(long channelId, long msgId, int result) {
        // Checks the listener field rather than type, so only the NORMAL constructor with a
        // non-null listener forwards send status.
        if (normalListener == null) {
            LogUtil.e(TAG, "onSendMsgStatusResult failed: no normal listener");
            return;
        }
        try {
            normalListener.onSendMsgStatusResultCallback(channelId, msgId, result);
        } catch (RemoteException | AbstractMethodError e) {
            LogUtil.e(TAG, "onSendMsgStatusResultCallback failed: " + e.getMessage());
        }
    }

    /**
     * Builds the StubChannel handed to a NORMAL listener on open. Returns null when the peer ID
     * resolved for devIdType is empty or a JSON put fails.
     */
    private StubChannel getStubChannel(long channelId, AppInfo channelInfo, boolean isServer) {
        if (channelInfo == null) {
            LogUtil.e(TAG, "getStubChannel: invalid para");
            return null;
        }

        String peerDeviceId = BusManager.getUserDevId(
            channelInfo.getPeerDeviceId(), devIdType);
        if (TextUtils.isEmpty(peerDeviceId)) {
            LogUtil.e(TAG, "getStubChannel: get user device ID failed");
            return null;
        }

        JSONObject prop = new JSONObject();

        try {
            prop.put("PEER_DEVICE_ID", peerDeviceId);
            prop.put("PEER_PKG_NAME", channelInfo.getPeerPkgName());
            prop.put("PEER_BUS_NAME", channelInfo.getPeerBusName());
            prop.put("PEER_UID", channelInfo.getPeerUid());
            prop.put("PEER_PID", channelInfo.getPeerPid());
            // putOpt skips a null certificate instead of storing it. The certificate is then
            // cleared from AppInfo, so after this call only the JSON string carries it.
            prop.putOpt("PEER_CERT", channelInfo.getPeerCert());
            channelInfo.setPeerCert(null);
            prop.put("MY_BUS_NAME", channelInfo.getMyBusName());
            prop.put("GROUP_ID", channelInfo.getGroupId());
            prop.put("BUS_VERSION", channelInfo.getMyApiVersion());
            prop.put("ROUTE_TYPE", channelInfo.getRouteType());
            prop.put("HAS_PRIORITY", channelInfo.hasPriority());
            prop.put("MY_IP", channelInfo.getMyIp());
            prop.put("PEER_IP", channelInfo.getPeerIp());
        } catch (JSONException e) {
            StringBuilder strBuilder = new StringBuilder("getStubInfo:");
            LogUtil.e(TAG, ExceptionFormatter.appendExceptionMessage(e, strBuilder));
            return null;
        }

        StubChannel stub = new StubChannel();
        stub.setChannelId(channelId);
        stub.setServerSide(isServer);
        // The session key travels as its own StubChannel field, not inside the JSON properties.
        stub.setSessionKey(channelInfo.getSessionKey());
        stub.setChannelProp(prop.toString());
        stub.setIsForST(channelInfo.isForST());
        stub.setSessionType(channelInfo.getSessionType());
        return stub;
    }
}
