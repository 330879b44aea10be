/*
 * Routes control requests for third-party devices to a ControlDeviceController found through
 * ControlHelper, and maps the controller's callbacks onto the shelf callback interfaces. Discovery
 * looks up the controller by productId and device model with an empty nodeId; verification does
 * the same with a model that ControlHelper derives from the device name. The node-based calls
 * first load the stored DeviceInfo for the nodeId, take its productId, get the model from that
 * product's ControllerKit, and then fetch the controller. A null input or any failed lookup
 * returns -1, or ends without a callback, before a controller is reached. Verification failures
 * are also sent to BigDataReporter, while configDevice and deleteDevice answer success without
 * asking any controller.
 */
package com.hihonor.hwddmp.control;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.control.api.ConfigCallback;
import com.hihonor.hwddmp.control.api.ControlDeviceController;
import com.hihonor.hwddmp.control.api.DeviceInfo;
import com.hihonor.hwddmp.control.api.DiscoverInfo;
import com.hihonor.hwddmp.control.api.IControllerListener;
import com.hihonor.hwddmp.control.api.IListener;
import com.hihonor.hwddmp.control.execaction.ExecActionReq;
import com.hihonor.hwddmp.control.execaction.ExecActionRsp;
import com.hihonor.hwddmp.control.getproperty.GetPropertyReq;
import com.hihonor.hwddmp.control.getproperty.GetPropertyRsp;
import com.hihonor.hwddmp.control.reportevent.ReportEvent;
import com.hihonor.hwddmp.control.reportstatus.ReportStatus;
import com.hihonor.hwddmp.control.setproperty.SetPropertyReq;
import com.hihonor.hwddmp.control.setproperty.SetPropertyRsp;
import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.protocolshelf.ShelfDiscoveryCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfOperationCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfVerifyCallback;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Shared through getInstance, though the constructor is public too; each instance picks up its own
 * context and ControlHelper when it is built.
 */
public class ControlDeviceManager {

    private static final String TAG = "ControlDeviceManager";

    private static volatile ControlDeviceManager instance = null;

    /**
     * Application context from SystemUtils; it is only used to send BigDataReporter verify-failure
     * reports.
     */
    private final Context context;

    /**
     * Left null when the constructor finds no context; every routing method below goes through it.
     */
    private ControlHelper controlHelper;

    public ControlDeviceManager() {
        context = SystemUtils.getMyContext();
        if (context == null) {
            LogUtil.e(TAG, "context null");
            return;
        }
        // ControlHelper.getInstance is reached only when a context exists.
        controlHelper = ControlHelper.getInstance(context);
    }

    /**
     * Returns "" when no ControllerKit is registered for productId, and the callers pass that
     * empty model on to getDeviceController instead of stopping.
     */
    private String getDevModel(String productId, String nodeId) {
        ControllerKit controllerKit = controlHelper.getControllerKit(productId);
        if (controllerKit == null) {
            LogUtil.e(TAG, "getDevModel -> controllerKit is null");
            return "";
        }
        return controllerKit.getDevModel(nodeId);
    }

    /**
     * Wraps the caller's IControllerListener in a new IListener that forwards each event
     * one-to-one and hands the int results back; connect and disconnect each build their own
     * wrapper.
     */
    private IListener getIListener(IControllerListener listener) {
        return new IListener() {
            @Override
            public int onServiceEventReported(ReportEvent event) {
                return listener.onServiceEventReported(event);
            }

            @Override
            public void onConnected() {
                listener.onConnected();
            }

            @Override
            public void onDisconnect(int subId) {
                listener.onDisconnect(subId);
            }

            @Override
            public int onServiceStatusChanged(ReportStatus status) {
                return listener.onServiceStatusChanged(status);
            }

            @Override
            public int onExecActionRsp(ExecActionRsp rsp) {
                return listener.onExecActionRsp(rsp);
            }

            @Override
            public int onGetPropertyRsp(GetPropertyRsp rsp) {
                return listener.onGetPropertyRsp(rsp);
            }

            @Override
            public int onSetPropertyRsp(SetPropertyRsp rsp) {
                return listener.onSetPropertyRsp(rsp);
            }
        };
    }

    public static ControlDeviceManager getInstance() {
        // Double-checked lazy init on the class lock; instance is volatile, so the unlocked first
        // read sees a fully built object.
        if (instance == null) {
            synchronized (ControlDeviceManager.class) {
                if (instance == null) {
                    instance = new ControlDeviceManager();
                }
            }
        }
        return instance;
    }

    private void reportProtocolShelfVerifyFailed(int errorcode) {
        // Builds the map for module p_shelf with verify type shelf_3rd, using the raw code as the
        // error code and BigDataErrorCodeMapper's mapping of it as the function result. This
        // overload takes no device, so product id and udid are absent.
        LinkedHashMap<String, String> value = new BigDataReporter.ReportMapBuilder()
            .setModule("p_shelf")
            .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf",
                errorcode))
            .setVerifyType("shelf_3rd")
            .setErrorCode(String.valueOf(errorcode))
            .build();
        BigDataReporter.reportVerifyFailed(context, value);
    }

    /**
     * 配置三方设备
     *
     * @param nodeId 节点id
     * @param cfgInfo 配置json信息
     * @param callback 三方配置设备结果回调
     */
    public void configDevice(String nodeId, String cfgInfo, ShelfOperationCallback callback) {
        // nodeId is logged through toBehindHalfStrForPrint; cfgInfo is logged but not otherwise
        // read.
        LogUtil.i(TAG, new String[]{"configDevice, nodeId: " + DeviceInfoUtils.toBehindHalfStrForPrint(nodeId)
            + ", cfgInfo: " + cfgInfo});

        // A null nodeId or callback returns with no callback at all; otherwise onSuccess runs at
        // once, with no controller lookup.
        if (nodeId == null || callback == null) {
            LogUtil.w(TAG, "configDevice fail for input null");
            return;
        }
        callback.onSuccess();
    }

    /**
     * 删除三方设备
     *
     * @param nodeId 节点id
     * @param callback 三方设备删除结果回调
     */
    public void deleteDevice(String nodeId, ShelfRequestCallback callback) {
        LogUtil.i(TAG, new String[]{"deleteDevice, nodeId: " + nodeId});

        // Has the same shape as configDevice: null input gets no answer, and anything else
        // receives the literal "success" immediately.
        if (nodeId == null || callback == null) {
            LogUtil.w(TAG, "deleteDevice fail for input null");
            return;
        }
        callback.onRequestResult("success");
    }

    /**
     * 启动三方设备发现
     *
     * @param sInfo 设备发现时需要上送的信息
     * @param callback 三方设备发现结果回调
     * @return 控制器返回的结果，失败返回-1
     */
    public int startDiscovery(SubscribeInfo sInfo, ShelfDiscoveryCallback callback) {
        // Both inputs are checked because the callback is captured by the discovery ConfigCallback
        // below.
        if (sInfo == null || callback == null) {
            LogUtil.w(TAG, "startDiscovery fail for input null");
            return -1;
        }
        String productId = sInfo.getProductId();
        String devModel = sInfo.getDeviceModel();
        int subId = sInfo.getSubscribeId();
        LogUtil.i(TAG, new String[]{"startDiscovery, productId: " + productId
            + ", devModel: " + controlHelper.getSecureStringDevModel(devModel)
            + ", subscribeId: " + subId});
        // An empty nodeId is passed, so the controller is chosen from productId and devModel
        // alone.
        ControlDeviceController deviceController = controlHelper.getDeviceController("",
            productId, devModel);
        if (deviceController == null) {
            LogUtil.w(TAG, "startDiscovery inner error, subscribeId: " + subId
                + ", productId: " + productId);
            return -1;
        }

        // Returns the controller's own result. Discovery outcomes arrive later through this
        // ConfigCallback, where only the discover and device-found events are forwarded, each
        // tagged with the captured subscribe id.
        return deviceController.startDiscovery(devModel, new ConfigCallback() {
            @Override
            public void onVerifySuccess() {
            }

            @Override
            public void onVerifyFail(int code, String msg) {
            }

            @Override
            public void onConfigSuccess() {
            }

            @Override
            public void onConfigFail(int code, String msg) {
            }

            @Override
            public void onDiscoverSuccess() {
                LogUtil.i(TAG, new String[]{"onDiscoverSuccess"});
                callback.onDiscoverSuccess(subId);
            }

            @Override
            public void onDiscoveryFail(int code, String reason) {
                LogUtil.i(TAG, new String[]{"onDiscoveryFail, reason: " + reason});
                callback.onDiscoverFailed(subId, reason);
            }

            @Override
            public void onDeviceFound(DiscoverInfo discoverInfo) {
                // Entries without an id hash are dropped, since the hash is needed to build the
                // DeviceInfo below.
                if (discoverInfo == null || discoverInfo.getDevIdHash() == null) {
                    LogUtil.w(TAG, "onDeviceFound error, discoverInfo: "
                        + discoverInfo);
                    return;
                }
                LogUtil.i(TAG, new String[]{"onDeviceFound, discoverInfo: " + discoverInfo});
                ArrayList<ConnectAddr> addrs = new ArrayList<>();
                // Each found device carries exactly one address, typed THIRD_PART_SDK and taken
                // from discoverInfo.getAddress().
                ConnectAddr connectAddr = new ConnectAddr(ConnectType.THIRD_PART_SDK,
                    discoverInfo.getAddress());
                addrs.add(connectAddr);
                // Colons are stripped, so "12:ab:34" becomes "12ab34".
                String deviceIdHash = discoverInfo.getDevIdHash().replace(":", "");
                com.hihonor.hwddmp.discover.DeviceInfo
                        deviceInfo = new com.hihonor.hwddmp.discover.DeviceInfo.Builder()
                        .setDeviceIdHash(deviceIdHash)
                        .setDeviceName(discoverInfo.getDeviceName())
                        .setConnectAddrs(addrs)
                        .setProductId(productId)
                        .build();
                callback.onDeviceFound(deviceInfo);
            }

            @Override
            public void onDeleteSuccess() {
            }

            @Override
            public void onDeleteFail(int code, String msg) {
            }
        });
    }

    /**
     * 停止三方设备发现
     *
     * @param sInfo 设备发现时需要上送的信息
     * @param callback 三方设备发现结果回调
     * @return 控制器返回的结果，失败返回-1
     */
    public int stopDiscovery(SubscribeInfo sInfo, ShelfDiscoveryCallback callback) {
        // Only sInfo is checked before the controller lookup, which, as in startDiscovery, uses an
        // empty nodeId.
        if (sInfo == null) {
            LogUtil.w(TAG, "stopDiscovery fail for input null");
            return -1;
        }
        String productId = sInfo.getProductId();
        String devModel = sInfo.getDeviceModel();
        int subId = sInfo.getSubscribeId();
        LogUtil.i(TAG, new String[]{"stopDiscovery, productId: " + productId
            + ", devModel: " + controlHelper.getSecureStringDevModel(devModel)
            + ", subscribeId: " + subId});
        ControlDeviceController deviceController = controlHelper.getDeviceController("",
            productId, devModel);
        if (deviceController == null) {
            LogUtil.w(TAG, "stopDiscovery inner error, subscribeId: " + subId
                + ", productId: " + productId);
            return -1;
        }
        // Stops discovery by device model only; the subscribe id appears only in the log lines.
        return deviceController.stopDiscovery(devModel);
    }

    /**
     * 校验三方设备
     *
     * @param discoverInfo 设备信息
     * @param verifyInfo 校验所需信息
     * @param callback 三方设备校验结果回调
     */
    public void verifyDevice(com.hihonor.hwddmp.discover.DeviceInfo discoverInfo,
        String verifyInfo, ShelfVerifyCallback callback) {
        LogUtil.i(TAG, new String[]{"verifyDevice, deviceInfo: " + discoverInfo
            + ", exInfo: " + verifyInfo});
        // A non-empty first connect address is required. This failure is reported with the raw
        // code 600001 and returns without a callback, because the callback itself may be the null
        // input.
        if (discoverInfo == null || discoverInfo.getConnectAddrs() == null
            || discoverInfo.getConnectAddrs().size() == 0
            || TextUtils.isEmpty(discoverInfo.getConnectAddrs().get(0).getAddress())
            || callback == null) {
            reportProtocolShelfVerifyFailed(600001);
            LogUtil.w(TAG, "verifyDevice fail for input null");
            return;
        }

        String productId = discoverInfo.getProductId();
        String deviceName = discoverInfo.getDeviceName();
        // The model comes from controlHelper.getDevModel(productId, deviceName), not from a
        // ControllerKit lookup by nodeId as in the node-based calls.
        String devModel = controlHelper.getDevModel(productId, deviceName);
        LogUtil.i(TAG, new String[]{"verifyDevice, productId: " + productId
            + ", deviceName: " + deviceName
            + ", devModel: " + controlHelper.getSecureStringDevModel(devModel)});
        ControlDeviceController deviceController = controlHelper.getDeviceController("",
            productId, devModel);
        // Unlike the input check above, this failure is reported with device details and is also
        // answered through the callback.
        if (deviceController == null) {
            LogUtil.w(TAG, "verifyDevice inner error, productId: " + productId);
            reportProtocolShelfVerifyFailed(discoverInfo, 600003);
            callback.onDeviceVerifyFail("deviceController is null");
            return;
        }

        // The id hash is kept final so the anonymous callback can reuse it as both ids of the
        // verified device.
        final String devId = discoverInfo.getDevIdHash();
        DiscoverInfo discInfo = new DiscoverInfo();
        discInfo.setDeviceName(deviceName);
        discInfo.setDevIdHash(devId);
        // Only the first connect address is sent for verification.
        discInfo.setAddress(discoverInfo.getConnectAddrs().get(0).getAddress());

        // The controller's return value is not read; the outcome arrives only through
        // onVerifySuccess or onVerifyFail, and the other ConfigCallback events are ignored.
        deviceController.verifyDevice(discInfo, verifyInfo, new ConfigCallback() {
            @Override
            public void onVerifySuccess() {
                LogUtil.i(TAG, new String[]{"verifyDevice onDeviceVerifyPass"});
                final String deviceName = discoverInfo.getDeviceName();
                // devId fills both id arguments and the type is "SHELF_DEV"; the first connect
                // address is stored as the device MAC, and capability 13 is set.
                com.hihonor.hwddmp.deviceinfo.DeviceInfo discoverDeviceInfo =
                        new com.hihonor.hwddmp.deviceinfo.DeviceInfo(devId, devId, deviceName,
                                "SHELF_DEV", "");
                discoverDeviceInfo.setDeviceMac(discoverInfo.getConnectAddrs().get(0).getAddress());
                discoverDeviceInfo.setCapability(13, true);
                discoverDeviceInfo.setProductId(discoverInfo.getProductId());
                callback.onDeviceVerifyPass(discoverDeviceInfo);
            }

            @Override
            public void onVerifyFail(int code, String failReason) {
                // The failure is reported before the callback hears of it, and the controller's
                // reason is passed through unchanged.
                reportProtocolShelfVerifyFailed(discoverInfo, 600006);
                LogUtil.w(TAG, "verifyDevice onDeviceVerifyFail, failReason: " + failReason);
                callback.onDeviceVerifyFail(failReason);
            }

            @Override
            public void onConfigSuccess() {
            }

            @Override
            public void onConfigFail(int code, String msg) {
            }

            @Override
            public void onDiscoverSuccess() {
            }

            @Override
            public void onDiscoveryFail(int code, String reason) {
            }

            @Override
            public void onDeviceFound(DiscoverInfo discoverInfo) {
            }

            @Override
            public void onDeleteSuccess() {
            }

            @Override
            public void onDeleteFail(int code, String msg) {
            }
        });
    }

    /**
     * Device variant of the report: it adds the product id and passes the id hash through
     * setAndHideUdid.
     */
    private void reportProtocolShelfVerifyFailed(com.hihonor.hwddmp.discover.DeviceInfo info,
        int errorcode) {
        LinkedHashMap<String, String> value = new BigDataReporter.ReportMapBuilder()
            .setModule("p_shelf")
            .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf",
                errorcode))
            .setVerifyType("shelf_3rd")
            .setErrorCode(String.valueOf(errorcode))
            .setHonorPrdId(info.getProductId())
            .setAndHideUdid(info.getDevIdHash())
            .build();
        BigDataReporter.reportVerifyFailed(context, value);
    }

    /**
     * 连接设备，用于和设备通信前调用，建立一条数据通路
     *
     * @param nodeId 节点id
     * @param listener 连接回调，比如连接断开、设备主动上报数据等
     * @return 控制器返回的结果，失败返回-1
     */
    public int connect(String nodeId, IControllerListener listener) {
        // The route shared by the node-based calls runs from nodeId to stored DeviceInfo, then
        // productId, then ControllerKit model, then controller, and any missing step returns -1.
        if (nodeId == null || listener == null) {
            LogUtil.e(TAG, "connect fail for input null");
            return -1;
        }

        DeviceInfo deviceInfo = controlHelper.getControlDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "connect fail, deviceInfo is null");
            return -1;
        }

        String productId = deviceInfo.getProductId();
        LogUtil.i(TAG, new String[]{"connect, productId: " + productId});

        // The other node calls go through getDevModel and carry on with an empty model, but
        // connect stops with -1 when no ControllerKit exists.
        ControllerKit controllerKit = controlHelper.getControllerKit(productId);
        if (controllerKit == null) {
            LogUtil.e(TAG, "connect fail, controllerKit is null");
            return -1;
        }

        String devModel = controllerKit.getDevModel(nodeId);
        ControlDeviceController deviceController = controlHelper.getDeviceController(nodeId,
            productId, devModel);
        if (deviceController == null) {
            LogUtil.w(TAG, "connect inner error, productId: " + productId);
            return -1;
        }
        // A fresh IListener wrapper carries the caller's listener, and the controller's int result
        // is returned unchanged.
        return deviceController.connect(deviceInfo, getIListener(listener));
    }

    /**
     * 断开设备连接，用于在通信结束后调用
     *
     * @param nodeId 节点id
     * @param listener 连接回调，比如连接断开、设备主动上报数据等
     * @return 控制器返回的结果，失败返回-1
     */
    public int disconnect(String nodeId, IControllerListener listener) {
        // Uses the same lookup as connect, but a missing ControllerKit yields an empty model for
        // getDeviceController rather than an early return.
        if (nodeId == null || listener == null) {
            LogUtil.e(TAG, "disconnect fail for input null");
            return -1;
        }

        DeviceInfo deviceInfo = controlHelper.getControlDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "disconnect fail, deviceInfo is null");
            return -1;
        }

        String productId = deviceInfo.getProductId();
        String devModel = getDevModel(productId, nodeId);
        LogUtil.i(TAG, new String[]{"disconnect, productId: " + productId
            + ", devModel: " + controlHelper.getSecureStringDevModel(devModel)});

        ControlDeviceController deviceController = controlHelper.getDeviceController(nodeId,
            productId, devModel);
        if (deviceController == null) {
            LogUtil.w(TAG, "disconnect inner error");
            return -1;
        }
        // getIListener builds another wrapper here, so the object passed to the controller is not
        // the one that connect passed.
        return deviceController.disconnect(deviceInfo, getIListener(listener));
    }

    /**
     * 动作执行
     *
     * @param nodeId 节点id
     * @param req 执行动作
     * @return 控制器返回的结果，失败返回-1
     */
    public int execAction(String nodeId, ExecActionReq req) {
        // nodeId and req must both be non-null, and the request is forwarded with the stored
        // DeviceInfo rather than the nodeId.
        if (nodeId == null || req == null) {
            LogUtil.e(TAG, "execAction fail for input null");
            return -1;
        }
        DeviceInfo deviceInfo = controlHelper.getControlDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "execAction fail, deviceInfo is null");
            return -1;
        }

        String productId = deviceInfo.getProductId();
        String devModel = getDevModel(productId, nodeId);
        LogUtil.i(TAG, new String[]{"execAction, productId: " + productId
            + ", devModel: " + controlHelper.getSecureStringDevModel(devModel)});

        ControlDeviceController deviceController = controlHelper.getDeviceController(nodeId,
            productId, devModel);
        if (deviceController == null) {
            LogUtil.w(TAG, "execAction inner error");
            return -1;
        }
        return deviceController.execAction(deviceInfo, req);
    }

    /**
     * 属性查询
     *
     * @param nodeId 节点id
     * @param req 属性查询
     * @return 控制器返回的结果，失败返回-1
     */
    public int getServiceProperty(String nodeId, GetPropertyReq req) {
        // Follows the same route as execAction; the controller's return value is passed back as it
        // is.
        if (nodeId == null || req == null) {
            LogUtil.e(TAG, "getServiceProperty fail for input null");
            return -1;
        }

        DeviceInfo deviceInfo = controlHelper.getControlDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "getServiceProperty fail, deviceInfo is null");
            return -1;
        }

        String productId = deviceInfo.getProductId();
        String devModel = getDevModel(productId, nodeId);
        LogUtil.i(TAG, new String[]{"getServiceProperty, productId: " + productId
            + ", devModel: " + controlHelper.getSecureStringDevModel(devModel)});

        ControlDeviceController deviceController = controlHelper.getDeviceController(nodeId,
            productId, devModel);
        if (deviceController == null) {
            LogUtil.w(TAG, "getServiceProperty inner error");
            return -1;
        }
        return deviceController.getServiceProperty(deviceInfo, req);
    }

    /**
     * 属性设置
     *
     * @param nodeId 节点id
     * @param req 属性设置
     * @return 控制器返回的结果，失败返回-1
     */
    public int setServiceProperty(String nodeId, SetPropertyReq req) {
        // Follows the same route again: a failed lookup here returns -1, and otherwise the
        // controller's result is returned as it is.
        if (nodeId == null || req == null) {
            LogUtil.e(TAG, "setServiceProperty fail for input null");
            return -1;
        }

        DeviceInfo deviceInfo = controlHelper.getControlDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "setServiceProperty fail, deviceInfo is null");
            return -1;
        }

        String productId = deviceInfo.getProductId();
        String devModel = getDevModel(productId, nodeId);
        LogUtil.i(TAG, new String[]{"setServiceProperty, productId: " + productId
            + ", devModel: " + controlHelper.getSecureStringDevModel(devModel)});

        ControlDeviceController deviceController = controlHelper.getDeviceController(nodeId,
            productId, devModel);
        if (deviceController == null) {
            LogUtil.w(TAG, "setServiceProperty inner error");
            return -1;
        }
        return deviceController.setServiceProperty(deviceInfo, req);
    }
}
