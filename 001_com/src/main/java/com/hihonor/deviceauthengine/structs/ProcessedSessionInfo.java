package com.hihonor.deviceauthengine.structs;

/**
 * What a request hands to each of its tasks: both auth ids, the caller, its key attribute and
 * alias, the request id, service type and the wanted key information size.
 */
public class ProcessedSessionInfo {
    private final byte[] selfId;

    private final byte[] peerId;

    private final String callerPkgName;

    private final String keyAttribute;

    private final String alias;

    private String reqId;

    private String serviceType;

    private int keyInfoSize;

    public ProcessedSessionInfo(byte[] selfId, byte[] peerId, String callerPkgName, String keyAttribute,
            String alias) {
        this.selfId = selfId;
        this.peerId = peerId;
        this.callerPkgName = callerPkgName;
        this.keyAttribute = keyAttribute;
        this.alias = alias;
    }

    public byte[] getSelfId() {
        return selfId;
    }

    public byte[] getPeerId() {
        return peerId;
    }

    public String getCallerPkgName() {
        return callerPkgName;
    }

    public String getKeyAttribute() {
        return keyAttribute;
    }

    public String getAlias() {
        return alias;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public int getKeyInfoSize() {
        return keyInfoSize;
    }

    public void setKeyInfoSize(int keyInfoSize) {
        this.keyInfoSize = keyInfoSize;
    }
}
