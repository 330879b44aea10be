/*
 * Holds the state of one discovered peer node: its id, scores, type code, group hash, lock and
 * charging flags, and for each of the BLE and WLAN channels a found flag and a last-seen time in
 * seconds. Constructors fill these from raw values or from a PublishInfo, then derive a device
 * type name and priority from the end of the node type and a charging flag from the score. Callers
 * refresh times with updateLastUpdateTime and poll isOutOfValidTime or isOutOfValidTimeSleepMode
 * to learn which channels have gone stale. The trace id is kept as a Base64 string, and deepClone
 * copies the whole object through Java serialization.
 */
package com.hihonor.hwddmp.service;

import android.util.Base64;
import android.util.Log;

import com.hihonor.android.app.HiTraceId;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance field is a primitive or a String, so default Java serialization covers the whole
 * state that deepClone copies.
 */
public class NodeInfo implements Serializable {
    /**
     * Two-character suffix codes that matchNodeType compares against the end of the node type;
     * each code maps to exactly one DevTypeEnum constant.
     */
    private static final String NODE_TYPE_INDEX_AUDIO = "0A";

    private static final String NODE_TYPE_INDEX_CAR = "83";

    private static final String NODE_TYPE_INDEX_PAD = "11";

    private static final String NODE_TYPE_INDEX_PC = "0C";

    private static final String NODE_TYPE_INDEX_PHONE = "0E";

    private static final String NODE_TYPE_INDEX_TV = "9C";

    private static final String NODE_TYPE_INDEX_WATCH = "6D";

    /**
     * Count of trailing node-type characters that carry the device-type code; a node type shorter
     * than this maps to UNKNOW.
     */
    private static final int NODE_TYPE_OFFSET = 2;

    private static final String TAG = "NodeInfo";

    /**
     * parseNodeChargingState treats a nodeScore strictly above this as charging, so a score of 8
     * gives not charging and 9 gives charging.
     */
    private static final int CHARGING_NODE_SCOARE_BOUNDARY = 8;

    /**
     * Seconds that an unlocked or charging node may go without an update before isOutOfValidTime
     * reports it stale.
     */
    private static final long MAX_TIME_ALLOWED_WHEN_SCREEN_UNLOCK = 21;

    /**
     * Seconds allowed for a locked node that is not charging; it is also the only limit
     * isOutOfValidTimeSleepMode uses.
     */
    private static final long MAX_TIME_ALLOWED_WHEN_SCREEN_OFF = 325;

    /**
     * Seconds added to both limits when isOutOfValidTime is called with withoutDelay false.
     */
    private static final long DELAY_BETWEEN_PRE_AND_FINAL_CHECK = 5;

    private static final int DEFAULT_DEV_TYPE_PRIORITY = 0;

    private int centerScore;

    private boolean isBLEFoundDev;

    private boolean isNodeCharging;

    private boolean isNodeUnlock;

    private boolean isWlanFoundDev;

    /**
     * Taken from DevTypeEnum by setDevTypePriorityIndex; it is 0 for UNKNOW and for any name that
     * is not an enum constant.
     */
    private int devTypePriorityIndex;

    private int nodeScore;

    /**
     * This and the other two time fields hold whole seconds since the epoch from getTimeStampNow;
     * 0 means the time was never set.
     */
    private long lastBleUpdateTime;

    private long lastUpdateTime;

    private long lastWlanUpdateTime;

    private long userId;

    private String bleMacAddr;

    private String groupHashId;

    /**
     * Holds one of the DevTypeEnum names derived from nodeType; setNodeDevType replaces it without
     * recomputing devTypePriorityIndex.
     */
    private String nodeDevType;

    private String nodeId;

    /**
     * Base64 text without line wrapping of the HiTraceId bytes, or null when no trace id is set.
     */
    private String nodeTraceID;

    private String nodeType;

    /**
     * Maps each device type name to a priority index, from 0 for UNKNOW up to 7 for PHONE; each
     * devType string equals its constant's name, which lets setDevTypePriorityIndex look constants
     * up with valueOf.
     */
    private enum DevTypeEnum {
        UNKNOW("UNKNOW", 0),
        CAR("CAR", 1),
        AUDIO("AUDIO", 2),
        WATCH("WATCH", 3),
        TV("TV", 4),
        PC("PC", 5),
        PAD("PAD", 6),
        PHONE("PHONE", 7);

        private String devType;

        private int priorityIndex;

        DevTypeEnum(String devType, int priorityIndex) {
            this.devType = devType;
            this.priorityIndex = priorityIndex;
        }

        public String getDevType() {
            return devType;
        }

        public int getPriorityIndex() {
            return priorityIndex;
        }
    }

    /**
     * Result of the staleness checks: NONE when nothing has expired, BLE or WLAN when only that
     * channel's time passed the limit, BOTH when the overall time did.
     */
    public enum OfflineType {
        NONE,
        BLE,
        WLAN,
        BOTH;
    }

    /**
     * Leaves ids, type and trace id null and all scores 0, and derives no device type or charging
     * state.
     */
    public NodeInfo() {
        isBLEFoundDev = false;
        isWlanFoundDev = false;
        lastUpdateTime = 0;
        lastBleUpdateTime = 0;
        lastWlanUpdateTime = 0;
        isNodeCharging = false;
        Log.i(TAG, "May creating a tmp node obj");
    }

    /**
     * Delegates with centerScore 0 and no group hash.
     */
    public NodeInfo(String nodeId, int nodeScore, String nodeType) {
        this(nodeId, nodeScore, nodeType, 0, null);
    }

    /**
     * Both channel flags stay false and their times stay 0, so only the overall time is live, and
     * the node starts as unlocked. Type and charging are derived last because they read nodeType
     * and nodeScore, which must already be assigned.
     */
    public NodeInfo(String nodeId, int nodeScore, String nodeType, int centerScore, String groupHashId) {
        isBLEFoundDev = false;
        isWlanFoundDev = false;
        lastUpdateTime = 0;
        lastBleUpdateTime = 0;
        lastWlanUpdateTime = 0;
        isNodeCharging = false;
        this.nodeId = nodeId;
        this.nodeScore = nodeScore;
        this.nodeType = nodeType;
        this.centerScore = centerScore;
        this.groupHashId = groupHashId;
        lastUpdateTime = getTimeStampNow();
        isNodeUnlock = true;
        matchNodeType(this.nodeType);
        parseNodeChargingState();
    }

    /**
     * The trace id text is decoded as Base64 without wrapping, so text that is not valid Base64
     * makes Base64.decode throw IllegalArgumentException. setTraceID then re-encodes the bytes for
     * storage.
     */
    public NodeInfo(String nodeId, int nodeScore, boolean isNodeUnlock, boolean isWlanFoundDev, boolean isBLEFoundDev,
            String traceIdString) {
        this.isBLEFoundDev = false;
        this.isWlanFoundDev = false;
        lastUpdateTime = 0;
        lastBleUpdateTime = 0;
        lastWlanUpdateTime = 0;
        isNodeCharging = false;
        this.nodeId = nodeId;
        this.nodeScore = nodeScore;
        this.isNodeUnlock = isNodeUnlock;
        this.isBLEFoundDev = isBLEFoundDev;
        this.isWlanFoundDev = isWlanFoundDev;
        setTraceID(new HiTraceId(Base64.decode(traceIdString, Base64.NO_WRAP)));
        // The overall timestamp and that of every channel whose flag is set start at the current
        // time.
        lastUpdateTime = getTimeStampNow();
        if (this.isBLEFoundDev) {
            lastBleUpdateTime = lastUpdateTime;
        }
        if (this.isWlanFoundDev) {
            lastWlanUpdateTime = lastUpdateTime;
        }
        matchNodeType(nodeType);
        parseNodeChargingState();
    }

    public NodeInfo(PublishInfo publishInfo) {
        this(publishInfo, false, false);
    }

    /**
     * publishInfo must be non-null because its toString is logged before any field is read.
     * Identity, scores, type, group hash, unlock state and BLE MAC all come from it.
     */
    public NodeInfo(PublishInfo publishInfo, boolean isWlanFoundDev, boolean isBLEFoundDev) {
        this.isBLEFoundDev = false;
        this.isWlanFoundDev = false;
        lastUpdateTime = 0;
        lastBleUpdateTime = 0;
        lastWlanUpdateTime = 0;
        isNodeCharging = false;
        Log.i(TAG, "PUBLISH info is:" + publishInfo.toString());
        nodeId = publishInfo.getDeviceIdHash();
        nodeScore = publishInfo.getNodeScore();
        nodeType = publishInfo.getNodeType();
        centerScore = publishInfo.getCenterScore();
        groupHashId = publishInfo.getGroupHashId();
        isNodeUnlock = publishInfo.isNodeUnlock();
        lastUpdateTime = getTimeStampNow();
        bleMacAddr = publishInfo.getBleMac();
        this.isBLEFoundDev = isBLEFoundDev;
        this.isWlanFoundDev = isWlanFoundDev;
        // Every channel whose flag is true is seeded with the current time.
        if (this.isBLEFoundDev) {
            lastBleUpdateTime = lastUpdateTime;
        }
        if (this.isWlanFoundDev) {
            lastWlanUpdateTime = lastUpdateTime;
        } else if (!this.isBLEFoundDev) {
            Log.w(TAG, "Invalid node found path");
        }
        matchNodeType(nodeType);
        parseNodeChargingState();
    }

    /**
     * Example: a type ending in "0E" gives PHONE with priority 7, while null, a one-character
     * string or an unmatched suffix gives UNKNOW with priority 0. The match is case-sensitive, so
     * "0e" also gives UNKNOW. The priority index is set from the chosen name at the end.
     */
    private void matchNodeType(String nodeTypeId) {
        if (nodeTypeId == null || nodeTypeId.length() < NODE_TYPE_OFFSET) {
            Log.e(TAG, "Set device type as UNKNOW due to received node type is: " + nodeTypeId);
            nodeDevType = DevTypeEnum.UNKNOW.getDevType();
        } else {
            Log.i(TAG, "Received node type is:" + nodeTypeId);
            // The device type is encoded in the last two characters of the node type
            String suffix = nodeTypeId.substring(nodeTypeId.length() - NODE_TYPE_OFFSET);
            switch (suffix) {
                case NODE_TYPE_INDEX_AUDIO:
                    nodeDevType = DevTypeEnum.AUDIO.getDevType();
                    break;
                case NODE_TYPE_INDEX_PC:
                    nodeDevType = DevTypeEnum.PC.getDevType();
                    break;
                case NODE_TYPE_INDEX_PHONE:
                    nodeDevType = DevTypeEnum.PHONE.getDevType();
                    break;
                case NODE_TYPE_INDEX_PAD:
                    nodeDevType = DevTypeEnum.PAD.getDevType();
                    break;
                case NODE_TYPE_INDEX_WATCH:
                    nodeDevType = DevTypeEnum.WATCH.getDevType();
                    break;
                case NODE_TYPE_INDEX_CAR:
                    nodeDevType = DevTypeEnum.CAR.getDevType();
                    break;
                case NODE_TYPE_INDEX_TV:
                    nodeDevType = DevTypeEnum.TV.getDevType();
                    break;
                default:
                    nodeDevType = DevTypeEnum.UNKNOW.getDevType();
                    break;
            }
        }
        Log.i(TAG, "nodeDevType is (parse from node_type_id):" + nodeDevType);
        setDevTypePriorityIndex(nodeDevType);
    }

    /**
     * setNodeScore does not rerun this; after construction only setIsNodeCharging changes the
     * flag.
     */
    private void parseNodeChargingState() {
        Log.i(TAG, "Node score is: " + nodeScore);
        if (nodeScore > CHARGING_NODE_SCOARE_BOUNDARY) {
            Log.i(TAG, "Node is charing");
            isNodeCharging = true;
            return;
        }
        Log.i(TAG, "Node is not charing");
        isNodeCharging = false;
    }

    /**
     * DevTypeEnum.valueOf throws IllegalArgumentException for a name that is not a constant; that
     * is caught and the index falls back to 0.
     */
    private void setDevTypePriorityIndex(String devType) {
        try {
            DevTypeEnum devTypeEnum = DevTypeEnum.valueOf(devType);
            devTypePriorityIndex = devTypeEnum.getPriorityIndex();
            Log.i(TAG, "Node device type is: " + devType);
            Log.i(TAG, "Node device priority index is: " + devTypePriorityIndex);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Set device type as UNKNOW due to incorrect device type");
            devTypePriorityIndex = 0;
            e.printStackTrace();
            Log.i(TAG, "Device type is: " + devType);
            Log.i(TAG, "Device priority index is: " + devTypePriorityIndex);
        }
    }

    /**
     * Writes this object into an in-memory ObjectOutputStream and reads it back, so the result
     * shares no fields with the source. IOException and ClassNotFoundException are logged and give
     * a null result instead of propagating. Any other Throwable is rethrown after the close
     * attempt. Callers must cast the result to NodeInfo and check it for null.
     */
    public Object deepClone() throws IOException, ClassNotFoundException {
        Log.i(TAG, "NodeInfo deeply clone: " + toString());
        ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        ObjectInputStream objectInputStream = null;
        Object copy = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);
            byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            copy = objectInputStream.readObject();
            // On success the streams are closed here; a failure to close is only logged, and the
            // copy is still returned.
            try {
                byteArrayOutputStream.close();
                objectOutputStream.close();
                byteArrayInputStream.close();
                objectInputStream.close();
            } catch (IOException closeException) {
                Log.e(TAG, "Close byteOutputStream: IOException: " + closeException.getMessage());
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            if (byteArrayOutputStream != null && objectOutputStream != null && objectInputStream != null) {
                try {
                    byteArrayOutputStream.close();
                    objectOutputStream.close();
                    byteArrayInputStream.close();
                    objectInputStream.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "Close byteOutputStream: IOException: " + closeException.getMessage());
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException: " + e.getMessage());
            if (byteArrayOutputStream != null && objectOutputStream != null && objectInputStream != null) {
                try {
                    byteArrayOutputStream.close();
                    objectOutputStream.close();
                    byteArrayInputStream.close();
                    objectInputStream.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "Close byteOutputStream: IOException: " + closeException.getMessage());
                }
            }
        } catch (Throwable th) {
            if (byteArrayOutputStream != null && objectOutputStream != null && objectInputStream != null) {
                try {
                    byteArrayOutputStream.close();
                    objectOutputStream.close();
                    byteArrayInputStream.close();
                    objectInputStream.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "Close byteOutputStream: IOException: " + closeException.getMessage());
                }
            }
            throw th;
        }
        // copy stays null only when one of the caught exceptions interrupted the read.
        if (copy == null) {
            Log.e(TAG, "Fail to deeply clone node_info, return null");
        }
        return copy;
    }

    public String getBleMacAddr() {
        return bleMacAddr;
    }

    public int getCenterScore() {
        return centerScore;
    }

    public int getDevTypePriorityIndex() {
        return devTypePriorityIndex;
    }

    public String getGroupHashId() {
        return groupHashId;
    }

    /**
     * Numbers and the unlock flag are written as strings, so nodeScore 9 becomes "9" and unlocked
     * becomes "true". JSONObject.put with a null value leaves the key out, so a null nodeId or
     * groupHashId is simply absent. On JSONException the method returns an empty string.
     */
    public String getInfoJsonString() {
        String emptyResult = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nId", nodeId);
            jsonObject.put("nType", nodeType);
            jsonObject.put("nScore", Integer.toString(nodeScore));
            jsonObject.put("cScore", Integer.toString(centerScore));
            jsonObject.put("gId", groupHashId);
            jsonObject.put("unLock", String.valueOf(isNodeUnlock));
            return jsonObject.toString();
        } catch (JSONException e) {
            String errorText = e.toString();
            Log.e(TAG, "getNodeInfoString fail. JSONException:" + errorText);
            return emptyResult;
        }
    }

    /**
     * map must be non-null. Its entries are written after the fixed keys, so an entry such as
     * "nId" replaces the node's own value.
     */
    public String getInfoJsonString(Map<String, String> map) {
        String emptyResult = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nId", nodeId);
            jsonObject.put("nType", nodeType);
            jsonObject.put("nScore", Integer.toString(nodeScore));
            jsonObject.put("cScore", Integer.toString(centerScore));
            jsonObject.put("gId", groupHashId);
            jsonObject.put("unLock", String.valueOf(isNodeUnlock));
            for (String key : map.keySet()) {
                jsonObject.put(key, map.get(key));
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getNodeInfoString fail. JSONException:" + e.toString());
            return emptyResult;
        }
    }

    /**
     * dataJson must parse and must contain a string "DATA", or getString throws and the method
     * returns an empty string. SEQ and TYPE come from optInt, which gives 0 when absent, and are
     * narrowed to byte, so 300 becomes 44 (300 - 256). The dataflag key marks output built with a
     * payload, and map entries still go in last and can replace any key.
     */
    public String getInfoJsonString(Map<String, String> map, String dataJson) {
        String emptyResult = "";
        try {
            JSONObject dataObject = new JSONObject(dataJson);
            byte seq = (byte) dataObject.optInt("SEQ");
            byte type = (byte) dataObject.optInt("TYPE");
            String data = dataObject.getString("DATA");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nId", nodeId);
            jsonObject.put("nType", nodeType);
            jsonObject.put("nScore", Integer.toString(nodeScore));
            jsonObject.put("cScore", Integer.toString(centerScore));
            jsonObject.put("gId", groupHashId);
            jsonObject.put("unLock", String.valueOf(isNodeUnlock));
            jsonObject.put("dataflag", true);
            jsonObject.put("SEQ", seq);
            jsonObject.put("TYPE", type);
            jsonObject.put("DATA", data);
            for (String key : map.keySet()) {
                jsonObject.put(key, map.get(key));
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getNodeInfoString fail. JSONException:" + e.toString());
            return emptyResult;
        }
    }

    public boolean getIsNodeCharging() {
        return isNodeCharging;
    }

    public boolean getIsNodeScreenUnlock() {
        return isNodeUnlock;
    }

    public long getLastBleUpdateTime() {
        return lastBleUpdateTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getLastUpdatetime() {
        return lastUpdateTime;
    }

    public long getLastWlanUpdateTime() {
        return lastWlanUpdateTime;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Leading-space id fragment appended to log messages in the staleness checks.
     */
    public String getNodeIdStr() {
        return " Id: " + nodeId;
    }

    public int getNodeScore() {
        return nodeScore;
    }

    public String getNodeType() {
        return nodeType;
    }

    /**
     * Id form produced by DeviceInfoUtils.toFrontHalfStrForPrint, the same form toSimpleString
     * prints.
     */
    public String getSecNodeID() {
        return DeviceInfoUtils.toFrontHalfStrForPrint(nodeId);
    }

    /**
     * Milliseconds are divided by 1000 and truncated, so every time field and threshold in this
     * class is in whole seconds.
     */
    public long getTimeStampNow() {
        return Long.valueOf(System.currentTimeMillis() / 1000L);
    }

    /**
     * Builds a new HiTraceId from the stored Base64 bytes on every call; it returns null when no
     * trace id is set.
     */
    public HiTraceId getTraceID() {
        if (nodeTraceID != null) {
            return new HiTraceId(Base64.decode(nodeTraceID, Base64.NO_WRAP));
        }
        Log.e(TAG, "getTraceID: nodeTraceID is null");
        return null;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isBLEFoundDev() {
        return isBLEFoundDev;
    }

    /**
     * Checks the overall time first, then BLE, then WLAN, and returns on the first one past the
     * limit, so BOTH wins over a single channel. Example: an unlocked node checked with
     * withoutDelay false has a limit of 21 + 5 = 26 s; overall 30 s ago gives BOTH, while overall
     * 10 s ago with BLE 27 s ago gives BLE.
     */
    public OfflineType isOutOfValidTime(boolean withoutDelay) {
        long unlockThreshold;
        long lockThreshold;
        long bleElapsed;
        // Thresholds in seconds; without the flag an extra check delay is allowed
        if (withoutDelay) {
            unlockThreshold = MAX_TIME_ALLOWED_WHEN_SCREEN_UNLOCK;
            lockThreshold = MAX_TIME_ALLOWED_WHEN_SCREEN_OFF;
        } else {
            unlockThreshold = MAX_TIME_ALLOWED_WHEN_SCREEN_UNLOCK + DELAY_BETWEEN_PRE_AND_FINAL_CHECK;
            lockThreshold = MAX_TIME_ALLOWED_WHEN_SCREEN_OFF + DELAY_BETWEEN_PRE_AND_FINAL_CHECK;
        }
        long timeStampNow = getTimeStampNow();
        long elapsed = timeStampNow - lastUpdateTime;
        if (isBLEFoundDev()) {
            // When a channel is not found its elapsed time is -1, which can never reach a positive
            // limit; the flags are also tested again below.
            bleElapsed = timeStampNow - lastBleUpdateTime;
        } else {
            bleElapsed = -1;
        }
        long wlanElapsed = -1;
        if (isWlanFoundDev()) {
            wlanElapsed = timeStampNow - lastWlanUpdateTime;
        }
        Log.i(TAG, "isPeerUnlock? " + isNodeUnlock);
        Log.i(TAG, "isPeerCharging? " + isNodeCharging);
        Log.i(TAG, getNodeIdStr() + ", last update time:" + elapsed + ", last ble update time:" + bleElapsed + ", last wlan update time:" + wlanElapsed);
        // Charging counts like unlocked, so the shorter limit applies to it as well.
        if (isNodeUnlock || isNodeCharging) {
            if (elapsed >= unlockThreshold) {
                Log.i(TAG, "Peer is unlock or charging, time spending is over time." + getNodeIdStr());
                return OfflineType.BOTH;
            } else if (isBLEFoundDev && bleElapsed >= unlockThreshold) {
                Log.i(TAG, "Peer is unlock or charging, ble time spending is over time." + getNodeIdStr());
                return OfflineType.BLE;
            } else if (isWlanFoundDev && wlanElapsed >= unlockThreshold) {
                Log.i(TAG, "Peer is unlock or charging, wlan time spending is over time." + getNodeIdStr());
                return OfflineType.WLAN;
            } else {
                Log.i(TAG, "isOutOfValidTime: Not over unlock time threshold");
                return OfflineType.NONE;
            }
        } else if (elapsed >= lockThreshold) {
            Log.i(TAG, "Peer is screen off and not charging,time spending is over time." + getNodeIdStr());
            return OfflineType.BOTH;
        } else if (isBLEFoundDev && bleElapsed >= lockThreshold) {
            Log.i(TAG, "Peer is screen off and not charging, ble time spending is over time." + getNodeIdStr());
            return OfflineType.BLE;
        } else if (isWlanFoundDev && wlanElapsed >= lockThreshold) {
            Log.i(TAG, "Peer is screen off and not charging, wlan time spending is over time." + getNodeIdStr());
            return OfflineType.WLAN;
        } else {
            Log.i(TAG, "isOutOfValidTime: Not over lock time threshold");
            return OfflineType.NONE;
        }
    }

    /**
     * Same check order as isOutOfValidTime, but the 325-second limit applies whatever the lock or
     * charging state and with no extra delay. Example: overall 324 s ago gives NONE, and 325 s
     * gives BOTH.
     */
    public OfflineType isOutOfValidTimeSleepMode() {
        long bleElapsed;
        long timeStampNow = getTimeStampNow();
        long elapsed = timeStampNow - lastUpdateTime;
        long wlanElapsed = -1;
        if (isBLEFoundDev()) {
            bleElapsed = timeStampNow - lastBleUpdateTime;
        } else {
            bleElapsed = -1;
        }
        if (isWlanFoundDev()) {
            wlanElapsed = timeStampNow - lastWlanUpdateTime;
        }
        Log.i(TAG, "isPeerUnlock? " + isNodeUnlock);
        Log.i(TAG, "isPeerCharging? " + isNodeCharging);
        Log.i(TAG, getNodeIdStr() + ", last update time:" + elapsed + ", last ble update time:" + bleElapsed + ", last wlan update time:" + wlanElapsed);
        if (elapsed >= MAX_TIME_ALLOWED_WHEN_SCREEN_OFF) {
            Log.i(TAG, "Self is in sleep mode, time spending is over time." + getNodeIdStr());
            return OfflineType.BOTH;
        } else if (isBLEFoundDev && bleElapsed >= MAX_TIME_ALLOWED_WHEN_SCREEN_OFF) {
            Log.i(TAG, "Self is in sleep mode, , ble time spending is over time." + getNodeIdStr());
            return OfflineType.BLE;
        } else if (isWlanFoundDev && wlanElapsed >= MAX_TIME_ALLOWED_WHEN_SCREEN_OFF) {
            Log.i(TAG, "Self is in sleep mode, , wlan time spending is over time." + getNodeIdStr());
            return OfflineType.WLAN;
        } else {
            Log.i(TAG, "isOutOfValidTimeSleepMode: Not over time threshold");
            return OfflineType.NONE;
        }
    }

    public boolean isWlanFoundDev() {
        return isWlanFoundDev;
    }

    /**
     * Setting the flag does not touch lastBleUpdateTime. If that time is still 0, bleElapsed
     * equals the current epoch seconds, so the next check reports BLE unless updateLastUpdateTime
     * or setLastBleUpdateTime runs first.
     */
    public void setBLEFoundDev(boolean isBLEFoundDev) {
        this.isBLEFoundDev = isBLEFoundDev;
    }

    public void setCenterScore(int centerScore) {
        this.centerScore = centerScore;
    }

    public void setGroupHashId(String groupHashId) {
        this.groupHashId = groupHashId;
    }

    /**
     * Overrides the value that parseNodeChargingState derived from nodeScore.
     */
    public void setIsNodeCharging(boolean isNodeCharging) {
        this.isNodeCharging = isNodeCharging;
    }

    public void setIsScreenUnlock(boolean isNodeUnlock) {
        this.isNodeUnlock = isNodeUnlock;
    }

    public void setLastBleUpdateTime(long lastBleUpdateTime) {
        this.lastBleUpdateTime = lastBleUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLastWlanUpdateTime(long lastWlanUpdateTime) {
        this.lastWlanUpdateTime = lastWlanUpdateTime;
    }

    public void setNodeDevType(String nodeDevType) {
        this.nodeDevType = nodeDevType;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeScore(int nodeScore) {
        this.nodeScore = nodeScore;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Stores the HiTraceId bytes as Base64 text without wrapping; a null argument clears the
     * stored trace id.
     */
    public void setTraceID(HiTraceId hiTraceId) {
        if (hiTraceId != null) {
            nodeTraceID = Base64.encodeToString(hiTraceId.toBytes(), Base64.NO_WRAP);
            return;
        }
        Log.e(TAG, "setTraceID: traceID is null");
        nodeTraceID = null;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Like setBLEFoundDev, this leaves lastWlanUpdateTime unchanged, and a zero time makes the
     * next check report WLAN.
     */
    public void setWlanFoundDev(boolean isWlanFoundDev) {
        this.isWlanFoundDev = isWlanFoundDev;
    }

    /**
     * Uses the same encoding as setTraceID, so its output can be given to the six-argument
     * constructor, which decodes it back.
     */
    public static String getTraceIDString(HiTraceId hiTraceId) {
        if (hiTraceId != null) {
            return Base64.encodeToString(hiTraceId.toBytes(), Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * Slash-separated compact form in a fixed field order. nodeId and groupHashId go through
     * toFrontHalfStrForPrint, unlike toString, which prints them in full.
     */
    public String toSimpleString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NodeInfo{");
        sb.append(nodeType);
        sb.append("/");
        sb.append(nodeDevType);
        sb.append("/");
        sb.append(DeviceInfoUtils.toFrontHalfStrForPrint(nodeId));
        sb.append("/");
        sb.append(nodeScore);
        sb.append("/");
        sb.append(centerScore);
        sb.append("/");
        sb.append(DeviceInfoUtils.toFrontHalfStrForPrint(groupHashId));
        sb.append("/");
        sb.append(lastUpdateTime);
        sb.append("/");
        sb.append(lastBleUpdateTime);
        sb.append("/");
        sb.append(lastWlanUpdateTime);
        sb.append("/");
        sb.append(isNodeUnlock);
        sb.append("/");
        sb.append(isNodeCharging);
        sb.append("/");
        sb.append(isWlanFoundDev);
        sb.append("/");
        sb.append(isBLEFoundDev);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NodeInfo{");
        sb.append("nodeType='");
        sb.append(nodeType);
        sb.append('\'');
        sb.append(", nodeDevType='");
        sb.append(nodeDevType);
        sb.append('\'');
        sb.append(", devTypePriorityIndex=");
        sb.append(devTypePriorityIndex);
        sb.append(", nodeId='");
        sb.append(nodeId);
        sb.append('\'');
        sb.append(", nodeScore=");
        sb.append(nodeScore);
        sb.append(", centerScore=");
        sb.append(centerScore);
        sb.append(", groupHashId='");
        sb.append(groupHashId);
        sb.append('\'');
        sb.append(", lastUpdateTime=");
        sb.append(lastUpdateTime);
        sb.append(", lastBleUpdateTime=");
        sb.append(lastBleUpdateTime);
        sb.append(", lastWlanUpdateTime=");
        sb.append(lastWlanUpdateTime);
        sb.append(", isNodeUnlock=");
        sb.append(isNodeUnlock);
        sb.append(", isNodeCharging=");
        sb.append(isNodeCharging);
        sb.append(", isWlanFoundDev=");
        sb.append(isWlanFoundDev);
        sb.append(", isBLEFoundDev=");
        sb.append(isBLEFoundDev);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Sets the overall time to now and copies it into the time of each channel whose flag is set,
     * which restarts the staleness checks for that node. Channels whose flag is false keep their
     * old time.
     */
    public void updateLastUpdateTime() {
        lastUpdateTime = getTimeStampNow();
        if (isBLEFoundDev) {
            lastBleUpdateTime = lastUpdateTime;
            StringBuilder sb = new StringBuilder();
            sb.append("Update time_tick for ble found node info as : ");
            sb.append(lastBleUpdateTime);
            Log.i(TAG, sb.toString());
        }
        if (isWlanFoundDev) {
            lastWlanUpdateTime = lastUpdateTime;
            StringBuilder sb = new StringBuilder();
            sb.append("Update time_tick for ble found node info as : ");
            sb.append(lastWlanUpdateTime);
            Log.i(TAG, sb.toString());
        }
    }
}
