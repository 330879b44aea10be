/*
 * Defers one of two NotificationController hooks until the runnable runs: a printer-connected
 * event or a blocked-job notification, picked by the selector and given the stored parcel.
 */
package com.hihonor.print.ui.job;

import android.os.Parcelable;

import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrinterInfo;

/**
 * Runs one of two posted notification callbacks, chosen by the selector.
 */
public final class NotificationInfoRunnable implements Runnable {
    public final int selector;
    public final NotificationController controller;
    public final Parcelable parcel;

    /**
     * Selector comes last here, unlike in ImagePrintingActionRunnable; the parcel must be an
     * HnPrinterInfo for 0 and an HnPrintJobInfo for any other value.
     */
    public NotificationInfoRunnable(NotificationController controller, Parcelable parcel, int selector) {
        this.selector = selector;
        this.controller = controller;
        this.parcel = parcel;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                NotificationController.invokeOnPrinterConnected(controller, (HnPrinterInfo) parcel);
                break;
            default:
                NotificationController.invokeCreateBlockedNotification(controller, (HnPrintJobInfo) parcel);
                break;
        }
    }
}
