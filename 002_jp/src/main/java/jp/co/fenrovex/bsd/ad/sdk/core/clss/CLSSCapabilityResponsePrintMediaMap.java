/*
 * Wraps a print media map XML string and, for a given index, has native code parse one entry into
 * the inherited CLSSPrintMediaMapInfo fields. The constructor only stores the XML, and parsing
 * happens in get.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintMediaMapInfo;

import sellania.printer.canon.support.Logger;

public class CLSSCapabilityResponsePrintMediaMap extends CLSSPrintMediaMapInfo
{
    public String xml = null;

    private String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    public CLSSCapabilityResponsePrintMediaMap( String xml )
    {
        this.xml = xml;
    }

    /**
     * Calls the superclass init, parses entry obj_index, and returns this same object, so earlier
     * indexes do not yield separate objects. A negative result is thrown with its code, and -3 is
     * reported if an exception comes before the parse returns.
     */
    public CLSSPrintMediaMapInfo get(int obj_index) throws CLSS_Exception
    {
        int ret = -3;
        try
        {
            super.init();
            ret = this.WrapperCLSSParseCapabilityResponsePrintMediaMap(this.xml, obj_index);
            if (ret < 0)
            {
                Logger.error("");
                throw new CLSS_Exception("WrapperCLSSParseCapabilityResponsePrintMediaMap failed", ret);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception( str_error );
        }
        catch (Exception e)
        {
            throw new CLSS_Exception(e.toString(), ret);
        }

        return this; // このクラス自体を返す
    }

    public native int WrapperCLSSParseCapabilityResponsePrintMediaMap(String xmlDoc, int obj_index);
}
