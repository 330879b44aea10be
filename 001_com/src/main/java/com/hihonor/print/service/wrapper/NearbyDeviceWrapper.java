/*
 * Wraps the nearby device-management service so printers can be verified, connected and
 * disconnected. Each public request is posted as a message to the handler from getMainHandler. The
 * matching handle method then either sends the request through the DeviceManager or, if the
 * service is not yet bound, calls ensureBound and queues itself in mPendingCommands to be
 * replayed. The DeviceManager is created and bound in bindServiceInner and released in
 * destroyInner, and its connection events go to the inherited onServiceConnected and
 * onServiceDisconnected. Verify and connect results come back through binder stubs and are
 * forwarded to the caller's OnVerifyCallback or OnConnectCallback.
 */
package com.hihonor.print.service.wrapper;

import android.content.Context;
import android.net.Network;
import android.os.Message;

import androidx.annotation.Nullable;

import com.hihonor.hwddmp.client.DeviceManager;
import com.hihonor.hwddmp.config.LinkGlobalConfig;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.ConnectResult;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.discover.ConnectInfo;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.service.IConnectCallback;
import com.hihonor.print.util.CommonUtils;
import com.hihonor.print.util.HnPrintSdkLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


public class NearbyDeviceWrapper extends NearbyWrapper {

    private static final String TAG = "NearbyDeviceWrapper";

    /**
     * Request id sent with every connect call, so all connect requests from this wrapper share the
     * id 0; the connect callbacks receive it back only to log it.
     */
    private static final int CONNECT_DEVICE_REQUEST_ID = 0;

    /**
     * Non-null only between bindServiceInner and destroyInner; checkService reports readiness from
     * this field, and each handle method checks it again before calling into it.
     */
    private DeviceManager mDeviceManager;

    /**
     * Relays the device service's connect and disconnect events to the inherited
     * onServiceConnected and onServiceDisconnected, logging each one first.
     */
    private DeviceManager.ServiceConnectionListener mServiceConnectionListener =
            new DeviceManager.ServiceConnectionListener() {
                @Override
                public void onServiceConnected() {
                    HnPrintSdkLog.i(TAG, "onServiceConnected");
                    NearbyDeviceWrapper.this.onServiceConnected();
                }

                @Override
                public void onServiceDisconnected() {
                    HnPrintSdkLog.i(TAG, "onServiceDisconnected");
                    NearbyDeviceWrapper.this.onServiceDisconnected();
                }
            };

    public NearbyDeviceWrapper(Context context) {
        super(context);
        LinkGlobalConfig.isConfigAndWorkUnrelated(context, true);
    }

    // Entry points used by the runnables posted to the main handler
    public static void invokeDisconnectDevice(NearbyDeviceWrapper nearbyDeviceWrapper, ConnectInfo connectInfo) {
        nearbyDeviceWrapper.handleDisconnectDevice(connectInfo);
    }

    public static void invokeVerifyDevice(NearbyDeviceWrapper nearbyDeviceWrapper, DeviceInfo deviceInfo,
                                          OnVerifyCallback onVerifyCallback) {
        nearbyDeviceWrapper.handleVerifyDevice(deviceInfo, onVerifyCallback);
    }

    public static void invokeConnectDevice(NearbyDeviceWrapper nearbyDeviceWrapper, DeviceInfo deviceInfo,
                                           OnConnectCallback onConnectCallback) {
        nearbyDeviceWrapper.handleConnectDevice(deviceInfo, onConnectCallback);
    }

    @Override
    protected void bindServiceInner(Context context) {
        HnPrintSdkLog.i(TAG, "bindServiceInner");
        // A new DeviceManager is created on every bind, replacing any earlier one; its listener
        // reports when the remote service is actually connected.
        mDeviceManager = new DeviceManager(context, mServiceConnectionListener);
        mDeviceManager.bindDevMonitor();
    }

    @Override
    protected void destroyInner(Context context) {
        HnPrintSdkLog.i(TAG, "destroyInner");
        // The null guard lets destroyInner run when no bind happened or after an earlier destroy;
        // clearing the field makes checkService report false afterwards.
        if (mDeviceManager != null) {
            mDeviceManager.unbindDevMonitor();
            mDeviceManager = null;
        }
    }

    @Override
    protected boolean checkService() {
        return mDeviceManager != null;
    }

    @Override
    protected boolean isStopRetry() {
        return false;
    }

    /**
     * connect device
     *
     * @param deviceInfo device info
     * @param onConnectCallback callback
     */
    public void connectDevice(DeviceInfo deviceInfo, OnConnectCallback onConnectCallback) {
        HnPrintSdkLog.i(TAG, "connectDevice");
        // The lambda becomes the Message callback, so handleConnectDevice runs on the handler's
        // looper thread and not on the caller's thread; connectDevice returns before any connect
        // work starts.
        Message message = Message.obtain(getMainHandler(),
                () -> invokeConnectDevice(this, deviceInfo, onConnectCallback));
        getMainHandler().sendMessage(message);
    }

    /**
     * disconnect device
     *
     * @param connectInfo connect info
     */
    public void disconnectDevice(ConnectInfo connectInfo) {
        HnPrintSdkLog.i(TAG, "disconnectDevice");
        // Posted to the same main handler as connect and verify, so requests sent from one thread
        // are handled in the order they were sent.
        Message message = Message.obtain(getMainHandler(),
                new ResourceConnectRunnable(1, this, connectInfo));
        getMainHandler().sendMessage(message);
    }

    private void handleDisconnectDevice(ConnectInfo connectInfo) {
        HnPrintSdkLog.i(TAG, "handleDisconnectDevice");
        // When the service is not bound, binding is requested and this same call is queued in
        // mPendingCommands; on replay it checks isBound again, so it either runs or queues itself
        // once more.
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleDisconnectDevice(connectInfo);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "disconnectDevice()");
            if (mDeviceManager != null) {
                // The same fixed caller name is passed on every DeviceManager request in this
                // wrapper.
                mDeviceManager.disconnectDevice("HONOR_PRINT_ASSISTANT", connectInfo);
            }
        }
    }

    /**
     * verify device
     *
     * @param deviceInfo device info
     * @param onVerifyCallback callback
     */
    public void verifyDevice(DeviceInfo deviceInfo, OnVerifyCallback onVerifyCallback) {
        HnPrintSdkLog.i(TAG, "verifyDevice");
        Message message = Message.obtain(getMainHandler(),
                () -> invokeVerifyDevice(this, deviceInfo, onVerifyCallback));
        getMainHandler().sendMessage(message);
    }

    private void handleVerifyDevice(DeviceInfo deviceInfo, OnVerifyCallback onVerifyCallback) {
        HnPrintSdkLog.i(TAG, "handleVerifyDevice");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleVerifyDevice(deviceInfo, onVerifyCallback);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "verifyDevice()");
            if (mDeviceManager != null) {
                // The third argument is always null, and the verify type comes from
                // getPrimaryVerifyType, which may also be null; results arrive on the stub below.
                mDeviceManager.verifyDevice("HONOR_PRINT_ASSISTANT", deviceInfo, null,
                        getPrimaryVerifyType(deviceInfo), new VerifyCallback.Stub() {
                            @Override
                            public void onDeviceVerifyPass(BasicInfo basicInfo) {
                                // The node id is logged only after passing through
                                // CommonUtils.getSecureDeviceID, not as read.
                                HnPrintSdkLog.i(TAG, "onDeviceVerifyPass, "
                                        + "nodeId = " + CommonUtils.getSecureDeviceID(basicInfo.getNodeId())
                                );
                                // The verify callback is optional; a null one means the result is
                                // only logged.
                                if (onVerifyCallback != null) {
                                    onVerifyCallback.onDeviceVerifyPass(basicInfo);
                                }
                            }

                            @Override
                            public void onDeviceVerifyFail(String failReason) {
                                HnPrintSdkLog.i(TAG, "onDeviceVerifyFail: " + failReason);
                                if (onVerifyCallback != null) {
                                    onVerifyCallback.onDeviceVerifyFail(failReason);
                                }
                            }
                        });
            }
        }
    }

    private void handleConnectDevice(DeviceInfo deviceInfo,
                                     OnConnectCallback connectCallback) {
        HnPrintSdkLog.i(TAG, "handleConnectDevice");
        if (!isBound()) {
            ensureBound();
            mPendingCommands.add(new Runnable() {
                @Override
                public void run() {
                    handleConnectDevice(deviceInfo, connectCallback);
                }
            });
        } else {
            HnPrintSdkLog.i(TAG, "connectDevice()");
            if (mDeviceManager != null) {
                // Only onConnected and onConnectFailed reach the caller's callback; network
                // binding, result lists and disconnects are only logged.
                mDeviceManager.connectDevice("HONOR_PRINT_ASSISTANT",
                        CONNECT_DEVICE_REQUEST_ID, deviceInfo, new IConnectCallback.Stub() {
                            @Override
                            public void onConnected(int requestID, ConnectInfo connectInfo) {
                                HnPrintSdkLog.i(TAG, "onConnected, requestID = " + requestID
                                );

                                // The callback is invoked without a null check, so callers of
                                // connectDevice must pass a non-null OnConnectCallback.
                                connectCallback.onConnected(connectInfo);
                            }

                            @Override
                            public void onNetworkBinded(Network network) {
                                HnPrintSdkLog.i(TAG, "onNetworkBinded");
                            }

                            @Override
                            public void onConnectFailed(int requestID, String failReason) {
                                HnPrintSdkLog.i(TAG, "onConnectFailed, requestID = "
                                                + requestID
                                );
                                connectCallback.onConnectFailed(failReason);
                            }

                            @Override
                            public void onConnectResults(int requestID,
                                                         List<ConnectResult> connectResult) {
                                HnPrintSdkLog.i(TAG, "onConnectResults");
                            }

                            @Override
                            public void onDisconnected(int requestId,
                                                       String failReason) {
                                HnPrintSdkLog.i(TAG, "onDisconnected id:" + requestId
                                        + " reason:" + failReason
                                );
                            }
                        });
            }
        }
    }

    /**
     * Builds the verify-type JSON from the printer's protocol bit mask: values 1 and 2 give null,
     * and any other value uses the lowest of bits 1 and 2 that is set. Example: 3 has bit 1 set
     * and gives {"printerProtocol":"mopria"}; 6 lacks bit 1 but has bit 2 and gives
     * {"printerProtocol":"sdk"}; 4 or 0 has neither, is logged as unknown and gives null.
     */
    @Nullable
    private String getPrimaryVerifyType(DeviceInfo device) {
        int protocols = device.getPrinterSupportProtocols();
        switch (protocols) {
            case 1:
            case 2:
                return null;
            case 3:
            default:
                JSONObject types = new JSONObject();
                try {
                    if ((protocols & 1) != 0) {
                        types.put("printerProtocol", "mopria");
                        return types.toString();
                    }
                    if ((protocols & 2) != 0) {
                        types.put("printerProtocol", "sdk");
                        return types.toString();
                    }
                    HnPrintSdkLog.e(TAG, "getPrimaryVerifyType types(" + protocols
                            + ") unknown");
                } catch (JSONException e) {
                    // A JSON failure is only logged and falls through to the null return.
                    HnPrintSdkLog.e(TAG, "JSONException " + e);
                }
                return null;
        }
    }

    /**
     * Receives the outcome of connectDevice: on success, the ConnectInfo that disconnectDevice
     * later takes; on failure, the service's reason string.
     */
    public interface OnConnectCallback {

        void onConnected(ConnectInfo connectInfo);

        void onConnectFailed(String failReason);
    }

    /**
     * Receives the outcome of verifyDevice, either the verified device's BasicInfo or the
     * service's failure reason.
     */
    public interface OnVerifyCallback {

        void onDeviceVerifyPass(BasicInfo basicInfo);

        void onDeviceVerifyFail(String failReason);
    }
}
