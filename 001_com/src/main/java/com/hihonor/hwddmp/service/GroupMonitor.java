package com.hihonor.hwddmp.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.android.app.HiTraceId;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The local self-finding group: this node and the peers whose heartbeats it hears. The node with
 * the highest node score (then device type, then the larger node id) is the
 * group's centre, and the group id is derived from the centre's node id. Changes are told to the
 * self-finding handler of DeviceMonitorService with its message codes: a new member, a new centre,
 * a new group id, a heartbeat to answer, and nodes whose heartbeats stopped (pre-check first, then
 * the final check).
 */
public class GroupMonitor {
    private static final String TAG = "DeviceMonitorService.SelfFinding";

    private static final String DEFAULT_GROUP_ID = "0000";

    private static final int NEW_NODE_JOIN_GROUP = 4;

    private static final int KICK_OUT_OFFLINE_DEV = 2;

    private static final int FEEDBACK_BC_FRO_LOCK_NODE = 5;

    private static final int PRE_KICK_OUT_OFFLINE_DEV = 6;

    private static final int FEEDBACK_NO_MATTER_PEERS_ROLE = 7;

    private static final int LOCAL_CENTER_CHANGE = 8;

    private static final int GROUP_TRACEID_CHANGED = 9;

    private final Handler handler;

    private final String selfNodeId;

    private final Map<String, NodeInfo> nodes = new LinkedHashMap<>();

    private String centerNodeId;

    private String groupId = DEFAULT_GROUP_ID;

    private HiTraceId groupTraceID;

    private boolean isUnlock;

    public GroupMonitor(NodeInfo selfInfo, Context context, Handler handler) {
        this.handler = handler;
        this.selfNodeId = selfInfo.getNodeId();
        nodes.put(selfNodeId, selfInfo);
        centerNodeId = selfNodeId;
        groupId = groupIdOf(selfNodeId);
    }

    /**
     * Records the node (self or a peer) and elects the centre again. A peer's heartbeat is answered
     * when it comes from a locked node while self is centre, or from another group.
     */
    public synchronized void updateGroupMonitorWithNodeInfo(NodeInfo info) {
        if (info == null || TextUtils.isEmpty(info.getNodeId())) {
            return;
        }
        boolean isSelf = info.getNodeId().equals(selfNodeId);
        boolean isNew = !nodes.containsKey(info.getNodeId());
        nodes.put(info.getNodeId(), info);
        electCenter();
        if (isSelf) {
            return;
        }
        if (isNew) {
            LogUtil.i(TAG, "new node joins group: " + info.getSecNodeID());
            send(NEW_NODE_JOIN_GROUP, null, null);
        }
        if (isCenterNode() && !info.getIsNodeScreenUnlock() && !info.getIsNodeCharging()) {
            send(FEEDBACK_BC_FRO_LOCK_NODE, null, null);
        } else if (!groupId.equals(info.getGroupHashId())) {
            send(FEEDBACK_NO_MATTER_PEERS_ROLE, null, null);
        }
    }

    public synchronized boolean isCenterNode() {
        return selfNodeId.equals(centerNodeId);
    }

    public synchronized int getCenterNodeScore() {
        NodeInfo center = nodes.get(centerNodeId);
        return center == null ? 0 : center.getNodeScore();
    }

    public synchronized String getGroupID() {
        return groupId;
    }

    /**
     * A peripheral follows the heartbeats of its centre only.
     */
    public synchronized boolean needFollowBroadCast(String nodeId) {
        return nodeId != null && nodeId.equals(centerNodeId) && !isCenterNode();
    }

    public synchronized boolean getNodeUnlockState(String nodeId) {
        NodeInfo node = nodeId == null ? null : nodes.get(nodeId);
        return node != null && node.getIsNodeScreenUnlock();
    }

    public synchronized void setIsUnlock(boolean isUnlock) {
        this.isUnlock = isUnlock;
    }

    public synchronized HiTraceId getGroupTraceID() {
        return groupTraceID;
    }

    public synchronized void setGroupTraceID(HiTraceId traceID) {
        groupTraceID = traceID;
    }

    /**
     * First look at the peers: each one out of its (short) time is checked again before it is
     * dropped.
     */
    public synchronized void doPreCheckOffline() {
        for (NodeInfo node : peers()) {
            NodeInfo.OfflineType type = node.isOutOfValidTime(true);
            if (type != NodeInfo.OfflineType.NONE) {
                send(PRE_KICK_OUT_OFFLINE_DEV, node.getNodeId(), type);
            }
        }
    }

    /**
     * Final look at the peers: each one still out of its time leaves the group (on the medium that
     * timed out).
     */
    public synchronized void doCheckOffline(boolean isUnlock) {
        this.isUnlock = isUnlock;
        for (NodeInfo node : peers()) {
            kickOutIfOffline(node, node.isOutOfValidTime(false));
        }
    }

    public synchronized void doCheckOfflineInSleepMode() {
        for (NodeInfo node : peers()) {
            kickOutIfOffline(node, node.isOutOfValidTimeSleepMode());
        }
    }

    /**
     * Drops the peers that are locked and not charging: they send heartbeats too seldom to follow.
     */
    public synchronized void tickoutLockedNodes() {
        tickout(node -> !node.getIsNodeScreenUnlock() && !node.getIsNodeCharging());
    }

    /**
     * The WLAN path is gone: peers heard only over WLAN leave, the others lose their WLAN flag.
     */
    public synchronized void tickoutWLanFoundNodes() {
        for (NodeInfo node : peers()) {
            node.setWlanFoundDev(false);
        }
        tickout(node -> !node.isBLEFoundDev());
    }

    /**
     * The BLE path is gone: peers heard only over BLE leave, the others lose their BLE flag.
     */
    public synchronized void tickoutBLEFoundNodes() {
        for (NodeInfo node : peers()) {
            node.setBLEFoundDev(false);
        }
        tickout(node -> !node.isWlanFoundDev());
    }

    /**
     * Leaves only self in the group, as its centre.
     */
    public synchronized void disbandLocalGroup() {
        tickout(node -> true);
    }

    private void kickOutIfOffline(NodeInfo node, NodeInfo.OfflineType type) {
        if (type == NodeInfo.OfflineType.NONE) {
            return;
        }
        if (type == NodeInfo.OfflineType.BOTH) {
            nodes.remove(node.getNodeId());
            electCenter();
        }
        send(KICK_OUT_OFFLINE_DEV, node.getNodeId(), type);
    }

    private interface NodeFilter {
        boolean matches(NodeInfo node);
    }

    private void tickout(NodeFilter filter) {
        Iterator<Map.Entry<String, NodeInfo>> iterator = nodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NodeInfo> entry = iterator.next();
            if (!entry.getKey().equals(selfNodeId) && filter.matches(entry.getValue())) {
                iterator.remove();
            }
        }
        electCenter();
    }

    private List<NodeInfo> peers() {
        List<NodeInfo> peers = new ArrayList<>();
        for (NodeInfo node : nodes.values()) {
            if (!node.getNodeId().equals(selfNodeId)) {
                peers.add(node);
            }
        }
        return peers;
    }

    private void electCenter() {
        NodeInfo best = null;
        for (NodeInfo node : nodes.values()) {
            if (best == null || compare(node, best) > 0) {
                best = node;
            }
        }
        String newCenter = best == null ? selfNodeId : best.getNodeId();
        if (newCenter.equals(centerNodeId)) {
            return;
        }
        LogUtil.i(TAG, "centre node changes to " + (best == null ? "self" : best.getSecNodeID()));
        centerNodeId = newCenter;
        send(LOCAL_CENTER_CHANGE, null, null);
        String newGroupId = groupIdOf(newCenter);
        if (!newGroupId.equals(groupId)) {
            groupId = newGroupId;
            HiTraceId centerTraceId = best == null ? null : best.getTraceID();
            if (centerTraceId != null) {
                groupTraceID = centerTraceId;
            }
            send(GROUP_TRACEID_CHANGED, null, null);
        }
    }

    private static int compare(NodeInfo first, NodeInfo second) {
        if (first.getNodeScore() != second.getNodeScore()) {
            return Integer.compare(first.getNodeScore(), second.getNodeScore());
        }
        if (first.getDevTypePriorityIndex() != second.getDevTypePriorityIndex()) {
            return Integer.compare(first.getDevTypePriorityIndex(), second.getDevTypePriorityIndex());
        }
        return first.getNodeId().compareTo(second.getNodeId());
    }

    private static String groupIdOf(String nodeId) {
        return nodeId == null ? DEFAULT_GROUP_ID : String.format(Locale.ENGLISH, "%04X", nodeId.hashCode() & 0xFFFF);
    }

    private void send(int what, String nodeId, NodeInfo.OfflineType type) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what);
        message.obj = nodeId;
        if (type != null) {
            Bundle data = new Bundle();
            data.putSerializable("offType", type);
            message.setData(data);
        }
        handler.sendMessage(message);
    }
}
