/*
 * Builds and reads the read_rsp message that returns property values from a device. A map from
 * service id to Property list is flattened into InnerService entries holding InnerProperty items
 * with id, value and errcode, and translateToBytes serializes them as JSON. obtainSvcIdProperties
 * turns the entries back into Property objects keyed by service id. Both directions pass a null
 * map or list through as null, and toString sends each value through PrivacyPrintUtils.getPriPrint
 * before printing.
 */
package com.hihonor.hwddmp.control.getproperty;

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

public class GetPropertyRsp extends ProfileRspProtocol {
    private static final String TAG = "GetPropertyRsp";

    @JSONField(name = "serviceList")
    private List<InnerService> serviceList;

    /**
     * Deserialization entry point: only the method name is preset, and the remaining fields come
     * from the parsed data.
     */
    public GetPropertyRsp() {
        setMethod("read_rsp");
    }

    /**
     * errCode is the message-level result handed to the base class; each property built here gets
     * its own errcode of 0.
     */
    public GetPropertyRsp(final int requestId, final int errCode,
                          final Map<String, List<Property>> servicePropertiesMap) {
        super("read_rsp", requestId, errCode);
        this.serviceList = obtainInnerServicesFromSvcIdPropertiesMap(servicePropertiesMap);
    }

    private List<InnerService> obtainInnerServicesFromSvcIdPropertiesMap(
            final Map<String, List<Property>> servicePropertiesMap) {
        if (servicePropertiesMap == null) {
            return null;
        }

        final List<InnerService> innerServiceList = new ArrayList<>();
        for (final Map.Entry<String, List<Property>> entry : servicePropertiesMap.entrySet()) {
            final String serviceId = entry.getKey();
            final List<Property> properties = entry.getValue();
            final InnerService innerService = new InnerService(serviceId, properties);
            innerServiceList.add(innerService);
        }
        return innerServiceList;
    }

    /**
     * Keeps only id and value, because the errcode read from JSON is not consulted here. A
     * property with errcode 5 therefore still appears, with whatever value it had, possibly null.
     * Null services are skipped, and a repeated service id overwrites the earlier list.
     */
    private Map<String, List<Property>> obtainSvcIdPropertiesMapFromInnerServices(
            final List<InnerService> serviceList) {
        if (serviceList == null) {
            return null;
        }

        final Map<String, List<Property>> serviceIdPropertiesMap = new HashMap<>();
        for (final InnerService innerService : serviceList) {
            if (innerService != null) {
                final List<Property> propertyList = innerService.propertyList.stream()
                    .map(GetPropertyRsp.InnerProperty::obtainProperty)
                    .collect(Collectors.toList());
                serviceIdPropertiesMap.put(innerService.id, propertyList);
            }
        }
        return serviceIdPropertiesMap;
    }

    /******************************* internal class *****************************
     **************************************************************************/

    private static class InnerService {
        @JSONField(name = "id")
        String id;

        @JSONField(name = "propertyList")
        List<GetPropertyRsp.InnerProperty> propertyList;

        public InnerService() {
        }

        /**
         * Each Property becomes exactly one InnerProperty, so list order and length match the
         * input.
         */
        InnerService(final String id, final List<Property> properties) {
            this.id = id;
            this.propertyList = properties.stream()
                .map(GetPropertyRsp.InnerProperty::new)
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

        public List<GetPropertyRsp.InnerProperty> getPropertyList() {
            return propertyList;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPropertyList(List<InnerProperty> propertyList) {
            this.propertyList = propertyList;
        }
    }

    private static class InnerProperty {
        @JSONField(name = "id")
        String id;

        /**
         * Declared as Object so any JSON value type fits; its runtime type is whatever the parser
         * produced.
         */
        @JSONField(name = "value")
        Object value;

        @JSONField(name = "errcode")
        int errorCode;

        public InnerProperty() {
        }

        /**
         * Every property in an outgoing response reports errcode 0 individually, whatever its
         * value.
         */
        InnerProperty(final Property property) {
            this.id = property.getPropertyId();
            this.value = property.getPropertyValue();
            this.errorCode = 0;
        }

        /**
         * Rebuilds a Property from id and value only; errcode is dropped.
         */
        Property obtainProperty() {
            return new Property(this.id, this.value);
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

        public void setErrorCode(final int errorCode) {
            this.errorCode = errorCode;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public void setValue(final Object value) {
            this.value = value;
        }

        @NonNull
        @Override
        public String toString() {
            // Objects.toString turns a null value into the text "null" before it is passed on for
            // printing.
            return "InnerProperty{"
                           + "errorCode=" + errorCode
                           + ", id='" + id + '\''
                           + ", value=" + PrivacyPrintUtils.getPriPrint(Objects.toString(value))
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
        return "read_rsp";
    }

    /**
     * Returns null when serviceList is null, so callers check before iterating.
     */
    public Map<String, List<Property>> obtainSvcIdProperties() {
        return obtainSvcIdPropertiesMapFromInnerServices(this.serviceList);
    }

    /**
     * Replaces the list; the next obtainSvcIdProperties call rebuilds its map from it.
     */
    public void setServiceList(List<InnerService> serviceList) {
        this.serviceList = serviceList;
    }

    @NonNull
    @Override
    public String toString() {
        return "GetPropertyResponseInfo{"
                       + "serviceList=" + serviceList
                       + ", requestId=" + requestId
                       + ", method='" + method + '\''
                       + ", version='" + version + '\''
                       + '}';
    }

    /**
     * Serializes through JsonUtils and encodes with String.getBytes(), which uses the platform
     * default charset.
     */
    @Override
    public byte[] translateToBytes() {
        final String jsonStr = JsonUtils.readJsonFromObject(this);
        return jsonStr.getBytes();
    }
}
