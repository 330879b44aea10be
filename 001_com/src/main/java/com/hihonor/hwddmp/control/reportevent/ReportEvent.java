/*
 * Builds and reads the report_event message, which groups events by service id. For sending, a map
 * from service id to Event list becomes a list of InnerService entries. Each entry holds
 * InnerEvent copies of every event's id and outDataList, and translateToBytes serializes the whole
 * object to JSON bytes. For receiving, obtainSvcIdEvents turns the parsed serviceList back into a
 * new map of Event lists. The inner classes only define the JSON shape, and their no-argument
 * constructors and accessors let the JSON library fill them.
 */
package com.hihonor.hwddmp.control.reportevent;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.meta.Event;
import com.hihonor.hwddmp.control.meta.EventData;
import com.hihonor.hwddmp.control.protocol.ProfileReportProtocol;
import com.hihonor.hwddmp.control.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportEvent extends ProfileReportProtocol {

    private final static String TAG = "ReportEvent";

    /**
     * Serialized under "serviceList". It is null when the object was built from a null map.
     */
    @JSONField(name = "serviceList")
    private List<InnerService> serviceList;

    /**
     * Sets the method so that an empty instance, such as a parse template, already identifies as
     * report_event.
     */
    public ReportEvent(){
        setMethod(REPORT_EVENT);
    }

    public ReportEvent(int requestId, Map<String, List<Event>> svcIdToEvents) {
        super(REPORT_EVENT, requestId);
        this.serviceList = obtainInnerServicesFromSvcIdEventsMap(svcIdToEvents);
    }

    /**
     * Returns null for a null map. Otherwise it creates one InnerService per entry, in the map's
     * iteration order. Every value list must be non-null, because InnerService streams over it.
     */
    private List<InnerService> obtainInnerServicesFromSvcIdEventsMap(Map<String, List<Event>> svcIdToEvents) {
        if(svcIdToEvents == null){
            return null;
        }

        List<InnerService> innerServices = new ArrayList<>();
        for(Map.Entry<String, List<Event>> entry : svcIdToEvents.entrySet()){
            String serviceId = entry.getKey();
            List<Event> events = entry.getValue();
            InnerService innerService = new InnerService(serviceId, events);
            innerServices.add(innerService);
        }
        return innerServices;
    }

    /**
     * Rebuilds a fresh HashMap and skips null services. A later service with a duplicate id
     * replaces an earlier one: services a:[e1] then a:[e2] give {a:[e2]}. Each service's eventList
     * must be non-null.
     */
    private Map<String, List<Event>> obtainSvcIdEventsMapFromInnerServices(List<InnerService> innerServices) {
        if(innerServices == null){
            return null;
        }

        Map<String, List<Event>> map = new HashMap<>();
        for(InnerService innerService : innerServices){
            if(innerService != null){
                List<Event> events = innerService.eventList.stream().
                        map(InnerEvent::obtainEvent).
                        collect(Collectors.toList());
                map.put(innerService.id, events);
            }
        }
        return map;
    }

    public List<InnerService> getServiceList() {
        return serviceList;
    }

    @Override
    public String obtainIdentifier() {
        return REPORT_EVENT;
    }

    /**
     * Builds a new map on every call and returns null when serviceList is null, so changes to the
     * returned map do not alter this report.
     */
    public Map<String, List<Event>> obtainSvcIdEvents() {
        return obtainSvcIdEventsMapFromInnerServices(serviceList);
    }

    public void setServiceList(List<InnerService> serviceList) {
        this.serviceList = serviceList;
    }

    @NonNull
    @Override
    public String toString() {
        return "ReportEventInfo{" +
                "serviceList=" + serviceList +
                ", requestId=" + requestId +
                ", method='" + method + '\'' +
                ", version='" + version + '\'' +
                '}';
    }

    /**
     * 把参数转换为字节流数据。
     *
     * @return 返回转换后的字节流数据。
     */
    @Override
    public byte[] translateToBytes() {
        // Serializes through JsonUtils and encodes with the platform default charset, the same
        // charset parse uses to decode.
        String json = JsonUtils.readJsonFromObject(this);
        return json.getBytes();
    }

    /**
     * JSON shape of one service: key "id" for the service id and key "event" for its events.
     */
    private static class InnerService {
        @JSONField(name = "id")
        String id;
        @JSONField(name = "event")
        List<InnerEvent> eventList;

        public InnerService(){}

        InnerService(String id, List<Event> eventList) {
            this.id = id;
            // Converts each Event to an InnerEvent; a null element in the list fails inside the
            // InnerEvent constructor.
            this.eventList = eventList.stream().map(InnerEvent::new).collect(Collectors.toList());
        }

        public List<InnerEvent> getEventList() {
            return eventList;
        }

        public String getId() {
            return id;
        }

        public void setEventList(List<InnerEvent> eventList) {
            this.eventList = eventList;
        }

        public void setId(String id) {
            this.id = id;
        }

        @NonNull
        @Override
        public String toString() {
            return "InnerService{" +
                    "id='" + id + '\'' +
                    ", eventList=" + eventList +
                    '}';
        }
    }

    /**
     * JSON shape of one event, with keys "id" and "outDataList".
     */
    private static class InnerEvent {
        @JSONField(name = "id")
        String id;
        @JSONField(name = "outDataList")
        List<EventData> outDataList;

        public InnerEvent(){}

        /**
         * Copies the event's id and its outDataList reference.
         */
        InnerEvent(Event event) {
            this.id = event.getEventId();
            this.outDataList = event.getOutDataList();
        }

        public String getId() {
            return id;
        }

        /**
         * The annotation binds this differently named getter to the same "outDataList" key as the
         * field.
         */
        @JSONField(name = "outDataList")
        public List<EventData> getOutData() {
            return outDataList;
        }

        /**
         * Turns the parsed fields back into an Event by passing the id to the constructor and then
         * setting outDataList.
         */
        Event obtainEvent(){
            Event event = new Event(this.id);
            event.setOutDataList(this.outDataList);
            return event;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Binds this setter to the "outDataList" key, so parsed data reaches the field even though
         * the setter name differs.
         */
        @JSONField(name = "outDataList")
        public void setOutData(List<EventData> outDataList) {
            this.outDataList = outDataList;
        }

        @NonNull
        @Override
        public String toString() {
            return "InnerEvent{" +
                    ", id='" + id + '\'' +
                    ", outData=" + outDataList +
                    '}';
        }
    }
}
