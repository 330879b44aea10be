package com.hihonor.print.ui.job;

/**
 * Runs one of two posted callbacks, chosen by the selector.
 */
public final class NotificationActionRunnable implements Runnable {
    /**
     * Selector 0 needs a NotificationController target, and any other value needs an
     * ImagePrintingActivity.
     */
    public final int selector;
    public final Object target;

    public NotificationActionRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = selector;
        Object obj = target;

        // A wrong target type throws ClassCastException here, when the callback runs.
        switch (i) {
            case 0:
                NotificationController.invokeDestroy((NotificationController) obj);
                break;
            default:
                ImagePrintingActivity.runBackToPreview((ImagePrintingActivity) obj);
                break;
        }
    }
}
