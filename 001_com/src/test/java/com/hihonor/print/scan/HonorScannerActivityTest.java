package com.hihonor.print.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.HnScannerCapabilitiesInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.ui.printer.LocalPrinterManagerActivityTest;
import com.hihonor.print.ui.template.HonorPrintTemplate;
import com.hihonor.print.ui.template.HonorScanPrintTemplate;
import com.hihonor.print.ui.util.Util;
import com.hihonor.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * S15: the home screen opens the scanner with its default printer. Once the printer reports itself idle, "start"
 * hands a scan job to the print engine; the engine looks for the printer, and when it is not found within its
 * discovery time the job fails and the screen offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class HonorScannerActivityTest {
    @Test
    public void scanJobRunsThroughTheEngineUntilItFails() {
        Context app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        HnScannerCapabilitiesInfo scanner = new HnScannerCapabilitiesInfo();
        scanner.setDefaultColorMode("RGB24");
        scanner.setDefaultResolution("300");
        scanner.setDefaultContentType("photo");
        scanner.setMaxWidth(2550);
        scanner.setMaxHeight(3508);
        HnPrinterInfo printer = new HnPrinterInfo.Builder(new PrinterId("printer-not-near"), "Office scanner", null, "")
                .setSupportScan(true).setScannerCapabilities(scanner).build();
        // the intent the home screen sends: the scan function's intent with the default printer
        Intent intent = new HonorScanPrintTemplate(HonorPrintTemplate.SCAN_TEMPLATE_TAG, R.string.honor_print_btn_scan,
                0, 10).createPrintTemplateIntent(app).putExtra("extra_printer", printer);
        HonorScannerActivity activity = Robolectric.buildActivity(HonorScannerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView start = activity.findViewById(R.id.start_scan_button);
        assertEquals("300", ((TextView) activity.findViewById(R.id.resolution_layout)
                .findViewById(R.id.attribute_summary)).getText().toString());

        // the printer's status, as the print API delivers it to the screen it monitors for
        activity.onPrinterStatusUpdate(new HnPrinterStatus.Builder(printer.getId()).setStatus(1).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isEnabled());
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cancel_scan_request), start.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(activity.getString(R.string.scan_error_prompt),
                ((TextView) activity.findViewById(R.id.scan_text)).getText().toString());
        assertEquals(activity.getString(R.string.retry), start.getText().toString());
    }
}
