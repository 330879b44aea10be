/*
 * Defers one of many unrelated actions behind a single Runnable. The constructor stores a kind
 * code and a target object. When run, the target is cast to the class that kind expects and handed
 * to that class's static method. The caller must pair each kind with a target of the matching
 * type, because a mismatch only fails with ClassCastException when run() executes, not at
 * construction.
 */
package unnamed;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.hwddmp.msgservice.MsgService;
import com.hihonor.hwddmp.report.SendMsgDataReport;
import com.hihonor.print.RemotePrintService;
import com.hihonor.print.RemotePrintShareService;
import com.hihonor.print.scan.HonorScannerActivity;
import com.hihonor.print.service.discovery.HnPrinterDiscoveryManager;
import com.hihonor.print.service.share.DeviceManagerCommunicator;
import com.hihonor.print.service.wrapper.DexResourceLoadManager;
import com.hihonor.print.service.wrapper.NearbyWrapper;
import com.hihonor.print.ui.widget.CustomImageView;

public final class ActionRunnable2 implements Runnable {
    /**
     * Selects the branch in run(): 0 does nothing, 1 to 11 each call their own handler, and any
     * other value, negatives included, falls to the CustomImageView branch.
     */
    public final int kind;
    /**
     * Kept as a plain Object and not type-checked when stored; the cast happens per branch in
     * run().
     */
    public final Object target;

    public ActionRunnable2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Read once so every branch casts the same reference.
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                // The progress bar's library-private step: the library runs it itself, nothing to do here.
                return;
            case 1:
                DeviceConfig.initMagicDevList((DeviceConfig) obj);
                return;
            case 2:
                TaskHandler.runScheduled((TaskHandler) obj);
                return;
            case 3:
                MsgService.runDestroyCleanup((MsgService) obj);
                return;
            case 4:
                SendMsgDataReport.runTimeOutCheck((SendMsgDataReport) obj);
                return;
            case 5:
                RemotePrintService.runBinderDied((RemotePrintService) obj);
                return;
            case 6:
                RemotePrintShareService.dispatchBinderDied((RemotePrintShareService) obj);
                return;
            case 7:
                HonorScannerActivity.collectScanImagesToCache((HonorScannerActivity) obj);
                return;
            case 8:
                HnPrinterDiscoveryManager.dispatchStartDiscovery((HnPrinterDiscoveryManager) obj);
                return;
            case 9:
                DeviceManagerCommunicator.runProfileSelfCheck((DeviceManagerCommunicator) obj);
                return;
            case 10:
                DexResourceLoadManager.runNotifyDownloadFailed((DexResourceLoadManager) obj);
                return;
            case 11:
                NearbyWrapper.checkServiceBound((NearbyWrapper) obj);
                return;
            // Catches every kind not listed above, so an out-of-range code updates a
            // CustomImageView rather than being ignored.
            default:
                CustomImageView.runPostedUpdate((CustomImageView) obj);
                return;
        }
    }
}
