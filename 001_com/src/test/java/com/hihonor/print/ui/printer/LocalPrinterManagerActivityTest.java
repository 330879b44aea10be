package com.hihonor.print.ui.printer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.hihonor.print.service.HnPrintService;
import com.hihonor.print.service.share.HnPrintShareService;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A1 start-up with the privacy consent (S17), on the home screen started the way the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPrinterManagerActivityTest {
    /**
     * The app as the launcher starts it. Robolectric hands a bound connection no binder by itself, and the
     * app binds its print services as it starts: the app's own services answer those binds.
     */
    public static class StartedApp extends HonorPrintApplication {
        @Override
        public void onCreate() {
            HnPrintService engine = Robolectric.buildService(HnPrintService.class).get();
            HnPrintShareService share = Robolectric.buildService(HnPrintShareService.class).get();
            engine.onCreate();
            share.onCreate();
            bind(HnPrintService.class, engine);
            bind(HnPrintShareService.class, share);
            super.onCreate();
        }
    }

    /** The binds by action and by class both reach the service. */
    private static void bind(Class<? extends Service> type, Service service) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, type);
        for (Intent intent : new Intent[] {new Intent(type.getName()).setPackage(app.getPackageName()),
                new Intent(app, type)}) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, name, service.onBind(intent));
        }
    }

    @Test
    public void firstStartAsksConsentAndAgreeingStartsThePrintSdk() throws IOException {
        HonorPrintApplication app = (HonorPrintApplication) RuntimeEnvironment.getApplication();
        ActivityController<LocalPrinterManagerActivity> controller = Robolectric.buildActivity(
                LocalPrinterManagerActivity.class, new Intent("com.hihonor.print.acton.MAIN")).setup();
        assertFalse(Util.isAgreePrivacyNotice(app));
        assertNull(app.getHnPrintManager());
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Util.isAgreePrivacyNotice(app));
        assertNotNull(app.getHnPrintManager());
        assertNotNull(app.getLocalDeviceManager());
        saveWhatItShows(controller.get(), new File("target", "home-screen.png"));
        controller.pause().stop().destroy();
    }

    /** The screen as a person sees it (Robolectric's native graphics): README's way to look at the app. */
    private static void saveWhatItShows(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    @Test
    public void refusingConsentClosesTheScreen() {
        ActivityController<LocalPrinterManagerActivity> controller = Robolectric.buildActivity(
                LocalPrinterManagerActivity.class).setup();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
