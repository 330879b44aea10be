package com.hihonor.print.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.hihonor.controlcenter_aar.DccAarService;
import com.hihonor.controlcenter_aar.IDccAarService;
import com.hihonor.print.HnPrintShareManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.scan.HonorScannerActivityScanTest;
import com.hihonor.print.ui.printer.LocalPrinterManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * C1: the control centre connects a printer to the "printShare" business. Before the privacy consent the app
 * opens its home screen for it; once the user agrees, the connection is handed to the printer sharing service,
 * the print engine finds the printer on the network, and the share service answers it as the printer connected to
 * the control centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HonorScannerActivityScanTest.NearbyApp.class)
public class ControlCenterCommunicatorTest {
    /** The printer's id, as its network service announces it. */
    private static final String UDID = "4f1c0000-0000-0000-0000-000000000004";

    @Test
    public void connectionBeforeConsentReachesTheShareServiceOnceAgreed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // The control centre calls the app's control-centre service.
        Bundle command = new Bundle();
        command.putString("method", "callInnerBusiness");
        command.putBoolean("isCalledByRemote", true);
        command.putString("CallBusinessMessage", "{\"operation\":1,\"sourceDeviceId\":\"" + UDID + "\","
                + "\"destDeviceId\":\"phone\",\"sourceBusinessId\":\"printShare\",\"destBusinessId\":\"printShare\"}");
        DccAarService dcc = Robolectric.buildService(DccAarService.class).create().get();
        assertTrue(IDccAarService.Stub.asInterface(dcc.onBind(new Intent())).executeCommand(command));

        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LocalPrinterManagerActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(LocalPrinterManagerActivity.class, home).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<HnPrinterInfo> connected = new ArrayList<>();
        HnPrintShareManager.RequestSelfFoundPrintersCallback answer =
                new HnPrintShareManager.RequestSelfFoundPrintersCallback() {
                    @Override
                    public void onGetConnectedPrinterResult(HnPrinterInfo printer) {
                        connected.add(printer);
                    }
                };
        // the engine looks for the printer: Android's network service discovery finds it on this machine
        try (ServerSocket printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            HonorScannerActivityScanTest.announce(app, "_ipps._tcp", printer.getLocalPort(), "rp", "ipp/print");
            for (int i = 0; i < 30 && (connected.isEmpty() || connected.get(connected.size() - 1) == null); i++) {
                HnPrintShareManager.getInstance(app).getConnectedToCtrlCenterPrinter(answer);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(100);
            }
        }
        assertEquals("Office Printer", connected.get(connected.size() - 1).getName());
    }
}
