package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import sellania.printer.canon.support.Logger;

/**
 * Device configuration response. It is parsed through the sdk-core library only to check that it
 * is valid; no value of it is kept.
 */
public class CLSSConfigurationResponseDevice
{
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    public String xml = null;

    public CLSSConfigurationResponseDevice(String xmlDoc) throws CLSS_Exception
    {
        int ret;
        this.xml = xmlDoc;
        try
        {
            ret = this.WrapperCLSSParseConfigurationResponseDevice(xmlDoc);
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
        catch (Exception e)
        {
            throw new CLSS_Exception(e.toString());
        }
        if (ret < 0)
        {
            Logger.error("");
            throw new CLSS_Exception("invalid device configuration response", ret);
        }
    }

    private native int WrapperCLSSParseConfigurationResponseDevice(String xmlDoc);
}
