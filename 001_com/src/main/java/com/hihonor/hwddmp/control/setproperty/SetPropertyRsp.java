/*
 * Builds and reads the "write_rsp" message, which answers a property write and carries a status
 * code beside the service list. It mirrors the request type: a map from service id to Property
 * list becomes InnerService entries whose InnerProperty items add an "errcode" key.
 * obtainSvcIdProperties converts them back into a map. translateToBytes serializes the whole
 * object with JsonUtils, so the JSONField names set the keys that are sent.
 */
package com.hihonor.hwddmp.control.setproperty;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.meta.Property;
import com.hihonor.hwddmp.control.protocol.ProfileRspProtocol;
import com.hihonor.hwddmp.control.utils.JsonUtils;
import com.hihonor.hwddmp.control.utils.PrivacyPrintUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class SetPropertyRsp extends ProfileRspProtocol {
    private static final String TAG = "SetPropertyRsp";

    @JSONField(name = "serviceList")
    private List<InnerService> serviceList;

    public SetPropertyRsp(int requestId, int statusCode, Map<String, List<Property>> svcIdProperties) {
        // The statusCode goes to the parent type. Each property's own error code starts at 0, set
        // in the InnerProperty constructor.
        super("write_rsp", requestId, statusCode);
        this.serviceList = obtainInnerServicesFromSvcIdPropertiesMap(svcIdProperties);
    }

    /**
     * An empty map gives an empty list and a null map gives null. Each value list must be
     * non-null, because InnerService streams it.
     */
    private List<InnerService> obtainInnerServicesFromSvcIdPropertiesMap(Map<String, List<Property>> svcIdProperties) {
        if (svcIdProperties == null) {
            return null;
        }
        List<InnerService> innerServices = new ArrayList<>();
        for (Map.Entry<String, List<Property>> entry : svcIdProperties.entrySet()) {
            String id = entry.getKey();
            List<Property> propertyList = entry.getValue();
            innerServices.add(new InnerService(id, propertyList));
        }
        return innerServices;
    }

    /**
     * Only id and value survive the conversion, so each property's errcode is lost here. Later
     * duplicate service ids overwrite earlier ones, and null services are skipped.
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
        return "write_rsp";
    }

    /**
     * The map is rebuilt on each call from the current serviceList.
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
        return "SetPropertyResponseInfo{" + "requestId=" + requestId + ", method='" + method + '\'' + ", version='" + version + '\''
                + ", serviceList=" + serviceList + '}';
    }

    @Override
    public byte[] translateToBytes() {
        // Serialization goes through fastjson, which reads the JSONField names, so the output uses
        // keys such as serviceList, propertyList and errcode. getBytes encodes with the platform
        // default charset.
        return JsonUtils.readJsonFromObject(this).getBytes();
    }

    /**
     * Sets only the method. requestId, the status code and serviceList are left to the inherited
     * fields and the setters.
     */
    public SetPropertyRsp() {
        this.setMethod("write_rsp");
    }

    /**
     * Same as the request's InnerProperty, plus a per-property error code.
     */
    private static class InnerProperty {
        @JSONField(name = "id")
        String id;

        @JSONField(name = "value")
        Object value;

        @JSONField(name = "errcode")
        int errorCode;

        public InnerProperty() {
        }

        public int getErrorCode() {
            return errorCode;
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

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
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
            // The value is masked through PrivacyPrintUtils, while the error code and id are
            // printed as they are.
            return "InnerProperty{" + "errorCode=" + errorCode + ", id='" + id + '\'' + ", value="
                    + PrivacyPrintUtils.getPriPrint(Objects.toString(value)) + '}';
        }

        InnerProperty(Property property) {
            this.id = property.getPropertyId();
            this.value = property.getPropertyValue();
            // A property built from a Property always reports 0. A nonzero code can only come from
            // setErrorCode.
            this.errorCode = 0;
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
            // One InnerProperty per Property, in list order, each with error code 0.
            this.propertyList = propertyList.stream().map(InnerProperty::new).collect(Collectors.toList());
        }
    }
}
