/*
 * Agrees the privacy consent before the screen starts, then opens the authorize screen and checks
 * that its switch starts unchecked. One click stores the allow state that ConvertPdfHelper reads.
 * A second instance built from the same intent shows the switch checked, so the state is read from
 * storage rather than held by the first activity.
 */
package com.hihonor.print.ui.convert.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.hihonor.print.ui.printer.LocalPrinterManagerActivityTest;
import com.hihonor.uikit.hwlistpattern.R;
import com.hihonor.uikit.hwswitch.widget.HwSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * S16: the switch of the authorize screen (the preview's "authorize" menu opens it) allows the office app's
 * document conversion, which the document preview reads before it converts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class DocumentConvertAuthorizeActivityTest {
    @Test
    public void switchOnAllowsConversionAndShowsOnReopen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, DocumentConvertAuthorizeActivity.class);
        // Consent is agreed before setup so that the screen opens directly, without a consent step
        // first.
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        DocumentConvertAuthorizeActivity screen = Robolectric.buildActivity(DocumentConvertAuthorizeActivity.class, start).setup().get();
        // This R belongs to the uikit list-pattern library, so the id is that library's switch.
        HwSwitch allow = screen.findViewById(R.id.hwlistpattern_switch);
        assertFalse(allow.isChecked());

        // performClick toggles the switch and fires its listener, which stores the state.
        allow.performClick();

        assertEquals(ConvertPdfHelper.WPS_CONVERT_AUTHORIZE_STATE_ALLOW,
                ConvertPdfHelper.getAllowWpsConvertAuthorizeState(app));
        // A fresh activity has no state left over from the first one; only the stored value can
        // check its switch.
        DocumentConvertAuthorizeActivity reopened = Robolectric.buildActivity(DocumentConvertAuthorizeActivity.class,
                start).setup().get();
        assertTrue(((HwSwitch) reopened.findViewById(R.id.hwlistpattern_switch)).isChecked());
    }
}
