/*
 * Wraps a print capability XML: the constructor resets every field, has the native parser fill
 * them from the XML, and turns a negative result, a missing library or any thrown exception into
 * CLSS_Exception. The XML is kept in xml so that hasHostApplication and isPrintableSettings can
 * hand the same document back to the library for later queries, rather than working from the
 * parsed fields.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBorderInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSImageProcessPhotoInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSMediaInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSizeInfo;

import sellania.printer.canon.support.Logger;

/**
 * Print capability response, parsed through the sdk-core library into the fields below. Lists are
 * null when the printer does not report them.
 */
public class CLSSCapabilityResponsePrint
{
    /**
     * Message used whenever a native method of this class cannot be linked.
     */
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * Set before parsing, so the later query methods read exactly the document that was parsed.
     */
    public String xml = null;

    public int[] availableSizeSettings;
    public int[] availableMediaSettings;
    public int[] availableColorSettings;
    public int[] availableBorderSettings;
    public int[] availableDuplexSettings;
    public int[] availableQualitySettings;
    public int[] availableInputBinSettings;
    public boolean availableFitToPaper;

    public CLSSMediaInfo[] mediainfo;
    public CLSSSizeInfo[] sizeinfo;
    public CLSSBorderInfo[] borderInfo;
    public CLSSInputbinInfo[] inputbininfo;
    public CLSSImageProcessPhotoInfo imageProcessPhoto;

    public boolean jpeg;
    public boolean jpegpage;
    public int host_environment;
    public int support_datetime;
    public int nextpage;
    public int device_side_guide;
    public int dvd_print_preparation;
    public boolean media_detection;

    public CLSSCapabilityResponsePrint(String xmlDoc, int source) throws CLSS_Exception
    {
        // Stays -3 only when the native call throws before it returns, and is then reported as the
        // exception's result.
        int ret = -3;
        this.xml = xmlDoc;
        try
        {
            // Puts the fields at their not-set values before the parser writes them.
            init();
            ret = this.WrapperCLSSParseCapabilityResponsePrint(xmlDoc, source);
            if (ret < 0)
            {
                Logger.error("");
                // This exception is thrown inside the try, so the catch (Exception) below catches
                // it, clears the fields and throws a new CLSS_Exception whose message is this
                // one's toString and whose result is still ret; a parse returning -5 ends as
                // result -5.
                throw new CLSS_Exception("WrapperCLSSParseCapabilityResponsePrint failed", ret);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            // UnsatisfiedLinkError is an Error, not an Exception, so only this branch maps a
            // missing library; its result is 0.
            throw new CLSS_Exception(STR_ERROR);
        }
        catch (Exception e)
        {
            init();
            throw new CLSS_Exception(e.toString(), ret);
        }
    }

    private void init()
    {
        this.availableSizeSettings = null;
        this.availableMediaSettings = null;
        this.availableColorSettings = null;
        this.availableBorderSettings = null;
        this.availableDuplexSettings = null;
        this.availableQualitySettings = null;
        this.availableInputBinSettings = null;
        this.availableFitToPaper = false;
        this.mediainfo = null;
        this.sizeinfo = null;
        this.borderInfo = null;
        this.inputbininfo = null;
        this.imageProcessPhoto = null;
        this.jpeg = false;
        this.jpegpage = false;
        // 65535 marks these int values as not set until the parser writes them.
        this.host_environment = 65535;
        this.support_datetime = 65535;
        this.nextpage = 65535;
        this.device_side_guide = 65535;
        this.dvd_print_preparation = 65535;
        this.media_detection = false;
    }

    /**
     * Whether the capability lists the given host application for the service type.
     */
    public boolean hasHostApplication(int serviceType, String application)
    {
        try
        {
            // Any positive value from the library means listed; 0 or a negative value gives false.
            return this.WrapperCLSSCapabilityHasHostApplication(this.xml, serviceType, application) > 0;
        }
        catch (UnsatisfiedLinkError e)
        {
            Logger.error(STR_ERROR);
            return false;
        }
    }

    /**
     * Checks the settings against this capability. 0 means printable; a negative value names the
     * first conflict (see PrintableStatusMapper).
     */
    public int isPrintableSettings(CLSSPrintSettingsInfo settings, int source, String deviceCapability)
    {
        try
        {
            return this.WrapperCLSSIsPrintableSettings(this.xml, settings, source, deviceCapability);
        }
        catch (UnsatisfiedLinkError e)
        {
            Logger.error(STR_ERROR);
            // -1 is negative, so a caller sees a missing library the same way as a setting
            // conflict.
            return -1;
        }
    }

    private native int WrapperCLSSParseCapabilityResponsePrint(String xmlDoc, int source);

    private native int WrapperCLSSCapabilityHasHostApplication(String xmlDoc, int serviceType, String application);

    private native int WrapperCLSSIsPrintableSettings(String xmlDoc, CLSSPrintSettingsInfo settings, int source, String deviceCapability);
}
