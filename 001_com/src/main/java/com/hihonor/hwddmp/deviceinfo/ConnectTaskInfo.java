package com.hihonor.hwddmp.deviceinfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One multi-link connect request: it expects a given number of link outcomes and gathers them by
 * device until all have come in.
 */
public class ConnectTaskInfo {
    private final int taskNum;

    private int finishedNum;

    private final Map<String, ConnectResult> results = new LinkedHashMap<>();

    public ConnectTaskInfo(int taskNum) {
        this.taskNum = taskNum;
    }

    public synchronized void addConnectResult(String deviceId, DeviceConnectInfo connectInfo) {
        ConnectResult result = results.get(deviceId);
        if (result == null) {
            result = new ConnectResult(deviceId);
            results.put(deviceId, result);
        }
        result.getConnectInfos().add(connectInfo);
        finishedNum++;
    }

    public synchronized boolean isConnectTaskFinished() {
        return finishedNum >= taskNum;
    }

    public synchronized List<ConnectResult> getConnectResultList() {
        return new ArrayList<>(results.values());
    }
}
