package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;

import sellania.printer.canon.annotation.RuntimeFieldMarker;

/**
 * Status response of the print service, parsed through the sdk-core library. result is the
 * parser's return value (0 when the response was parsed). With a job UUID, the job id is taken
 * from the job entry of that UUID.
 */
public class CLSSStatusResponsePrint
{
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    public String xml = null;
    @RuntimeFieldMarker
    public int result;
    @RuntimeFieldMarker
    public int status;
    @RuntimeFieldMarker
    public int statusDetail;
    @RuntimeFieldMarker
    public String support_codeID;
    @RuntimeFieldMarker
    public String jobID;
    @RuntimeFieldMarker
    public int complete_impression;

    public CLSSStatusResponsePrint(String xmlDoc, int source) throws CLSS_Exception
    {
        this(xmlDoc, null, source);
    }

    public CLSSStatusResponsePrint(String xmlDoc, String jobUuid, int source) throws CLSS_Exception
    {
        init();
        this.xml = xmlDoc;
        try
        {
            this.result = this.WrapperCLSSParseStatusResponsePrint(xmlDoc, jobUuid, source);
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
        catch (Exception e)
        {
            init();
            throw new CLSS_Exception(e.toString());
        }
        if (this.result < 0)
        {
            int ret = this.result;
            init();
            throw new CLSS_Exception("failed to parse the status response", ret);
        }
    }

    private void init()
    {
        this.result = -1;
        this.status = 65535;
        this.statusDetail = 65535;
        this.support_codeID = null;
        this.jobID = null;
        this.complete_impression = 0;
    }

    /**
     * The ink entries of the stored response, or null when it has none or cannot be read.
     */
    public CLSSInkInfo[] CLSSInkInfoFactry()
    {
        try
        {
            int count = this.WrapperCLSSGetInkCount(this.xml);
            if (count <= 0)
            {
                return null;
            }
            CLSSInkInfo[] inks = new CLSSInkInfo[count];
            for (int i = 0; i < count; i++)
            {
                inks[i] = new CLSSInkInfo();
                if (this.WrapperCLSSParseInkInfo(this.xml, i, inks[i]) < 0)
                {
                    return null;
                }
            }
            return inks;
        }
        catch (UnsatisfiedLinkError e)
        {
            return null;
        }
    }

    /**
     * The battery entry of the stored response, or null when it has none.
     */
    public CLSSBatteryInfo CLSSBatteryInfoFactory()
    {
        try
        {
            CLSSBatteryInfo battery = new CLSSBatteryInfo();
            if (this.WrapperCLSSParseBatteryInfo(this.xml, battery) <= 0)
            {
                return null;
            }
            return battery;
        }
        catch (UnsatisfiedLinkError e)
        {
            return null;
        }
    }

    private native int WrapperCLSSParseStatusResponsePrint(String xmlDoc, String jobUuid, int source);

    private native int WrapperCLSSGetInkCount(String xmlDoc);

    private native int WrapperCLSSParseInkInfo(String xmlDoc, int index, CLSSInkInfo info);

    private native int WrapperCLSSParseBatteryInfo(String xmlDoc, CLSSBatteryInfo info);
}
