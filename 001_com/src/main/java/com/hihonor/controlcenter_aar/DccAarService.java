/*
 * Service that receives control-center commands either over binder through executeCommand or as a
 * started-service intent. Both carry a Bundle whose "method" key picks the handler.
 * "callInnerBusiness" parses a CallBusinessMessage from JSON and dispatches it by operation code
 * to the registered ControlCenterCallBack. "onBusinessMsgReceived" parses a DccMessage and passes
 * it to the listener registered for its destination business id. Callbacks and listeners are
 * fetched from DccAarApi, so they must be registered there before commands arrive.
 */
package com.hihonor.controlcenter_aar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.bean.DccResult;
import com.hihonor.controlcenter_aar.common.DccAarLog;
import com.hihonor.controlcenter_aar.message.CallBusinessMessage;
import com.hihonor.controlcenter_aar.message.DccMessage;
import com.hihonor.controlcenter_aar.utils.DeviceControlCenterAarBigDataReport;
import com.hihonor.controlcenter_aar.utils.JsonUtils;

import java.util.Map;
import java.util.Optional;

public class DccAarService extends Service {
    private static final String TAG = "DccAarService";

    /**
     * A single instance serves every command. It holds no fields and only builds a DccResult,
     * which it forwards to DccAarApi.
     */
    private CommonDccAarCallBack mCommonDccAarCallBack = new CommonDccAarCallBack();

    class CommonDccAarCallBack implements DccAarCallBack {
        @Override
        public void replyOperationResult(CallBusinessCmd cmd, int retCode) {
            // Only the return code is set here, and the message is left untouched.
            DccResult dccResult = new DccResult();
            dccResult.setRetCode(retCode);
            DccAarApi.replyOperationResult(cmd, dccResult);
        }

        @Override
        public void replyOperationResult(CallBusinessCmd cmd, String result) {
            DccResult dccResult = new DccResult();
            dccResult.setMsg(result);
            DccAarApi.replyOperationResult(cmd, dccResult);
        }

        @Override
        public void replyOperationResult(CallBusinessCmd cmd, DccResult result) {
            DccAarApi.replyOperationResult(cmd, result);
        }

        @Override
        public String toString() {
            return "CommonDccAarCallBack";
        }
    }

    /**
     * Returns false without dispatching if no callback is registered or its pre-check refuses the
     * command. Otherwise it returns the callback's result after passing that result to
     * DccAarApi.onCommandDispatched.
     */
    private boolean dispatchByOperation(CallBusinessMessage callBusinessMessage, boolean isCalledByRemote) {
        boolean res;
        ControlCenterCallBack controlCenterCallBack = DccAarApi.getCallBack();
        if (controlCenterCallBack == null) {
            DccAarLog.error(TAG, "dispatchByOperation, ControlCenterCallBack is null");
            return false;
        }
        CallBusinessCmd callBusinessCmd = new CallBusinessCmd(callBusinessMessage, isCalledByRemote);
        if (!controlCenterCallBack.checkBeforeOperation(callBusinessCmd)) {
            DccAarLog.error(TAG, "dispatchByOperation, checkBeforeOperation return false");
            return false;
        }
        // The reply callback is attached only after the pre-check passes, so checkBeforeOperation
        // sees the command without it.
        callBusinessCmd.setDccAarCallBack(mCommonDccAarCallBack);
        DccAarLog.warn(TAG, "dispatchByOperation, CallBusinessCmd : " + callBusinessCmd.toSimpleString() + " , isCalledByRemote : " + isCalledByRemote);
        // Operation 0 goes to disConnect and 1 goes to connect, each reported before dispatch.
        // Every other code, such as 2, goes to operate.
        switch (callBusinessMessage.getOperation()) {
            case 0:
                DeviceControlCenterAarBigDataReport.reportRemoteDeviceDisConnect(this, String.valueOf(isCalledByRemote), callBusinessCmd.getLocalBusinessId());
                res = controlCenterCallBack.disConnect(callBusinessCmd);
                break;
            case 1:
                DeviceControlCenterAarBigDataReport.reportRemoteDeviceConnectDispatch(this, String.valueOf(isCalledByRemote), callBusinessCmd.getLocalBusinessId());
                res = controlCenterCallBack.connect(callBusinessCmd);
                break;
            default:
                res = controlCenterCallBack.operate(callBusinessCmd);
                break;
        }
        // Called on success and on failure alike, passing the boolean outcome.
        DccAarApi.onCommandDispatched(this, callBusinessCmd, res);
        DccAarLog.debug(TAG, "dispatchByOperation end, CallBusinessCmd : " + callBusinessCmd.toString() + " , isCalledByRemote : " + isCalledByRemote + ", res = " + res);
        return res;
    }

    /**
     * Returns false when the listener map is missing or empty, the JSON does not parse, or no
     * listener matches the destination id. Otherwise it runs the listener on the thread that
     * delivered the command and returns true.
     */
    private boolean onBusinessMessageReceived(Bundle bundle) {
        Map<String, BusinessMsgListener> listenerMap = DccAarApi.getBusinessMsgListenerMap();
        if (listenerMap == null || listenerMap.isEmpty()) {
            DccAarLog.error(TAG, "onBusinessMessageReceived, Inner error : Listener Map is null or empty");
            return false;
        }

        // The Bundle carries the message as a JSON string under the key "DccMessage".
        String dccMessageString = bundle.getString("DccMessage");
        Optional<DccMessage> jsonOptional = JsonUtils.fromJson(dccMessageString, DccMessage.class);
        if (!jsonOptional.isPresent()) {
            DccAarLog.error(TAG, "onBusinessMessageReceived, jsonOptional is not present");
            return false;
        }
        DccMessage message = jsonOptional.get();
        String destBusinessId = message.getDestBusinessId();
        BusinessMsgListener listener = listenerMap.get(destBusinessId);
        if (listener == null) {
            DccAarLog.error(TAG, "onBusinessMessageReceived ," + "No Listener for BusinessId : " + destBusinessId);
            return false;
        }
        DccAarLog.warn(TAG, "onBusinessMessageReceived, message : ");
        listener.onMsgReceived(message);
        return true;
    }

    private boolean onCallInnerBusiness(Bundle bundle) {
        String callBusinessMessageString = bundle.getString("CallBusinessMessage");
        // A missing "isCalledByRemote" key reads as false.
        boolean isCalledByRemote = bundle.getBoolean("isCalledByRemote");
        Optional<CallBusinessMessage> jsonOptional = JsonUtils.fromJson(callBusinessMessageString, CallBusinessMessage.class);
        if (!jsonOptional.isPresent()) {
            DccAarLog.error(TAG, "onCallInnerBusiness, jsonOptional is not present");
            return false;
        }
        CallBusinessMessage callBusinessMessage = jsonOptional.get();
        if (callBusinessMessage == null) {
            DccAarLog.error(TAG, "onCallInnerBusiness, callBusinessMessage is null");
            return false;
        }
        return dispatchByOperation(callBusinessMessage, isCalledByRemote);
    }

    /**
     * Binder entry point, which runs on a binder thread, while onStartCommand runs on the main
     * thread. Both paths share the same handlers.
     */
    private IDccAarService.Stub binder = new IDccAarService.Stub() {
        @Override
        public boolean executeCommand(Bundle bundle) throws RemoteException {
            if (bundle == null) {
                DccAarLog.error(TAG, "executeCommand, bundle is null");
                return false;
            }
            // Any method name other than the two cases below leaves res false and is logged.
            String methodName = bundle.getString("method");
            boolean res = false;
            switch (methodName) {
                case "callInnerBusiness":
                    res = onCallInnerBusiness(bundle);
                    break;
                case "onBusinessMsgReceived":
                    res = onBusinessMessageReceived(bundle);
                    break;
                default:
                    DccAarLog.error(TAG, "executeCommand [" + methodName + "], invalid or unknown method name");
                    break;
            }
            DccAarLog.warn(TAG, "executeCommand [" + methodName + "] end, result : " + res);
            return res;
        }
    };

    /**
     * Always returns false and touches no state.
     */
    public boolean init(Context context) {
        return false;
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        DccAarLog.info(TAG, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        DccAarLog.info(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        DccAarLog.info(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DccAarLog.info(TAG, "onStartCommand begin...");
        // A null intent is logged and ignored. START_NOT_STICKY means the system does not recreate
        // the service to redeliver it.
        if (intent == null) {
            DccAarLog.error(TAG, "onStartCommand, intent is null return");
            return Service.START_NOT_STICKY;
        }
        boolean res = false;
        // Started commands carry the same Bundle under the extra "bundle". The handler result is
        // only logged, because a started service has no caller to return it to.
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null) {
            String methodName = bundle.getString("method");
            switch (methodName) {
                case "callInnerBusiness":
                    res = onCallInnerBusiness(bundle);
                    break;
                case "onBusinessMsgReceived":
                    res = onBusinessMessageReceived(bundle);
                    break;
                default:
                    DccAarLog.error(TAG, "onStartCommand [" + methodName + "], invalid or unknown method name");
                    break;
            }
            DccAarLog.warn(TAG, "onStartCommand [" + methodName + "] end, result : " + res);
        } else {
            DccAarLog.error(TAG, "onStartCommand, bundle is null");
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DccAarLog.info(TAG, "onUnbind");
        // Returning false means onRebind is not called for later binds.
        return false;
    }
}
