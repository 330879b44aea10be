/*
 * Opens the introduction screen with mode 6 and checks its title and guide text and the
 * first-entry flag it stores. It then checks that its button finishes the screen with RESULT_OK
 * and hands the title back.
 */
package com.hihonor.print.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.hihonor.print.ui.util.Util;
import com.hihonor.uikit.hwsubheader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * S5: the introduction of a print mode shows its guide once; its button hands the mode's title back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintPreviewActivityTest.ScreensApp.class)
public class PrintIntroActivityTest {
    @Test
    public void largeImageIntroIsShownOnceAndReturnsItsTitle() {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        // The mode extra is 6; the title and guide text expected below are the ones the test ties
        // to that value.
        PrintIntroActivity activity = Robolectric.buildActivity(PrintIntroActivity.class,
                new Intent(app, PrintIntroActivity.class).putExtra("mode", 6)).setup().get();
        String title = app.getString(R.string.print_image_beyond_page_preview_fragment_title);
        assertEquals(title, ((TextView) activity.findViewById(R.id.introducton_title_text)).getText().toString());
        assertEquals(app.getString(R.string.print_large_image_user_guide),
                ((TextView) activity.findViewById(R.id.introducton_content_text)).getText().toString());
        // The flag is read with a default of true, so the check passes only if the screen has
        // already written false into the first_enter_flag preferences.
        assertFalse(app.getSharedPreferences("first_enter_flag", 0)
                .getBoolean("first_enter_large_image_flag", true));

        activity.findViewById(R.id.introducton_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The titleId extra holds the title as text, compared here with the resolved string
        // resource.
        assertEquals(title, shadow.getResultIntent().getStringExtra("titleId"));
    }
}
