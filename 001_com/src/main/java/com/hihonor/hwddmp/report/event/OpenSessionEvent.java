/*
 * Averages open-session delays from TransEventRecorder samples into eight link-type buckets and
 * writes each valid average into one OPEN_SESSION_DELAY event, under the key named in that field's
 * comment. A sample goes to at most one bucket, chosen by an ordered chain of recorder checks in
 * addDelay. toHiEvent reads the buckets, and reset(), run by report() after sending, clears all
 * eight.
 */
package com.hihonor.hwddmp.report.event;

import com.hihonor.hwddmp.ddmpdfx.HiEventExProxy;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.report.DelayEventBean;
import com.hihonor.hwddmp.report.TransEventRecorder;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * 打开会话时延
 **/
public class OpenSessionEvent extends AbstractTransEvent {
    private static final String TAG = "OpenSessionEvent";

    /**
     * wlan 24GHz 场景下的时延；对应dataBase:Wlan24G
     */
    private final DelayEventBean mWlan24G = new DelayEventBean();

    /**
     * wlan 5G场景下的时延；对应dataBase:Wlan5G
     */
    private final DelayEventBean mWlan5G = new DelayEventBean();

    /**
     * wlan p2p 场景下的时延；对应dataBase:P2PWlan
     */
    private final DelayEventBean mP2PWlan = new DelayEventBean();

    /**
     * wlan 非p2p 场景下的时延：对应dataBase:NoP2pWlan
     */
    private final DelayEventBean mNoP2pWlan = new DelayEventBean();

    /**
     * br p2p 场景下的时延：对应dataBase:P2PBr
     */
    private final DelayEventBean mP2PBr = new DelayEventBean();

    /**
     * br 非p2p 场景下的时延 ：对应dataBase:NoP2PBr
     */
    private final DelayEventBean mNoP2PBr = new DelayEventBean();

    /**
     * BR 场景下的时延：对应dataBase:BR
     */
    private final DelayEventBean mBR = new DelayEventBean();

    /**
     * 非BR 场景下的时延：对应dataBase:NoBR
     */
    private final DelayEventBean mNoBR = new DelayEventBean();

    @Override
    public void addDelay(int value, int type) {

    }

    @Override
    public void addDelay(TransEventRecorder recorder) {
        int delay = recorder.getDelayTime();
        LogUtil.i(TAG, "resolve open delay: " + delay);
        // Delays of zero or less are dropped before classification, so they affect no average.
        if (delay <= 0) {
            return;
        }
        // Order matters: the band checks run before the P2P and BR checks, so a 2.4 GHz recorder
        // that also passes isP2pWlan is counted only under Wlan24G, and the BR and NoBR buckets
        // are reached only when every earlier check fails.
        if (recorder.isWlan24G()) {
            getAvg(mWlan24G, delay);
        } else if (recorder.isWlan5G()) {
            getAvg(mWlan5G, delay);
        } else if (recorder.isP2pWlan()) {
            getAvg(mP2PWlan, delay);
        } else if (recorder.isNoP2pWlan()) {
            getAvg(mNoP2pWlan, delay);
        } else if (recorder.isP2pBr()) {
            getAvg(mP2PBr, delay);
        } else if (recorder.isNoP2pBr()) {
            getAvg(mNoP2PBr, delay);
        } else if (recorder.isBr()) {
            getAvg(mBR, delay);
        } else if (recorder.isNoBr()) {
            getAvg(mNoBR, delay);
        } else {
            // A recorder matching none of the eight checks is logged with its string form and its
            // delay is discarded.
            LogUtil.e(TAG, "unsupport recorder type of connection: " + recorder);
        }
    }

    @Override
    protected void reset() {
        mWlan24G.reset();
        mWlan5G.reset();
        mP2PWlan.reset();
        mNoP2pWlan.reset();
        mP2PBr.reset();
        mNoP2PBr.reset();
        mBR.reset();
        mNoBR.reset();
    }

    @Override
    public HiEventExProxy toHiEvent() {
        // hiEvent stays null unless at least one bucket is valid, so an empty window yields null;
        // otherwise each valid bucket adds one int field.
        HiEventExProxy hiEvent = null;
        // Fields are written in declaration order; getHiEventBean returns the same proxy each
        // time, so repeated calls only add keys to it.
        if (mWlan24G.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.OPEN_SESSION_DELAY);
            hiEvent.putInt("Wlan24G", mWlan24G.delay);
        }
        if (mWlan5G.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.OPEN_SESSION_DELAY);
            hiEvent.putInt("Wlan5G", mWlan5G.delay);
        }

        if (mP2PWlan.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.OPEN_SESSION_DELAY);
            hiEvent.putInt("P2PWlan", mP2PWlan.delay);
        }
        if (mNoP2pWlan.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.OPEN_SESSION_DELAY);
            hiEvent.putInt("NoP2pWlan", mNoP2pWlan.delay);
        }
        if (mP2PBr.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.OPEN_SESSION_DELAY);
            hiEvent.putInt("P2PBr", mP2PBr.delay);
        }
        if (mNoP2PBr.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.OPEN_SESSION_DELAY);
            hiEvent.putInt("NoP2PBr", mNoP2PBr.delay);
        }
        if (mBR.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.OPEN_SESSION_DELAY);
            hiEvent.putInt("BR", mBR.delay);
        }
        if (mNoBR.valid()) {
            hiEvent = getHiEventBean(ReportEvent.ReportType.OPEN_SESSION_DELAY);
            hiEvent.putInt("NoBR", mNoBR.delay);
        }
        return hiEvent;
    }


    @Override
    public String toString() {
        // Lists all eight buckets through each DelayEventBean's own string form.
        return "OpenSessionEvent{" + "mWlan24G=" + mWlan24G + ", mWlan5G=" + mWlan5G + ", mP2PWlan=" + mP2PWlan
                + ", mNoP2pWlan=" + mNoP2pWlan + ", mP2PBr=" + mP2PBr + ", mNoP2PBr=" + mNoP2PBr + ", mBR=" + mBR
                + ", mNoBR=" + mNoBR + '}';
    }
}
