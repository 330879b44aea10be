/*
 * Runnable that captures a print preview activity and an action code, then on run calls one of two
 * static methods on the activity.
 */
package unnamed;

import com.hihonor.print.ui.preview.PrintPreviewActivity;

/**
 * print preview action
 */
public final class PrintPreviewAction implements Runnable {
    public final int action;
    public final PrintPreviewActivity activity;

    /**
     * Takes the activity first and the action second; the field order differs, so mind the
     * argument order.
     */
    public PrintPreviewAction(PrintPreviewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Both fields are final, so the chosen branch is the same on every run of one instance.
        int action = this.action;
        PrintPreviewActivity activity = this.activity;
        // 0 refreshes the preview; any other action opens the printing screen.
        switch (action) {
            case 0:
                PrintPreviewActivity.refreshCurrentFragment(activity);
                return;
            default:
                PrintPreviewActivity.launchImagePrinting(activity);
                return;
        }
    }
}
