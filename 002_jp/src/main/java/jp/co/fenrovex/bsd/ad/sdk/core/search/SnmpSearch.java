/*
 * startSearch claims the working flag under the object's monitor and starts a thread running
 * search. That thread sends one GET and then polls the stop flag every 100 ms until the time runs
 * out. Answers are handled in the SNMP callback, outside the search thread. toPrinter turns each
 * answer into a PrinterCapabilities, and a shared set of IP strings lets each address reach
 * onFound once. When polling ends, the session is closed and working is cleared, then onFinished
 * is called.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import sellania.printer.canon.api.SearchListener;
import sellania.printer.canon.api.Searcher;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;
import sellania.printer.canon.support.Timeout;

/**
 * Searches printers by SNMP v1: one GET of the IEEE 1284 device ID (Printer Port Monitor MIB)
 * and the first interface's MAC address (IF-MIB) is sent to the address, usually a broadcast
 * address, and every answer whose device ID names a Canon IVEC printer is reported for 3 seconds.
 * onFinished gets 1 when stopped, 0 when the time ran out and 2 when the socket failed.
 */
public class SnmpSearch implements Searcher {
    /**
     * Standard SNMP agent UDP port.
     */
    private static final int SNMP_PORT = 161;
    /**
     * Used as both the request timeout and the polling window, in milliseconds.
     */
    private static final int SEARCH_TIME = 3000;
    private static final OID DEVICE_ID = new OID("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1");
    private static final OID MAC_ADDRESS = new OID("1.3.6.1.2.1.2.2.1.6.1");

    private final String address;
    /**
     * Guarded by this object's monitor. It stays true from startSearch until search ends, so a
     * second start returns -1.
     */
    private boolean working;
    /**
     * Volatile because stopSearch, the answer callback and the polling loop read it on different
     * threads.
     */
    private volatile boolean stopped;

    public SnmpSearch(String address) {
        this.address = address;
    }

    public synchronized boolean isWorking() {
        return working;
    }

    @Override
    public int startSearch(final SearchListener listener) {
        // The check and the set share one lock, so two concurrent calls cannot both start a
        // thread.
        synchronized (this) {
            if (working) {
                return -1;
            }
            working = true;
            // Cleared at start, so an earlier stopSearch does not end the new search at once.
            stopped = false;
        }
        new Thread(() -> search(listener), "SnmpSearch").start();
        return 0;
    }

    @Override
    public int stopSearch() {
        // Nothing is closed here. The search thread sees the flag within about 100 ms and reports
        // 1.
        stopped = true;
        return 0;
    }

    private void search(SearchListener listener) {
        int result;
        Snmp snmp = null;
        // Only accessed under its own lock, because callbacks may run concurrently.
        final Set<String> reported = new HashSet<>();
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            // listen must come before send, or the transport would not receive the answers.
            snmp.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<>();
            target.setCommunity(new OctetString("public"));
            target.setAddress(new UdpAddress(InetAddress.getByName(address), SNMP_PORT));
            // Version 0 is SNMP v1 in SNMP4J.
            target.setVersion(0);
            target.setRetries(0);
            target.setTimeout(SEARCH_TIME);
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(DEVICE_ID));
            pdu.add(new VariableBinding(MAC_ADDRESS));
            pdu.setType(PDU.GET);
            // A broadcast gets one answer per printer, so the listener stays registered and each
            // answer is handled as it comes.
            snmp.send(pdu, target, null, new ResponseListener() {
                @Override
                public <A extends Address> void onResponse(ResponseEvent<A> event) {
                    PrinterCapabilities printer = toPrinter(event);
                    // Only the stop flag is checked, so an answer that arrives after time runs out
                    // but before snmp.close still reaches onFound, ahead of onFinished.
                    if (printer != null && !stopped) {
                        synchronized (reported) {
                            // add returns false for an address that was already reported.
                            if (!reported.add(printer.ipAddress)) {
                                return;
                            }
                        }
                        // Called outside the lock, on the callback's thread.
                        listener.onFound(printer);
                    }
                }
            });
            Timeout timeout = new Timeout(SEARCH_TIME);
            while (!stopped && !timeout.isExpired()) {
                PrinterSession.sleep(100);
            }
            // When a stop and the expiry both hold, the stop wins.
            result = stopped ? 1 : 0;
        } catch (IOException e) {
            Logger.error("SNMP search failed: " + e.getMessage());
            // Also covers an unresolvable address. A failure after stopSearch is reported as a
            // stop.
            result = stopped ? 1 : 2;
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Cleared before onFinished, so the listener may start a new search from inside
        // onFinished.
        synchronized (this) {
            working = false;
        }
        listener.onFinished(result);
    }

    private static PrinterCapabilities toPrinter(ResponseEvent<?> event) {
        PDU response = event.getResponse();
        // A null response means no answer arrived in time.
        if (response == null || response.getErrorStatus() != PDU.noError || !(event.getPeerAddress() instanceof UdpAddress)) {
            return null;
        }
        // getVariable gives null when the answer lacks that OID, which the instanceof test
        // rejects.
        Variable deviceId = response.getVariable(DEVICE_ID);
        Variable mac = response.getVariable(MAC_ADDRESS);
        if (!(deviceId instanceof OctetString) || !(mac instanceof OctetString)) {
            return null;
        }
        String name = new String(((OctetString) deviceId).getValue(), java.nio.charset.StandardCharsets.UTF_8);
        byte[] macBytes = ((OctetString) mac).getValue();
        if (macBytes.length != 6 || !PrinterSession.containsValue(name, "MFG", "Canon")
                || !PrinterSession.containsValue(name, "CMD", "IVEC")) {
            return null;
        }
        // Six bytes give six hex pairs joined by five colons, e.g. "0A:1B:2C:3D:4E:5F" after
        // upper-casing.
        StringBuilder macText = new StringBuilder();
        for (byte b : macBytes) {
            if (macText.length() > 0) {
                macText.append(':');
            }
            macText.append(PrinterSession.toHexByte(b));
        }
        PrinterCapabilities printer = new PrinterCapabilities();
        // The answering peer's address becomes the printer's IP, not the queried address, which
        // may be a broadcast address.
        printer.ipAddress = ((UdpAddress) event.getPeerAddress()).getInetAddress().getHostAddress();
        printer.macAddress = macText.toString().toUpperCase(Locale.ENGLISH);
        printer.name = name;
        printer.model = printer.modelName = PrinterSession.findParameterValue(name, "MDL");
        // The device ID names the protocol, as in SearchThread: CHMP (2) gives protocol 1 and
        // session mode 2, the others BJNP (protocol 0, mode 0).
        boolean chmp;
        try {
            chmp = CLSSUtility.getProtocol(name) == 2;
        } catch (CLSS_Exception e) {
            chmp = false;
        }
        printer.protocol = chmp ? 1 : 0;
        printer.retryCount = chmp ? 2 : 0;
        return printer;
    }
}
