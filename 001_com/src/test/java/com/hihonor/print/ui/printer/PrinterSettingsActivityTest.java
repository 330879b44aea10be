/*
 * The test walks from the home screen's menu to settings and then to about, and confirms the
 * stop-service dialog there. It then checks that the print service was turned off and the app was
 * stopped. Robolectric does not start activities itself, so each recorded intent is used to build
 * the next screen by hand. The check uses the last broadcast with the enable-print-service action,
 * because an earlier broadcast with that action may exist.
 */
package com.hihonor.print.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.hihonor.print.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * S14: settings, about, stop service, opened from the home screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class PrinterSettingsActivityTest {
    @Test
    public void stopServiceTurnsThePrintServiceOffAndStopsTheApp() {
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        LocalPrinterManagerActivity home = Robolectric.buildActivity(LocalPrinterManagerActivity.class).setup().get();
        // Clicking the menu item through the shadow runs the activity's menu handling, and the
        // settings intent it starts is recorded rather than launched.
        shadowOf(home).clickMenuItem(R.id.settings_menu);
        Intent settingsIntent = shadowOf(home).getNextStartedActivity();
        PrinterSettingsActivity settings = Robolectric.buildActivity(PrinterSettingsActivity.class, settingsIntent)
                .setup().get();
        settings.findViewById(R.id.settings_about_layout).performClick();
        Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();

        about.findViewById(R.id.disable_service_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper clock moves forward two seconds, so work posted with a delay of up to
        // that long also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = null;
        // Only the last matching broadcast is kept. If none was sent, last stays null and the
        // following assertion throws.
        for (Intent intent : sent) {
            if ("hihonor.intent.action.ENABLE_PRINT_SERVICE".equals(intent.getAction())) {
                last = intent;
            }
        }
        // the system's print spooler is told to turn the app's print service off, then the app stops itself
        assertFalse(last.getBooleanExtra("enable", true));
        // The shadow ActivityManager records force-stops and data clearing instead of doing them,
        // so both can be asserted.
        ShadowActivityManager activityManager = shadowOf(about.getSystemService(ActivityManager.class));
        assertTrue(activityManager.isPackageForceStopped(about.getPackageName()));
        assertTrue(activityManager.isApplicationUserDataCleared());
    }
}
