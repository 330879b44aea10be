/*
 * Drives the Wi-Fi set-up flow under Robolectric. A fake current connection is put on the
 * WifiManager shadow, and a type-3 printer is clicked in LocalPrinterAddActivity. The intent that
 * click starts is captured and used to build PrinterNetworkConfigActivity. The test checks the
 * network name shown, presses next, idles the looper so the engine's answer arrives, then checks
 * the failure page and that re-add closes the screen.
 */
package com.hihonor.print.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.ui.printer.LocalPrinterAddActivity;
import com.hihonor.print.ui.printer.LocalPrinterManagerActivityTest;
import com.hihonor.print.ui.util.Util;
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
 * S11: the add-printer list opens the Wi-Fi set-up for a printer that is not on a network (type 3). The screen
 * offers the phone's current Wi-Fi network; "next" hands the network to the print engine, and the engine's answer
 * (this printer is not one it found) turns the screen to the failure page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class PrinterNetworkConfigActivityTest {
    @Test
    public void currentNetworkGoesToTheEngineAndItsAnswerIsShown() {
        Context app = RuntimeEnvironment.getApplication();
        // Stored before any activity is built, so the screens start as if the user had already
        // agreed.
        Util.setAgreePrivacyNotice(app, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        // The shadow WifiManager reports this info as the current connection; the SSID "HomeNet"
        // is what the screen must show.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        HnPrinterInfo printer = new HnPrinterInfo.Builder(new PrinterId("ap-printer"), "G3000", null, "")
                .setPrinterType(3).build();

        // the user picks the printer in the add-printer list
        Robolectric.buildActivity(LocalPrinterAddActivity.class).setup().get().onPrinterClick(printer, 0);
        // Robolectric only records the started intent. It is taken here and built into an activity
        // explicitly, so the activity gets the extras the click put in.
        Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrinterNetworkConfigActivity.class.getName(), setup.getComponent().getClassName());
        ActivityController<PrinterNetworkConfigActivity> controller = Robolectric.buildActivity(
                PrinterNetworkConfigActivity.class, setup).setup();
        // Runs work the activity posted during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        PrinterNetworkConfigActivity activity = controller.get();
        assertEquals("HomeNet", ((TextView) activity.findViewById(R.id.print_setting_wlan_name)).getText().toString());

        activity.findViewById(R.id.btn_next_step).performClick();
        // The engine's answer is delivered on the main looper, so the page changes only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        // The failure page hides next and shows re-add, with the connect-failure text in the
        // indicator.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_step).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_re_add).getVisibility());
        assertEquals(activity.getString(R.string.print_setting_connect_printer_fail),
                ((TextView) activity.findViewById(R.id.print_indicate_connect_printer)).getText().toString());
        activity.findViewById(R.id.btn_re_add).performClick();
        // Re-add only closes this screen, leaving the add-printer list to run again.
        assertTrue(activity.isFinishing());
    }
}
