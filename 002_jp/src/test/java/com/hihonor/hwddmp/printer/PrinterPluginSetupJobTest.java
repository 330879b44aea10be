package com.hihonor.hwddmp.printer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.hihonor.hwddmp.printer.callback.ConfigCallback;
import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.impl.PrinterDeviceManagerLoader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.printer.StandInPrinter;

/**
 * The plug-in's set-up jobs (K3 connect a printer in set-up mode, K6 its Wi-Fi set-up, K7 the config
 * hint that K3 reads), started through the app's loader of the plug-in file against the stand-in
 * printer on the loopback address, which stands in for the printer's own access point.
 */
@RunWith(RobolectricTestRunner.class)
// the plug-in runs one set-up at a time and then waits up to a minute for the printer on the network:
// the set-up that fails before that wait goes first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrinterPluginSetupJobTest {
    /** The printer's access point as a Wi-Fi scan names it: Canon_ij_[last five of serial]_[model]. */
    private static final String AP_SSID = "Canon_ij_23456_G3010";

    private StandInPrinter printer;

    private PrinterDeviceManagerLoader plugin;

    @Before
    public void setUp() throws Exception {
        System.setProperty("printer.search.address", "127.0.0.1");
        System.setProperty("printer.ap.address", "127.0.0.1");
        printer = new StandInPrinter("G3010", "ABC123456").withAccessPoint("home", 6).start();
        Context app = RuntimeEnvironment.getApplication();
        plugin = PrinterDeviceManagerLoader.Creator.createLoaderFromPath(app, PluginJar.path(),
                app.getCodeCacheDir().getPath(), null);
        assertNotNull(plugin);
    }

    @After
    public void tearDown() {
        printer.close();
    }

    private static PrinterDevice apDevice() {
        PrinterDevice device = new PrinterDevice();
        device.setDeviceId(AP_SSID);
        device.setDeviceName(AP_SSID);
        device.setDeviceType("ap_device");
        device.setNeedConfig(true);
        return device;
    }

    /** The next item of queue, within 30 s, while the main looper runs as on a device. */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(100, MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** Connects the printer's access point; the connected device or the failure lands in the queue. */
    private BlockingQueue<Object> connect() {
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        assertEquals(0, plugin.connectDevice(apDevice(), new ConnectionCallback() {
            @Override
            public void onSuccess(PrinterDevice printerDevice) {
                result.add(printerDevice);
            }

            @Override
            public void onFailure(Throwable throwable) {
                result.add(throwable);
            }
        }));
        return result;
    }

    @Test
    public void connectingInSetupModeReadsTheSerialNumber() throws Exception {
        PrinterDevice connected = (PrinterDevice) next(connect());
        assertEquals("ABC123456", connected.getDeviceId());
        assertEquals("ap_device", connected.getDeviceType());
        assertEquals("Canon_AP_Config_Device", connected.getCustomInfo());
    }

    @Test
    public void configHintLetsASetupModePrinterWithoutSerialNumberConnect() throws Exception {
        printer.close();
        assertEquals("get serial number failed", ((Throwable) next(connect())).getMessage());

        assertEquals(0, plugin.setConfigInfo("{\"isConfigAndWorkUnrelated\":true}"));
        PrinterDevice connected = (PrinterDevice) next(connect());
        assertEquals(AP_SSID, connected.getDeviceId());
    }

    /** Starts the Wi-Fi set-up for the network ssid; its result lands in the returned queue. */
    private BlockingQueue<String> configure(String ssid) {
        return configure("{\"netCfg\":{\"ssid\":\"" + ssid + "\",\"pswd\":\"secret\",\"connect_config_wlan\":false}}", 0);
    }

    /** Starts the Wi-Fi set-up with the config text, which configDevice answers with returned. */
    private BlockingQueue<String> configure(String config, int returned) {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        assertEquals(returned, plugin.configDevice(apDevice(), config, new ConfigCallback() {
            @Override
            public void onSuccess() {
                result.add("success");
            }

            @Override
            public void onProcess(int process) {
            }

            @Override
            public void onFailure(String errorCode, String message) {
                result.add(errorCode + " " + message);
            }
        }));
        return result;
    }

    @Test
    public void setupSendsTheChosenNetworkAndFindsThePrinterOnIt() throws Exception {
        BlockingQueue<String> result = configure("home");

        assertEquals("success", next(result));
        // ssid, password, channel, WPA2-PSK (protocol code 9), encryption
        assertEquals("home\tsecret\t6\t9\t4", printer.joinedNetwork());
    }

    @Test
    public void setupFailsWhenThePrinterDoesNotAnswerTheExchange() throws Exception {
        // versions below 0x300 set up over HTTPS, which this printer does not answer
        printer.close();
        printer = new StandInPrinter("G3010", "ABC123456").withAccessPoint("home", 6).withSetupVersion("0200").start();

        assertEquals("600043 setup failed", next(configure("home")));
        assertNull(printer.joinedNetwork());
    }

    @Test
    public void setupOfANetworkThePrinterDoesNotSeeFails() throws Exception {
        BlockingQueue<String> result = configure("elsewhere");

        assertEquals("600045 ssid not found", next(result));
        assertNull(printer.joinedNetwork());
    }

    @Test
    public void setupWithoutNetworkSettingsFails() throws Exception {
        assertEquals("600046 parse Json error", configure("{\"ssid\":\"home\"}", -3).poll());
    }
}
