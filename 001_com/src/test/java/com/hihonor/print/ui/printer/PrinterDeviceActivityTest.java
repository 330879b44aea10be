/*
 * Robolectric tests of the saved-printer list screen. The first test saves two printers, makes one
 * the user-chosen default and opens the home screen. It opens the list from the intent the home
 * screen asked to start for a result, taps the other printer, then hands the result back to the
 * home screen. The other two tests write the history file in the app's files folder before the
 * list is built, then poll until the expected row appears. The row helper throws an AssertionError
 * when a title is missing, and waitForRow catches that error to retry.
 */
package com.hihonor.print.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.device.DefaultPrinterSuggestion;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.widget.LocalPrinterInfoView;
import com.hihonor.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * S8: the home screen's link to the saved printers opens the printer list; the printer chosen there becomes
 * the default printer and the home screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class PrinterDeviceActivityTest {
    @Test
    public void chosenPrinterBecomesTheDefaultOneOnTheHomeScreen() {
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        // The manager comes from the running application, so printers added here are the ones both
        // screens read.
        LocalDeviceManager saved = ((HonorPrintApplication) RuntimeEnvironment.getApplication()).getLocalDeviceManager();
        HnPrinterInfo office = printer("office", "Office Printer");
        HnPrinterInfo lab = printer("lab", "Lab Printer");
        saved.addLocalPrinter(office, false);
        saved.addLocalPrinter(lab, false);
        // Marking the office printer as the user's choice gives the home screen a known starting
        // title, which the later tap must change.
        saved.sendDefaultPrinterSuggestion(new DefaultPrinterSuggestion.Builder().setPrinterId(office.getId())
                .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT)
                .setTime(System.currentTimeMillis()).build());
        LocalPrinterManagerActivity home = Robolectric.buildActivity(LocalPrinterManagerActivity.class).setup().get();
        // Idling the main looper runs the posted layout work, so rows exist as children before
        // they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office Printer", title(LocalPrinterManagerActivityTest.printerRow(home)));

        home.findViewById(R.id.hwsubheader_more_container).performClick();
        // The list is built from the same intent the home screen tried to start, so it opens as it
        // would in the app, and the same intent identifies the result sent back.
        ShadowActivity.IntentForResult choose = shadowOf(home).getNextStartedActivityForResult();
        ActivityController<PrinterDeviceActivity> list = Robolectric.buildActivity(PrinterDeviceActivity.class,
                choose.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LocalPrinterInfoView labRow = row(list.get(), "Lab Printer");
        // The row helper throws when a title is absent, so this line on its own checks that both
        // saved printers are listed.
        row(list.get(), "Office Printer");
        labRow.performClick();

        assertTrue(list.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        // The tap itself stores the new default in the manager, before the home screen hears of
        // the result.
        assertEquals(lab.getId(), saved.getDefaultPrinterId());
        // The two activities were built separately, so the list's result is handed to the home
        // screen's result callback by hand, and then the looper is idled so its printer row can
        // refresh.
        shadowOf(home).receiveResult(choose.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lab Printer", title(LocalPrinterManagerActivityTest.printerRow(home)));
    }

    @Test
    public void printerSavedByAnotherAppVersionIsListed() throws Exception {
        // The entry has a firmwareVersion field besides the printer id and name, and the list must
        // still show it.
        saveHistory("[{\"printerId\":{\"localId\":\"office\"},\"printerName\":\"Office Printer\","
                + "\"firmwareVersion\":\"2.1\"}]");
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();

        ActivityController<PrinterDeviceActivity> list = Robolectric.buildActivity(PrinterDeviceActivity.class)
                .setup();

        waitForRow(list.get(), "Office Printer");
    }

    @Test
    public void printerAddedAfterAPartlyWrittenSaveIsListed() throws Exception {
        // The JSON stops partway through a key and cannot be parsed; the printer added afterwards
        // through the manager must still be listed.
        saveHistory("[{\"printerId\":{\"localId\":\"office\"},\"printerNa");
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        ((HonorPrintApplication) RuntimeEnvironment.getApplication()).getLocalDeviceManager()
                .addLocalPrinter(printer("lab", "Lab Printer"), false);

        ActivityController<PrinterDeviceActivity> list = Robolectric.buildActivity(PrinterDeviceActivity.class)
                .setup();

        waitForRow(list.get(), "Lab Printer");
    }

    /** The saved printers as the app finds them on its start. */
    private static void saveHistory(String json) throws IOException {
        File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "printer_history.json");
        Files.write(history.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The saved printers are read on their own thread: the row shows once they are. */
    private static void waitForRow(Activity screen, String name) throws InterruptedException {
        // There are up to 100 rounds 20 ms apart, so about two seconds of sleep. Each round idles
        // the main looper so rows posted once the reading thread finishes get laid out.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                row(screen, name);
                return;
            } catch (AssertionError notYet) {
                TimeUnit.MILLISECONDS.sleep(20);
            }
        }
        // After the last round this call lets the "not listed" AssertionError reach the test.
        row(screen, name);
    }

    private static HnPrinterInfo printer(String id, String name) {
        return new HnPrinterInfo.Builder(new PrinterId(id), name, null, null).build();
    }

    private static String title(LocalPrinterInfoView row) {
        return ((android.widget.TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }

    private static LocalPrinterInfoView row(Activity screen, String name) {
        // Only children the RecyclerView has laid out are searched, so a row scrolled out of view
        // counts as not listed.
        RecyclerView printers = screen.findViewById(R.id.printer_device_list);
        for (int i = 0; i < printers.getChildCount(); i++) {
            if (printers.getChildAt(i) instanceof LocalPrinterInfoView
                    && name.equals(title((LocalPrinterInfoView) printers.getChildAt(i)))) {
                return (LocalPrinterInfoView) printers.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
