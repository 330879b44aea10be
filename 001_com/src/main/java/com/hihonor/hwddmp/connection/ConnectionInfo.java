/*
 * Carries one open request to ConnectionManager and on to a link manager. It holds the link type,
 * the peer's device id, addresses, cloud id and auth data, the session and bandwidth settings, and
 * the client listener told of success or failure. It is a plain mutable holder: setters store what
 * they are given, with no checks or copies.
 */
package com.hihonor.hwddmp.connection;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;

import java.util.List;

/**
 * What an opener asks {@link ConnectionManager} for: the link type, the peer's addresses and
 * identity, and the listener told when the connection is up or could not be opened.
 * A connection is unique (a channel of its own) unless {@link #setMode(boolean)} says otherwise.
 */
public class ConnectionInfo {
    /**
     * Stays -1 unless set. ConnectionManager switches on the high byte, and -1 masked with
     * 0xFF000000 gives 0xFF000000, which matches no link type, so an unset type is reported to the
     * client listener as not supported.
     */
    private int type = -1;

    /**
     * moduleID and requestID have setters only and are read here only by toString.
     */
    private int moduleID;

    private int requestID;

    private boolean isUnique = true;

    /**
     * May be null; ConnectionManager then only logs an open failure.
     */
    private IConnectionClientListener clientListener;

    private String peerDeviceID;

    private String peerMac;

    private String brMac;

    private String peerIp;

    /**
     * Stays 0 unless set; no port range is checked.
     */
    private int peerPort;

    private String peerSsid;

    private String peerCloudDevId;

    private int transProto;

    private int wlanType;

    private int p2pRole;

    private int authConnType;

    private String authCode;

    private String authCodeId;

    /**
     * pairMode and isBleRand start at -1 rather than 0, so an unset value differs from an explicit
     * 0; isBleRand and isNeedBond have setters only.
     */
    private int pairMode = -1;

    private int isBleRand = -1;

    private boolean isNeedBond;

    private String productId;

    private String sessionName;

    private int sessionType;

    private boolean isForST;

    private int minBandwidth;

    private boolean isPerformanceMode;

    private int connectionFunction;

    /**
     * The device record is stored as given and is null unless set.
     */
    private DeviceInfo deviceInfo;

    /**
     * The setter keeps the caller's list itself, so later changes to that list show here.
     */
    private List<MLCharacteristic> mlCharacteristicList;

    /**
     * Both timeouts are 0 unless set.
     */
    private int exNotificationTimeout;

    private int brConnectionTimeout;

    /**
     * Text about a Bluetooth error, read back through getBTErrorInfo; null until set.
     */
    private String btErrorInfo;

    /**
     * Returns the full value, but only its high byte picks the link, so 0x04000012 opens BLE.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setModuleID(int moduleID) {
        this.moduleID = moduleID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public boolean isUnique() {
        return isUnique;
    }

    /**
     * The only writer of isUnique; false marks the connection as not unique.
     */
    public void setMode(boolean isUnique) {
        this.isUnique = isUnique;
    }

    public IConnectionClientListener getClientListener() {
        return clientListener;
    }

    public void setClientListener(IConnectionClientListener clientListener) {
        this.clientListener = clientListener;
    }

    public String getPeerDeviceID() {
        return peerDeviceID;
    }

    public void setPeerDeviceID(String peerDeviceID) {
        this.peerDeviceID = peerDeviceID;
    }

    /**
     * The peer's udid is the device id the opener gave.
     */
    public String getPeerUdid() {
        // Reads the same field as getPeerDeviceID, so setPeerDeviceID sets both.
        return peerDeviceID;
    }

    public String getPeerMac() {
        return peerMac;
    }

    public void setPeerMac(String peerMac) {
        this.peerMac = peerMac;
    }

    public String getBrMac() {
        return brMac;
    }

    public void setBrMac(String brMac) {
        this.brMac = brMac;
    }

    public String getPeerIp() {
        return peerIp;
    }

    public void setPeerIp(String peerIp) {
        this.peerIp = peerIp;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public void setPeerPort(int peerPort) {
        this.peerPort = peerPort;
    }

    public String getPeerSsid() {
        return peerSsid;
    }

    public void setPeerSsid(String peerSsid) {
        this.peerSsid = peerSsid;
    }

    public String getPeerCloudDevId() {
        return peerCloudDevId;
    }

    public void setPeerCloudDevId(String peerCloudDevId) {
        this.peerCloudDevId = peerCloudDevId;
    }

    public int getTransProto() {
        return transProto;
    }

    public void setTransProto(int transProto) {
        this.transProto = transProto;
    }

    public int getWlanType() {
        return wlanType;
    }

    public void setWlanType(int wlanType) {
        this.wlanType = wlanType;
    }

    public int getP2pRole() {
        return p2pRole;
    }

    public void setP2pRole(int p2pRole) {
        this.p2pRole = p2pRole;
    }

    public int getAuthConnType() {
        return authConnType;
    }

    public void setAuthConnType(int authConnType) {
        this.authConnType = authConnType;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCodeId() {
        return authCodeId;
    }

    public void setAuthCodeId(String authCodeId) {
        this.authCodeId = authCodeId;
    }

    public int getPairMode() {
        return pairMode;
    }

    public void setPairMode(int pairMode) {
        this.pairMode = pairMode;
    }

    public void setIsBleRand(int isBleRand) {
        this.isBleRand = isBleRand;
    }

    public void setIsNeedBond(boolean isNeedBond) {
        this.isNeedBond = isNeedBond;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public boolean isForST() {
        return isForST;
    }

    public void setIsForST(boolean isForST) {
        this.isForST = isForST;
    }

    public int getMinBandwidth() {
        return minBandwidth;
    }

    public void setMinBandwidth(int minBandwidth) {
        this.minBandwidth = minBandwidth;
    }

    public boolean isPerformanceMode() {
        return isPerformanceMode;
    }

    public void setPerformanceMode(boolean isPerformanceMode) {
        this.isPerformanceMode = isPerformanceMode;
    }

    public int getConnectionFunction() {
        return connectionFunction;
    }

    public void setConnectionFunction(int connectionFunction) {
        this.connectionFunction = connectionFunction;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public List<MLCharacteristic> getMLCharacteristicList() {
        return mlCharacteristicList;
    }

    public void setMLCharacteristicList(List<MLCharacteristic> mlCharacteristicList) {
        this.mlCharacteristicList = mlCharacteristicList;
    }

    public int getExNotificationTimeout() {
        return exNotificationTimeout;
    }

    public void setExNotificationTimeout(int exNotificationTimeout) {
        this.exNotificationTimeout = exNotificationTimeout;
    }

    public int getBrConnectionTimeout() {
        return brConnectionTimeout;
    }

    public void setBrConnectionTimeout(int brConnectionTimeout) {
        this.brConnectionTimeout = brConnectionTimeout;
    }

    public String getBTErrorInfo() {
        return btErrorInfo;
    }

    public void setBTErrorInfo(String btErrorInfo) {
        this.btErrorInfo = btErrorInfo;
    }

    @Override
    public String toString() {
        // Prints only the type, ids, mode, session type and auth type; addresses, device ids, the
        // auth code and its id are left out. ConnectionManager logs this string on each open.
        return "ConnectionInfo{type=" + type + ", module=" + moduleID + ", request=" + requestID
            + ", unique=" + isUnique + ", sessionType=" + sessionType + ", authConnType=" + authConnType + "}";
    }
}
