package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Wi-Fi set-up of a printer in set-up (access point) mode, for the set-up protocol version the
 * printer names. SetupExecutorFactory picks the subclass for the version; this base class reads the
 * version and carries the HTTPS exchange of the NCC protocol. Steps a version does not have fail
 * with -4.
 */
public class SetupExecutor {

    /** Name of the IEEE 1284 device ID entry that holds the set-up protocol version, in hex. */
    private static final String SETUP_VERSION_KEY = "SETUPVER:";

    private static final int HTTPS_TIMEOUT = 10000;

    protected final int mVersion;

    public SetupExecutor(int version) {
        mVersion = version;
    }

    /**
     * The set-up protocol version that the device ID names, e.g. "SETUPVER:0300;" gives 0x300, or
     * -1 when the ID is missing or names none.
     */
    public int getVersion(String deviceId) {
        if (deviceId == null) {
            return -1;
        }
        for (String entry : deviceId.split(";")) {
            if (entry.startsWith(SETUP_VERSION_KEY)) {
                try {
                    return Integer.parseInt(entry.substring(SETUP_VERSION_KEY.length()).trim(), 16);
                } catch (NumberFormatException e) {
                    DebugLog.logError(e.toString());
                    return -1;
                }
            }
        }
        return -1;
    }

    public void cancel(boolean cancel) throws SetupException {
        throw new SetupException(-4);
    }

    public ApInfo[] fetchApInfoList() throws SetupException {
        throw new SetupException(-4);
    }

    public byte[] fetchSerialId() {
        return null;
    }

    public PrinterApInfo fetchPrinterApInfo() throws SetupException {
        throw new SetupException(-4);
    }

    public void sendApInfo(ApInfo ap) throws SetupException {
        throw new SetupException(-4);
    }

    public void sendPrinterApInfo(PrinterApInfo ap) throws SetupException {
        throw new SetupException(-4);
    }

    public PrinterApInfo executeDirectSetup(boolean skipHandshake) throws SetupException {
        throw new SetupException(-4);
    }

    /**
     * Posts body to the printer in set-up mode at uri and returns the reply's bytes, or null when
     * the printer cannot be reached or refuses the request.
     */
    public byte[] sendHttps(String uri, byte[] body) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL("https://" + SetupExecutorFactory.DEFAULT_IP + uri)
                    .openConnection();
            connection.setConnectTimeout(HTTPS_TIMEOUT);
            connection.setReadTimeout(HTTPS_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                DebugLog.logError("http " + connection.getResponseCode());
                return null;
            }
            final ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toByteArray();
        } catch (IOException | ClassCastException e) {
            DebugLog.logError(e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
