/*
 * Holds the fields of one open-session fault report and turns them into a system-event proxy. The
 * setters return this, so calls chain. toHiEvent builds a new HiEventExProxy under
 * OPEN_SESSION_EXCEPTION_EVENT from the current field values, and reportEvent passes the object
 * itself to HiEventExProxy.reportHiView, which accepts it as a ReportableProxy. busVersion is
 * static, so every instance reports the value setBusVersion last stored. The nested enums only
 * give names to int codes; nothing in this class maps them to the report fields.
 */
package com.hihonor.hwddmp.ddmpdfx;

/**
 * One session event for the system event log (HiView), and the error and event codes of the
 * nearby stack's fault reports. Codes of one kind share their hundreds; 0 is success.
 */
public class ReportEvent implements HiEventExProxy.ReportableProxy {
    /** Event id of a failed open-session. */
    public static final int OPEN_SESSION_EXCEPTION_EVENT = 991910001;

    /**
     * Static and volatile: one value for all instances and threads, read each time toHiEvent runs,
     * so a change shows up in events built afterwards, even from objects that already exist.
     */
    private static volatile String busVersion = "";

    /**
     * Stays 0 until setErrorCode is called; ReportConstructErrorType.reportOpenSessionException
     * sets it before converting.
     */
    private int errorCode;

    /**
     * The string fields start non-null, so toHiEvent puts no null for a field nobody set; the
     * setters below store whatever they get, null included.
     */
    private String packageName = "";

    private String nodeId = "";

    private String mySessionName = "";

    private String peerSessionName = "";

    /**
     * Defaults to 0 like errorCode and is sent as SESSION_TYPE with no range check.
     */
    private int sessionType;

    private String param = "";

    public static void setBusVersion(String version) {
        // null is stored as an empty string, unlike the instance setters, which keep null as it
        // is.
        busVersion = version == null ? "" : version;
    }

    /**
     * Each setter returns this, e.g. new ReportEvent().setErrorCode(-1).setPackageName(pkg) builds
     * and fills an event in one expression.
     */
    public ReportEvent setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ReportEvent setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public ReportEvent setNodeID(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public ReportEvent setMySessionName(String mySessionName) {
        this.mySessionName = mySessionName;
        return this;
    }

    public ReportEvent setPeerSessionName(String peerSessionName) {
        this.peerSessionName = peerSessionName;
        return this;
    }

    public ReportEvent setSessionType(int sessionType) {
        this.sessionType = sessionType;
        return this;
    }

    /**
     * Extra detail of the event, e.g. the error code of a file transfer.
     */
    public ReportEvent setParam(String param) {
        // Sent under PARAM as free text; no format is imposed here.
        this.param = param;
        return this;
    }

    @Override
    public HiEventExProxy toHiEvent() {
        // A fresh proxy on each call, so later setter changes appear only in events built
        // afterwards; the keys follow the field names, and busVersion goes under BUS_VERSION.
        return new HiEventExProxy(OPEN_SESSION_EXCEPTION_EVENT)
                .putInt("ERROR_CODE", errorCode)
                .putString("PKG_NAME", packageName)
                .putString("NODE_ID", nodeId)
                .putString("MY_SESSION_NAME", mySessionName)
                .putString("PEER_SESSION_NAME", peerSessionName)
                .putInt("SESSION_TYPE", sessionType)
                .putString("PARAM", param)
                .putString("BUS_VERSION", busVersion);
    }

    /**
     * Sends this event to the system event log.
     */
    public void reportEvent() {
        // Passes this object as a ReportableProxy; unlike
        // ReportConstructErrorType.reportOpenSessionException, this path adds no REASON or VERSION
        // field.
        HiEventExProxy.reportHiView(this);
    }

    /** Statistics events of the data bus. */
    public enum ReportType {
        /**
         * Codes 991910101 to 991910103, all distinct from OPEN_SESSION_EXCEPTION_EVENT, which
         * toHiEvent always uses whatever these hold.
         */
        OPEN_SESSION_DELAY(991910101),
        TRANS_NEGO_DELAY(991910102),
        FILE_TRANS_RATE(991910103);

        private final int dfxCode;

        ReportType(int dfxCode) {
            this.dfxCode = dfxCode;
        }

        public int getDfxCode() {
            return dfxCode;
        }
    }

    /** Super-broadcast events. */
    public enum SuperBroadcastEventCode {
        /**
         * Event codes 1 and 2, far below the error kinds that start at 101, so the two never share
         * a number.
         */
        START_BLE_BROADCAST(1),
        START_COAP_BROADCAST(2);

        private final int eventCode;

        SuperBroadcastEventCode(int eventCode) {
            this.eventCode = eventCode;
        }

        public int getEventCode() {
            return eventCode;
        }
    }

    /** Results of a discovery request, as the discovery API returns them. */
    public enum DiscoveryErrorCode {
        /**
         * The only zero among these codes; every failure is negative, running from -2001 to -2015
         * in steps of one, and each has a fixed English description.
         */
        DISCOVEY_SUCCESS(0, "success"),
        ILLEGAL_PARAMETERS(-2001, "illegal parameters"),
        DISCOVER_SERVICE_NOT_INITIAL(-2002, "discover service not initialized"),
        CHECK_PERMISSION_FAILED(-2003, "permission check failed"),
        LINK_TO_DEATH_FAILED(-2004, "link to death failed"),
        START_DISCOVERY_SN_ILLEGAL(-2005, "illegal subscribe id"),
        DISCOVERY_TYPE_NOT_SUPPORT_PROD_ID(-2006, "discovery type does not support the product id"),
        UPDATE_SUBSCRIBE_INFO_FAILED(-2007, "update subscribe info failed"),
        SCAN_FROM_WIFI_MANAGER_FAILED(-2008, "wifi scan failed"),
        BUILD_REQUEST_FAILED(-2009, "build request failed"),
        COAP_DISCOVERY_FAILED(-2010, "coap discovery failed"),
        COAP_LIST_ELEMENT_INVALID_FAIL(-2011, "coap list element invalid"),
        COAP_MANAGER_RULE_CONFIG_FAIL(-2012, "coap rule config failed"),
        WIFI_SWITCHING(-2013, "wifi is switching"),
        BLUETOOTH_SWITCH_OFF(-2014, "bluetooth is off"),
        BR_SENDUNICAST_FAILED(-2015, "br unicast failed");

        private final int errorCode;

        private final String errorDescription;

        DiscoveryErrorCode(int errorCode, String errorDescription) {
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Returns the fixed text given with the constant, e.g. "wifi is switching" for -2013.
         */
        public String getErrorDescription() {
            return errorDescription;
        }
    }

    /** Error codes 101.. of this kind. */
    public enum AccountSystemException {
        /**
         * A single member, so 101 is the only code of this kind; a new one would take 102.
         */
        GET_ACCOUNT_INFO_FAILED(101);

        private final int errorCode;

        AccountSystemException(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 201.. of this kind. */
    public enum AccountVerifyDuration {
        /**
         * BLE is 201 and WLAN 202; the hundreds digit keeps these apart from the failure codes 301
         * and 302 for the same two links.
         */
        BLE_VERIFY_DURATION(201),
        WLAN_VERIFY_DURATION(202);

        private final int errorCode;

        AccountVerifyDuration(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 301.. of this kind. */
    public enum AccountVerifyFailed {
        BLE_VERIFY_FAILED(301),
        WLAN_VERIFY_FAILED(302);

        private final int errorCode;

        AccountVerifyFailed(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 401.. of this kind. */
    public enum BleBroadcastFailed {
        /**
         * Six codes, 401 to 406. CALL_NEARBY_FUNC_FAILED is 403 here but 1801 in StartScanFailed,
         * so the enclosing enum decides the number.
         */
        BLE_BROADCAST_SEND(401),
        BLE_BROADCAST_TOO_LARGE(402),
        CALL_NEARBY_FUNC_FAILED(403),
        CATCH_BLE_BROADCAST_INFO_EXCEPTION(404),
        ERROR_BUSSINESS_NAME(405),
        TOO_MANY_BLE_BROADCAST(406);

        private final int errorCode;

        BleBroadcastFailed(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 501.. of this kind. */
    public enum CallSystemApiFailed {
        GET_UDID_FAILED(501);

        private final int errorCode;

        CallSystemApiFailed(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 601.. of this kind. */
    public enum CoapDiscoveryFailedErrorCode {
        /**
         * 601 to 603 in steps of one; a new code of this kind would take 604.
         */
        COAP_INIT_FAIL(601),
        COAP_SEND_BROADCAST_FAILED(602),
        COAP_SEND_UNICAST_FAILED(603);

        private final int errorCode;

        CoapDiscoveryFailedErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 701.. of this kind. */
    public enum CofilictInterfaceCallErrorCode {
        PERMISSION_DENIED(701);

        private final int errorCode;

        CofilictInterfaceCallErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 801.. of this kind. */
    public enum DeviceCountLimitation {
        /**
         * DEVICE_COUNT_REACH_MAX_NUMBER is 801 here but 1301 in MultipleConnExcepCode; code that
         * picks a constant by name must use the right enclosing enum.
         */
        DEVICE_COUNT_REACH_MAX_NUMBER(801);

        private final int errorCode;

        DeviceCountLimitation(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 901.. of this kind. */
    public enum DeviceInfoExchangeFailed {
        PARSE_REMOTE_DEVICE_INFO_FAILED(901);

        private final int errorCode;

        DeviceInfoExchangeFailed(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1001.. of this kind. */
    public enum DistributedNetServiceRunningStatus {
        /**
         * STARTED and CLOSED follow the same hundreds scheme, as 1001 and 1002, even though they
         * are states rather than failures.
         */
        STARTED(1001),
        CLOSED(1002);

        private final int errorCode;

        DistributedNetServiceRunningStatus(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1101.. of this kind. */
    public enum DistrutedNetInterfaceInvalid {
        /**
         * 1101 to 1105, in steps of one.
         */
        CALL_GROUP_INFO_INTERFACE_FAILED(1101),
        CALL_NODE_ID_INTERFACE_FAILED(1102),
        GET_LOCAL_NODE_FAILED(1103),
        REG_ON_OFF_LINE_INTERFACE_FAILED(1104),
        UNREG_ON_OFF_LINE_INTERFACE_FAILED(1105);

        private final int errorCode;

        DistrutedNetInterfaceInvalid(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1201.. of this kind. */
    public enum GetSelfFindingNodeInfoFailed {
        CANNOT_GET_PEERS_IP(1201),
        CANNOT_GET_PEERS_UUID(1202);

        private final int errorCode;

        GetSelfFindingNodeInfoFailed(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1301.. of this kind. */
    public enum MultipleConnExcepCode {
        /**
         * Eleven codes, 1301 to 1311; a new one would take 1312 so the kind keeps its hundreds.
         */
        DEVICE_COUNT_REACH_MAX_NUMBER(1301),
        DUPLICATE_DEVICE(1302),
        EMPTY_DEVICEINFO(1303),
        EMPTY_LINKTYPE(1304),
        EMPTY_NODEID(1305),
        ERROR_LINKTYPE(1306),
        NO_PERMISSION(1307),
        NULL_DEVICEINFO_LIST(1308),
        REQUESTID_ALREADY_EXISTS(1309),
        REQUESTID_COUNT_REACH_MAX_NUMBER(1310),
        UNHANDLE_LINKTYPE(1311);

        private final int errorCode;

        MultipleConnExcepCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1401.. of this kind. */
    public enum OfflineException {
        KEEPALIVE_EXCEPTION(1401);

        private final int errorCode;

        OfflineException(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1501.. of this kind. */
    public enum OnlineException {
        CREATE_SOCKET_FAILED(1501),
        EXCHANGE_DEVICE_INFO_FAILED(1502),
        USE_BLE_AUTH_CONNECT_FAILED(1503),
        USE_BR_AUTH_CONNECT_FAILED(1504),
        USE_WIFI_AUTH_CONNECT_FAILED(1505);

        private final int errorCode;

        OnlineException(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1601.. of this kind. */
    public enum SecurityExceptionErrorCode {
        DEVICE_VERIFY_FAILED(1601);

        private final int errorCode;

        SecurityExceptionErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1701.. of this kind. */
    public enum SelfFindingAlarmFailed {
        CANNOT_GET_ALARM_MANAGER(1701);

        private final int errorCode;

        SelfFindingAlarmFailed(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1801.. of this kind. */
    public enum StartScanFailed {
        CALL_NEARBY_FUNC_FAILED(1801),
        INVALID_SCAN_SETTING(1802);

        private final int errorCode;

        StartScanFailed(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** Error codes 1901.. of this kind. */
    public enum SuperBroadcastErrorCode {
        /**
         * 1901 to 1904; these are fault codes, separate from SuperBroadcastEventCode, which
         * numbers events from 1.
         */
        BIND_SERVICE_FAILED(1901),
        CALLBACK_APP_DATA_ERROR(1902),
        DECRYPT_ERROR(1903),
        START_BROADCAST_ERROR(1904);

        private final int errorCode;

        SuperBroadcastErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

}
