/*
 * A mutable holder that is filled through its setters and read back in one step by toDeviceInfo.
 * Only the version range and deviceKey have getters; every other field is reachable only through
 * the DeviceInfo it builds. A field never set reaches that DeviceInfo with its Java default: null,
 * 0 or false.
 */
package com.hihonor.hwddmp.authmanager.message;

import com.hihonor.hwddmp.authmanager.AuthConn;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

/**
 * What a peer tells about itself in the IP verification (MsgVerifyIp): its name, type and
 * versions, its connection facts and its node state, together with the bus version range both
 * sides agree on. toDeviceInfo turns it into the peer's DeviceInfo.
 */
public class ConnInfo {
    /**
     * The bus versions this side speaks; the verification narrows them to the common range.
     */
    private static final int BUS_MIN_VERSION = 1;

    /**
     * Together with BUS_MIN_VERSION, the default range is 1 to 2.
     */
    private static final int BUS_MAX_VERSION = 2;

    /**
     * Each instance starts with the full range and keeps it until setMinVersion or setMaxVersion
     * changes it.
     */
    private int minVersion = BUS_MIN_VERSION;

    private int maxVersion = BUS_MAX_VERSION;

    /**
     * toDeviceInfo does not pass this on; it stays here and is read back through getDeviceKey.
     */
    private byte[] deviceKey;

    private String deviceName;

    private String deviceType;

    private String versionType;

    private String softbusVersion;

    private String superTerminalVersion;

    private long wifiVersion;

    private long bleVersion;

    private long capEncode;

    private String btMac;

    /**
     * Stored as any int, with no range check.
     */
    private int remainPower;

    private boolean isCharging;

    private boolean isScreenOn;

    private String encodedConnInfo;

    private int proxyPort;

    private byte[] offlineCode;

    private String networkId;

    private long accountId;

    private int nodeWeight;

    private boolean isDistributedSwitchOn;

    private byte[] broadcastKey;

    /**
     * A single byte, so it spans -128 to 127 and starts at 0; it goes to setLastBroadcastSeq
     * unchanged.
     */
    private byte broadcastSeq;

    private boolean isSelfFinding;

    /**
     * nodeWeight and nodeScore are two separate ints, each passed to its own DeviceInfo setter.
     */
    private int nodeScore;

    private boolean isScreenUnlock;

    private String selfFindingTraceID;

    public int getMinVersion() {
        return minVersion;
    }

    /**
     * Both range setters store the value as given, with no check that min stays at or below max,
     * so a range such as 2 to 1 can be held.
     */
    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(int maxVersion) {
        this.maxVersion = maxVersion;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(byte[] deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    public void setSoftbusVersion(String softbusVersion) {
        this.softbusVersion = softbusVersion;
    }

    public void setSuperTerminalVersion(String superTerminalVersion) {
        this.superTerminalVersion = superTerminalVersion;
    }

    public void setWifiVersion(long wifiVersion) {
        this.wifiVersion = wifiVersion;
    }

    public void setBleVersion(long bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setCapEncode(long capEncode) {
        this.capEncode = capEncode;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public void setRemainPower(int remainPower) {
        this.remainPower = remainPower;
    }

    public void setCharging(boolean isCharging) {
        this.isCharging = isCharging;
    }

    public void setIsScreenOn(boolean isScreenOn) {
        this.isScreenOn = isScreenOn;
    }

    public void setEncodedConnInfo(String encodedConnInfo) {
        this.encodedConnInfo = encodedConnInfo;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setOfflineCode(byte[] offlineCode) {
        this.offlineCode = offlineCode;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setNodeWeight(int nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    public void setDistributedSwitchOn(boolean isDistributedSwitchOn) {
        this.isDistributedSwitchOn = isDistributedSwitchOn;
    }

    public void setBroadcastKey(byte[] broadcastKey) {
        this.broadcastKey = broadcastKey;
    }

    public void setBroadcastSeq(byte broadcastSeq) {
        this.broadcastSeq = broadcastSeq;
    }

    public void setSelfFinding(boolean isSelfFinding) {
        this.isSelfFinding = isSelfFinding;
    }

    public void setNodeScore(int nodeScore) {
        this.nodeScore = nodeScore;
    }

    public void setScreenUnlock(boolean isScreenUnlock) {
        this.isScreenUnlock = isScreenUnlock;
    }

    public void setSelfFindingTraceID(String selfFindingTraceID) {
        this.selfFindingTraceID = selfFindingTraceID;
    }

    /**
     * The peer's device info: its ids from the connection, its addresses and ports from the
     * connection and the announced connection info, and every fact it told.
     */
    public DeviceInfo toDeviceInfo(AuthConn conn) {
        // conn must not be null: the ids, the IP, the ports and the P2P MAC all come from it, not
        // from the fields of this object.
        DeviceInfo info = new DeviceInfo(conn.getDeviceId(), conn.getDeviceUdid(), deviceName, deviceType,
            versionType);
        info.setDeviceIp(conn.getIp());
        info.setDevicePort(conn.getAuthPort());
        info.setSessionPort(conn.getSessionPort());
        info.setP2pMac(conn.getP2pMacAddr());
        // The announced connection info is applied after the IP and ports from conn, so anything
        // updateConnectInfo sets on the same fields replaces the values from conn.
        info.updateConnectInfo(encodedConnInfo);
        info.setProxyPort(proxyPort);
        info.setSoftbusVersion(softbusVersion);
        info.setSuperTerminalVersion(superTerminalVersion);
        info.setWifiVersion(wifiVersion);
        info.setBleVersion(bleVersion);
        info.setConnCap(capEncode);
        info.setBtMac(btMac);
        // Battery level and charging state go over in one call, as a pair.
        info.setBatteryInfo(remainPower, isCharging);
        info.setScreenOn(isScreenOn);
        info.setOfflineCode(offlineCode);
        info.setNetworkId(networkId);
        info.setAccountId(accountId);
        info.setNodeWeight(nodeWeight);
        info.setDistributedSwitchOn(isDistributedSwitchOn);
        info.setBroadcastKey(broadcastKey);
        info.setLastBroadcastSeq(broadcastSeq);
        info.setSelfFinding(isSelfFinding);
        info.setNodeScore(nodeScore);
        info.setScreenUnlock(isScreenUnlock);
        info.setSelfFindingTraceID(selfFindingTraceID);
        // Each call builds a new DeviceInfo, so two calls give two separate objects with the same
        // facts.
        return info;
    }
}
