/*
 * Wraps one of three UI actions as a Runnable so it can be posted later: kind picks the action and
 * target is cast to the owner type that action needs.
 */
package com.hihonor.print.ui.preview;

public final class ActivityActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Only kinds 0 and 1 are matched explicitly; every other value falls to the PDF progress
        // dismissal, so target must then be a PrintPreviewActivity or the cast throws.
        switch (kind) {
            case 0:
                InstallHonorOfficeTask.showInstallFailToast((InstallHonorOfficeTask) target);
                return;
            case 1:
                PrintImageStickerFragment.invokeUpdatePreview((PrintImageStickerFragment) target);
                return;
            default:
                PrintPreviewActivity.dismissProgressAfterPdfCreated((PrintPreviewActivity) target);
                return;
        }
    }
}
