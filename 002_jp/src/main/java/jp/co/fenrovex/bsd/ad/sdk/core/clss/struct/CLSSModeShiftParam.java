package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of a ModeShift command ("1" switches the printer to IJ mode).
 */
public class CLSSModeShiftParam
{
    public int serviceType;
    public String jobID;
    public String ijMode;

    public void setServiceType(int serviceType)
    {
        this.serviceType = serviceType;
    }

    public void setJobID(String jobID)
    {
        this.jobID = jobID;
    }

    public void setIjMode(String ijMode)
    {
        this.ijMode = ijMode;
    }
}
