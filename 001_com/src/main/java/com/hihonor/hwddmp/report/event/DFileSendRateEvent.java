/*
 * Collects file transfer rate samples into per-link running averages, selected by an integer type
 * code, and writes every bucket that reports valid as a field of one FILE_TRANS_RATE event.
 */
package com.hihonor.hwddmp.report.event;

import com.hihonor.hwddmp.ddmpdfx.HiEventExProxy;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.report.DelayEventBean;
import com.hihonor.hwddmp.report.TransEventRecorder;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * 文件传输速率
 **/
public class DFileSendRateEvent extends AbstractTransEvent {
    private static final String TAG = "DFileSendRateEvent";

    private final DelayEventBean mRateP2p = new DelayEventBean();

    private final DelayEventBean mRate24g = new DelayEventBean();

    private final DelayEventBean mRate5g = new DelayEventBean();

    private final DelayEventBean mRateBr = new DelayEventBean();

    @Override
    public void addDelay(int value, int type) {
        LogUtil.i(TAG, "add delay: " + value);
        // Type 1 feeds the 2.4 GHz average and type 2 the P2P average; any other type is logged as
        // an error and dropped without touching any bucket.
        if (type == 1) {
            getAvg(mRate24g, value);
        } else if (type == 2) {
            getAvg(mRateP2p, value);
        } else {
            LogUtil.e(TAG, "this is not support now: " + type);
        }
    }

    @Override
    public void addDelay(TransEventRecorder recorder) {

    }

    @Override
    protected void reset() {
        // Called by report() after the event has been handed to HiView, so all four buckets start
        // over for the next report.
        mRate5g.reset();
        mRate24g.reset();
        mRateBr.reset();
        mRateP2p.reset();
    }

    @Override
    public HiEventExProxy toHiEvent() {
        // Stays null when no bucket is valid, so callers get null rather than an empty event; each
        // valid bucket adds its average under its own key to the same cached proxy.
        HiEventExProxy hiEvent = null;
        if (mRate24g.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.FILE_TRANS_RATE);
            hiEvent.putInt("Rate24G", mRate24g.delay);
        }
        if (mRate5g.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.FILE_TRANS_RATE);
            hiEvent.putInt("Rate5G", mRate5g.delay);
        }
        if (mRateP2p.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.FILE_TRANS_RATE);
            hiEvent.putInt("RateP2P", mRateP2p.delay);
        }
        if (mRateBr.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.FILE_TRANS_RATE);
            hiEvent.putInt("RateBR", mRateBr.delay);
        }
        return hiEvent;
    }
}
