package com.hihonor.hwddmp.printer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;

import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.dexmanage.LocalResourceManager;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.printer.callback.CustomStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.DeviceInfoCallback;
import com.hihonor.hwddmp.printer.callback.PrintStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.ScanStatusChangedCallback;
import com.hihonor.hwddmp.printer.job.CustomJob;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;
import com.hihonor.hwddmp.printer.status.CustomStatus;
import com.hihonor.hwddmp.printer.status.PrintStatus;
import com.hihonor.hwddmp.printer.status.ScanStatus;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.service.DeviceMonitorService;
import com.hihonor.hwddmp.service.IDeviceMonitorService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import stubs.printer.StandInPrinter;

/**
 * Print, scan and custom jobs through PrinterService's binder (PrinterServiceCore) on a printer
 * of the plug-in, which the app loads from where its download keeps it. The printer is found by the
 * service's own printer discovery and connected through the device monitor, as the print engine
 * does; then a PDF document is printed to its end (the plug-in's PDF pages drawn by the stand-in
 * renderer, stubs.pdf).
 */
@RunWith(PrinterServiceJobTest.AppRunner.class)
@Config(application = Application.class, shadows = PrinterServiceJobTest.ShadowPipe.class)
public class PrinterServiceJobTest {
    /** The product of the printer plug-in (the print engine's Canon product). */
    private static final String PRODUCT = "T002";

    private StandInPrinter printer;

    private IDeviceMonitorService monitor;

    /**
     * Robolectric with the app's manifest and resources (the app's build folder), as the app's own
     * tests have them: the service hands the document to the plug-in through the app's file provider.
     */
    public static class AppRunner extends RobolectricTestRunner {
        public AppRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            try {
                Path appClasses = Path.of(PrinterService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                Path buildDir = appClasses.getParent();
                Properties properties = new Properties();
                properties.setProperty("android_merged_manifest",
                        buildDir.resolveSibling("src/main/AndroidManifest.xml").toString());
                properties.setProperty("android_resource_apk", buildDir.resolve("resources.ap_").toString());
                properties.setProperty("android_custom_package", "com.hihonor.printassistant");
                return properties;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A pipe as the platform makes it (Robolectric's is a plain file, read to its end at once): a
     * reader waits for the writer's data until the writer closes. Made as a named pipe.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowPipe extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = new File(Files.createTempDirectory("pipe").toFile(), "fifo");
            try {
                if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                    throw new IOException("mkfifo failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // the write end first: opened for reading and writing, a named pipe's open does not wait
            ParcelFileDescriptor sink = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            ParcelFileDescriptor src = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
            // kept until the JVM ends: Robolectric dups a descriptor by opening its file again
            fifo.deleteOnExit();
            return new ParcelFileDescriptor[] {src, sink};
        }
    }

    @Before
    public void setUp() throws Exception {
        // the plug-in's fixed addresses (broadcast search, the printer's own access point) point here
        System.setProperty("printer.search.address", "127.0.0.1");
        System.setProperty("printer.ap.address", "127.0.0.1");
        printer = new StandInPrinter("G3010", "ABC123456").start();
        monitor = bindMonitor(RuntimeEnvironment.getApplication());
        placeDownloadedPlugin(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        printer.close();
    }

    @Test
    public void printsOnTheConnectedPrinterThroughThePlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app.getPackageName(), PrinterService.class.getName());
        IPrinterService service = IPrinterService.Stub.asInterface(
                Robolectric.buildService(PrinterService.class, intent).create().get().onBind(intent));

        // the service's printer discovery finds the printer under its serial number
        BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        assertEquals(0, service.getFoundDeviceInfoByUdId("ABC123456", new DeviceInfoCallback.Stub() {
            @Override
            public void onDeviceInfoGot(DeviceInfo deviceInfo) {
                found.add(deviceInfo);
            }
        }));
        DeviceInfo printerInfo = next(found);
        assertNotNull(printerInfo);

        // connected through the device monitor, as the print engine connects a printer
        BlockingQueue<Object> verified = new LinkedBlockingQueue<>();
        monitor.verifyDeviceCommon("HONOR_PRINT_ASSISTANT", printerInfo, null, null,
                new VerifyCallback.Stub() {
                    @Override
                    public void onDeviceVerifyPass(BasicInfo basicInfo) {
                        verified.add(basicInfo);
                    }

                    @Override
                    public void onDeviceVerifyFail(String reason) {
                        verified.add(reason);
                    }
                });
        Object result = next(verified);
        assertTrue(String.valueOf(result), result instanceof BasicInfo);
        String nodeId = ((BasicInfo) result).getNodeId();

        // the document goes to the service through the pipe it hands over (status 9), as a client writes it
        byte[] document = pdf();
        BlockingQueue<PrintStatus> statuses = new LinkedBlockingQueue<>();
        PrintJob job = new PrintJob();
        job.setOrientation("orientation_portrait");
        int jobId = service.startPrintDocument(nodeId, job, new PrintStatusChangedCallback.Stub() {
            @Override
            public void onPrintStatusChanged(PrintStatus status) throws RemoteException {
                if (status.getStatus() == 9) {
                    try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(
                            status.getFileDescriptor())) {
                        out.write(document);
                    } catch (IOException e) {
                        throw new RemoteException(e.getMessage());
                    }
                }
                statuses.add(status);
            }
        });
        assertTrue(jobId > 0);
        // a second job, sent right after the first, waits behind it
        BlockingQueue<PrintStatus> waiting = new LinkedBlockingQueue<>();
        int waitingId = service.startPrintDocument(nodeId, job, new PrintStatusChangedCallback.Stub() {
            @Override
            public void onPrintStatusChanged(PrintStatus status) {
                waiting.add(status);
            }
        });
        assertEquals(9, next(statuses).getStatus());
        // the plug-in prepares the job from the service's copy of the document
        PrintStatus status = next(statuses);
        assertNotNull(status);
        assertEquals(1, status.getStatus());
        assertEquals(jobId, status.getJobId());
        File copy = new File(app.getCacheDir(), "protocolshelf/printtmpfile/printjob" + jobId + ".pdf");
        assertArrayEquals(document, Files.readAllBytes(copy.toPath()));

        // cancelled, the waiting job ends at once, never handed the pipe
        assertEquals(0, service.terminatePrintDocument(waitingId));
        status = next(waiting);
        assertEquals(7, status.getStatus());
        assertEquals(waitingId, status.getJobId());
        // once cancelled it is gone: a second cancel finds no such job
        assertEquals(-3, service.terminatePrintDocument(waitingId));

        // the first job runs to its end (5): the printer is sent its page data and the job's end
        do {
            status = next(statuses);
        } while (status != null && status.getStatus() != 5);
        assertNotNull(status);
        assertEquals(jobId, status.getJobId());
        assertTrue(printer.commands().contains("EndJob"));
        assertTrue(printer.printedBytes().length > 0);

        // scan and custom jobs: the plug-in has none
        assertEquals(-1, service.startScanDocument(nodeId, new ScanJob(), new ScanStatusChangedCallback.Stub() {
            @Override
            public void onScanStatusChanged(ScanStatus scanStatus) {
            }
        }));
        assertEquals(-1, service.startCustomJob(nodeId, new CustomJob(), new CustomStatusChangedCallback.Stub() {
            @Override
            public void onCustomStatusChanged(CustomStatus customStatus) {
            }
        }));
    }

    @Test
    public void printStatusKeepsItsDfxErrorCodeAcrossTheParcel() {
        // a failed job's status as the service reports it, with the code its DFX report carries
        PrintStatus failed = new PrintStatus();
        failed.setStatus(PrintStatus.STATUS_FAILED);
        failed.setDfxErrorCode(600111);
        failed.setCustomInfo("info");
        Parcel parcel = Parcel.obtain();
        failed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PrintStatus received = PrintStatus.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(PrintStatus.STATUS_FAILED, received.getStatus());
        assertEquals("info", received.getCustomInfo());
        assertEquals(600111, received.getDfxErrorCode());
    }

    /**
     * The plug-in as the app's download (DownloadServer over ResourceService) leaves it: the
     * product's shelf config with its resource (name, version, entry class) in the cloud config
     * file, the file in the product's version folder under files/dex, and the local resource
     * record of that version.
     */
    public static void placeDownloadedPlugin(Context app) throws Exception {
        JSONObject resource = new JSONObject().put("product_id", PRODUCT).put("resource_id", "r1")
                .put("resource_name", PRODUCT + ".zip").put("version", "1.0").put("version_id", "v1")
                .put("entry_class", "com.hihonor.hwddmp.printer.PrinterDeviceManager");
        JSONObject product = new JSONObject().put("product_id", PRODUCT).put("shelf_type", "print");
        JSONObject config = new JSONObject().put(PRODUCT, new JSONObject()
                .put("checked", new JSONObject().put("index_all", product).put("resource", resource)));
        Path files = app.getFilesDir().getCanonicalFile().toPath();
        Path json = files.resolve("json/config_info_cloud.json");
        Files.createDirectories(json.getParent());
        Files.write(json, config.toString().getBytes(StandardCharsets.UTF_8));
        // the cloud config counts (local first, then cloud), as CloudLoginService's start sets it
        ResourceEnvConfig.getInstance().setLoadStrategy(3);

        Path dir = files.resolve("dex/" + PRODUCT + "/v1");
        Files.createDirectories(dir);
        pluginFile(dir.resolve(PRODUCT + ".zip"));
        LocalResourceManager resources = LocalResourceManager.getInstance(app);
        resources.setVersionId(PRODUCT, "v1");
        resources.create(PRODUCT);
    }

    /**
     * The plug-in file: the plug-in's classes with the library it brings (snmp4j) inside, as a
     * plug-in's one code file holds them.
     */
    private static void pluginFile(Path target) throws IOException {
        Set<String> names = new HashSet<>();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target))) {
            try (JarFile plugin = new JarFile(PluginJar.path())) {
                copy(plugin, out, names);
                String library = plugin.getManifest().getMainAttributes().getValue("Class-Path");
                try (JarFile snmp4j = new JarFile(new File(new File(PluginJar.path()).getParent(), library))) {
                    copy(snmp4j, out, names);
                }
            }
        }
    }

    private static void copy(JarFile jar, JarOutputStream out, Set<String> names) throws IOException {
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/") || !names.add(entry.getName())) {
                continue;
            }
            out.putNextEntry(new JarEntry(entry.getName()));
            jar.getInputStream(entry).transferTo(out);
            out.closeEntry();
        }
    }

    /** DeviceMonitorService bound as its clients bind it, with the services it binds on create. */
    private static IDeviceMonitorService bindMonitor(Application app) {
        String pkg = app.getPackageName();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.hwddmp.servicebus.DataBusService").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.hwddmp.servicebus.DataBusService"), new Binder());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.nearby.NearbyService"), new Binder());
        Intent cloudIntent = new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService").setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cloudIntent,
                new ComponentName(pkg, CloudLinkService.class.getName()),
                Robolectric.buildService(CloudLinkService.class).create().get().onBind(cloudIntent));
        return IDeviceMonitorService.Stub.asInterface(
                Robolectric.buildService(DeviceMonitorService.class).create().get().onBind(new Intent()));
    }

    /**
     * The next item of queue, within 30 s, while the main looper runs as on a device (the service
     * and the plug-in post their work to it).
     */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(100, MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** A one-page PDF document (A4, a filled square). */
    private static byte[] pdf() {
        String content = "0 0 1 rg 100 500 200 200 re f";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
