/*
 * End-to-end Robolectric test of a scan over loopback. NearbyApp registers the app's own services
 * for the binds it makes. announce feeds Android's network service discovery shadow a found
 * service and then its resolved address. scanner serves an eSCL scanner from MockWebServer, and
 * runFor advances both the looper clock and real time. The test opens HonorScannerActivity with a
 * saved default printer and announces the scanner and an IPPS socket under one UUID. It waits for
 * start to be enabled, scans, and checks that the stored page matches the served JPEG byte for
 * byte.
 */
package com.hihonor.print.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.discover.DiscoverService;
import com.hihonor.hwddmp.printer.PrinterService;
import com.hihonor.hwddmp.service.DeviceMonitorService;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnScannerCapabilitiesInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.HnPrintService;
import com.hihonor.print.service.share.HnPrintShareService;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.template.HonorPrintTemplate;
import com.hihonor.print.ui.template.HonorScanPrintTemplate;
import com.hihonor.print.ui.util.Util;
import com.hihonor.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * S15: the home screen opens the scanner with its default printer, a network printer with an eSCL scanner on
 * this machine (a served test HTTP server). Android's network service discovery finds it; the print engine
 * verifies it, reads its scanner and its idle state; "start" runs the scan job through the engine, and the
 * scanned page is stored and shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HonorScannerActivityScanTest.NearbyApp.class)
public class HonorScannerActivityScanTest {
    /**
     * Announced as the UUID attribute and used as the saved printer's id, so the discovered
     * services and the default printer share one id.
     */
    private static final String UUID = "4f1c0000-0000-0000-0000-000000000004";

    /**
     * The app as Android starts it, with its own services answering its binds (Robolectric hands none by itself):
     * the print engine and share service, and the nearby services the engine reaches printers through.
     */
    public static class NearbyApp extends HonorPrintApplication {
        @Override
        public void onCreate() {
            // Every bind is registered before super.onCreate, so a bind made while the app starts
            // already has its binder.
            String pkg = getPackageName();
            // These two binds get an empty Binder, which only lets the connection complete.
            bind(this, new Intent("com.hihonor.hwddmp.servicebus.DataBusService").setPackage(pkg), new Binder());
            bind(this, new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(pkg), new Binder());
            bind(this, new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService").setPackage(pkg),
                    Robolectric.buildService(CloudLinkService.class).create().get().onBind(new Intent()));
            // Monitor and discover are registered under the package SystemUtils returns, which
            // need not equal the app package.
            IBinder monitor = Robolectric.buildService(DeviceMonitorService.class).create().get().onBind(new Intent());
            IBinder discover = Robolectric.buildService(DiscoverService.class).create().get().onBind(new Intent());
            String nearby = SystemUtils.getSelfPackageName();
            bind(this, new Intent("com.hihonor.hwddmp.DeviceMonitorService").setPackage(nearby), monitor);
            bind(this, new Intent("com.hihonor.hwddmp.DiscoverService").setPackage(nearby), discover);
            // An explicit class name gives the intent a component, so bind uses it instead of
            // building one from the action.
            bind(this, new Intent().setClassName(pkg, PrinterService.class.getName()).setPackage(pkg),
                    Robolectric.buildService(PrinterService.class).create().get().onBind(new Intent()));
            // One engine and one share-service instance each answer both an action intent and an
            // explicit intent, so either form of bind reaches the same instance.
            HnPrintService engine = Robolectric.buildService(HnPrintService.class).create().get();
            HnPrintShareService share = Robolectric.buildService(HnPrintShareService.class).create().get();
            for (Intent intent : new Intent[] {new Intent(HnPrintService.class.getName()).setPackage(pkg),
                    new Intent(this, HnPrintService.class)}) {
                bind(this, intent, engine.onBind(intent));
            }
            for (Intent intent : new Intent[] {new Intent(HnPrintShareService.class.getName()).setPackage(pkg),
                    new Intent(this, HnPrintShareService.class)}) {
                bind(this, intent, share.onBind(intent));
            }
            super.onCreate();
        }

        /**
         * An intent without a component gets one built from the package and the action. For
         * example, action com.hihonor.nearby.NEARBY_SERVICE gives ComponentName(pkg,
         * "com.hihonor.nearby.NEARBY_SERVICE").
         */
        private static void bind(Context app, Intent intent, IBinder binder) {
            ComponentName name = intent.getComponent() != null ? intent.getComponent()
                    : new ComponentName(app.getPackageName(), intent.getAction());
            shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
    }

    /**
     * Android's network service discovery finds a service of the printer on this machine and resolves it.
     */
    public static void announce(Context app, String type, int port, String key, String value) throws Exception {
        // Waits up to 100 rounds of idle plus 50 ms, about five seconds, for the app to start
        // discovery of this type. With no listener by then, get(0) below throws.
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        List<NsdManager.DiscoveryListener> listeners = null;
        for (int i = 0; i < 100 && (listeners == null || listeners.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            listeners = nsd.getDiscoveryListeners(type);
        }
        // The found event carries only name and type; host, port and attributes come with the
        // resolve.
        NsdServiceInfo announced = new NsdServiceInfo();
        announced.setServiceName("Office Printer");
        announced.setServiceType(type);
        listeners.get(0).onServiceFound(announced);
        // Resolves to loopback on the given port with the UUID and one further attribute, e.g.
        // rs=eSCL for the scanner.
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Office Printer");
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        resolved.setAttribute("UUID", UUID);
        resolved.setAttribute(key, value);
        // After onServiceFound the app asks to resolve the service. This waits up to 100 rounds
        // for that resolve listener, answers the first one and returns, and fails the test if none
        // appears.
        for (int i = 0; i < 100; i++) {
            List<NsdManager.ResolveListener> waiting = nsd.getResolveListeners(announced);
            if (waiting != null && !waiting.isEmpty()) {
                waiting.get(0).onServiceResolved(resolved);
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("not resolved: " + type);
    }

    /** An eSCL scanner with one page in its feeder. */
    private static MockWebServer scanner(byte[] page) throws Exception {
        MockWebServer scanner = new MockWebServer();
        // Answers by path suffix; the anonymous dispatcher holds the page count for this server
        // only.
        scanner.setDispatcher(new Dispatcher() {
            private int mPages = 1;

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Platen-only capabilities: RGB24, Photo, image/jpeg, 300x300 dpi, width 16 to
                // 2550 and height 16 to 3508, matching the saved printer's capabilities.
                if (path.endsWith("/ScannerCapabilities")) {
                    return new MockResponse().setBody("<?xml version=\"1.0\"?><scan:ScannerCapabilities"
                            + " xmlns:scan=\"http://schemas.hp.com/imaging/escl/2011/05/03\""
                            + " xmlns:pwg=\"http://www.pwg.org/schemas/2010/12/sm\"><scan:Platen><scan:PlatenInputCaps>"
                            + "<scan:MinWidth>16</scan:MinWidth><scan:MaxWidth>2550</scan:MaxWidth>"
                            + "<scan:MinHeight>16</scan:MinHeight><scan:MaxHeight>3508</scan:MaxHeight>"
                            + "<scan:SettingProfiles><scan:SettingProfile><scan:ColorModes><scan:ColorMode>RGB24"
                            + "</scan:ColorMode></scan:ColorModes><scan:ContentTypes><pwg:ContentType>Photo"
                            + "</pwg:ContentType></scan:ContentTypes><scan:DocumentFormats><pwg:DocumentFormat>image/jpeg"
                            + "</pwg:DocumentFormat><scan:DocumentFormatExt>image/jpeg</scan:DocumentFormatExt>"
                            + "</scan:DocumentFormats><scan:SupportedResolutions><scan:DiscreteResolutions>"
                            + "<scan:DiscreteResolution><scan:XResolution>300</scan:XResolution><scan:YResolution>300"
                            + "</scan:YResolution></scan:DiscreteResolution></scan:DiscreteResolutions>"
                            + "</scan:SupportedResolutions></scan:SettingProfile></scan:SettingProfiles>"
                            + "</scan:PlatenInputCaps></scan:Platen></scan:ScannerCapabilities>");
                }
                // Always reports Idle, so the app sees the scanner as ready.
                if (path.endsWith("/ScannerStatus")) {
                    return new MockResponse().setBody("<?xml version=\"1.0\"?><scan:ScannerStatus"
                            + " xmlns:scan=\"http://schemas.hp.com/imaging/escl/2011/05/03\""
                            + " xmlns:pwg=\"http://www.pwg.org/schemas/2010/12/sm\"><pwg:State>Idle</pwg:State>"
                            + "</scan:ScannerStatus>");
                }
                if (path.endsWith("/ScanJobs") && "POST".equals(request.getMethod())) {
                    return new MockResponse().setResponseCode(201).setHeader("Location",
                            request.getRequestUrl().resolve("/eSCL/ScanJobs/1").toString());
                }
                if (path.endsWith("/NextDocument")) {
                    // With mPages at 1, the first request compares 1 > 0, sends the page and
                    // leaves 0. Any later request compares 0 > 0 and gets 404, which eSCL clients
                    // read as no more pages.
                    return mPages-- > 0 ? new MockResponse().setHeader("Content-Type", "image/jpeg")
                            .setBody(new Buffer().write(page)) : new MockResponse().setResponseCode(404);
                }
                // Any other request gets an empty 200.
                return new MockResponse();
            }
        });
        // Port 0 lets the system pick a free loopback port, read later with getPort.
        scanner.start(InetAddress.getLoopbackAddress(), 0);
        return scanner;
    }

    private static void runFor(int seconds) throws InterruptedException {
        // seconds * 5 steps of 100 ms each, so runFor(1) moves the looper clock and real time on
        // by 500 ms each. The real sleep gives network threads time to work.
        for (int i = 0; i < seconds * 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void scannedPageIsStoredAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 black JPEG built with ImageIO; its exact bytes are later compared with the stored
        // page.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        MockWebServer scanner = scanner(jpeg.toByteArray());
        // Gives the announced IPPS service a port that takes connections. The test never calls
        // accept, so connections wait in its backlog of 5.
        ServerSocket printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        HnScannerCapabilitiesInfo capabilities = new HnScannerCapabilitiesInfo();
        capabilities.setDefaultColorMode("RGB24");
        capabilities.setDefaultResolution("300");
        capabilities.setMaxWidth(2550);
        capabilities.setMaxHeight(3508);
        HnPrinterInfo saved = new HnPrinterInfo.Builder(new PrinterId(UUID), "Office Printer", null, "")
                .setSupportScan(true).setScannerCapabilities(capabilities).build();
        // the intent the home screen sends: the scan function's intent with the default printer
        Intent intent = new HonorScanPrintTemplate(HonorPrintTemplate.SCAN_TEMPLATE_TAG, R.string.honor_print_btn_scan,
                0, 10).createPrintTemplateIntent(app).putExtra("extra_printer", saved);
        ActivityController<HonorScannerActivity> controller =
                Robolectric.buildActivity(HonorScannerActivity.class, intent).setup();
        HonorScannerActivity activity = controller.get();
        View start = activity.findViewById(R.id.start_scan_button);
        // Start stays disabled until the default printer is found and confirmed.
        assertFalse(start.isEnabled());
        // the vendor toolbar's save icon, which the stand-in toolbar does not lay out where the screen looks for it
        View save = new View(activity);
        // Set by field name, so renaming mSaveButtonView breaks this line.
        ReflectionHelpers.setField(activity, "mSaveButtonView", save);

        // Both services carry the same UUID: _uscan points at the eSCL server with rs=eSCL, _ipps
        // at the socket with rp=ipp/print.
        announce(app, "_uscan._tcp", scanner.getPort(), "rs", "eSCL");
        announce(app, "_ipps._tcp", printer.getLocalPort(), "rp", "ipp/print");
        // a printer with a scanner but no secure scan service is confirmed by the discovery's next rounds
        for (int i = 0; i < 30 && !start.isEnabled(); i++) {
            runFor(1);
        }
        assertTrue(start.isEnabled());
        start.performClick();
        RecyclerView pages = activity.findViewById(R.id.rv_scan_pdf);
        // Up to 20 more rounds for the scanned page to appear in the list.
        for (int i = 0; i < 20 && pages.getAdapter().getItemCount() == 0; i++) {
            runFor(1);
        }

        assertEquals(1, pages.getAdapter().getItemCount());
        assertTrue(save.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.handle_scan_button).getVisibility());
        Bundle state = new Bundle();
        // Saved state holds the pages under scan_uris. The first ScanBean's uri is a file path
        // whose content must equal the served JPEG.
        controller.saveInstanceState(state);
        ScanBean page = state.<ScanBean>getParcelableArrayList("scan_uris").get(0);
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(page.getUri()).toPath()));
        // Closes the socket and stops the server so their ports are released.
        printer.close();
        scanner.shutdown();
    }
}
