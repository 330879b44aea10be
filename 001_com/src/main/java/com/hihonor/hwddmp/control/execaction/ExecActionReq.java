/*
 * Builds and reads the exec_req message that asks a device to run actions, grouped by service. A
 * map from service id to Action list is flattened into InnerService entries holding InnerAction
 * copies. Each copy keeps only the action id and input data, which gives the JSON shape
 * serviceList, id, actionList, inData. The no-arg constructor and setters let a JSON parser fill
 * the same shape, and obtainSvcIdActions turns it back into a map.
 */
package com.hihonor.hwddmp.control.execaction;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.meta.Action;
import com.hihonor.hwddmp.control.meta.ActionData;
import com.hihonor.hwddmp.control.protocol.ProfileReqProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExecActionReq extends ProfileReqProtocol {
    private static final String TAG = "ExecActionReq";

    @JSONField(name = "serviceList")
    private List<InnerService> serviceList;

    /**
     * Deserialization entry point: only the method name is preset here, and the remaining fields
     * come from the parsed data or setters.
     */
    public ExecActionReq() {
        setMethod("exec_req");
    }

    /**
     * The map must be non-null because its entrySet is iterated directly; service order in the
     * message follows the map's iteration order, so a HashMap holding s1 and s2 may emit them
     * either way.
     */
    public ExecActionReq(final int requestId, final Map<String, List<Action>> svcIdActionsMap) {
        super("exec_req", requestId);
        this.serviceList = obtainInnerServicesFromSvcIdActions(svcIdActionsMap);
    }

    private List<InnerService> obtainInnerServicesFromSvcIdActions(
            final Map<String, List<Action>> svcIdActionsMap) {
        final List<InnerService> innerServiceList = new ArrayList<>();
        for (final Map.Entry<String, List<Action>> entry : svcIdActionsMap.entrySet()) {
            final String serviceId = entry.getKey();
            final List<Action> actions = entry.getValue();
            final InnerService innerService = new InnerService(serviceId, actions);
            innerServiceList.add(innerService);
        }
        return innerServiceList;
    }

    /**
     * Rebuilds a new HashMap keyed by service id, skipping null services. If two services share an
     * id, the later put overwrites the earlier one. Each InnerAction becomes a new Action carrying
     * only its id and input data.
     */
    private Map<String, List<Action>> obtainSvcIdActionsFromInnerServices(
            final List<InnerService> innerServices) {
        final Map<String, List<Action>> svcIdActionsMap = new HashMap<>();
        for (final InnerService innerService : innerServices) {
            if (innerService != null) {
                final List<Action> actions = innerService.actionList.stream()
                    .map(InnerAction::obtainAction)
                    .collect(Collectors.toList());
                svcIdActionsMap.put(innerService.id, actions);
            }
        }
        return svcIdActionsMap;
    }

    /******************************* internal class *****************************
     **************************************************************************/
    private static class InnerService {
        @JSONField(name = "id")
        String id;

        @JSONField(name = "actionList")
        List<ExecActionReq.InnerAction> actionList;

        public InnerService() {
        }

        /**
         * Only the action id and its input data are copied from each Action into the outgoing
         * entry.
         */
        InnerService(final String serviceId, final List<Action> actions) {
            this.id = serviceId;
            this.actionList = actions.stream()
                .map(ExecActionReq.InnerAction::new)
                .collect(Collectors.toList());
        }

        public List<ExecActionReq.InnerAction> getActionList() {
            return actionList;
        }

        public String getId() {
            return id;
        }

        public void setActionList(final List<ExecActionReq.InnerAction> actionList) {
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

        @JSONField(name = "inData")
        List<ActionData> inData;

        public InnerAction() {
        }

        InnerAction(final Action action) {
            this.id = action.getActionId();
            this.inData = action.getInData();
        }

        /**
         * Reverse of the constructor above: builds an Action from the stored id, then attaches the
         * stored input data.
         */
        public Action obtainAction() {
            final Action action = new Action(this.id);
            action.setInData(this.inData);
            return action;
        }

        public String getId() {
            return id;
        }

        public List<ActionData> getInData() {
            return inData;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public void setInData(final List<ActionData> inData) {
            this.inData = inData;
        }
    }

    /******************************* getter & setter ****************************
     **************************************************************************/
    public List<InnerService> getServiceList() {
        return serviceList;
    }

    /**
     * Fixed method name, matching what both constructors set.
     */
    @Override
    public String obtainIdentifier() {
        return "exec_req";
    }

    /**
     * Recomputed on every call, so a list swapped in through setServiceList shows up in the next
     * result.
     */
    public Map<String, List<Action>> obtainSvcIdActions() {
        return obtainSvcIdActionsFromInnerServices(this.serviceList);
    }

    public void setServiceList(final List<InnerService> serviceList) {
        this.serviceList = serviceList;
    }

    @Override
    @NonNull
    public String toString() {
        return "DeviceControlRequestInfo{"
                       + "serviceList=" + serviceList
                       + ", requestId=" + requestId
                       + ", method='" + method + '\''
                       + ", version='" + version + '\''
                       + '}';
    }
}
