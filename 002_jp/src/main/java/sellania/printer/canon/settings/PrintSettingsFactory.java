/*
 * Builds a PrintSettingsResolver from PrinterCapabilities. It first copies the search type, an
 * upper-cased MAC address, the timeout and the other shared fields. It then sets sessionId and
 * lastError from the protocol reported for the session name, and parses the four XML responses:
 * print capability, device capability, print configuration and device configuration. A session is
 * returned only when all four parse and the print capability lists no input bin 39; otherwise the
 * result is null, so callers must check for it. An unknown protocol throws instead. The factory
 * has no state and is used through the shared INSTANCE.
 */
package sellania.printer.canon.settings;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponseDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSConfigurationResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.capability.SessionFactory;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;

/**
 * Creates PrintSettingsResolver objects from printer capabilities.
 */
public final class PrintSettingsFactory implements SessionFactory {
    /**
     * The factory keeps no fields, so this one shared instance can serve every createSession call.
     */
    public final static PrintSettingsFactory INSTANCE =
        new PrintSettingsFactory();
    
    @Override
    public final PrintSettingsResolver createSession(PrinterCapabilities capabilities) {
        PrintSettingsResolver session = new PrintSettingsResolver();
        session.searchType = capabilities.searchType;
        
        if (capabilities.macAddress != null) {
            // The MAC address is stored upper-cased using the default locale; a missing address
            // stays null.
            session.macAddress = 
                capabilities.macAddress.toUpperCase(Locale.getDefault());
        } else {
            session.macAddress = null;
        }            
            
        session.timeoutMillis = capabilities.timeoutMillis;
        // Everything below reads name and the XML strings from the session, not from capabilities,
        // so this copy has to run before the protocol lookup and the parsing.
        PrinterSession
            .copyFields(capabilities, session);
        
        int protocol;

        // A failed protocol lookup is logged and treated as protocol 1.
        try {
            protocol = CLSSUtility.getProtocol(session.name);
        } catch (CLSS_Exception e) {
            Logger.error(e.toString());
            protocol = 1;
        }
        
        // Protocol 1 gives sessionId 0 and protocol 2 gives 3. Any other value throws
        // IllegalArgumentException out of createSession instead of returning null.
        switch (protocol) {
            case 1:
                session.sessionId = 0;
                break;
                
            case 2:
                session.sessionId = 3;
                break;
                
            default:
                throw new IllegalArgumentException("unknown protocol");
        }
            
        // The same lookup runs again to choose lastError: protocol 1 gives 0, protocol 2 gives 2,
        // and any other value throws.
        try {
            protocol = CLSSUtility.getProtocol(session.name);
        } catch (CLSS_Exception e) {
            Logger.error(e.toString());
            protocol = 1;
        }
        
        switch (protocol) {
            case 1:
                session.lastError = 0;
                break;
                
            case 2:
                session.lastError = 2;
                break;
                
            default:
                throw new IllegalArgumentException("unknown protocol");
        }

        
        // Each flag turns true only after its response parses, and the final check needs all four,
        // so any parse failure makes createSession return null.
        session.deviceParsed = false;
        session.printParsed = false;
        session.configParsed = false;
        session.configDeviceParsed = false;
        
        if (session.printCapXml != null) {
            try {
                session.capabilityPrint = 
                    new CLSSCapabilityResponsePrint
                        (session.printCapXml, 1);
                
                session.printParsed = true;
            } catch (Exception e) {
                // only a CLSS_Exception is swallowed here
                if (!(e instanceof CLSS_Exception)) {
                    throw (RuntimeException) e;
                }
            }
        }
        
        // A malformed device capability response is swallowed here and leaves deviceParsed false.
        if (session.deviceCapXml != null 
            && session.deviceParsed == false) {
            try {
                session.capabilityDevice = 
                    new CLSSCapabilityResponseDevice(session.deviceCapXml);
                
                session.deviceParsed = true;            
            } catch (CLSS_Exception e) {
            }
        }
        
        // The print configuration is parsed against the print capability XML. When either string
        // is null the parse is skipped and configParsed stays false.
        if (session.configPrintXml != null 
            && session.printCapXml != null 
            && !session.configParsed) {
            try {
                session.configurationPrint =
                    new CLSSConfigurationResponsePrint(
                            session.configPrintXml,
                            session.printCapXml,
                            1
                            );
             
                session.configParsed = true;
            } catch (CLSS_Exception e) { 
            }
        }
        
        if (session.deviceConfXml != null 
            && session.configDeviceParsed == false) {
            try {
                // parsed only to check that the response is valid
                new CLSSConfigurationResponseDevice(session.deviceConfXml);
                session.configDeviceParsed = true;
            } catch (CLSS_Exception e) {
            }
        }

        // capabilityPrint is null when its parse failed, so the scan for input bin 39 is guarded;
        // the first match ends the loop.
        boolean found = false;
        
        if (session.capabilityPrint != null 
                && session.capabilityPrint.availableInputBinSettings != null) {
            for (int i : session.capabilityPrint
                .availableInputBinSettings) {
                 
                if (i == 39) {
                    found = true;
                    break;
                }
            }
        }
        
        // a printer offering input bin 39 is rejected
        if (found) {
            return null;
        }
    
        // By here no listed input bin equals 39. The session is returned only if all four
        // responses parsed.
        if (!session.printParsed
            || !session.configParsed
            || !session.deviceParsed 
            || !session.configDeviceParsed) {
            return null;
        }
        
        return session;
    }
}
