/*
 * Carries serviceType, jobID and the settings to CLSSMakeCommand.getSetConfiguration;
 * setPrintSettings stores the same object, so later changes to it show in this param.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of a SetConfiguration command carrying the print settings.
 */
public class CLSSSetConfigurationParam
{
    public int serviceType;
    public String jobID;
    public CLSSPrintSettingsInfo printSettings;

    public void setServiceType(int serviceType)
    {
        this.serviceType = serviceType;
    }

    public void setJobID(String jobID)
    {
        this.jobID = jobID;
    }

    public void setPrintSettings(CLSSPrintSettingsInfo printSettings)
    {
        this.printSettings = printSettings;
    }
}
