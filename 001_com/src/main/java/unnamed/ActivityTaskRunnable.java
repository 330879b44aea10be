package unnamed;

import com.hihonor.print.ui.preview.PrintPreviewActivity;

/**
 * A step of the preview activity, picked by kind: 0 refreshes the default printer, 1 starts
 * printing the pictures, 2 shows the page limit message, any other kind closes the preview once
 * the printing screen has opened.
 */
public final class ActivityTaskRunnable implements Runnable {
    public final PrintPreviewActivity activity;
    public final int kind;

    public ActivityTaskRunnable(PrintPreviewActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PrintPreviewActivity.refreshDefaultPrinter(activity);
                return;
            case 1:
                PrintPreviewActivity.runStartPrintImageOnUi(activity);
                return;
            case 2:
                PrintPreviewActivity.showPageLimitExceeded(activity);
                return;
            default:
                PrintPreviewActivity.closeActivity(activity);
                return;
        }
    }
}
