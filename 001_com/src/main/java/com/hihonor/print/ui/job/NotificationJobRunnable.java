/*
 * Defers either a failed-job notification or the cancellation of a shown notification; the
 * selector picks the hook, and run() casts the stored parcel to the type that hook takes.
 */
package com.hihonor.print.ui.job;

import android.os.Parcelable;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;

/**
 * Runs one of two posted notification callbacks, chosen by the selector.
 */
public final class NotificationJobRunnable implements Runnable {
    public final int selector;
    public final NotificationController controller;
    public final Parcelable parcel;

    public NotificationJobRunnable(NotificationController controller, Parcelable parcel, int selector) {
        this.selector = selector;
        this.controller = controller;
        this.parcel = parcel;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                NotificationController.invokeCreateFailedNotification(controller, (HnPrintJobInfo) parcel);
                break;
            // Non-zero selectors need an HnPrintJobId parcel, while 0 needs an HnPrintJobInfo, so
            // one field carries two unrelated types.
            default:
                NotificationController.invokeCancelNotificationShow(controller, (HnPrintJobId) parcel);
                break;
        }
    }
}
