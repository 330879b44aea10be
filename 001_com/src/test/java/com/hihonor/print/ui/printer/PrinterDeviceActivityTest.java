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
        LocalDeviceManager saved = ((HonorPrintApplication) RuntimeEnvironment.getApplication()).getLocalDeviceManager();
        HnPrinterInfo office = printer("office", "Office Printer");
        HnPrinterInfo lab = printer("lab", "Lab Printer");
        saved.addLocalPrinter(office, false);
        saved.addLocalPrinter(lab, false);
        saved.sendDefaultPrinterSuggestion(new DefaultPrinterSuggestion.Builder().setPrinterId(office.getId())
                .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT)
                .setTime(System.currentTimeMillis()).build());
        LocalPrinterManagerActivity home = Robolectric.buildActivity(LocalPrinterManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office Printer", title(LocalPrinterManagerActivityTest.printerRow(home)));

        home.findViewById(R.id.hwsubheader_more_container).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(home).getNextStartedActivityForResult();
        ActivityController<PrinterDeviceActivity> list = Robolectric.buildActivity(PrinterDeviceActivity.class,
                choose.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LocalPrinterInfoView labRow = row(list.get(), "Lab Printer");
        row(list.get(), "Office Printer");
        labRow.performClick();

        assertTrue(list.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        assertEquals(lab.getId(), saved.getDefaultPrinterId());
        shadowOf(home).receiveResult(choose.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lab Printer", title(LocalPrinterManagerActivityTest.printerRow(home)));
    }

    private static HnPrinterInfo printer(String id, String name) {
        return new HnPrinterInfo.Builder(new PrinterId(id), name, null, null).build();
    }

    private static String title(LocalPrinterInfoView row) {
        return ((android.widget.TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }

    private static LocalPrinterInfoView row(Activity screen, String name) {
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
