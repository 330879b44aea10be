package com.hihonor.print.service.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.hihonor.print.HnPrintShareManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.scan.HonorScannerActivityScanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The share API reaches the printer sharing service, which binds the print engine when it first needs it. A
 * printer the control centre connects is looked for by the engine (found on the network, verified, its capabilities
 * read), announced to the listeners and answered as the connected printer, until the control centre disconnects it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HonorScannerActivityScanTest.NearbyApp.class)
public class HnPrintShareServiceTest {
    /** The printer's id, as its network service announces it. */
    private static final String UDID = "4f1c0000-0000-0000-0000-000000000004";

    @Test
    public void connectedPrinterIsAnnouncedAndAnsweredUntilDisconnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HnPrintShareManager manager = HnPrintShareManager.getInstance(app);
        List<String> events = new ArrayList<>();
        manager.registerPrinterSelfFoundListener(new HnPrintShareManager.PrinterSelfFoundCallback() {
            @Override
            public void onSelfFoundPrinterConnected(HnPrinterInfo printer, boolean foreground) {
                events.add("connected " + printer.getName());
            }

            @Override
            public void onSelfFoundPrinterDisconnected(HnPrinterInfo printer) {
                events.add("disconnected " + printer.getName());
            }

            @Override
            public void onSelfFoundPrinterOnline(HnPrinterInfo printer) {
            }

            @Override
            public void onSelfFoundPrinterOffline(HnPrinterInfo printer) {
            }
        });
        List<HnPrinterInfo> connected = new ArrayList<>();
        HnPrintShareManager.RequestSelfFoundPrintersCallback answer =
                new HnPrintShareManager.RequestSelfFoundPrintersCallback() {
                    @Override
                    public void onGetConnectedPrinterResult(HnPrinterInfo printer) {
                        connected.add(printer);
                    }
                };

        manager.onReceivePrinterConnectedToCtrlCenter(UDID, true);
        // the engine looks for the printer: Android's network service discovery finds it on this machine
        try (ServerSocket printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            HonorScannerActivityScanTest.announce(app, "_ipps._tcp", printer.getLocalPort(), "rp", "ipp/print");
            for (int i = 0; i < 100 && events.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        }
        manager.getConnectedToCtrlCenterPrinter(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected Office Printer"), events);
        assertEquals(UDID, connected.get(0).getId().getLocalId());
        assertEquals("127.0.0.1", connected.get(0).getIp());

        manager.onReceivePrinterDisconnectedToCtrlCenter(UDID);
        manager.getConnectedToCtrlCenterPrinter(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected Office Printer", "disconnected Office Printer"), events);
        assertNull(connected.get(1));
    }
}
