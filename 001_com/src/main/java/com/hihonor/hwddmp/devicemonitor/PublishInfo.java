/*
 * Carries what is known about a discovered peer: address, ID hashes, auth type, key and product
 * data, node scores and super-broadcast data. The five-argument constructor stores the address and
 * extra info and derives deviceIdHash from the "UDID" field of a JSON string. It then parses
 * comma-separated "key:value" entries of extraInfo into the node and super-broadcast fields, but
 * only when node info is flagged. All other fields are filled through setters; for example, the
 * CoAP monitor sets ip, port, type, hash, product ID, root key index and auth code ID. Later
 * setter calls never re-run that parsing.
 */
package com.hihonor.hwddmp.devicemonitor;

import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备之间通信发布的一些信息，主要包括设备信息、传输协议信息等<br>
 *
 */
public class PublishInfo {
    /**
     * 认证类型，wifi认证
     */
    public static final int AUTH_TYPE_WIFI = 1;

    /**
     * 认证类型，ble认证
     */
    public static final int AUTH_TYPE_BLE = 2;

    /**
     * 认证类型，br类型
     */
    public static final int AUTH_TYPE_BR = 3;

    /**
     * 认证类型，wifi p2p
     */
    public static final int AUTH_TYPE_P2P = 4;

    /**
     * 认证类型，magic link
     */
    public static final int AUTH_TYPE_MAGICLINK_AP = 6;

    /**
     * 认证类型，magic link
     */
    public static final int AUTH_TYPE_MAGICLINK_COAP = 7;

    /**
     * 认证类型，Mqtt
     */
    public static final int AUTH_TYPE_MQTT = 8;

    /**
     * Sixteen is a separate auth-type value that continues the numbering of the constants above.
     */
    public static final int AUTH_TYPE_MATTER = 16;

    private static final String TAG = "PublishInfo";
    private static final String EMPTY_STRING = "";

    private String cloudDevId;

    private String deviceIdHash;

    private String accountHash;

    private String ip;

    private int port;

    /**
     * Stays -1 unless setRootKeyIndex is called. The CoAP monitor leaves it at -1 when a device
     * reports no index.
     */
    private int rootKeyIndex = -1;

    private String productId;

    private String authCodeId;

    private String ssid;

    private String extraInfo;

    private int type;

    /**
     * node type
     */
    private String nodeType;

    /**
     * node id
     */
    private String nodeId;

    /**
     * Read only by parseExtInfo during construction. Changing it afterwards does not parse
     * anything.
     */
    private boolean isNodeInfoContained = false;

    private int nodeScore;

    private int centerScore;

    private boolean isNodeUnlock;

    private String groupHashId;

    /**
     * super broadcast
     */
    private boolean superBroadcastFlag = false;

    /**
     * Set from a "TYPE" entry of extraInfo, narrowed to a byte.
     */
    private byte superBroadcastType;

    private byte superBroadcastSeq;

    /**
     * Built by joining every "DATA" entry value, in order.
     */
    private String superBroadcastData;

    private String coapType;

    private long userId;

    private String bleMac;

    private String brMac;

    private boolean isSouthDiscovery = false;

    /**
     * 构造方法
     */
    public PublishInfo() {
    }

    /**
     * 构造方法
     *
     * @param ip 设备IP地址
     * @param port 设备端口号
     */
    public PublishInfo(String ip, int port) {
        // Delegates with null extra info and ID, so deviceIdHash becomes "" and nothing is parsed.
        this(ip, port, null, null, false);
    }

    public PublishInfo(String ip, int port, String extraInfo, String cloudDevId, boolean isNodeInfoContain) {
        this.ip        = ip;
        this.port      = port;
        this.extraInfo = extraInfo;
        // Only the derived hash is stored. The cloudDevId field itself stays null unless
        // setCloudDevId is called.
        this.deviceIdHash = convertIdToHashId(cloudDevId);
        this.isNodeInfoContained = isNodeInfoContain;
        // Reset before parsing, so only a "dataflag" entry with value true turns it on.
        this.superBroadcastFlag = false;

        // Parsing must run after extraInfo and isNodeInfoContained are assigned, since it reads
        // both.
        parseExtInfo();
    }

    /**
     * 构造方法
     *
     * @param extraInfo extra info
     * @param cloudDevId 含 UDID 的 JSON 字符串
     * @param isNodeInfoContain true or false
     */
    public PublishInfo(String extraInfo, String cloudDevId, boolean isNodeInfoContain) {
        // The IP stays null and the port stays 0.
        this(null, 0, extraInfo, cloudDevId, isNodeInfoContain);
    }

    /**
     * Returns "" for empty input, malformed JSON, or a missing or empty "UDID" field. Otherwise it
     * returns CommonUtils.getShortDeviceId of the UDID; for example, {"UDID":"abc"} gives
     * getShortDeviceId("abc").
     */
    private String convertIdToHashId(String cloudDevId) {
        if (TextUtils.isEmpty(cloudDevId)) {
            return EMPTY_STRING;
        }

        String deviceId;
        try {
            JSONObject object = new JSONObject(cloudDevId);
            deviceId = object.optString("UDID", EMPTY_STRING);
            if (!TextUtils.isEmpty(deviceId)) {
                return CommonUtils.getShortDeviceId(deviceId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "convertIdToHashId, JSONException");
        }

        return EMPTY_STRING;
    }

    private void matchString(String entry) {
        if (TextUtils.isEmpty(entry)) {
            return;
        }

        // String.split drops trailing empty parts, so "nId:" yields one part and is ignored.
        // Colons inside a value split it further; only DATA uses the parts after the second.
        String[] parts = entry.split(":");
        if (parts.length < 2) {
            return;
        }

        // A bad number only skips this one entry. The caller's loop goes on with the remaining
        // entries.
        try {
            matchField(parts);
        } catch (NumberFormatException e) {
            Log.e(TAG, "matchString, NumberFormatException");
        }
    }

    private void matchField(String[] parts) {
        // Keys are case-sensitive, and unknown keys are ignored.
        switch (parts[0]) {
            case "nId":
                nodeId = parts[1];
                break;
            case "nScore":
                nodeScore = Integer.parseInt(parts[1]);
                break;
            case "nType":
                nodeType = parts[1];
                break;
            case "cScore":
                centerScore = Integer.parseInt(parts[1]);
                break;
            case "gId":
                groupHashId = parts[1];
                break;
            case "unLock":
                isNodeUnlock = Boolean.parseBoolean(parts[1]);
                break;
            case "DATA":
                // Joins the parts without colons, and later DATA entries append to earlier ones.
                // For example, "DATA:ab:cd" gives "abcd", and "DATA:ab,DATA:cd" also gives "abcd".
                for (int i = 1; i < parts.length; i++) {
                    if (TextUtils.isEmpty(superBroadcastData)) {
                        superBroadcastData = parts[i];
                    } else {
                        superBroadcastData += parts[i];
                    }
                }
                break;
            case "SEQ":
                // The cast keeps the low eight bits; for example, "300" becomes 44.
                superBroadcastSeq = (byte) Integer.parseInt(parts[1]);
                break;
            case "TYPE":
                superBroadcastType = (byte) Integer.parseInt(parts[1]);
                break;
            case "dataflag":
                // Boolean.parseBoolean gives true only for "true", ignoring case; any other text
                // gives false.
                superBroadcastFlag = Boolean.parseBoolean(parts[1]);
                break;
            default:
                break;
        }
    }

    private void parseExtInfo() {
        if (TextUtils.isEmpty(extraInfo)) {
            return;
        }

        if (!isNodeInfoContained) {
            return;
        }

        // For example, "nId:n1,nScore:5,unLock:true" sets nodeId to "n1", nodeScore to 5 and
        // isNodeUnlock to true.
        String[] strArray = extraInfo.split(",");
        for (String temp : strArray) {
            matchString(temp);
        }
    }

    /**
     * 获取设备IP地址
     *
     * @return 返回设备IP地址
     */
    public String getIp() {
        return ip;
    }

    /**
     * 获取设备监听端口号
     *
     * @return 返回设备监听端口号
     */
    public int getPort() {
        return port;
    }

    /**
     * 获取额外信息，主要为之间传输一些协议之间的信息
     *
     * @return 返回额外信息，如果不存在额外信息则放回null
     */
    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * 设置设备IP地址
     *
     * @param ip 设备IP地址
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * 设置设备监听端口号
     *
     * @param port 设备监听端口号
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 设置额外信息，主要为之间传输一些协议之间的信息
     *
     * @param extraInfo 额外信息
     */
    public void setExtraInfo(String extraInfo) {
        // Replaces the text only. Node and broadcast fields already parsed are left as they are.
        this.extraInfo = extraInfo;
    }

    /**
     * 设置密钥索引
     *
     * @param rootKeyIndex 密钥索引
     */
    public void setRootKeyIndex(int rootKeyIndex) {
        this.rootKeyIndex = rootKeyIndex;
    }

    /**
     * Returns -1 when no index was ever set.
     */
    public int getRootKeyIndex() {
        return rootKeyIndex;
    }

    /**
     * 设置产品ID
     *
     * @param productId 产品ID
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * 获取产品ID
     *
     * @return productId 产品ID
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 设置设备AuthCode ID
     *
     * @param authCodeId 设备AuthCode ID
     */
    public void setAuthCodeId(String authCodeId) {
        this.authCodeId = authCodeId;
    }

    /**
     * 获取设备AuthCode ID
     *
     * @return authCodeId 设备AuthCode ID
     */
    public String getAuthCodeId() {
        return authCodeId;
    }

    /**
     * 设置设备hash id
     *
     * @param deviceIdHash 设备hash id
     */
    public void setDeviceIdHash(String deviceIdHash) {
        this.deviceIdHash = deviceIdHash;
    }

    /**
     * 获取设备hash id
     *
     * @return 设备hash id
     */
    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    /**
     * 设置用户hash id
     *
     * @param accountHash 用户hash id
     */
    public void setAccountHash(String accountHash) {
        this.accountHash = accountHash;
    }

    /**
     * 获取用户hash id
     *
     * @return 用户hash id
     */
    public String getAccountHash() {
        return accountHash;
    }

    /**
     * 设置 ssid
     *
     * @param ssid ssid
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * 获取 ssid
     *
     * @return ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * 获取认证类型
     *
     * @return 认证类型
     */
    public int getType() {
        return type;
    }

    /**
     * 设置认证类型，
     * 通过magiclink 南向设备发现的认证类型则用{@link #AUTH_TYPE_MAGICLINK_COAP}
     *
     * @param type 认证类型
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 是否包含nodeinfo信息
     *
     * @return true or false
     */
    public boolean isNodeInfoContained()  {
        return isNodeInfoContained;
    }

    /**
     * 是否包含superbroadcast信息
     *
     * @return true or false
     */
    public boolean isSuperBroadcastContained() {
        return superBroadcastFlag;
    }

    /**
     * Only records the flag. Already stored extraInfo is not parsed.
     */
    public void setNodeInfoContained(boolean nodeInfoContain) {
        this.isNodeInfoContained = nodeInfoContain;
    }

    public void setNodeType(String nodetype) {
        this.nodeType = nodetype;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeId(String nodeid) {
        this.nodeId = nodeid;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getCenterScore() {
        return centerScore;
    }

    public int getNodeScore() {
        return nodeScore;
    }

    public void setNodeScore(int nodeScore) {
        this.nodeScore = nodeScore;
    }

    public void setCenterScore(int centerScore) {
        this.centerScore = centerScore;
    }

    public void setGroupHashId(String groupHashId) {
        this.groupHashId = groupHashId;
    }

    public String getGroupHashId() {
        return groupHashId;
    }

    public void setNodeUnlock(boolean isNodeUnLock) {
        this.isNodeUnlock = isNodeUnLock;
    }

    public boolean isNodeUnlock() {
        return isNodeUnlock;
    }

    public byte getSuperBroadcastType() {
        return superBroadcastType;
    }

    public byte getSuperBroadcastSeq() {
        return superBroadcastSeq;
    }

    public String getSuperBroadcastData() {
        return superBroadcastData;
    }

    public void setCloudDevId(String cloudDevId) {
        this.cloudDevId = cloudDevId;
    }

    public String getCloudDevId() {
        return cloudDevId;
    }

    public String getCoapType() {
        return coapType;
    }

    public long getUserId() {
        return userId;
    }

    public void setCoapType(String type) {
        this.coapType = type;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public String getBleMac() {
        return this.bleMac;
    }

    public void setBrMac(String brMac) {
        this.brMac = brMac;
    }

    public String getBrMac() {
        return this.brMac;
    }

    /**
     * 是否为南向设备
     *
     * @return true or false
     */
    public boolean isSouthDiscovery() {
        return isSouthDiscovery;
    }

    /**
     * Only stores the flag; nothing in this class reads it except isSouthDiscovery.
     */
    public void setisSouthDiscovery(boolean isSouthDiscovery) {
        this.isSouthDiscovery = isSouthDiscovery;
    }

    @Override
    public String toString() {
        // Lists only the hashes, type and node fields. IP, port, product, key and auth data are
        // left out of the text.
        return "PublishInfo{" +
            ", deviceIdHash='" + deviceIdHash +
            '\'' +
            ", accountHash='" + accountHash +
            '\'' +
            ", type=" + type +
            ", nodeType='" + nodeType +
            '\'' +
            ", nodeId='" + nodeId +
            '\'' +
            ", nodeScore=" + nodeScore +
            ", centerScore=" + centerScore +
            ", groupHashId='" + groupHashId +
            '\'' +
            ", isNodeUnlock=" + isNodeUnlock +
            '\'' +
            '}';
    }
}
