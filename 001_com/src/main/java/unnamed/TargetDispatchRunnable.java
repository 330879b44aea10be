/*
 * Packs many deferred jobs into a single Runnable type. The kind chosen at construction picks
 * which static routine runs on the stored target, and the target is cast to that routine's type.
 * Kinds 2 to 12 each map to one routine, and any kind not listed falls through to the print-button
 * update. A mismatch between the kind and the target type shows up only as a ClassCastException
 * when run() is called.
 */
package unnamed;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.hwddmp.fitness.ftmp.FtmpController;
import com.hihonor.hwddmp.msgservice.MessageManager;
import com.hihonor.print.HnScanJob;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.service.scan.HnLocalScanJob;
import com.hihonor.print.ui.job.ImagePrintingActivity;
import com.hihonor.print.ui.preview.PrintDocPreviewFragment;
import com.hihonor.print.ui.preview.PrintImageAreaActivity;
import com.hihonor.print.ui.preview.PrintImageNormalFragment;
import com.hihonor.print.ui.preview.PrintPreviewBaseFragment;

import java.util.function.Consumer;

public final class TargetDispatchRunnable implements Runnable {
    public final int kind;
    /**
     * Left untyped so one field can hold any of the targets; it must match the kind, for example
     * kind 6 needs a LocalDeviceManager.
     */
    public final Object target;

    public TargetDispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                // A surface's library-private step: the library runs it itself, nothing to do here.
                return;
            case 1:
                // The progress bar's library-private step: the library runs it itself, nothing to do here.
                return;
            case 2:
                DeviceConfig.initMagicDevList((DeviceConfig) target);
                return;
            case 3:
                FtmpController.runSessionInitialization((FtmpController) target);
                return;
            case 4:
                MessageManager.runClean((MessageManager) target);
                return;
            case 5:
                HnScanJob.runScanJob((HnScanJob) target);
                return;
            case 6:
                LocalDeviceManager.runWriteLocalPrinterList((LocalDeviceManager) target);
                return;
            case 7:
                HnLocalScanJob.runDiscoveryTimeout((HnLocalScanJob) target);
                return;
            case 8:
                ImagePrintingActivity.runPrintOnePicture((ImagePrintingActivity) target);
                return;
            case 9:
                ((Consumer) target).accept(null);
                return;
            case 10:
                PrintDocPreviewFragment.reportConvertFileSize((PrintDocPreviewFragment) target);
                return;
            case 11:
                PrintImageAreaActivity.adjustCropLayoutMargins((PrintImageAreaActivity) target);
                return;
            case 12:
                PrintImageNormalFragment.loadPreviewImages((PrintImageNormalFragment) target);
                return;
            // Reached by kind 13 and by any unlisted kind, including negative values.
            default:
                PrintPreviewBaseFragment.runUpdatePrintButtonEnable((PrintPreviewBaseFragment) target);
                return;
        }
    }
}
