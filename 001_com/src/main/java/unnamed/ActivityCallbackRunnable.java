/*
 * Runs one deferred callback: kind picks a static method of a printing, fitness or device class,
 * and target is cast to that class and passed to it.
 */
package unnamed;

import com.hihonor.hwddmp.fitness.rope.RopeController;
import com.hihonor.hwddmp.printer.PrinterServiceCore;
import com.hihonor.print.ui.preview.PrintImagePhotoFragment;
import com.hihonor.print.ui.preview.PrintPreviewActivity;
import com.hihonor.print.ui.preview.PrintPreviewBaseFragment;

/**
 * Runs the callback that kind picks on target; target must be of the type that kind expects.
 */
public final class ActivityCallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityCallbackRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case casts target to its own class, so a target of the wrong type throws
        // ClassCastException when the task runs, not when it is created.
        switch (kind) {
            // Only kinds 2, 5, 6, 11 and 13 have their own case. Every other value falls through
            // to the preview-failed toast.
            case 2:
                DeviceRegister.refreshSecret((DeviceRegister) target);
                return;
            case 5:
                RopeController.runSessionTask((RopeController) target);
                return;
            case 6:
                PrinterServiceCore.waitAndStopDiscovery((PrinterServiceCore) target);
                return;
            case 11:
                PrintImagePhotoFragment.loadPreviewImages((PrintImagePhotoFragment) target);
                return;
            case 13:
                PrintPreviewActivity.openPrintJobTask((PrintPreviewActivity) target);
                return;
            // kind 14 and any other value
            default:
                PrintPreviewBaseFragment.runShowPreviewFailedToast((PrintPreviewBaseFragment) target);
                return;
        }
    }
}
