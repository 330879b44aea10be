/*
 * Follows the hotspot way from the add-printer screen. The second bottom navigation entry starts
 * the guide, and the guide's next step opens the system Wi-Fi picker. The test then fakes the
 * joined network in the shadow Wi-Fi manager and takes the guide through pause and resume so it
 * reads the connection again. Finally it checks the network name shown and taps next step once
 * more, which must close the guide.
 */
package com.hihonor.print.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hihonor.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * S10: from the add-printer screen, the hotspot way leads the user to join the printer's hotspot in the
 * Wi-Fi picker; back on the screen it shows the joined network and its next step closes the guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class HotspotPrinterAddActivityTest {
    @Test
    public void guideLeadsToThePrinterHotspotAndShowsItOnceJoined() {
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is turned on before any screen starts.
        wifi.setWifiEnabled(true);
        LocalPrinterManagerActivity home = Robolectric.buildActivity(LocalPrinterManagerActivity.class).setup().get();
        LocalPrinterManagerActivityTest.printerRow(home).findViewById(R.id.card_item_btn).performClick();
        LocalPrinterAddActivity add = Robolectric.buildActivity(LocalPrinterAddActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup ways = add.findViewById(R.id.printer_add_bottom_navigation);
        // Child 1 of the bottom navigation is the hotspot way, and its click starts the guide for
        // a result.
        ways.getChildAt(1).performClick();
        Intent guideIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(HotspotPrinterAddActivity.class.getName(), guideIntent.getComponent().getClassName());
        ActivityController<HotspotPrinterAddActivity> guide = Robolectric.buildActivity(
                HotspotPrinterAddActivity.class, guideIntent).setup();

        View nextStep = guide.get().findViewById(R.id.next_step);
        nextStep.performClick();
        // The first tap on next step starts the settings Wi-Fi quick dialog, checked by its class
        // name.
        Intent picker = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals("com.android.settings.wifi.dialog.WifiQuickDialogActivity", picker.getComponent().getClassName());

        // the user joins the printer's hotspot in the picker and comes back
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("DIRECT-7F-Printer");
        shadowOf(joined).setBSSID("02:11:22:33:44:55");
        // The connection info now reports the printer's SSID and BSSID, as it would after joining
        // in the picker.
        shadowOf(wifi).setConnectionInfo(joined);
        // Pausing and resuming stand for coming back from the picker; the checks below show that
        // the guide reads the connection again on resume.
        guide.pause().resume();
        assertEquals(View.VISIBLE, guide.get().findViewById(R.id.config_wifi_layout).getVisibility());
        assertEquals("DIRECT-7F-Printer", ((TextView) guide.get().findViewById(R.id.wifi_name)).getText().toString());
        // The same next-step view now closes the guide instead of opening the picker.
        nextStep.performClick();
        assertTrue(guide.get().isFinishing());
    }
}
