/*
 * Builds and reads the exec_rsp message reporting how a device ran the requested actions. It
 * mirrors the request: a service-id-to-actions map is flattened into InnerService and InnerAction
 * entries carrying id, errcode and outData. obtainSvcIdActions rebuilds the map, dropping and
 * logging every action whose errcode is non-zero. Both conversions return null on null input, and
 * translateToBytes serializes the whole object to JSON bytes.
 */
package com.hihonor.hwddmp.control.execaction;

import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.meta.Action;
import com.hihonor.hwddmp.control.meta.ActionData;
import com.hihonor.hwddmp.control.protocol.ProfileRspProtocol;
import com.hihonor.hwddmp.control.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExecActionRsp extends ProfileRspProtocol {
    private static final String TAG = "ExecActionRsp";

    @JSONField(name = "serviceList")
    private List<InnerService> serviceList;

    /**
     * Deserialization entry point: only the method name is preset, and the remaining fields arrive
     * from the parsed data.
     */
    public ExecActionRsp() {
        setMethod("exec_rsp");
    }

    /**
     * A null map yields a null serviceList rather than an empty one, and the reverse conversion
     * hands that null back unchanged.
     */
    public ExecActionRsp(final int requestId, final int errCode,
                         final Map<String, List<Action>> svcIdActionsMap) {
        super("exec_rsp", requestId, errCode);
        this.serviceList = obtainInnerServicesFromSvcIdActionsMap(svcIdActionsMap);
    }

    private List<InnerService> obtainInnerServicesFromSvcIdActionsMap(
            final Map<String, List<Action>> actionsMap) {
        // Null in gives null out, so a response can carry an error code with no services at all.
        if (actionsMap == null) {
            return null;
        }

        final List<InnerService> innerServiceList = new ArrayList<>();
        for (final Map.Entry<String, List<Action>> entry : actionsMap.entrySet()) {
            final String serviceId = entry.getKey();
            final List<Action> actions = entry.getValue();
            final InnerService innerService = new InnerService(serviceId, actions);
            innerServiceList.add(innerService);
        }
        return innerServiceList;
    }

    /**
     * Filters per action. An action a1 with errcode 3 is logged and left out, while one with
     * errcode 0 is converted. A service whose actions all failed therefore maps to an empty list
     * instead of disappearing. Null services are skipped, and a repeated service id overwrites the
     * earlier entry.
     */
    private Map<String, List<Action>> obtainSvcIdActionsMapFromInnerServices(
            final List<InnerService> serviceList) {
        if (serviceList == null) {
            return null;
        }

        final Map<String, List<Action>> serviceActionsMap = new HashMap<>();
        for (final InnerService innerService : serviceList) {
            if (innerService != null) {
                final List<Action> actionList = innerService.actionList.stream()
                    .filter(innerAction -> {
                        // The failure is logged before the same test on the next line excludes it,
                        // so a failed action leaves only this log line behind.
                        if (innerAction.errorCode != 0) {
                            Log.w(TAG,
                                "doAction failed, action id: " + innerAction.id + ", errcode: "
                                    + innerAction.errorCode);
                        }
                        return innerAction.errorCode == 0;
                    })
                    .map(ExecActionRsp.InnerAction::obtainAction)
                    .collect(Collectors.toList());
                serviceActionsMap.put(innerService.id, actionList);
            }
        }
        return serviceActionsMap;
    }

    /******************************* internal class *****************************
     **************************************************************************/
    private static class InnerService {
        @JSONField(name = "id")
        String id;

        @JSONField(name = "actionList")
        List<ExecActionRsp.InnerAction> actionList;

        public InnerService() {
        }

        /**
         * Copies id, errcode and output data from each Action so the device's per-action result
         * travels in the message.
         */
        InnerService(final String serviceId, final List<Action> actions) {
            this.id = serviceId;
            this.actionList = actions.stream()
                .map(ExecActionRsp.InnerAction::new)
                .collect(Collectors.toList());
        }

        public List<ExecActionRsp.InnerAction> getActionList() {
            return actionList;
        }

        public String getId() {
            return id;
        }

        public void setActionList(final List<ExecActionRsp.InnerAction> actionList) {
            this.actionList = actionList;
        }

        public void setId(final String id) {
            this.id = id;
        }

        @NonNull
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("InnerService{");
            builder.append("id='").append(id).append('\'');
            builder.append(", actionList=").append(actionList);
            builder.append('}');
            return builder.toString();
        }
    }

    static class InnerAction {
        @JSONField(name = "id")
        String id;

        /**
         * Serialized as errcode; 0 means success, and any other value makes obtainSvcIdActions
         * drop the action.
         */
        @JSONField(name = "errcode")
        int errorCode;

        @JSONField(name = "outData")
        List<ActionData> outData;

        public InnerAction() {
        }

        InnerAction(final Action action) {
            this.id = action.getActionId();
            this.errorCode = action.getErrcode();
            this.outData = action.getOutData();
        }

        /**
         * Reverse of the constructor: rebuilds an Action from errcode and id, then attaches the
         * output data.
         */
        Action obtainAction() {
            final Action action = new Action(this.errorCode, this.id);
            action.setOutData(this.outData);
            return action;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getId() {
            return id;
        }

        public List<ActionData> getOutData() {
            return outData;
        }

        public void setErrorCode(final int errorCode) {
            this.errorCode = errorCode;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public void setOutData(final List<ActionData> outData) {
            this.outData = outData;
        }

        @NonNull
        @Override
        public String toString() {
            return "InnerAction{"
                           + "errorCode=" + errorCode
                           + ", id='" + id + '\''
                           + ", outData=" + outData
                           + '}';
        }
    }

    /******************************* getter & setter ****************************
     **************************************************************************/
    public List<InnerService> getServiceList() {
        return serviceList;
    }

    @Override
    public String obtainIdentifier() {
        return "exec_rsp";
    }

    /**
     * Returns null when serviceList is null, so callers check before iterating.
     */
    public Map<String, List<Action>> obtainSvcIdActions() {
        return obtainSvcIdActionsMapFromInnerServices(this.serviceList);
    }

    public void setServiceList(final List<InnerService> serviceList) {
        this.serviceList = serviceList;
    }

    @NonNull
    @Override
    public String toString() {
        return "DeviceControlResponseInfo{"
                       + "serviceList=" + serviceList
                       + ", requestId=" + requestId
                       + ", method='" + method + '\''
                       + ", version='" + version + '\''
                       + '}';
    }

    /**
     * Converts the object to a JSON string through JsonUtils and encodes it with
     * String.getBytes(), which uses the platform default charset.
     */
    @Override
    public byte[] translateToBytes() {
        final String jsonStr = JsonUtils.readJsonFromObject(this);
        return jsonStr.getBytes();
    }
}
