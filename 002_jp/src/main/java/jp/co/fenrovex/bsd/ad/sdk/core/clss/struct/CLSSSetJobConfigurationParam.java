/*
 * Passed to CLSSMakeCommand.getSetJobConfiguration along with the capability XML; each setter only
 * assigns, so unset strings stay null and unset ints stay 0.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of a SetJobConfiguration command.
 */
public class CLSSSetJobConfigurationParam
{
    public String jobID;
    public String dateTime;
    public int deviceSideGuide;
    public int mediaDetec;

    public void setjobID(String jobID)
    {
        this.jobID = jobID;
    }

    public void setDateTime(String dateTime)
    {
        this.dateTime = dateTime;
    }

    public void setDeviceSideGuide(int deviceSideGuide)
    {
        this.deviceSideGuide = deviceSideGuide;
    }

    public void setMediaDetec(int mediaDetec)
    {
        this.mediaDetec = mediaDetec;
    }
}
