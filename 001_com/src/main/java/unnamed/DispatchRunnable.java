/*
 * Packs one deferred call into a Runnable: opcode picks which of fifteen actions run() performs,
 * target is the object acted on, and argument is its single input. Each case casts target and
 * argument to the types that action needs, so a mismatched pair fails with ClassCastException when
 * run, not when built. Cases 0 to 2 complete camera and font library callbacks, case 3 delivers a
 * list to a GetListCallback, and the rest forward to static helpers on discovery, repository,
 * print-service, scanner and status classes.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.RemoteException;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.content.res.ResourcesCompat;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.clouddevicemanager.service.GetListCallback;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.matcher.BrDeviceNameMatcher;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.hwddmp.service.DeviceRepository;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnScanJobId;
import com.hihonor.print.RemotePrintService;
import com.hihonor.print.scan.HonorScannerActivity;
import com.hihonor.print.service.AospPrintCommunicationService;
import com.hihonor.print.service.HnPrinterStatusManager;
import com.hihonor.print.service.IHnAospCmdsListener;
import com.hihonor.print.service.IPrintAssistantAospCommClient;
import com.hihonor.print.service.discovery.MagicLinkAllDiscovery;
import com.hihonor.print.service.scan.HnLocalScanJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class DispatchRunnable implements Runnable {
    /**
     * Values 0 to 13 select a named case; any other value, negative ones included, runs the
     * default branch.
     */
    public final int opcode;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int opcode, Object target, Object argument) {
        this.opcode = opcode;
        this.target = target;
        this.argument = argument;
    }

    // Runs the deferred call selected by opcode on target with argument.
    @Override // java.lang.Runnable
    public final void run() {
        Object argument = this.argument;
        Object target = this.target;
        switch (this.opcode) {
            case 0:
                // The camera control's options update: the library applies it privately, so the
                // update's future is completed here.
                Camera2CameraControl control = (Camera2CameraControl) target;
                ((CallbackToFutureAdapter.Completer) argument).set(null);
                return;
            case 1:
                // A surface's debug count line, kept private by the library: nothing to do here.
                DeferrableSurface surface = (DeferrableSurface) target;
                return;
            // The argument must be the Typeface that is handed to the font callback.
            case 2:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) argument);
                return;
            case 3:
                GetListCallback callback = (GetListCallback) target;
                List list = (List) argument;
                int resultOk = DeviceConfig.RESULT_OK;
                // A RemoteException from onListReceived is logged under the DeviceConfig tag and
                // swallowed, so run() still returns normally.
                try {
                    callback.onListReceived(list);
                    return;
                } catch (RemoteException e) {
                    LogUtil.e("DeviceConfig", CommonHelpers.appendRemoteError(e, new StringBuilder("getDevList RemoteException:")));
                    return;
                }
            case 4:
                BrDeviceNameMatcher.invokeMatchBoundDevice((BrDeviceNameMatcher) target, (Set) argument);
                return;
            case 5:
                DeviceRepository.runAddBatteryListenerCallBack((DeviceRepository) target, (String) argument);
                return;
            // Cases 6 to 9 each call a different static helper on the same RemotePrintService,
            // passing a printer list, a command listener, a scan job id or a print job id.
            case 6:
                RemotePrintService.runAddMonitoringPrinters((RemotePrintService) target, (List) argument);
                return;
            case 7:
                RemotePrintService.runRegisterAospCommandsListener((RemotePrintService) target, (IHnAospCmdsListener) argument);
                return;
            case 8:
                RemotePrintService.runCancelScanJob((RemotePrintService) target, (HnScanJobId) argument);
                return;
            case 9:
                RemotePrintService.runRestartPrintJob((RemotePrintService) target, (HnPrintJobId) argument);
                return;
            case 10:
                HonorScannerActivity.returnScanUris((HonorScannerActivity) target, (ArrayList) argument);
                return;
            case 11:
                AospPrintCommunicationService.AospPrintCommunication.callSetClient((AospPrintCommunicationService.AospPrintCommunication) target, (IPrintAssistantAospCommClient) argument);
                return;
            case 12:
                HnPrinterStatusManager.dispatchDeleteMonitoringPrinters((HnPrinterStatusManager) target, (List) argument);
                return;
            case 13:
                MagicLinkAllDiscovery.dispatchDeviceFound((MagicLinkAllDiscovery) target, (DeviceInfo) argument);
                return;
            // Target is treated as HnLocalScanJob and argument as ScanStatus for every opcode
            // outside 0 to 13.
            default:
                HnLocalScanJob.handleDeliverStatus((HnLocalScanJob) target, (ScanStatus) argument);
                return;
        }
    }
}
