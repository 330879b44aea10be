package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;

import sellania.printer.canon.support.Logger;

/**
 * Helpers of the sdk-core library: the protocol a printer speaks, read from its IEEE 1284 device
 * ID (1 or 2), and the tray that print settings feed from.
 */
public class CLSSUtility
{
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    private CLSSUtility()
    {
    }

    public static int getProtocol(String deviceId) throws CLSS_Exception
    {
        int ret;
        try
        {
            ret = WrapperCLSSGetProtocol(deviceId);
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
        if (ret < 0)
        {
            throw new CLSS_Exception("failed to get the protocol", ret);
        }
        return ret;
    }

    /**
     * The tray number for the settings, or 65535 when they name none.
     */
    public static int getTray(CLSSPrintSettingsInfo settings)
    {
        try
        {
            return WrapperCLSSGetTray(settings);
        }
        catch (UnsatisfiedLinkError e)
        {
            Logger.error(STR_ERROR);
            return 65535;
        }
    }

    private static native int WrapperCLSSGetProtocol(String deviceId);

    private static native int WrapperCLSSGetTray(CLSSPrintSettingsInfo settings);
}
