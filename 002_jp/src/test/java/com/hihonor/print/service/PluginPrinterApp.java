package com.hihonor.print.service;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.print.PrintAttributes;
import android.provider.Settings;

import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.discover.DiscoverService;
import com.hihonor.hwddmp.printer.PrinterService;
import com.hihonor.hwddmp.printer.PrinterServiceJobTest;
import com.hihonor.hwddmp.service.DeviceMonitorService;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.share.HnPrintShareService;
import com.hihonor.print.ui.HonorPrintApplication;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.printer.StandInPrinter;

/**
 * The app as Android starts it, with its own services answering its binds (Robolectric hands none
 * by itself): the print engine, the printer service and the nearby services the engine finds and
 * connects printers through. The printer is the stand-in printer of the printer plug-in, which the
 * printer service loads from where the app's download leaves it (as in PrinterServiceJobTest).
 */
public class PluginPrinterApp extends HonorPrintApplication {
    /** The stand-in printer's serial number: the printer's id in the print engine. */
    public static final String SERIAL = "ABC123456";

    private IBinder mEngine;

    @Override
    public void onCreate() {
        String pkg = getPackageName();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        bind(new Intent("com.hihonor.hwddmp.servicebus.DataBusService").setPackage(pkg), new Binder());
        bind(new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(pkg), new Binder());
        bind(new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService").setPackage(pkg),
                Robolectric.buildService(CloudLinkService.class).create().get().onBind(new Intent()));
        IBinder monitor = Robolectric.buildService(DeviceMonitorService.class).create().get().onBind(new Intent());
        IBinder discover = Robolectric.buildService(DiscoverService.class).create().get().onBind(new Intent());
        // the nearby services' package: the nearby package until the app's context is known, then the app's
        for (String nearby : new String[] {SystemUtils.getSelfPackageName(), pkg}) {
            bind(new Intent("com.hihonor.hwddmp.DeviceMonitorService").setPackage(nearby), monitor);
            bind(new Intent("com.hihonor.hwddmp.DiscoverService").setPackage(nearby), discover);
        }
        bind(new Intent().setClassName(pkg, PrinterService.class.getName()).setPackage(pkg),
                Robolectric.buildService(PrinterService.class).create().get().onBind(new Intent()));
        HnPrintService engine = Robolectric.buildService(HnPrintService.class).create().get();
        HnPrintShareService share = Robolectric.buildService(HnPrintShareService.class).create().get();
        for (Intent intent : new Intent[] {new Intent(HnPrintService.class.getName()).setPackage(pkg),
                new Intent(this, HnPrintService.class)}) {
            mEngine = engine.onBind(intent);
            bind(intent, mEngine);
        }
        for (Intent intent : new Intent[] {new Intent(HnPrintShareService.class.getName()).setPackage(pkg),
                new Intent(this, HnPrintShareService.class)}) {
            bind(intent, share.onBind(intent));
        }
        super.onCreate();
    }

    /** The print engine's binder, as the app binds it. */
    public IHnPrintService engine() {
        return IHnPrintService.Stub.asInterface(mEngine);
    }

    private void bind(Intent intent, IBinder binder) {
        ComponentName name = intent.getComponent() != null ? intent.getComponent()
                : new ComponentName(getPackageName(), intent.getAction());
        shadowOf((Application) this).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }

    /** Starts the stand-in printer and places the plug-in as the app's download leaves it. */
    public static StandInPrinter startPrinter(Context app) throws Exception {
        // the plug-in's fixed addresses (broadcast search, the printer's own access point) point here
        System.setProperty("printer.search.address", "127.0.0.1");
        System.setProperty("printer.ap.address", "127.0.0.1");
        StandInPrinter printer = new StandInPrinter("G3010", SERIAL).start();
        PrinterServiceJobTest.placeDownloadedPlugin(app);
        return printer;
    }

    /** A print job as a caller makes it: A4 in color, on the printer with the given id. */
    public static HnPrintJobInfo job(String printer) {
        HnPrintJobInfo job = new HnPrintJobInfo();
        job.setId(new HnPrintJobId());
        job.setLabel("pages.pdf");
        job.setPrinterId(new PrinterId(printer));
        job.setAttributes(new HnPrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
        return job;
    }

    /** A PDF document of two A4 pages. */
    public static File twoPages(Context app) throws IOException {
        File file = new File(app.getCacheDir(), "two-pages.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            document.addPage(new PDPage(PDRectangle.A4));
            document.save(file);
        }
        return file;
    }

    /** The pages the printer was sent: the page data of each comes in one SendData command. */
    public static int pagesPrinted(StandInPrinter printer) {
        return Collections.frequency(printer.commands(), "SendData");
    }

    /** Runs the main looper, as on a device, until condition holds or 60 s have passed. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MILLISECONDS.sleep(100);
        }
    }
}
