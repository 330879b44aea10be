package com.hihonor.hwddmp.printer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.callback.DiscoveryCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.impl.PrinterDeviceManagerLoader;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.status.DeviceStatus;
import com.hihonor.hwddmp.printer.status.PrintStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.printer.StandInPrinter;

/**
 * The printer plug-in's jobs (K1, K2, K4, K5; K3, K6 and K7 in PrinterPluginSetupJobTest), each started through the app's loader of the
 * plug-in file against the stand-in printer on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterPluginJobTest {
    private StandInPrinter printer;

    private PrinterDeviceManagerLoader plugin;

    @Before
    public void setUp() throws Exception {
        // the plug-in's fixed addresses (broadcast search, the printer's own access point) point here
        System.setProperty("printer.search.address", "127.0.0.1");
        System.setProperty("printer.ap.address", "127.0.0.1");
        printer = new StandInPrinter("G3010", "ABC123456").start();
        Context app = RuntimeEnvironment.getApplication();
        plugin = PrinterDeviceManagerLoader.Creator.createLoaderFromPath(app, PluginJar.path(),
                app.getCodeCacheDir().getPath(), null);
        assertNotNull(plugin);
    }

    @After
    public void tearDown() {
        printer.close();
    }

    /**
     * The next item of queue, within 20 s, while the main looper runs as on a device (the plug-in
     * posts its work to it).
     */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(100, MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** K1: discovery finds the printer on the network. */
    @Test
    public void discoveryFindsThePrinter() throws Exception {
        BlockingQueue<PrinterDevice> found = new LinkedBlockingQueue<>();
        DiscoveryCallback callback = new DiscoveryCallback() {
            @Override
            public void onDiscoveryStart() {
            }

            @Override
            public void onDeviceFound(PrinterDevice printerDevice) {
                found.add(printerDevice);
            }

            @Override
            public void onDiscoveryFailed(Throwable throwable) {
            }

            @Override
            public void onDiscoveryStop() {
            }
        };
        assertEquals(0, plugin.startDiscovery(callback));

        PrinterDevice device = next(found);
        assertNotNull(device);
        assertEquals("ABC123456", device.getSn());
        assertEquals("127.0.0.1", device.getAddress().get("ip"));
        assertEquals(0, plugin.stopDiscovery(callback));
    }

    /** K2: the printer at an address becomes a device the plug-in can print on. */
    @Test
    public void connectByAddressGivesTheReadyPrinter() throws Exception {
        PrinterDevice device = connect();
        assertNotNull(device.getDeviceSdk());
        assertEquals("dev-1", device.getDeviceId());
        assertEquals("G3010", device.getDeviceModel());
        assertNotNull(device.getPrintCapabilitiesInfo());
    }

    /** K2: the photo papers the printer takes are offered under their own names. */
    @Test
    public void connectOffersThePrintersPhotoPapers() throws Exception {
        java.util.List<String> types = java.util.Arrays.asList(connect().getPrintCapabilitiesInfo().getMediaTypes());
        assertTrue(types.toString(), types.contains("CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY_II"));
        assertTrue(types.toString(), types.contains("CANON_MEDIA_TYPE_PHOTO_PLUS_SEMIGLOSS"));
    }

    /** K4: the printer's status, read from the printer. */
    @Test
    public void statusOfAnIdlePrinter() throws Exception {
        PrinterDevice device = connect();
        BlockingQueue<DeviceStatus> statuses = new LinkedBlockingQueue<>();
        assertEquals(0, plugin.getStatus(device, statuses::add));

        DeviceStatus status = next(statuses);
        assertNotNull(status);
        assertEquals(1, status.getPrintStatus());
        assertEquals(1, status.getInkStatus().length);
    }

    /** K5: a picture goes to the printer and the job ends printed. */
    @Test
    public void printSendsTheFileToThePrinter() throws Exception {
        PrinterDevice device = connect();
        File file = picture();
        PrintJob job = portraitJob(file);
        BlockingQueue<PrintStatus> statuses = new LinkedBlockingQueue<>();
        assertEquals(0, plugin.startPrintDocument(device, job, statuses::add));

        PrintStatus status = finalStatus(statuses);
        assertNotNull(status);
        assertEquals(5, status.getStatus());
        assertEquals(Files.size(file.toPath()), printer.printedBytes().length);
        assertTrue(printer.commands().contains("EndJob"));
    }

    /** K5: a document without pages ends the job failed. */
    @Test
    public void printOfAnEmptyDocumentFails() throws Exception {
        PrinterDevice device = connect();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = new org.apache.pdfbox.pdmodel.PDDocument()) {
            pdf.save(file);
        }
        PrintJob job = portraitJob(file);
        BlockingQueue<PrintStatus> statuses = new LinkedBlockingQueue<>();
        assertEquals(0, plugin.startPrintDocument(device, job, statuses::add));

        assertEquals(4, finalStatus(statuses).getStatus());
    }

    /** K5: a job cancelled while it prints ends cancelled. */
    @Test
    public void cancelStopsThePrinting() throws Exception {
        PrinterDevice device = connect();
        PrintJob job = portraitJob(picture());
        BlockingQueue<PrintStatus> statuses = new LinkedBlockingQueue<>();
        assertEquals(0, plugin.startPrintDocument(device, job, statuses::add));
        // cancelled once the job has reached the printer
        for (int i = 0; i < 200 && !printer.commands().contains("StartJob"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, plugin.stopPrintDocument(device, job));

        PrintStatus status;

        do {
            status = next(statuses);
        } while (status != null && status.getStatus() != 7 && status.getStatus() != 5);
        assertNotNull(status);
        assertEquals(7, status.getStatus());
    }

    /** K5: a job whose settings the printer lacks (two-sided on a one-sided printer) is refused. */
    @Test
    public void printRefusesSettingsThePrinterLacks() throws Exception {
        PrinterDevice device = connect();
        PrintJob job = portraitJob(picture());
        job.setDuplex("duplex_long_edge");
        assertEquals(-3, plugin.startPrintDocument(device, job, status -> { }));
        assertTrue(printer.commands().stream().noneMatch("StartJob"::equals));
    }

    /** K5: stopping a refused job leaves the job that prints alone. */
    @Test
    public void stopOfARefusedJobLeavesThePrintingJob() throws Exception {
        PrinterDevice device = connect();
        PrintJob job = portraitJob(picture());
        BlockingQueue<PrintStatus> statuses = new LinkedBlockingQueue<>();
        assertEquals(0, plugin.startPrintDocument(device, job.copy(1), statuses::add));
        PrintJob refused = job.copy(2);
        refused.setDuplex("duplex_long_edge");
        assertEquals(-3, plugin.startPrintDocument(device, refused, status -> { }));
        assertEquals(-3, plugin.stopPrintDocument(device, refused));

        assertEquals(5, finalStatus(statuses).getStatus());
    }

    private static ConnectionCallback connection(BlockingQueue<Object> results) {
        return new ConnectionCallback() {
            @Override
            public void onSuccess(PrinterDevice printerDevice) {
                results.add(printerDevice);
            }

            @Override
            public void onFailure(Throwable throwable) {
                results.add(throwable);
            }
        };
    }

    /** The first status after the printing ones (status 1), or null if none comes. */
    private static PrintStatus finalStatus(BlockingQueue<PrintStatus> statuses) throws InterruptedException {
        PrintStatus status;
        do {
            status = next(statuses);
        } while (status != null && status.getStatus() == 1);
        return status;
    }

    /** The stand-in printer connected by its address, as the app asks for a LAN printer. */
    private PrinterDevice connect() throws Exception {
        PrinterDevice device = new PrinterDevice();
        device.setDeviceType(PrinterDevice.DEVICE_TYPE_SDK);
        device.setDeviceId("dev-1");
        device.setPrdId("prd-canon");
        Map<String, String> address = new HashMap<>();
        address.put(PrinterDevice.ADDRESS_TYPE_IP, "127.0.0.1");
        device.setAddress(address);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        assertEquals(0, plugin.connectDevice(device, connection(results)));
        Object result = next(results);
        assertTrue(String.valueOf(result), result instanceof PrinterDevice);
        return (PrinterDevice) result;
    }

    /** A portrait print job of file. */
    private static PrintJob portraitJob(File file) {
        PrintJob job = new PrintJob();
        job.setOrientation("orientation_portrait");
        job.setPrintFileUri(Uri.fromFile(file));
        return job;
    }

    /** A small JPEG picture in the app's cache. */
    private static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff0000);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
