/*
 * Carries a selector and a target so that one Runnable class can post several different callbacks;
 * run() casts the target to the type the selector implies and calls the matching static hook.
 */
package com.hihonor.print.ui.job;

/**
 * Runs one of several posted callbacks, chosen by the selector.
 */
public final class ImagePrintingActionRunnable implements Runnable {
    public final int selector;
    public final Object target;

    public ImagePrintingActionRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        ImagePrintingActivity instance;

        switch (selector) {
            case 0:
                instance = (ImagePrintingActivity) target;
                ImagePrintingActivity.runRecordPrintingLayoutBounds(instance);
                break;
            case 1:
                instance = (ImagePrintingActivity) target;
                ImagePrintingActivity.runStartTransition(instance);
                break;
            // Every selector other than 0 or 1 lands here, so the target must then be a
            // NotificationController or the cast throws.
            default:
                NotificationController.invokeResendAlertNotification((NotificationController) target);
                break;
        }
    }
}
