package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * Collects one stage of a link (entrance, data, then success or failure) and reports it.
 */
public interface DataReport {
    void reportEntrance(WiFiReportKey key, Context context, String peerDeviceInfo, String deviceName);

    void addReportData(WiFiReportKey key, LinkedHashMap<String, String> map);

    void reportSuccess(WiFiReportKey key, Context context);

    void reportFailed(WiFiReportKey key, Context context, int errCode, String errInfo);
}
