/*
 * Parses a device capability XML string through native code into the inherited
 * CLSSCapabilityDeviceInfo fields, and answers service checks against the same stored XML. The XML
 * constructor keeps the string in xml before parsing, so hasService later reuses it. The
 * no-argument constructor leaves xml null. Native link failures and other exceptions reach callers
 * as CLSS_Exception.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCapabilityDeviceInfo;

import sellania.printer.canon.support.Logger;

public class CLSSCapabilityResponseDevice extends CLSSCapabilityDeviceInfo
{
    // Device Capability Response XMLデータ
    public String xml = null;

    // load library error message
    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    public CLSSCapabilityResponseDevice()
    {
        super.init();
    }

    // コンストラクタ
    public CLSSCapabilityResponseDevice(String clssCapavilititesResponse) throws CLSS_Exception
    {
        // Starts at -3, so an exception thrown before the native parse returns is reported with
        // that code.
        int ret = -3;
        try
        {
            this.xml = clssCapavilititesResponse;
            super.init();
            ret = this.WrapperCLSSParseCapabilityResponseDevice(clssCapavilititesResponse);
            // A negative parse result is logged and reported as a CLSS_Exception with the result
            // code.
            if (ret < 0)
            {
                Logger.error("");
                throw new CLSS_Exception("parse capability response error", ret);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(str_error);
        }
        catch (Exception e)
        {
            super.init();
            throw new CLSS_Exception(e.toString(), ret);
        }
    }

    public native int WrapperCLSSParseCapabilityResponseDevice(String xmlDoc);

    /**
     * Passes the stored xml and the service type to native code and returns its result unchanged;
     * only a missing native link becomes a CLSS_Exception.
     */
    public int hasService(int type) throws CLSS_Exception
    {
        int ret = 0;
        try
        {
            // Service存在有無チェック
            ret = this.WrapperCLSSParseCapabilityResponseDeviceHasService(this.xml, type);
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception( str_error );
        }
        return ret;
    }
    public native int WrapperCLSSParseCapabilityResponseDeviceHasService(String xmlDoc, int type);
}
