/*
 * Defers a completed-job or started-job notification for one print job until the runnable runs;
 * selector 0 picks completed, every other value picks started, and both receive the same
 * controller and job info.
 */
package com.hihonor.print.ui.job;

import com.hihonor.print.HnPrintJobInfo;

/**
 * Runs one of two posted notification callbacks, chosen by the selector.
 */
public final class NotificationJobInfoRunnable implements Runnable {
    public final int selector;
    public final NotificationController controller;
    public final HnPrintJobInfo jobInfo;

    /**
     * Because the job info is already typed, run() needs no cast.
     */
    public NotificationJobInfoRunnable(NotificationController controller, HnPrintJobInfo jobInfo, int selector) {
        this.selector = selector;
        this.controller = controller;
        this.jobInfo = jobInfo;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                NotificationController.invokeCreatePrintCompletedNotification(controller, jobInfo);
                break;
            default:
                NotificationController.invokeCreateStartedNotification(controller, jobInfo);
                break;
        }
    }

}
