/*
 * Holds a printer's identity, settings and up to four cached XML replies (print capability, device
 * capability, print configuration, device configuration), and fetches whichever are missing over a
 * PrinterSession. fetchCapabilities opens the session before each missing request, closes its
 * socket afterwards, checks the reply with isAcceptedResponse and stores it in the matching field,
 * so a later call asks only for what is still null. searchByAddress fills ipAddress from
 * macAddress through an IpResolver fed by an SNMP or UDP searcher. findInputBin reads the
 * capabilityPrint field, and equals compares MAC addresses alone.
 */
package sellania.printer.canon.capability;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSResponseInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SnmpSearch;

import sellania.printer.canon.annotation.RuntimeFieldMarker;
import sellania.printer.canon.device.Printer;
import sellania.printer.canon.api.Searcher;
import sellania.printer.canon.search.IpResolver;
import sellania.printer.canon.search.SearchState;
import sellania.printer.canon.search.SearchTarget;
import sellania.printer.canon.search.UdpSearcher;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;
import sellania.printer.canon.transport.PrinterChannel;

public class PrinterCapabilities extends Printer {

    @RuntimeFieldMarker
    public String name;

    @RuntimeFieldMarker
    public String model;

    /**
     * Chooses the searcher in searchByAddress: 1 uses SnmpSearch and any other value, including
     * the initial -1, uses UdpSearcher.
     */
    @RuntimeFieldMarker
    public int protocol;
    /**
     * Handed to the PrinterSession that each fetchCapabilities call creates; starts at -1.
     */
    @RuntimeFieldMarker
    public int retryCount;

    @RuntimeFieldMarker
    public int sessionId;

    /** Raw XML responses from the device, null until fetched */
    @RuntimeFieldMarker
    public String printCapXml;
    @RuntimeFieldMarker
    public String configPrintXml;
    @RuntimeFieldMarker
    public String deviceCapXml;
    @RuntimeFieldMarker
    public String deviceConfXml;

    /**
     * Final and assigned -1 in the only constructor, so every instance keeps -1 here and in jobId.
     */
    @RuntimeFieldMarker
    public final int searchId;
    @RuntimeFieldMarker
    public final int jobId;

    // parsed responses and their parse flags
    @RuntimeFieldMarker
    public CLSSCapabilityResponsePrint capabilityPrint;
    @RuntimeFieldMarker
    public CLSSCapabilityResponseDevice capabilityDevice;
    @RuntimeFieldMarker
    public CLSSConfigurationResponsePrint configurationPrint;
    /**
     * Among these flags, fetchCapabilities sets only deviceParsed, and only after capabilityDevice
     * parses, which stops the same XML from being parsed twice.
     */
    @RuntimeFieldMarker
    public boolean printParsed;
    @RuntimeFieldMarker
    public boolean configParsed;
    @RuntimeFieldMarker
    public boolean deviceParsed;
    @RuntimeFieldMarker
    public boolean configDeviceParsed;

    @RuntimeFieldMarker
    public int status;

    @RuntimeFieldMarker
    public int lastError;

    /**
     * Starts all seven int fields at -1, while name, model, the XML strings and the parsed
     * responses stay null and the flags false.
     */
    public PrinterCapabilities() {
        super();
        retryCount = -1;
        protocol = -1;
        sessionId = -1;
        lastError = -1;
        searchId = -1;
        status = -1;
        jobId = -1;
    }

    /**
     * Accepts a reply whose response is 1, or failing that one whose responseDetail is 3 or 4;
     * e.g. response 2 with detail 4 passes, response 2 with detail 5 does not. Any exception while
     * parsing gives false, which fetchCapabilities handles like a rejected reply.
     */
    private static boolean isAcceptedResponse(final String xml) {
        try {
            final CLSSResponseInfo r = new CLSSResponseCommon(xml);
            if (r.response == 1) {
                return true;
            }

            return r.responseDetail == 3 ||
                    r.responseDetail == 4;

        } catch (Exception e) {
            Logger.error("");
            return false;
        }
    }

    /**
     * Resolves ipAddress from macAddress: the searcher uses broadcastAddress, or the limited
     * broadcast address when it is null, the lowercased MAC is registered as a host and a
     * SearchTarget is queued before resolve runs. Returns 0 after copying the found printer's
     * address, or -1 when no printer or no address came back; a null macAddress throws
     * IllegalArgumentException.
     */
    public final int searchByAddress(String broadcastAddress) {

        final Searcher searcher = protocol == 1 ?
                new SnmpSearch(broadcastAddress == null ? "255.255.255.255" : broadcastAddress) :
                new UdpSearcher(broadcastAddress == null ? "255.255.255.255" : broadcastAddress);

        final String address = this.macAddress;
        final IpResolver resolver = new IpResolver();
        if (address == null) {
            throw new IllegalArgumentException();
        }
        // The English locale keeps the lowercase form independent of the default locale, and the
        // contains check stops the same MAC from being added twice.
        final String lowerAddress = address.toLowerCase(Locale.ENGLISH);
        if (!resolver.hosts.contains(lowerAddress)) {
            resolver.hosts.add(lowerAddress);
        }
        final SearchState state = resolver.state;
        // Post-increment: this target takes the current id and the counter moves on for the next
        // target.
        final int targetId = resolver.nextTargetId++;
        // The add is done while holding state.lock, the lock that guards state.targets.
        synchronized (state.lock) {
            state.targets.add(new SearchTarget(targetId, searcher));
        }

        Printer printer = resolver.resolve();
        if (printer != null && printer.ipAddress != null) {
            this.ipAddress = printer.ipAddress;
            return 0;

        } else {
            return -1;
        }
    }


    /**
     * Looks up the input bin with id 2 in the parsed print capability.
     * @return the matching input bin, or null
     */
    public final CLSSInputbinInfo findInputBin() {
        if (capabilityPrint != null) {
            final CLSSInputbinInfo[] inputInfo = capabilityPrint.inputbininfo;
            if (inputInfo != null) {
                // Linear scan in array order, so if several bins have id 2 the first one is
                // returned.
                for (final CLSSInputbinInfo inputbin : inputInfo) {
                    if (inputbin.inputbinid == 2) {
                        return inputbin;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final boolean equals(final Object another) {
        // Two instances are equal when their MAC addresses match ignoring case, e.g. "AA:BB" and
        // "aa:bb"; no other field is compared.
        if (another == null || !(another instanceof PrinterCapabilities)) {
            return false;
        }

        if (!this.macAddress.equalsIgnoreCase(((PrinterCapabilities)another).macAddress)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    /**
     * Maps a request type to whether its reply is cached: 1 print capability, 2 device capability,
     * 8 print configuration, 16 device configuration. Types 4 and 32 always report false and any
     * other value throws.
     */
    private boolean hasCapability(final int type) {
        switch (type) {
            case 1:
                return printCapXml != null;
            case 2:
                return deviceCapXml != null;
            case 4:
                return false;
            case 8:
                return configPrintXml != null;
            case 16:
                return deviceConfXml != null;
            case 32:
                return false;
        }

        throw new IllegalArgumentException("unknown type was specified.");
    }


    /**
     * Requests only the replies not yet cached, in the fixed order 1, 2, 8, 16, each with its own
     * open, request and close on one PrinterSession. Returns a failed open's code at once, -6 when
     * a reply is rejected, otherwise the first non-zero request code or 0; replies stored before a
     * failure stay cached.
     */
    public final int fetchCapabilities() {
        int rc = 0;

        PrinterSession channel = new PrinterSession(retryCount);

        // With all four replies cached, nothing is requested and 0 is returned.
        if (!hasCapability(1) ||
                !hasCapability(2) ||
                !hasCapability(8) ||
                !hasCapability(16)) {

            int printCapRc = 0;
            int deviceCapRc = 0;
            int printConfRc = 0;
            int deviceConfRc = 0;

            // print capability
            if (!hasCapability(1)) {
                // The session is reopened for every request because the previous step closed its
                // socket and reset opened.
                int openRc = channel.open(ipAddress);
                if (openRc != 0) {
                    return openRc;
                }

                printCapRc = channel.requestCapability(1);

                // The socket is closed and opened cleared before the reply is taken from the
                // session's capability field, so the next open starts from a closed state.
                PrinterChannel socket = channel.socket;
                if (socket != null) {
                    socket.close();
                    channel.opened = false;
                }

                printCapXml = channel.capability;
                // A rejected reply is set back to null, so hasCapability(1) stays false and the
                // next call asks again.
                if (!isAcceptedResponse(printCapXml)) {
                    Logger.debug("failure fetch mXmlCapPrint");
                    printCapXml = null;
                    return -6;
                }
            }


            // device capability
            if (!hasCapability(2)) {
                int openRc = channel.open(ipAddress);
                if (openRc != 0) {
                    return openRc;
                }

                deviceCapRc = channel.requestCapability(2);

                PrinterChannel socket = channel.socket;
                if (socket != null) {
                    socket.close();
                    channel.opened = false;
                }

                // The device capability reply is taken from extendedCapability, not from
                // capability.
                deviceCapXml = channel.extendedCapability;
                if (!isAcceptedResponse(deviceCapXml)) {
                    Logger.debug("failure fetch mXmlCapDevice");
                    deviceCapXml = null;
                    return -6;
                }

                // deviceParsed prevents a second parse; a CLSS_Exception leaves capabilityDevice
                // as it was and the flag false.
                if (deviceCapXml != null && !deviceParsed) {
                    try {
                        capabilityDevice = new CLSSCapabilityResponseDevice(deviceCapXml);
                        deviceParsed = true;
                    } catch (CLSS_Exception exception) {
                        // a parse failure leaves deviceParsed false
                    }
                }

            }


            // print configuration
            if (!hasCapability(8)) {
                int openRc = channel.open(ipAddress);
                if (openRc != 0) {
                    return openRc;
                }

                printConfRc = channel.requestCapability(8);

                PrinterChannel socket = channel.socket;
                if (socket != null) {
                    socket.close();
                    channel.opened = false;
                }

                configPrintXml = channel.configuration;
                if (!isAcceptedResponse(configPrintXml)) {
                    Logger.debug("failure fetch mXmlConfPrint");
                    configPrintXml = null;
                    return -6;
                }
            }


            // device configuration
            if (!hasCapability(16)) {
                int openRc = channel.open(ipAddress);
                if (openRc != 0) {
                    return openRc;
                }

                deviceConfRc = channel.requestCapability(16);

                PrinterChannel socket = channel.socket;
                if (socket != null) {
                    socket.close();
                    channel.opened = false;
                }

                deviceConfXml = channel.deviceConfiguration;
                if (!isAcceptedResponse(deviceConfXml)) {
                    Logger.debug("failure fetch mXmlConfDevice");
                    deviceConfXml = null;
                    return -6;
                }
            }

            // the first failed request decides the result
            if (printCapRc != 0) {
                // E.g. with the print capability already cached its code stays 0; if the device
                // capability request returns 3 and the device configuration request returns 5, rc
                // becomes 3.
                rc = printCapRc;
            } else if (deviceCapRc != 0) {
                rc = deviceCapRc;
            } else if (printConfRc != 0) {
                rc = printConfRc;
            } else if (deviceConfRc != 0) {
                rc = deviceConfRc;
            } else {
                Logger.verbose("all print and device capabilities were fetched.");
            }
        }

        return rc;
    }

    /** Not supported on this class.
     */
    public void unsupported() {
        throw new UnsupportedOperationException("Should not use this method as an instance of this class.");
    }
}
