/*
 * Adds a printer found on the network, from start to finish. A loopback server socket plays the
 * printer's port, the shadow NSD manager announces and resolves an _ipps._tcp service that points
 * at it, and the add screen's list shows the printer. Tapping its button saves the printer and
 * makes it the default in LocalDeviceManager. Once the result is handed back, the printer's name
 * appears on the home screen's row. AppWithDiscovery registers binders for the app's own services
 * before the app starts, and announcePrinter is public so other tests can reuse the announcement.
 */
package com.hihonor.print.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.discover.DiscoverService;
import com.hihonor.hwddmp.printer.PrinterService;
import com.hihonor.hwddmp.service.DeviceMonitorService;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.preview.PrintPreviewActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/**
 * S9: a printer that the search finds on the network is added from the home screen: it is saved, becomes
 * the default printer and shows on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterAddActivityTest.AppWithDiscovery.class)
public class LocalPrinterAddActivityTest {
    /** The started app whose print engine also reaches the app's own nearby discovery service. */
    public static class AppWithDiscovery extends PrintPreviewActivityTest.ScreensApp {
        /**
         * Every bind is registered before super.onCreate, so the binds the app makes while
         * starting find an answer.
         */
        @Override
        public void onCreate() {
            // Stores a fixed ANDROID_ID in secure settings before the app starts.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
            // the phone's nearby service is not had here: its bind answers with a binder that does nothing
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(getPackageName()),
                    new ComponentName(getPackageName(), "com.hihonor.nearby.NearbyService"), new Binder());
            // Four services are bound by action. Each answer builds and creates a real instance of
            // the service and hands out the binder its onBind returns.
            answer("com.hihonor.hwddmp.servicebus.DataBusService", DataBusService.class);
            answer("com.hihonor.hwddmp.cloudlink.CloudLinkService", CloudLinkService.class);
            answer("com.hihonor.hwddmp.DeviceMonitorService", DeviceMonitorService.class);
            answer("com.hihonor.hwddmp.DiscoverService", DiscoverService.class);
            // PrinterService is bound by its explicit class name within the app's package rather
            // than by an action.
            Intent printers = new Intent().setClassName(getPackageName(), PrinterService.class.getName())
                    .setPackage(getPackageName());
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(printers,
                    new ComponentName(this, PrinterService.class),
                    Robolectric.buildService(PrinterService.class).create().get().onBind(printers));
            super.onCreate();
        }

        /** The app's own service answers the bind by its action. */
        private void answer(String action, Class<? extends Service> type) {
            // The registered intent must match the app's bind by action and package. The created
            // service's onBind result is the binder the connection receives.
            Intent bind = new Intent(action).setPackage(getPackageName());
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(this, type),
                    Robolectric.buildService(type).create().get().onBind(bind));
        }
    }

    @Test
    public void printerFoundOnTheNetworkIsSavedAndShowsOnTheHomeScreen() throws Exception {
        // the printer on the network: its IPPS port answers
        ServerSocket printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocalPrinterManagerActivity home = Robolectric.buildActivity(LocalPrinterManagerActivity.class).setup().get();
        LocalPrinterManagerActivityTest.printerRow(home).findViewById(R.id.card_item_btn).performClick();
        ShadowActivity.IntentForResult addIntent = shadowOf(home).getNextStartedActivityForResult();
        LocalPrinterAddActivity add = Robolectric.buildActivity(LocalPrinterAddActivity.class, addIntent.intent)
                .setup().get();

        // The announced port belongs to the server socket, which was opened on port 0 so the
        // system picked a free port.
        announcePrinter(app, "Office Printer", printer.getLocalPort());
        ListView list = add.findViewById(R.id.printer_add_list);
        // Polls up to 100 times, idling the main looper and sleeping 50 ms each time, so it waits
        // at most about five seconds for the list to get an entry.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, list.getCount());
        // Robolectric does not lay out list children on its own; populateItems creates them so
        // that getChildAt(0) returns the row.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.printer_list_button).performClick();

        // The add screen finishes once the printer is chosen.
        assertTrue(add.isFinishing());
        HnPrinterInfo saved = ((HonorPrintApplication) app).getLocalDeviceManager().getDefaultPrinterInfo();
        assertEquals("Office Printer", saved.getName());
        // The add screen's result code is handed to the home screen by hand, because Robolectric
        // does not deliver it.
        shadowOf(home).receiveResult(addIntent.intent, shadowOf(add).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office Printer", ((TextView) LocalPrinterManagerActivityTest.printerRow(home)
                .findViewById(R.id.tv_title)).getText().toString());
        printer.close();
    }

    /** Android's network service discovery finds the printer's IPP service and resolves it. */
    public static void announcePrinter(Context context, String name, int port) throws Exception {
        // The app must first register a discovery listener for _ipps._tcp. The loop waits for one
        // for up to 100 rounds of an idle and a 50 ms sleep.
        ShadowNsdManager nsd = shadowOf(context.getSystemService(NsdManager.class));
        List<NsdManager.DiscoveryListener> listeners = null;
        for (int i = 0; i < 100 && (listeners == null || listeners.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            listeners = nsd.getDiscoveryListeners("_ipps._tcp");
        }
        NsdServiceInfo announced = new NsdServiceInfo();
        announced.setServiceName(name);
        announced.setServiceType("_ipps._tcp");
        // The found record carries only a name and a type, as a discovery event does; the host,
        // port and TXT attributes arrive with the resolve.
        listeners.get(0).onServiceFound(announced);
        // The resolved record points at the loopback address and the given port, and carries the
        // TXT attributes UUID and rp.
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType("_ipps._tcp");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        resolved.setAttribute("UUID", "4f1c0000-0000-0000-0000-000000000002");
        resolved.setAttribute("rp", "ipp/print");
        // Waits in the same way for the app to ask for the announced service to be resolved, then
        // answers its first resolve listener and returns. After 100 tries with no resolve request,
        // it fails with an AssertionError.
        for (int i = 0; i < 100; i++) {
            List<NsdManager.ResolveListener> waiting = nsd.getResolveListeners(announced);
            if (waiting != null && !waiting.isEmpty()) {
                waiting.get(0).onServiceResolved(resolved);
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("not resolved");
    }
}
