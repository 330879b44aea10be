/*
 * Finds the printer's setup version by polling over SNMP, then picks the executor for it: versions
 * from 0x300 get SetupExecutorSnmp and lower ones get NccSetupExecutor. DEFAULT_IP is read from a
 * system property, with a built-in fallback.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.SnmpCommLib.SnmpCommunication.SnmpCommunicator;
import jp.co.fenrovex.bsd.ad.SnmpCommLib.SnmpCommunication.SnmpEndpoint;

public class SetupExecutorFactory {

    static final String DEFAULT_IP = System.getProperty("printer.ap.address", "192.168.114.1");

    public SetupExecutor executor;


    public static int waitForVersion(Context context) throws SetupException {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ipAddress = null;

        if (null != wifiInfo) {
            final int intAddress = wifiInfo.getIpAddress();
            if (intAddress != 0) {
                final Locale locale = Locale.ENGLISH;
                ipAddress = String.format(locale, "%d.%d.%d.%d",
                        (intAddress & 0xFF),
                        (intAddress >> 8 & 0xFF),
                        (intAddress >> 16 & 0xFF),
                        (intAddress >>> 24));
            }
        }

        final int timeout = 40000;
        final SnmpEndpoint endpoint = new SnmpEndpoint(DEFAULT_IP, ipAddress);
        final SnmpCommunicator communicator = new SnmpCommunicator(endpoint);
        // The device id is read once, before polling starts, and reused for every attempt.
        final String deviceId = communicator.getDeviceId();

        final SetupExecutor executor = new SetupExecutor(-1);

        final SearchTimer timer = new SearchTimer(timeout);
        // Polls about every 500 ms until a version of at least 0x100 arrives or the timer expires,
        // then logs and throws -2. After an interrupt the flag stays set, so later sleeps end at
        // once and polling continues without pause.
        while (false == timer.isExpired()) {
            int version = executor.getVersion(deviceId);
            if (0x100 <= version) {
                return version;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        DebugLog.logError("");
        throw new SetupException(-2);
    }

    public static SetupExecutorFactory create(int version) {
        final SetupExecutorFactory factory = new SetupExecutorFactory();

        // Example: 0x300 gives the SNMP executor and 0x2FF the NCC one, while 0xFF reaches
        // NccSetupExecutor's constructor and throws IllegalArgumentException.
        if (0x300 <= version) {
            factory.executor = new SetupExecutorSnmp(version);
        } else {
            factory.executor = new NccSetupExecutor(version);
        }

        return factory;
    }

}
