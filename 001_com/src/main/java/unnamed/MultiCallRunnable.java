/*
 * Runs one deferred call chosen by kind, so one Runnable class can carry many different posted
 * tasks. Each case casts target and payload to the types it needs and hands them to a static
 * helper, so a kind that does not match its objects fails with ClassCastException only when run
 * executes, not at construction. Apart from the RemoteException caught in case 1, an exception
 * thrown by a helper passes out of run.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;


import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.clouddevicemanager.service.GetListCallback;
import com.hihonor.hwddmp.CtrlBus;
import com.hihonor.hwddmp.authmanager.AuthConn;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.bluetooth.magiclink.BtMLinkManager;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.matcher.BleDeviceMatcher;
import com.hihonor.hwddmp.sessionservice.Session;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.RemotePrintService;
import com.hihonor.print.RemotePrintShareService;
import com.hihonor.print.service.AospPrintCommunicationProvider;
import com.hihonor.print.service.IHnAospCmdsListener;
import com.hihonor.print.service.IHnPrinterSelfFoundCallback;
import com.hihonor.print.service.IHnRequestSelfFoundPrintersCallback;
import com.hihonor.print.service.discovery.CanonDiscovery;
import com.hihonor.print.service.share.HnPrintShareService;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.preview.PrintImageAreaActivity;
import com.hihonor.print.ui.preview.PrintPreviewActivity;
import com.hihonor.print.ui.preview.StickerPreviewRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class MultiCallRunnable implements Runnable {

    public final Object target;
    public final Object payload;
    public final int kind;

    /**
     * kind 0 to 15 selects an explicit case; any other value runs notifyFirstBitmap, so target
     * must then be a Consumer and payload a List.
     */
    public MultiCallRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The camera controller's library-private step: the library runs it itself, nothing to do here.
                break;
            case 1:
                // The payload is the error text reported back through the callback.
                GetListCallback callback = (GetListCallback) target;
                String errorMessage = (String) payload;
                int i = DeviceConfig.RESULT_OK;
                try {
                    // The break inside try leaves the switch once onError returns; a
                    // RemoteException is logged under the "DeviceConfig" tag and not rethrown.
                    callback.onError(errorMessage);
                    break;
                } catch (RemoteException remoteException) {
                    LogUtil.e("DeviceConfig", LogFormatter.format(remoteException, new StringBuilder("getDevList RemoteException:")));
                    break;
                }
            // Cases 2 to 4 feed connection-layer objects to helpers on their owning classes: a
            // Session, an AuthConn and a raw Set.
            case 2:
                CtrlBus.dispatchSession((CtrlBus) target, (Session) payload);
                break;
            case 3:
                WifiAuthManager.runVerifyDeviceIp((WifiAuthManager) target, (AuthConn) payload);
                break;
            case 4:
                BleDeviceMatcher.invokeReportBoundDevice((BleDeviceMatcher) target, (Set) payload);
                break;
            case 5:
                // SheerChannelManager's deferred MLink open: a 200 ms pause on this thread, then the
                // open; an interrupt during the pause cancels it.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    break;
                }
                // Reached only when the sleep finished without interruption; the ConnectionInfo
                // payload goes to the shared BtMLinkManager instance, and target is not used.
                BtMLinkManager.getInstance().openConnection((ConnectionInfo) payload);
                break;
            // Cases 6 to 12 forward print-service work. Target is the service or discovery object,
            // and payload is whatever that helper takes: a job, a callback, a listener, a
            // DeviceInfo, a PrinterId or a String.
            case 6:
                RemotePrintService.runStartPrintJob((RemotePrintService) target, (HnPrintJobInfo) payload);
                break;
            case 7:
                RemotePrintShareService.dispatchHandleUnregisterSelfFoundListener((RemotePrintShareService) target, (IHnPrinterSelfFoundCallback) payload);
                break;
            case 8:
                RemotePrintShareService.dispatchHandleGetOnlineSelfFoundPrinters((RemotePrintShareService) target, (IHnRequestSelfFoundPrintersCallback) payload);
                break;
            case 9:
                AospPrintCommunicationProvider.callHandleUnregisterAospCommandsListener((AospPrintCommunicationProvider) target, (IHnAospCmdsListener) payload);
                break;
            case 10:
                CanonDiscovery.handleDeviceInfo((CanonDiscovery) target, (DeviceInfo) payload);
                break;
            case 11:
                HnPrintShareService.addPrinterToTrustCircleTask((HnPrintShareService) target, (PrinterId) payload);
                break;
            case 12:
                HnPrintShareService.disconnectPrinterTask((HnPrintShareService) target, (String) payload);
                break;
            // Cases 13 to 15 forward to activity helpers, with a Context, a raw ArrayList and a
            // Uri as payload.
            case 13:
                PrintBaseActivity.checkWifiAndPrompt((PrintBaseActivity) target, (Context) payload);
                break;
            case 14:
                PrintImageAreaActivity.onUrisChecked((PrintImageAreaActivity) target, (ArrayList) payload);
                break;
            case 15:
                PrintPreviewActivity.saveUriToFileManager((PrintPreviewActivity) target, (Uri) payload);
                break;
            default:
                // The raw Consumer and List casts do not check element types, so a wrong element
                // type only shows up inside notifyFirstBitmap.
                StickerPreviewRecyclerAdapter.notifyFirstBitmap((Consumer) target, (List) payload);
                break;
        }
    }
}
