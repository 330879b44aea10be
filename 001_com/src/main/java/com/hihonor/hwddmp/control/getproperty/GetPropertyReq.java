/*
 * Builds and reads the read_req message asking a device for property values, grouped by service. A
 * map from service id to property ids becomes InnerService entries whose propertyList wraps each
 * id in an InnerProperty, giving the JSON shape serviceList, id, propertyList, id.
 * obtainSvcIdPropertyIds unwraps this back into a map of id lists. Only ids travel in this
 * request; no values are sent.
 */
package com.hihonor.hwddmp.control.getproperty;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.protocol.ProfileReqProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GetPropertyReq extends ProfileReqProtocol {
    private static final String TAG = "GetPropertyReq";

    @JSONField(name = "serviceList")
    private List<InnerService> serviceList;

    /**
     * Deserialization entry point: only the method name is preset, and the rest arrives from the
     * parsed data through setters.
     */
    public GetPropertyReq() {
        setMethod("read_req");
    }

    /**
     * The map must be non-null since its entries are iterated directly; {s1: [p1, p2]} becomes one
     * InnerService s1 holding two InnerProperty entries, p1 and p2.
     */
    public GetPropertyReq(final int requestId,
                          final Map<String, List<String>> svcIdPropertyIdsMap) {
        super("read_req", requestId);
        this.serviceList = obtainInnerServicesFromSvcIdPropertyIdsMap(svcIdPropertyIdsMap);
    }

    private List<InnerService> obtainInnerServicesFromSvcIdPropertyIdsMap(
            final Map<String, List<String>> svcIdPropertyIds) {
        final List<InnerService> innerServiceList = new ArrayList<>();
        // The map's iteration order decides the order of services in the message.
        for (final Map.Entry<String, List<String>> entry : svcIdPropertyIds.entrySet()) {
            final String serviceId = entry.getKey();
            final List<String> propertyList = entry.getValue();
            final InnerService innerService = new InnerService(serviceId, propertyList);
            innerServiceList.add(innerService);
        }
        return innerServiceList;
    }

    /**
     * Strips each InnerProperty back to its id string and stores the list in a new HashMap. Null
     * services are skipped, and a repeated service id keeps only the last list. Property order
     * within a service is preserved.
     */
    private Map<String, List<String>> obtainSvcIdPropertyIdsFromInnerServices(
            final List<InnerService> innerServices) {
        final Map<String, List<String>> svcIdPropertyIdsMap = new HashMap<>();
        for (final InnerService innerService : innerServices) {
            if (innerService != null) {
                final List<String> propertyIds = innerService.propertyList.stream()
                    .map(property -> property.id)
                    .collect(Collectors.toList());
                svcIdPropertyIdsMap.put(innerService.id, propertyIds);
            }
        }
        return svcIdPropertyIdsMap;
    }

    /******************************* internal class *****************************
     **************************************************************************/
    private static class InnerService {
        @JSONField(name = "id")
        String id;

        @JSONField(name = "propertyList")
        List<GetPropertyReq.InnerProperty> propertyList;

        public InnerService() {
        }

        /**
         * Wraps each property id in its own InnerProperty, so the JSON carries one object with an
         * id field per property.
         */
        InnerService(final String id, final List<String> propertyIds) {
            this.id = id;
            this.propertyList = propertyIds.stream()
                .map(GetPropertyReq.InnerProperty::new)
                .collect(Collectors.toList());
        }

        @NonNull
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("InnerService{");
            builder.append("id='").append(id).append('\'');
            builder.append(", propertyList=").append(propertyList);
            builder.append('}');
            return builder.toString();
        }

        public String getId() {
            return id;
        }

        public List<GetPropertyReq.InnerProperty> getPropertyList() {
            return propertyList;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPropertyList(List<InnerProperty> propertyList) {
            this.propertyList = propertyList;
        }
    }

    /**
     * Carries only an id, because the request names which properties to read.
     */
    private static class InnerProperty {
        @JSONField(name = "id")
        String id;

        public InnerProperty() {
        }

        InnerProperty(final String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @NonNull
        @Override
        public String toString() {
            return "InnerProperty{" + "id='" + id + '\'' + '}';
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
        return "read_req";
    }

    /**
     * Built fresh on each call from the current serviceList.
     */
    public Map<String, List<String>> obtainSvcIdPropertyIds() {
        return obtainSvcIdPropertyIdsFromInnerServices(this.serviceList);
    }

    /**
     * Replaces the list wholesale; the next obtainSvcIdPropertyIds call reflects it.
     */
    public void setServiceList(List<InnerService> serviceList) {
        this.serviceList = serviceList;
    }

    @NonNull
    @Override
    public String toString() {
        return "GetPropertyRequestInfo{"
                       + "serviceList=" + serviceList
                       + ", requestId=" + requestId
                       + ", method='" + method + '\''
                       + ", version='" + version + '\''
                       + '}';
    }

}
