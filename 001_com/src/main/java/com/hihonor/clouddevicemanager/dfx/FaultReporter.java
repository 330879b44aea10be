/*
 * Turns a FaultType, or a raw code and description, into a four-field map and passes it to
 * DfxEventReporter. Every fault is logged first. The map is built only once DfxManager.init has
 * stored a context, and DfxEventReporter drops it again while it is disabled.
 */
package com.hihonor.clouddevicemanager.dfx;

import android.content.Context;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.LinkedHashMap;

/**
 * Reports the faults the cloud device manager hands to its clients: the fault code and text,
 * where it happened (queryFlag) and the detail.
 */
public final class FaultReporter {
    private static final String TAG = "CloudFaultReporter";

    private FaultReporter() {
    }

    public static void reportFault(FaultType faultType, String queryFlag, String errorContent) {
        if (faultType == null) {
            return;
        }
        // A null faultType returns before this, so it is neither logged nor reported.
        reportError(faultType.getErrorCode(), faultType.getErrorDesc(), queryFlag, errorContent);
    }

    public static void reportError(String errorCode, String errorDesc, String queryFlag, String errorContent) {
        LogUtil.e(TAG, "fault " + errorCode + " (" + errorDesc + ") at " + queryFlag + ": " + errorContent);
        Context context = DfxManager.getContext();
        // No context means DfxManager.init never ran, so only the log line above remains.
        if (context == null) {
            return;
        }
        // Keys are fixed; null arguments arrive at report as null values and are sent as empty
        // text.
        LinkedHashMap<String, String> reportMap = new LinkedHashMap<>();
        reportMap.put("code", errorCode);
        reportMap.put("failure_info", errorDesc);
        reportMap.put("query_flag", queryFlag);
        reportMap.put("content", errorContent);
        DfxEventReporter.getInstance(context).report(reportMap);
    }
}
