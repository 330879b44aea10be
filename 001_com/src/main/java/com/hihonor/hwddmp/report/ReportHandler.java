/*
 * Drives a periodic statistics report. Each MSG_REPORT_EVENT makes sure a "Reporter" HandlerThread
 * is running, and that thread sends the transfer and message reports plus the average connect
 * delay. It then queues the next MSG_REPORT_EVENT eight hours later and posts the reporter
 * thread's shutdown to this handler's looper. The cycle only begins once a first MSG_REPORT_EVENT
 * has been sent from outside.
 */
package com.hihonor.hwddmp.report;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.hihonor.hwddmp.connection.bluetooth.br.BrManager;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.utils.LogUtil;

public class ReportHandler extends Handler {
    public static final int MSG_REPORT_EVENT = 1;

    /**
     * 8 h in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000, which fits in int arithmetic.
     */
    public static final long TIME_DELAY_OF_REPORT = 8 * 60 * 60 * 1000;

    private static final String TAG = "ReportHandler";

    private HandlerThread mThread = null;

    public ReportHandler(Looper looper) {
        super(looper);
    }

    private void reportEvent() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new HandlerThread("Reporter");
            mThread.start();
        }

        new Handler(mThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "start report");
                TransEventWrapper.getInstance().reportData();
                TransEventWrapper.getInstance().reportDmsg();
                int delay = (int) BrManager.getInstance().getAvgConnectDelay();
                new ReportConstructErrorType().reportConnectDelay(0, delay);
                // Because the next message is queued from inside the report task, each cycle
                // starts eight hours after the previous report calls, not on a fixed clock.
                sendEmptyMessageDelayed(MSG_REPORT_EVENT, TIME_DELAY_OF_REPORT);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on this handler's looper; quitSafely lets messages already due on
                        // the reporter thread finish, and clearing mThread makes the next
                        // reportEvent create a new thread.
                        mThread.quitSafely();
                        mThread = null;
                    }
                });
                LogUtil.i(TAG, "finish report");
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REPORT_EVENT:
                reportEvent();
                break;
            default:
                LogUtil.e(TAG, "");
        }
        super.handleMessage(msg);
    }
}
