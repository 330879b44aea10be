/*
 * Posts either a NotificationController teardown or an ImagePrintingActivity return to preview;
 * the selector picks which, and run() casts the untyped target to match.
 */
package com.hihonor.print.ui.job;

/**
 * Runs one of two posted callbacks, chosen by the selector.
 */
public final class NotificationActionRunnable implements Runnable {
    public final int selector;
    public final Object target;

    public NotificationActionRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                NotificationController.invokeDestroy((NotificationController) target);
                break;
            // Any selector except 0 reaches this branch and needs an ImagePrintingActivity target.
            default:
                ImagePrintingActivity.runBackToPreview((ImagePrintingActivity) target);
                break;
        }
    }
}
