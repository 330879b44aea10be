/*
 * Builds and reads the "write_req" message, which asks for property values to be written on one or
 * more services. The constructor turns a map from service id to a list of Property into a list of
 * InnerService. Each InnerService holds InnerProperty entries, and the JSONField names give them
 * the keys serviceList, id, propertyList and value. obtainSvcIdProperties converts the stored list
 * back into a fresh map. The no-argument constructors and setters let an object be created empty
 * and filled field by field.
 */
package com.hihonor.hwddmp.control.setproperty;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.meta.Property;
import com.hihonor.hwddmp.control.protocol.ProfileReqProtocol;
import com.hihonor.hwddmp.control.utils.PrivacyPrintUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class SetPropertyReq extends ProfileReqProtocol {
    private static final String TAG = "SetPropertyReq";

    /**
     * Is null when the constructor was given a null map, and obtainSvcIdProperties then also
     * returns null.
     */
    @JSONField(name = "serviceList")
    private List<InnerService> serviceList;

    public SetPropertyReq(int requestId, Map<String, List<Property>> svcIdProperties) {
        // The method name passed up here must match obtainIdentifier and the one the no-argument
        // constructor sets.
        super("write_req", requestId);
        this.serviceList = obtainInnerServicesFromSvcIdPropertiesMap(svcIdProperties);
    }

    /**
     * Each map entry becomes one InnerService, in the map's iteration order. An empty map gives an
     * empty list. Every value list must be non-null, because the InnerService constructor streams
     * it directly.
     */
    private List<InnerService> obtainInnerServicesFromSvcIdPropertiesMap(Map<String, List<Property>> svcIdProperties) {
        if (svcIdProperties == null) {
            return null;
        }
        List<InnerService> innerServices = new ArrayList<>();
        for (Map.Entry<String, List<Property>> entry : svcIdProperties.entrySet()) {
            if (entry == null) {
                continue;
            }
            String id = entry.getKey();
            List<Property> propertyList = entry.getValue();
            innerServices.add(new InnerService(id, propertyList));
        }
        return innerServices;
    }

    /**
     * Reverses the constructor's conversion. Null services are skipped. If two services share an
     * id, the later one replaces the earlier in the HashMap. Each service's propertyList must be
     * non-null, because it is streamed.
     */
    private Map<String, List<Property>> obtainSvcIdPropertiesMapFromInnerServices(List<InnerService> innerServices) {
        if (innerServices == null) {
            return null;
        }
        Map<String, List<Property>> svcIdProperties = new HashMap<>();
        for (InnerService innerService : innerServices) {
            if (innerService == null) {
                continue;
            }
            svcIdProperties.put(innerService.getId(),
                innerService.getPropertyList().stream().map(InnerProperty::obtainProperty).collect(Collectors.toList()));
        }
        return svcIdProperties;
    }

    public List<InnerService> getServiceList() {
        return serviceList;
    }

    @Override
    public String obtainIdentifier() {
        return "write_req";
    }

    /**
     * A new map is built on every call, so changing the returned map or its lists does not change
     * serviceList.
     */
    public Map<String, List<Property>> obtainSvcIdProperties() {
        return obtainSvcIdPropertiesMapFromInnerServices(serviceList);
    }

    public void setServiceList(List<InnerService> serviceList) {
        this.serviceList = serviceList;
    }

    @NonNull
    @Override
    public String toString() {
        // Property values are masked inside the nested InnerProperty strings.
        return "SetPropertyRequestInfo{" + "requestId=" + requestId + ", method='" + method + '\'' + ", version='" + version + '\''
                + ", serviceList=" + serviceList + '}';
    }

    /**
     * Sets only the method. requestId, version and serviceList keep whatever the inherited fields
     * and setters give them.
     */
    public SetPropertyReq() {
        this.setMethod("write_req");
    }

    /**
     * Wire form of a Property, serialized with the keys "id" and "value".
     */
    private static class InnerProperty {
        @JSONField(name = "id")
        String id;

        @JSONField(name = "value")
        Object value;

        public InnerProperty() {
        }

        public String getId() {
            return id;
        }

        public Object getValue() {
            return value;
        }

        Property obtainProperty() {
            return new Property(id, value);
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @NonNull
        @Override
        public String toString() {
            // The value is passed through PrivacyPrintUtils so that logs don't show it plainly.
            // Objects.toString turns a null value into "null" first.
            return "InnerProperty{" + "id='" + id + '\'' + ", value=" + PrivacyPrintUtils.getPriPrint(Objects.toString(value)) + '}';
        }

        /**
         * Copies the property's id and value references. The value object itself is shared with
         * the Property, not duplicated.
         */
        InnerProperty(Property property) {
            this.id = property.getPropertyId();
            this.value = property.getPropertyValue();
        }
    }

    private static class InnerService {
        @JSONField(name = "id")
        String id;

        @JSONField(name = "propertyList")
        List<InnerProperty> propertyList;

        public InnerService() {
        }

        public String getId() {
            return id;
        }

        public List<InnerProperty> getPropertyList() {
            return propertyList;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPropertyList(List<InnerProperty> propertyList) {
            this.propertyList = propertyList;
        }

        @NonNull
        @Override
        public String toString() {
            return "InnerService{" + "id='" + id + '\'' + ", propertyList=" + propertyList + '}';
        }

        InnerService(String id, List<Property> propertyList) {
            this.id = id;
            // Keeps the order of the source list, one InnerProperty for each Property.
            this.propertyList = propertyList.stream().map(InnerProperty::new).collect(Collectors.toList());
        }
    }
}
