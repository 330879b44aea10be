/*
 * Parses a print configuration response XML with a query string and source number through native
 * code into the inherited CLSSPrintSettingsInfo fields, keeping the XML in xml.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;

import sellania.printer.canon.support.Logger;

public class CLSSConfigurationResponsePrint extends CLSSPrintSettingsInfo
{
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    // Configuration Response XMLデータ
    public String xml = null;

    // コンストラクタ
    public CLSSConfigurationResponsePrint()
    {
    }

    public CLSSConfigurationResponsePrint(String xmlDoc, String query, int source ) throws CLSS_Exception
    {
        int result;
        this.xml = xmlDoc;
        try
        {
            result = this.WrapperCLSSParseConfigurationResponsePrint(xmlDoc, query, source);
            // A negative result is only logged; unlike the capability parsers, no exception is
            // thrown and the object is still constructed.
            if (result < 0)
            {
                Logger.error("");
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception( STR_ERROR );
        }
        catch (Exception e)
        {
            // Any other exception runs the superclass init and is rethrown as a CLSS_Exception
            // carrying only its text, with no result code.
            super.init();
            throw new CLSS_Exception(e.toString() );
        }
    }

    private native int WrapperCLSSParseConfigurationResponsePrint(String xmlDoc, String query, int source );
}
