/*
 * A plain holder with no logic of its own: each field is read and written only through its getter
 * and setter, and nothing is checked or derived from another field. No access is synchronized, so
 * sharing one instance across threads needs locking outside this class.
 */
package com.hihonor.hwddmp.authmanager.message;

/**
 * Both ends of an app channel: for this side ("my") and the peer, the app's bus name, package,
 * pid, uid, device, addresses, ports, channel id, API version, certificate and auth state; and of
 * the channel itself, its kind, route, session type, session key and the nstackx link facts.
 */
public class AppInfo {
    /**
     * Who the channel is for. The ordinal is written into proxy messages, so the order is fixed.
     */
    public enum AppType {
        /**
         * Ordinal 0 and the default of appType, so an AppInfo whose type was never set writes 0.
         */
        NOT_CARE,
        NORMAL,
        AUTH,
        /**
         * The ordinals run NOT_CARE 0, NORMAL 1, AUTH 2, INNER 3; a new constant goes after this
         * one so none of these numbers shift.
         */
        INNER
    }

    /**
     * getAppType returns NOT_CARE until setAppType is called, and returns null only after
     * setAppType(null).
     */
    private AppType appType = AppType.NOT_CARE;

    private int channelType;

    /**
     * Starts at 0 and changes only through setErrCode; nothing in this class sets it on its own.
     */
    private int errCode;

    /**
     * Starts at -1 while every other int field starts at 0, so an unset descriptor is not taken
     * for descriptor 0.
     */
    private int fd = -1;

    /**
     * String fields start as null and their getters return null until set; nothing here fills in
     * an empty string.
     */
    private String groupId;

    private String identity;

    private int minBandwidth;

    private int myApiVersion;

    /**
     * The auth states of both ends are kept as strings, not numbers, and are stored exactly as
     * given.
     */
    private String myAuthState;

    /**
     * The bus name and package name are separate strings on each side; neither is derived from the
     * other.
     */
    private String myBusName;

    private String myCert;

    /**
     * Channel ids are long, unlike the int ports and pids, so a value above the int range is kept
     * whole.
     */
    private long myChannelId;

    private int myCloseState;

    private String myDeviceId;

    private String myIp;

    private int myNstackxSessionId;

    private int myPid;

    private String myPkgName;

    /**
     * myPort, myTcpPort and myUdpPort are three separate fields, and setting one never changes
     * another; the peer's three ports work the same way.
     */
    private int myPort;

    private int myTcpPort;

    private int myUdpPort;

    private int myUid;

    /**
     * The nstackx fields (connection type, mode and both session ids) are plain ints stored as
     * given; nothing here ties them to the other link fields.
     */
    private int nstackxConnType;

    private int nstackxMode;

    /**
     * The p2p address and port exist once, not per side as myIp and peerIp do.
     */
    private String p2pIp;

    private int p2pPort;

    private int peerApiVersion;

    /**
     * Kept only for the peer; there is no field for this side to match it.
     */
    private String peerAuthInfo;

    private String peerAuthState;

    private String peerBusName;

    private String peerCert;

    private long peerChannelId;

    private int peerCloseState;

    private String peerDeviceId;

    private String peerIp;

    private int peerNstackxSessionId;

    private int peerPid;

    private String peerPkgName;

    private int peerPort;

    private int peerTcpPort;

    private int peerUdpPort;

    private int peerUid;

    private String requestId;

    private int routeType;

    private byte[] sessionKey;

    private int sessionType;

    private int udpConnType;

    /**
     * Read through hasPriority, not a getPriority method.
     */
    private boolean priority;

    /**
     * Read through isForST and written through setIsForST.
     */
    private boolean isForST;

    public AppType getAppType() {
        return appType;
    }

    /**
     * Accepts null, which replaces the NOT_CARE default.
     */
    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getFd() {
        return fd;
    }

    /**
     * There is no range check: any int, negative ones included, is stored, so storing -1 again
     * brings back the unset value.
     */
    public void setFd(int fd) {
        this.fd = fd;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public int getMinBandwidth() {
        return minBandwidth;
    }

    public void setMinBandwidth(int minBandwidth) {
        this.minBandwidth = minBandwidth;
    }

    public int getMyApiVersion() {
        return myApiVersion;
    }

    public void setMyApiVersion(int myApiVersion) {
        this.myApiVersion = myApiVersion;
    }

    public String getMyAuthState() {
        return myAuthState;
    }

    public void setMyAuthState(String myAuthState) {
        this.myAuthState = myAuthState;
    }

    public String getMyBusName() {
        return myBusName;
    }

    public void setMyBusName(String myBusName) {
        this.myBusName = myBusName;
    }

    public String getMyCert() {
        return myCert;
    }

    public void setMyCert(String myCert) {
        this.myCert = myCert;
    }

    public long getMyChannelId() {
        return myChannelId;
    }

    public void setMyChannelId(long myChannelId) {
        this.myChannelId = myChannelId;
    }

    public int getMyCloseState() {
        return myCloseState;
    }

    public void setMyCloseState(int myCloseState) {
        this.myCloseState = myCloseState;
    }

    public String getMyDeviceId() {
        return myDeviceId;
    }

    public void setMyDeviceId(String myDeviceId) {
        this.myDeviceId = myDeviceId;
    }

    public String getMyIp() {
        return myIp;
    }

    public void setMyIp(String myIp) {
        this.myIp = myIp;
    }

    public int getMyNstackxSessionId() {
        return myNstackxSessionId;
    }

    public void setMyNstackxSessionId(int myNstackxSessionId) {
        this.myNstackxSessionId = myNstackxSessionId;
    }

    public int getMyPid() {
        return myPid;
    }

    public void setMyPid(int myPid) {
        this.myPid = myPid;
    }

    public String getMyPkgName() {
        return myPkgName;
    }

    public void setMyPkgName(String myPkgName) {
        this.myPkgName = myPkgName;
    }

    public int getMyPort() {
        return myPort;
    }

    public void setMyPort(int myPort) {
        this.myPort = myPort;
    }

    public int getMyTcpPort() {
        return myTcpPort;
    }

    public void setMyTcpPort(int myTcpPort) {
        this.myTcpPort = myTcpPort;
    }

    public int getMyUdpPort() {
        return myUdpPort;
    }

    public void setMyUdpPort(int myUdpPort) {
        this.myUdpPort = myUdpPort;
    }

    public int getMyUid() {
        return myUid;
    }

    public void setMyUid(int myUid) {
        this.myUid = myUid;
    }

    public int getNstackxConnType() {
        return nstackxConnType;
    }

    public void setNstackxConnType(int nstackxConnType) {
        this.nstackxConnType = nstackxConnType;
    }

    public int getNstackxMode() {
        return nstackxMode;
    }

    public void setNstackxMode(int nstackxMode) {
        this.nstackxMode = nstackxMode;
    }

    public String getP2pIp() {
        return p2pIp;
    }

    public void setP2pIp(String p2pIp) {
        this.p2pIp = p2pIp;
    }

    public int getP2pPort() {
        return p2pPort;
    }

    public void setP2pPort(int p2pPort) {
        this.p2pPort = p2pPort;
    }

    public int getPeerApiVersion() {
        return peerApiVersion;
    }

    public void setPeerApiVersion(int peerApiVersion) {
        this.peerApiVersion = peerApiVersion;
    }

    public String getPeerAuthInfo() {
        return peerAuthInfo;
    }

    public void setPeerAuthInfo(String peerAuthInfo) {
        this.peerAuthInfo = peerAuthInfo;
    }

    public String getPeerAuthState() {
        return peerAuthState;
    }

    public void setPeerAuthState(String peerAuthState) {
        this.peerAuthState = peerAuthState;
    }

    public String getPeerBusName() {
        return peerBusName;
    }

    public void setPeerBusName(String peerBusName) {
        this.peerBusName = peerBusName;
    }

    public String getPeerCert() {
        return peerCert;
    }

    public void setPeerCert(String peerCert) {
        this.peerCert = peerCert;
    }

    public long getPeerChannelId() {
        return peerChannelId;
    }

    public void setPeerChannelId(long peerChannelId) {
        this.peerChannelId = peerChannelId;
    }

    public void setPeerCloseState(int peerCloseState) {
        this.peerCloseState = peerCloseState;
    }

    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    public void setPeerDeviceId(String peerDeviceId) {
        this.peerDeviceId = peerDeviceId;
    }

    public String getPeerIp() {
        return peerIp;
    }

    public void setPeerIp(String peerIp) {
        this.peerIp = peerIp;
    }

    public int getPeerNstackxSessionId() {
        return peerNstackxSessionId;
    }

    public void setPeerNstackxSessionId(int peerNstackxSessionId) {
        this.peerNstackxSessionId = peerNstackxSessionId;
    }

    public int getPeerPid() {
        return peerPid;
    }

    public void setPeerPid(int peerPid) {
        this.peerPid = peerPid;
    }

    public String getPeerPkgName() {
        return peerPkgName;
    }

    public void setPeerPkgName(String peerPkgName) {
        this.peerPkgName = peerPkgName;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public void setPeerPort(int peerPort) {
        this.peerPort = peerPort;
    }

    public int getPeerTcpPort() {
        return peerTcpPort;
    }

    public void setPeerTcpPort(int peerTcpPort) {
        this.peerTcpPort = peerTcpPort;
    }

    public int getPeerUdpPort() {
        return peerUdpPort;
    }

    public void setPeerUdpPort(int peerUdpPort) {
        this.peerUdpPort = peerUdpPort;
    }

    public int getPeerUid() {
        return peerUid;
    }

    public void setPeerUid(int peerUid) {
        this.peerUid = peerUid;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getRouteType() {
        return routeType;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    /**
     * Returns the same array that was set, not a copy, so changes made through it show in this
     * object.
     */
    public byte[] getSessionKey() {
        return sessionKey;
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it are seen here;
     * setting null clears the key.
     */
    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getUdpConnType() {
        return udpConnType;
    }

    public void setUdpConnType(int udpConnType) {
        this.udpConnType = udpConnType;
    }

    public boolean hasPriority() {
        return priority;
    }

    /**
     * Stored as a flag only; it changes nothing else in this object.
     */
    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    public boolean isForST() {
        return isForST;
    }

    public void setIsForST(boolean isForST) {
        this.isForST = isForST;
    }
}
