/*
 * Filled through its setters and handed whole to CLSSMakeCommand.getCancelJob; unset fields stay 0
 * and null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of a CancelJob command.
 */
public class CLSSCancelJobParam
{
    public int serviceType;
    public String jobID;

    public void setServiceType(int serviceType)
    {
        this.serviceType = serviceType;
    }

    public void setJobID(String jobID)
    {
        this.jobID = jobID;
    }
}
