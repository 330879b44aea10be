/*
 * Averages negotiation delays from TransEventRecorder samples separately for 2.4 GHz WLAN, 5 GHz
 * WLAN and BR links, and packs each valid average into one TRANS_NEGO_DELAY event; report() then
 * clears all three.
 */
package com.hihonor.hwddmp.report.event;

import com.hihonor.hwddmp.ddmpdfx.HiEventExProxy;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.report.DelayEventBean;
import com.hihonor.hwddmp.report.TransEventRecorder;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * 协商时延
 **/
public class NegotiateDelayEvent extends AbstractTransEvent {

    private static final String TAG = "NegotiateDelayEvent";

    private final DelayEventBean mWlan24g = new DelayEventBean();

    private final DelayEventBean mWlan5g = new DelayEventBean();

    private final DelayEventBean mBR = new DelayEventBean();

    @Override
    public void addDelay(int value, int type) {

    }

    @Override
    public void addDelay(TransEventRecorder recorder) {
        int delay = recorder.getDelayTime();
        LogUtil.i(TAG, "resolve negotiate delay: " + delay);
        // Delays of zero or less are skipped so they cannot pull an average down or count as a
        // sample.
        if (delay <= 0) {
            return;
        }
        // The first matching link check wins, so a recorder that passes more than one check is
        // counted once, in the earliest bucket; one that matches none is only logged.
        if (recorder.isWlan24G()) {
            getAvg(mWlan24g, delay);
        } else if (recorder.isWlan5G()) {
            getAvg(mWlan5g, delay);
        } else if (recorder.isBr()) {
            getAvg(mBR, delay);
        } else {
            LogUtil.i(TAG, "unsupported negotiate type");
        }
    }

    @Override
    protected void reset() {
        mBR.reset();
        mWlan5g.reset();
        mWlan24g.reset();
    }

    @Override
    public HiEventExProxy toHiEvent() {
        // Returns null when none of the three averages is valid; otherwise every valid one is
        // written into the shared proxy under its own key.
        HiEventExProxy hiEvent = null;
        if (mBR.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.TRANS_NEGO_DELAY);
            hiEvent.putInt("BR", mBR.delay);
        }
        if (mWlan24g.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.TRANS_NEGO_DELAY);
            hiEvent.putInt("Wlan24G", mWlan24g.delay);
        }
        if (mWlan5g.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.TRANS_NEGO_DELAY);
            hiEvent.putInt("Wlan5G", mWlan5g.delay);
        }
        return hiEvent;
    }

    @Override
    public String toString() {
        return "NegotiateDelayEvent{" + "mWlan24g=" + mWlan24g + ", mWlan5g=" + mWlan5g + ", mBR=" + mBR + '}';
    }
}
