/*
 * Defers a callback that takes one parcelable: a printer status update or printer disconnect on a
 * NotificationController, or a UI refresh on an ImagePrintingActivity. The selector decides both
 * the target's type and the parcel's type, and run() casts both before calling the static hook.
 */
package com.hihonor.print.ui.job;

import android.os.Parcelable;

import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;

/**
 * Runs one of several posted callbacks with a parcelable argument, chosen by the selector.
 */
public final class ParcelDispatchRunnable implements Runnable {
    public final int selector;
    public final Object target;
    public final Parcelable parcel;

    public ParcelDispatchRunnable(Object target, Parcelable parcel, int selector) {
        this.selector = selector;
        this.target = target;
        this.parcel = parcel;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                NotificationController.invokeOnPrinterStatusUpdate((NotificationController) target, (HnPrinterStatus) parcel);
                break;
            case 1:
                NotificationController.invokeOnPrinterDisconnected((NotificationController) target, (HnPrinterInfo) parcel);
                break;
            // Selectors other than 0 and 1 expect an ImagePrintingActivity with an HnPrintJobInfo.
            default:
                ImagePrintingActivity.runUpdateUi((ImagePrintingActivity) target, (HnPrintJobInfo) parcel);
                break;
        }
    }
}
