/*
 * Builds fault and statistics events for the system event log and hands each one to
 * HiEventExProxy.reportHiView. Most report methods go through event(), which starts an event with
 * its id, puts the given code under ERROR_CODE and adds the shared version; the method then adds
 * its own fields, and send() passes the event on. The open-session report works differently: it
 * fills a ReportEvent and converts it with toHiEvent. The version is held in one static field, so
 * setReportConstructNearbyVersion has to run before any report whose event must carry it; an
 * earlier event carries whatever the field held at that moment.
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;

import com.hihonor.hwddmp.utils.AndroidUtils;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Builds the nearby stack's fault and statistics events and sends them to the system event log
 * (HiView). Each kind of report has its own event id; the codes come from {@link ReportEvent}.
 */
public class ReportConstructErrorType {
    private static final String TAG = "ReportConstructErrorType";

    /**
     * Each report method below uses exactly one of these ids, and no id is used by two methods;
     * the open-session report uses ReportEvent.OPEN_SESSION_EXCEPTION_EVENT instead.
     */
    private static final int EVENT_DISCOVERY_FAILED = 991920001;
    private static final int EVENT_COAP_DISCOVERY_FAILED = 991920002;
    private static final int EVENT_START_SCAN_FAILED = 991920003;
    private static final int EVENT_BLE_BROADCAST_FAILED = 991920004;
    private static final int EVENT_DEVICE_INFO_EXCHANGE_FAILED = 991920005;
    private static final int EVENT_ONLINE_EXCEPTION = 991920006;
    private static final int EVENT_OFFLINE_EXCEPTION = 991920007;
    private static final int EVENT_CONNECT_EXCEPTION = 991920008;
    private static final int EVENT_MULTIPLE_CONNECT_EXCEPTION = 991920009;
    private static final int EVENT_ACCOUNT_SYSTEM_EXCEPTION = 991920010;
    private static final int EVENT_ACCOUNT_VERIFY_FAILED = 991920011;
    private static final int EVENT_VERIFY_ELAPSED_TIME = 991920012;
    private static final int EVENT_CALL_SYSTEM_API_FAILED = 991920013;
    private static final int EVENT_DEVICE_COUNT_LIMITATION = 991920014;
    private static final int EVENT_DISTRIBUTED_NET_INTERFACE_FAILED = 991920015;
    private static final int EVENT_DM_SERVICE_RUN_STATUS = 991920016;
    private static final int EVENT_SELF_FINDING_ALARM = 991920017;
    private static final int EVENT_SELF_FINDING_NODE_INFO = 991920018;
    private static final int EVENT_SUPER_BROADCAST_EXCEPTION = 991920019;
    private static final int EVENT_SUPER_BROADCAST_EVENT = 991920020;
    private static final int EVENT_DBS_TRANSPORT_ERROR = 991920021;
    private static final int EVENT_DBS_TRANSPORT_EVENT = 991920022;
    private static final int EVENT_CONNECT_DELAY = 991920023;
    private static final int EVENT_CONFLICT_INTERFACE_CALL = 991920024;
    private static final int EVENT_DBS_INIT = 991920025;

    /**
     * Static and volatile, so a version set through any instance on any thread shows up in events
     * built afterwards by every instance; it is read each time an event is built, not captured per
     * instance.
     */
    private static volatile String nearbyVersion = "";

    /**
     * A new open-session fault event; the caller fills it and calls reportEvent.
     */
    public static ReportEvent getOpenSessionExReporter() {
        // Each call returns a fresh event, so callers never share fields; once it is filled, pass
        // it back to reportOpenSessionException.
        return new ReportEvent();
    }

    /**
     * Sets the version every event of this process carries: this app's version code.
     */
    public void setReportConstructNearbyVersion(Context context) {
        if (context != null) {
            // A null context leaves the previous version in place; the version code becomes its
            // decimal text, e.g. 120 becomes "120".
            nearbyVersion = String.valueOf(AndroidUtils.getVersionCode(context));
        }
    }

    public void reportOpenSessionException(int errorCode, int reason, ReportEvent event) {
        // A null event still produces a report, with every ReportEvent field at its default and
        // only the error code set.
        ReportEvent target = event == null ? new ReportEvent() : event;
        LogUtil.i(TAG, "open session exception " + errorCode + " reason " + reason);
        // This writes into the caller's own object, so a reused ReportEvent keeps this error code
        // afterwards.
        target.setErrorCode(errorCode);
        // The event carries ReportEvent's fields, BUS_VERSION among them, plus REASON and this
        // class's VERSION; because it skips event(), the log line above replaces the shared
        // "report event" line.
        HiEventExProxy.reportHiView(target.toHiEvent().putInt("REASON", reason).putString("VERSION", nearbyVersion));
    }

    public void reportDiscoveryFailed(int errorCode) {
        report(EVENT_DISCOVERY_FAILED, errorCode);
    }

    public void reportCoapDiscoveryFailed(int errorCode) {
        report(EVENT_COAP_DISCOVERY_FAILED, errorCode);
    }

    public void reportStartScanFailed(int errorCode, String module) {
        // The module text goes under MODULE, next to the ERROR_CODE and VERSION that event() has
        // already set.
        send(event(EVENT_START_SCAN_FAILED, errorCode).putString("MODULE", module));
    }

    public void reportBleBroadcastFailed(int errorCode, String module) {
        send(event(EVENT_BLE_BROADCAST_FAILED, errorCode).putString("MODULE", module));
    }

    public void reportDeviceInfoExchangeFailed(int errorCode) {
        report(EVENT_DEVICE_INFO_EXCHANGE_FAILED, errorCode);
    }

    public void reportOnlineException(int errorCode) {
        report(EVENT_ONLINE_EXCEPTION, errorCode);
    }

    public void reportOfflineException(int errorCode) {
        report(EVENT_OFFLINE_EXCEPTION, errorCode);
    }

    /**
     * A failed connection to a peer, with its masked address.
     */
    public void reportConnectException(String peerAddress, int result, int reason) {
        // result goes under ERROR_CODE and reason under REASON; the address is put in exactly as
        // passed, with no change here.
        send(event(EVENT_CONNECT_EXCEPTION, result).putString("PEER", peerAddress).putInt("REASON", reason));
    }

    public void reportMultipleConnectException(String requestId, String nodeId, int linkType, int errorCode,
            String packageName) {
        // LINK_TYPE is put as an int, while REQUEST_ID, NODE_ID and PKG_NAME are strings, so each
        // key keeps the type of its parameter.
        send(event(EVENT_MULTIPLE_CONNECT_EXCEPTION, errorCode)
                .putString("REQUEST_ID", requestId)
                .putString("NODE_ID", nodeId)
                .putInt("LINK_TYPE", linkType)
                .putString("PKG_NAME", packageName));
    }

    public void reportAccountSystemException(int errorCode) {
        report(EVENT_ACCOUNT_SYSTEM_EXCEPTION, errorCode);
    }

    public void reportAccountVerifyFailed(int errorCode, String detail) {
        send(event(EVENT_ACCOUNT_VERIFY_FAILED, errorCode).putString("DETAIL", detail));
    }

    public void reportVerifyElapsedTime(int errorCode, float elapsedSeconds) {
        // The only float field among these reports; e.g. 1.5f goes in as ELAPSED_TIME beside
        // ERROR_CODE.
        send(event(EVENT_VERIFY_ELAPSED_TIME, errorCode).putFloat("ELAPSED_TIME", elapsedSeconds));
    }

    public void reportCallSystemApiFailed(int errorCode) {
        report(EVENT_CALL_SYSTEM_API_FAILED, errorCode);
    }

    public void reportDeviceCountLimitation(int errorCode, int deviceCount) {
        send(event(EVENT_DEVICE_COUNT_LIMITATION, errorCode).putInt("DEVICE_COUNT", deviceCount));
    }

    public void reportDistributedNetInterfaceFailed(int errorCode) {
        report(EVENT_DISTRIBUTED_NET_INTERFACE_FAILED, errorCode);
    }

    public void reportDMServiceRunStatus(int status, String module) {
        // status takes the ERROR_CODE slot, because event() always files its second argument under
        // that key.
        send(event(EVENT_DM_SERVICE_RUN_STATUS, status).putString("MODULE", module));
    }

    public void reportSelfFindingAlarmException(int errorCode) {
        report(EVENT_SELF_FINDING_ALARM, errorCode);
    }

    public void reportSelfFindingNodeInfoException(int errorCode, String nodeId) {
        send(event(EVENT_SELF_FINDING_NODE_INFO, errorCode).putString("NODE_ID", nodeId));
    }

    public void reportSuperBroadcastException(int errorCode) {
        report(EVENT_SUPER_BROADCAST_EXCEPTION, errorCode);
    }

    public void reportSuperBroadcastEvent(int eventCode, String deviceId, int sequence) {
        // eventCode fills ERROR_CODE, and the sequence number goes in as an int under SEQUENCE.
        send(event(EVENT_SUPER_BROADCAST_EVENT, eventCode).putString("DEVICE_ID", deviceId)
                .putInt("SEQUENCE", sequence));
    }

    public void reportDBSTransportErrro(int errorCode, String module) {
        send(event(EVENT_DBS_TRANSPORT_ERROR, errorCode).putString("MODULE", module));
    }

    /**
     * The average time a link of the given type took to connect.
     */
    public void reportConnectDelay(int linkType, int averageDelayMs) {
        // The link type, not an error, fills ERROR_CODE here; e.g. link type 2 with an average of
        // 35 ms gives ERROR_CODE 2 and AVG_DELAY 35.
        send(event(EVENT_CONNECT_DELAY, linkType).putInt("AVG_DELAY", averageDelayMs));
    }

    /**
     * A caller that the interface refused, e.g. for a missing permission.
     */
    public void reportCofilictInterfaceCallException(int errorCode) {
        report(EVENT_CONFLICT_INTERFACE_CALL, errorCode);
    }

    /**
     * A start stage of the data bus service.
     */
    public void reportDBSInitEvent(int eventCode) {
        report(EVENT_DBS_INIT, eventCode);
    }

    public void reportDBSTransportEvent(int eventCode) {
        report(EVENT_DBS_TRANSPORT_EVENT, eventCode);
    }

    /**
     * The shared path for every report that adds no field of its own.
     */
    private void report(int eventId, int code) {
        send(event(eventId, code));
    }

    private HiEventExProxy event(int eventId, int code) {
        LogUtil.i(TAG, "report event " + eventId + " code " + code);
        // Every event built here first logs its id and code, then gets ERROR_CODE and the current
        // version; callers chain further put calls on the returned proxy.
        return new HiEventExProxy(eventId).putInt("ERROR_CODE", code).putString("VERSION", nearbyVersion);
    }

    private void send(HiEventExProxy event) {
        // The single exit to the system event log for events built by event();
        // reportOpenSessionException calls reportHiView itself.
        HiEventExProxy.reportHiView(event);
    }
}
