/*
 * Tests the home screen started the way the launcher starts it, on an application that answers the
 * binds of the print engine and the share service with real instances. The first-start test agrees
 * to the consent dialog, checks that the print SDK objects appear and that the print functions fit
 * in the list, saves screenshots under target, and then shares two pictures to the preview. Other
 * tests refuse the consent, pick a document, and wait out a silent default printer. The public
 * helpers agreeConsentOnFirstStart, homeWithDefaultPrinter and printerRow are used by the other
 * screen tests; the first two agree to the consent before a screen opens.
 */
package com.hihonor.print.ui.printer;

import static org.junit.Assert.assertEquals;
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
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.device.DefaultPrinterSuggestion;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.service.AospPrintCommunicationService;
import com.hihonor.print.service.HnPrintService;
import com.hihonor.print.service.R;
import com.hihonor.print.service.share.HnPrintShareService;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.preview.PrintPreviewActivity;
import com.hihonor.print.ui.template.HonorPrintTemplate;
import com.hihonor.print.ui.template.HonorPrintTemplateConfig;
import com.hihonor.print.ui.template.HonorPrintTemplateView;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.LocalPrinterInfoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A1 start-up with the privacy consent (S17), on the home screen (S1) started the way the launcher starts it.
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
        /**
         * Both services are built, have their onCreate run by hand and get their binders
         * registered before super.onCreate, because the app binds them while it starts.
         */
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
        // Registers two intents: the service's class name used as an action within the package,
        // and an explicit component. Both resolve to the same component, and each is answered with
        // the binder that onBind returns for it.
        Context app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, type);
        for (Intent intent : new Intent[] {new Intent(type.getName()).setPackage(app.getPackageName()),
                new Intent(app, type)}) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, name, service.onBind(intent));
        }
    }

    @Test
    public void firstStartAsksConsentAndAgreeingStartsThePrintSdk() throws Exception {
        HonorPrintApplication app = (HonorPrintApplication) RuntimeEnvironment.getApplication();
        // A launcher-style intent. Before the consent is agreed, the privacy flag is false and no
        // print manager exists yet.
        ActivityController<LocalPrinterManagerActivity> controller = Robolectric.buildActivity(
                LocalPrinterManagerActivity.class, new Intent("com.hihonor.print.acton.MAIN")).setup();
        assertFalse(Util.isAgreePrivacyNotice(app));
        assertNull(app.getHnPrintManager());
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // The consent dialog is the latest dialog shown, and it is already open right after setup.
        assertTrue(consent.isShowing());

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the agree click posted; the print manager and the device
        // manager are checked only after that.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Util.isAgreePrivacyNotice(app));
        assertNotNull(app.getHnPrintManager());
        assertNotNull(app.getLocalDeviceManager());
        assertPrintFunctionsShow(controller.get());
        saveWhatItShows(controller.get(), new File("target", "home-screen.png"));
        // The home screen is taken all the way to destroyed before the preview is built.
        controller.pause().stop().destroy();

        // S2 as a person sees it: two pictures shared to the app show their pages, the settings and Print.
        PrintPreviewActivity preview = previewOfTwoPictures(app);
        saveWhatItShows(preview, new File("target", "preview-screen.png"));
        RecyclerView pages = preview.findViewById(com.hihonor.uikit.hwsubheader.R.id.recycler_view);
        // Two shared pictures give two pages. The first page, the settings list and the Print
        // button must each take room on screen.
        assertEquals(2, pages.getAdapter().getItemCount());
        assertShows(pages.getChildAt(0));
        assertShows(preview.findViewById(R.id.setting_recycler_view));
        assertShows(preview.findViewById(R.id.preview_button));
    }

    /**
     * Builds the preview from an ACTION_SEND_MULTIPLE carrying two PNG pictures and waits for it
     * to load.
     */
    private static PrintPreviewActivity previewOfTwoPictures(Context app) throws Exception {
        // the engine's bridge to the system spooler, which the preview's print manager binds
        bind(AospPrintCommunicationService.class,
                Robolectric.buildService(AospPrintCommunicationService.class).create().get());
        ArrayList<Uri> pictures = new ArrayList<>();
        // Writes two 60 x 80 pictures, blue then red, as picture-0.png and picture-1.png; each
        // name uses the list size before the add.
        for (int color : new int[] {Color.BLUE, Color.RED}) {
            Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            File file = new File(app.getFilesDir(), "picture-" + pictures.size() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pictures.add(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, send).setup().get();
        // Runs twenty rounds of a 50 ms sleep and a main-looper idle, about one second of real
        // time, so work on other threads can post its results.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return preview;
    }

    /** The view takes room inside the window. */
    private static void assertShows(View view) {
        // isShown requires the view and every ancestor to be visible and attached, and the height
        // must be positive. getGlobalVisibleRect returns false when the view is clipped entirely
        // out of the window.
        assertTrue(view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect()));
    }

    /** S1: each print function of the app stands in the home screen's list, inside what the list shows. */
    private static void assertPrintFunctionsShow(Activity home) {
        // Collects the titles of the laid-out template views whose bottom edge fits within the
        // list's height. Every template in HONOR_PRINT_TEMPLATES must be among them, so a function
        // pushed below the list's visible height fails the check.
        RecyclerView list = home.findViewById(R.id.local_printer_sub_header);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof HonorPrintTemplateView && child.getBottom() <= list.getHeight()) {
                shown.add(((HonorPrintTemplateView) child).getTitleView().getText().toString());
            }
        }
        for (HonorPrintTemplate function : HonorPrintTemplateConfig.HONOR_PRINT_TEMPLATES) {
            assertTrue(shown.contains(home.getString(function.getTitleId())));
        }
    }

    /** The home screen once a saved printer is the default one. */
    public static LocalPrinterManagerActivity homeWithDefaultPrinter(String name, boolean canScan) {
        // Agrees to the consent, saves a printer whose id and name are both the given name and
        // that has the given scan support, then sends a user-selected default suggestion stamped
        // with the current time. Only then is the home screen built.
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        LocalDeviceManager saved = ((HonorPrintApplication) RuntimeEnvironment.getApplication()).getLocalDeviceManager();
        HnPrinterInfo printer = new HnPrinterInfo.Builder(new PrinterId(name), name, null, null)
                .setSupportScan(canScan).build();
        saved.addLocalPrinter(printer, false);
        saved.sendDefaultPrinterSuggestion(new DefaultPrinterSuggestion.Builder().setPrinterId(printer.getId())
                .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT)
                .setTime(System.currentTimeMillis()).build());
        LocalPrinterManagerActivity home = Robolectric.buildActivity(LocalPrinterManagerActivity.class).setup().get();
        // Idling runs the work the new home screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The home screen's row of the default printer (or of adding one). */
    public static LocalPrinterInfoView printerRow(Activity home) {
        // Returns the first laid-out child of the list that is a LocalPrinterInfoView, and fails
        // with an AssertionError when there is none.
        RecyclerView list = home.findViewById(R.id.local_printer_sub_header);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof LocalPrinterInfoView) {
                return (LocalPrinterInfoView) list.getChildAt(i);
            }
        }
        throw new AssertionError("no printer row");
    }

    /** The screen as a person sees it (Robolectric's native graphics): README's way to look at the app. */
    private static void saveWhatItShows(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap rejects a width or height
        // of zero, so the screen must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The directory path is relative to the working directory, and the PNG write must succeed.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    /**
     * The first start as a person does it: the launcher opens the home screen, the consent is agreed in its
     * dialog. The screens of the other jobs open after it.
     */
    public static void agreeConsentOnFirstStart() {
        // Starts the home screen with ACTION_MAIN and clicks the positive button of the latest
        // dialog, which is the consent. It then idles to apply the choice and destroys the screen,
        // so later screens start fresh.
        ActivityController<LocalPrinterManagerActivity> home = Robolectric.buildActivity(
                LocalPrinterManagerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.pause().stop().destroy();
    }

    /** S1: the document function picks a document and hands it to the print preview. */
    @Test
    public void documentFunctionHandsThePickedDocumentToThePreview() {
        agreeConsentOnFirstStart();
        LocalPrinterManagerActivity home = Robolectric.buildActivity(LocalPrinterManagerActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.local_printer_sub_header);
        String document = home.getString(com.hihonor.print.R.string.honor_print_btn_doc);
        // Clicks every template view whose title equals the document string.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof HonorPrintTemplateView
                    && document.contentEquals(((HonorPrintTemplateView) child).getTitleView().getText())) {
                child.performClick();
            }
        }
        // The click must start a GET_CONTENT picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        Uri picked = Uri.parse("content://com.example.documents/report.pdf");
        // The picker's answer is delivered by hand. The home screen then starts the preview with
        // the picked URI in the choose_uri extra.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(PrintPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(picked, preview.getParcelableExtra("choose_uri"));
    }

    /** A default printer that does not report in within ten seconds shows as offline, no longer connecting. */
    @Test
    public void silentDefaultPrinterShowsOfflineAfterTenSeconds() {
        // A saved default printer without scan support; nothing in this test reports its status.
        LocalPrinterManagerActivity home = homeWithDefaultPrinter("Office Printer", false);
        assertEquals(home.getString(R.string.hn_device_connecting), summary(home));
        // Ten simulated seconds pass with no report, which changes the summary from connecting to
        // the unknown-status text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(home.getString(R.string.printer_unknown), summary(home));
    }

    private static String summary(Activity home) {
        // Reads the summary text from the default printer's row.
        return ((TextView) printerRow(home).findViewById(R.id.tv_summary)).getText().toString();
    }

    @Test
    public void refusingConsentClosesTheScreen() {
        // No intent is given. Clicking the negative button of the consent dialog and idling must
        // leave the screen finishing.
        ActivityController<LocalPrinterManagerActivity> controller = Robolectric.buildActivity(
                LocalPrinterManagerActivity.class).setup();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
