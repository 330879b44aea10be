/*
 * The tests check which functions the home screen's sub-header list shows for the default printer.
 * The shared helper builds a home screen with a named default printer, and its second argument
 * differs between the printer that cannot scan and the one that can. The function lookup matches
 * each template view's title text against a string resource.
 */
package com.hihonor.print.ui.printer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.ui.template.HonorPrintTemplateView;
import com.hihonor.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home screen's scan function follows the default printer: left out for a printer that cannot scan,
 * shown but disabled while a printer that can scan has not reported in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class SubHeaderPrinterListAdapterTest {
    @Test
    public void scanIsLeftOutForAPrinterThatCannotScan() {
        LocalPrinterManagerActivity home = LocalPrinterManagerActivityTest.homeWithDefaultPrinter("Office Printer", false);
        // The document function must be present, so the missing scan function is not just an empty
        // list.
        assertNotNull(function(home, com.hihonor.print.R.string.honor_print_btn_doc));
        assertNull(function(home, com.hihonor.print.R.string.honor_print_btn_scan));
    }

    @Test
    public void scanIsDisabledUntilTheScanningPrinterReportsIn() {
        LocalPrinterManagerActivity home = LocalPrinterManagerActivityTest.homeWithDefaultPrinter("Office Printer", true);
        assertFalse(function(home, com.hihonor.print.R.string.honor_print_btn_scan).isEnabled());
    }

    /**
     * The method returns the last laid-out child whose title matches, or null when there is none.
     * This is why assertNull means the function was left out.
     */
    private static View function(LocalPrinterManagerActivity home, int titleId) {
        RecyclerView list = home.findViewById(R.id.local_printer_sub_header);
        String title = home.getString(titleId);
        View found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof HonorPrintTemplateView
                    && title.contentEquals(((HonorPrintTemplateView) child).getTitleView().getText())) {
                found = child;
            }
        }
        return found;
    }
}
