/*
 * Each public getter builds one command document by calling its native WrapperCLSSMakeCommand
 * method and passing the result through check, so callers get either a non-null XML string or a
 * CLSS_Exception. A missing library surfaces as UnsatisfiedLinkError, which each getter maps to a
 * CLSS_Exception with STR_ERROR and result 0. The class holds no state; the param objects, and for
 * two configuration commands a capability XML, carry everything the library is given.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetPageConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;

/**
 * Builds CLSS command XML documents through the sdk-core library. A command that cannot be made
 * (null from the library, or the library missing) throws CLSS_Exception.
 */
public class CLSSMakeCommand
{
    /**
     * Message used whenever a native method of this class cannot be linked.
     */
    private static final String STR_ERROR = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * There are no fields to set up; any instance can build any of the commands.
     */
    public CLSSMakeCommand()
    {
    }

    /**
     * The single place where a null from the library becomes an error; the CLSS_Exception carries
     * result 0 because the library gives no code here.
     */
    private static String check(String command) throws CLSS_Exception
    {
        if (command == null)
        {
            throw new CLSS_Exception("failed to make the command");
        }
        return command;
    }

    /**
     * Only the service type is passed; no job id is involved.
     */
    public String getGetCapability(int serviceType) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandGetCapability(serviceType));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * Same shape as getGetCapability, but it calls WrapperCLSSMakeCommandGetConfiguration.
     */
    public String getGetConfigration(int serviceType) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandGetConfiguration(serviceType));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * The param object goes to the library whole, so its fields must be set before the call.
     */
    public String getGetStatus(CLSSGetStatusParam param) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandGetStatus(param));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * Works like getGetStatus; param names the service and the job to cancel.
     */
    public String getCancelJob(CLSSCancelJobParam param) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandCancelJob(param));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * Same pattern again, with the start-job param type.
     */
    public String getStartJob(CLSSStartJobParam param) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandStartJob(param));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * Same pattern, with the end-job param type.
     */
    public String getEndJob(CLSSEndJobParam param) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandEndJob(param));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * All three fields of CLSSModeShiftParam go to the library, including ijMode, which is a
     * string rather than a number.
     */
    public String getModeShift(CLSSModeShiftParam param) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandModeShift(param));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * Unlike most params, this one has no service type; only the job id, data size and format are
     * passed.
     */
    public String getSendData(CLSSSendDataParam param) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandSendData(param));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * source and capabilityXml go to the library together with the settings, as they also do in
     * CLSSCapabilityResponsePrint.isPrintableSettings.
     */
    public String getSetConfiguration(CLSSSetConfigurationParam param, int source, String capabilityXml) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandSetConfiguration(param, source, capabilityXml));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * Takes the capability XML as well, but no source and no service type.
     */
    public String getSetJobConfiguration(CLSSSetJobConfigurationParam param, String capabilityXml) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandSetJobConfiguration(param, capabilityXml));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    public String getSetPageConfiguration(CLSSSetPageConfigurationParam param) throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandSetPageConfiguration(param));
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * Takes no parameters, so like getResumeError it can fail only through a null result or a
     * missing library.
     */
    public String getPowerOff() throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandPowerOff());
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    public String getResumeError() throws CLSS_Exception
    {
        try
        {
            return check(this.WrapperCLSSMakeCommandResumeError());
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new CLSS_Exception(STR_ERROR);
        }
    }

    /**
     * Each returns the command XML or null, and throws UnsatisfiedLinkError at call time when no
     * matching native code is loaded.
     */
    private native String WrapperCLSSMakeCommandGetCapability(int serviceType);
    private native String WrapperCLSSMakeCommandGetConfiguration(int serviceType);
    private native String WrapperCLSSMakeCommandGetStatus(CLSSGetStatusParam param);
    private native String WrapperCLSSMakeCommandCancelJob(CLSSCancelJobParam param);
    private native String WrapperCLSSMakeCommandStartJob(CLSSStartJobParam param);
    private native String WrapperCLSSMakeCommandEndJob(CLSSEndJobParam param);
    private native String WrapperCLSSMakeCommandModeShift(CLSSModeShiftParam param);
    private native String WrapperCLSSMakeCommandSendData(CLSSSendDataParam param);
    private native String WrapperCLSSMakeCommandSetConfiguration(CLSSSetConfigurationParam param, int source, String capabilityXml);
    private native String WrapperCLSSMakeCommandSetJobConfiguration(CLSSSetJobConfigurationParam param, String capabilityXml);
    private native String WrapperCLSSMakeCommandSetPageConfiguration(CLSSSetPageConfigurationParam param);
    private native String WrapperCLSSMakeCommandPowerOff();
    private native String WrapperCLSSMakeCommandResumeError();
}
