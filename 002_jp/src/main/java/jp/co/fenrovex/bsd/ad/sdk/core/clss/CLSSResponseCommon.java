/*
 * Fills the inherited CLSSResponseInfo fields from the native parser, resetting them to 65535 and
 * null before the parse and again on any failure.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSResponseInfo;

/**
 * Parses the common header of any CLSS response XML (operation, service type, response, detail,
 * job id) through the sdk-core library.
 */
public class CLSSResponseCommon extends CLSSResponseInfo
{
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    public CLSSResponseCommon(String xmlDoc) throws CLSS_Exception
    {
        int ret;
        try
        {
            super.init();
            ret = this.WrapperCLSSParseResponseCommon(xmlDoc);
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
        catch (Exception e)
        {
            // A runtime exception from the parser gives result 0.
            super.init();
            throw new CLSS_Exception(e.toString());
        }
        // Checked outside the try, so this CLSS_Exception is not wrapped again and keeps the
        // parser's negative code.
        if (ret < 0)
        {
            super.init();
            throw new CLSS_Exception("failed to parse the response", ret);
        }
    }

    private native int WrapperCLSSParseResponseCommon(String xmlDoc);
}
