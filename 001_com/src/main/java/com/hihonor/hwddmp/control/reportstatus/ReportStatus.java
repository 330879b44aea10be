/*
 * Builds and reads the report_status message, which groups property values by service id. A map
 * from service id to Property list is turned into InnerService entries that hold InnerProperty id
 * and value pairs, and translateToBytes serializes the whole object to JSON bytes. After parsing,
 * obtainSvcIdProperties turns serviceList back into a new map of Property objects. The inner
 * classes only define the JSON layout. InnerProperty's toString passes the value through
 * PrivacyPrintUtils.getPriPrint instead of printing it as is.
 */
package com.hihonor.hwddmp.control.reportstatus;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.meta.Property;
import com.hihonor.hwddmp.control.protocol.ProfileReportProtocol;
import com.hihonor.hwddmp.control.utils.JsonUtils;
import com.hihonor.hwddmp.control.utils.PrivacyPrintUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ReportStatus extends ProfileReportProtocol {

    private final static String TAG = "ReportStatus";

    /**
     * Serialized as "serviceList". It is null when the constructor received a null map.
     */
    @JSONField(name = "serviceList")
    private List<InnerService> serviceList;

    /**
     * Sets the report_status method up front, so an empty instance used as a parse template
     * matches its own identifier.
     */
    public ReportStatus(){
        setMethod(REPORT_STATUS);
    }

    public ReportStatus(int requestId, Map<String, List<Property>> svcIdToProps) {
        super(REPORT_STATUS, requestId);
        this.serviceList = obtainInnerServicesFromSvcIdPropertiesMap(svcIdToProps);
    }

    /**
     * Returns null for a null map and skips null entries. A map entry with a null key becomes a
     * service whose id is null. Each value list must be non-null, because InnerService streams
     * over it.
     */
    private List<InnerService> obtainInnerServicesFromSvcIdPropertiesMap(Map<String, List<Property>> svcIdToProps) {
        if(svcIdToProps == null){
            return null;
        }

        List<InnerService> list = new ArrayList<>();
        for(Map.Entry<String, List<Property>> entry : svcIdToProps.entrySet()){
            if(entry == null){
                continue;
            }

            String svcId = entry.getKey();
            List<Property> props = entry.getValue();
            InnerService innerService = new InnerService(svcId, props);
            list.add(innerService);
        }
        return list;
    }

    /**
     * Null services are skipped. When ids repeat, HashMap.put keeps the last one: services x:[p1]
     * and x:[p2] give {x:[p2]}. A null propertyList fails at the stream call.
     */
    private Map<String, List<Property>> obtainSvcIdPropertiesMapFromInnerServices(List<InnerService> innerServices) {
        if(innerServices == null){
            return null;
        }

        Map<String, List<Property>> map = new HashMap<>();
        for(InnerService innerService : innerServices){
            if(innerService != null){
                List<Property> properties = innerService.propertyList
                        .stream()
                        .map(InnerProperty::obtainProperty)
                        .collect(Collectors.toList());
                map.put(innerService.id, properties);
            }
        }
        return map;
    }

    public List<InnerService> getServiceList() {
        return serviceList;
    }

    @Override
    public String obtainIdentifier() {
        return REPORT_STATUS;
    }

    /**
     * Returns a newly built map each time, or null when serviceList is null.
     */
    public Map<String, List<Property>> obtainSvcIdProperties() {
        return obtainSvcIdPropertiesMapFromInnerServices(this.serviceList);
    }

    public void setServiceList(List<InnerService> serviceList) {
        this.serviceList = serviceList;
    }

    @NonNull
    @Override
    public String toString() {
        return "ReportStatusInfo{" +
                "requestId=" + requestId +
                ", method='" + method + '\'' +
                ", version='" + version + '\'' +
                ", serviceList=" + serviceList +
                '}';
    }

    /**
     * 把参数转换为字节流数据。
     *
     * @return 返回转换后的字节流数据。
     */
    @Override
    public byte[] translateToBytes() {
        // JSON text is encoded with the platform default charset, the same charset parse uses to
        // decode.
        String json = JsonUtils.readJsonFromObject(this);
        return json.getBytes();
    }

    /**
     * JSON shape of one service: key "id" and key "propertyList".
     */
    private static class InnerService{
        @JSONField(name = "id")
        String id;
        @JSONField(name = "propertyList")
        List<InnerProperty> propertyList;

        public InnerService(){}

        InnerService(String id, List<Property> propertyList){
            this.id = id;
            // Wraps each Property in an InnerProperty; a null element fails inside the
            // InnerProperty constructor.
            this.propertyList = propertyList.stream().map(InnerProperty::new).collect(Collectors.toList());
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
            return "InnerService{" +
                    "id='" + id + '\'' +
                    ", propertyList=" + propertyList +
                    '}';
        }
    }

    /**
     * JSON shape of one property: key "id" and key "value".
     */
    private static class InnerProperty {
        @JSONField(name = "id")
        String id;
        /**
         * Declared as Object, so after parsing it holds whatever type the JSON library builds for
         * that value.
         */
        @JSONField(name = "value")
        Object value;

        public InnerProperty(){}

        InnerProperty(Property property){
            this.id = property.getPropertyId();
            this.value = property.getPropertyValue();
        }

        public String getId() {
            return id;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Rebuilds a Property from the parsed id and value.
         */
        Property obtainProperty(){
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
            return "InnerProperty{" +
                    "id='" + id + '\'' +
                    ", value=" + PrivacyPrintUtils.getPriPrint(Objects.toString(value)) +
                    '}';
        }
    }
}
