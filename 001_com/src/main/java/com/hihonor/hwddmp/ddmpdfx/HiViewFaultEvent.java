package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;

import com.hihonor.android.app.HiEvent;
import com.hihonor.android.app.HiView;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.LinkedHashMap;

/**
 * The HiViewFaultEvent is a class that prepares for fault reporting
 */
public class HiViewFaultEvent {
    private static final String TAG = "HiViewFaultEvent";

    /**
     * report fault events to bigData
     *
     * @param context mContext
     * @param eventType corresponding eventType
     * @param reportMap map to report
     */
    private void reportData(Context context, int eventType, LinkedHashMap<String, String> reportMap) {
        if (context == null || reportMap == null) {
            LogUtil.e(TAG, "context or map is null.");
            return;
        }
        // Unlike behavior events, fault events get no start or end time, and no keys are removed
        // from the map.
        HiEvent hiViewEvent = new HiEvent(eventType);
        reportMap.forEach(hiViewEvent::putString);
        hiViewEvent.putString("link_version", SystemUtils.getVersionName());
        HiView.report(hiViewEvent);
        // Logged only after HiView.report has been called. The whole map is logged, including any
        // udid hash it holds.
        LogUtil.i(TAG, new String[]{"event type: " + eventType + " report map: " + reportMap.toString()});
    }

    /**
     * report verify failed
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportVerifyFailed(Context context, LinkedHashMap<String, String> reportMap) {
        // Fault event ids run from 906012001 to 906012006 in this order: verify, config, print,
        // scan, cancel print, cancel scan.
        reportData(context, 906012001, reportMap);
    }

    /**
     * report config failed
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportConfigFailed(Context context, LinkedHashMap<String, String> reportMap) {
        reportData(context, 906012002, reportMap);
    }

    /**
     * report Print failed
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportPrintFailed(Context context, LinkedHashMap<String, String> reportMap) {
        reportData(context, 906012003, reportMap);
    }

    /**
     * report scan failed
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportScanFailed(Context context, LinkedHashMap<String, String> reportMap) {
        reportData(context, 906012004, reportMap);
    }

    /**
     * report cancelPrint failed
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportCancelPrintFailed(Context context, LinkedHashMap<String, String> reportMap) {
        reportData(context, 906012005, reportMap);
    }

    /**
     * report cancelScan failed
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportCancelScanFailed(Context context, LinkedHashMap<String, String> reportMap) {
        reportData(context, 906012006, reportMap);
    }
}
