/*
 * Wraps one of two static calls on a PrintImageAreaActivity as a Runnable: opcode 0 runs
 * checkImagesAsync, and any other value runs requestPageIndexLayout.
 */
package unnamed;

import com.hihonor.print.ui.preview.PrintImageAreaActivity;

public final class ActivityRunnable implements Runnable {
    public final int opcode;
    public final PrintImageAreaActivity activity;

    public ActivityRunnable(PrintImageAreaActivity activity, int opcode) {
        this.opcode = opcode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PrintImageAreaActivity activity = this.activity;
        // Only 0 is matched, so every other opcode, negatives included, takes the default branch.
        switch (this.opcode) {
            case 0:
                PrintImageAreaActivity.checkImagesAsync(activity);
                return;
            default:
                PrintImageAreaActivity.requestPageIndexLayout(activity);
                return;
        }
    }
}
