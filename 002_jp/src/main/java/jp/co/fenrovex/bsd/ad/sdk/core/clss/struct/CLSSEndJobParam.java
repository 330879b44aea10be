/*
 * Handed whole to CLSSMakeCommand.getEndJob; an unset serviceType reads 0 and an unset jobID null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of an EndJob command.
 */
public class CLSSEndJobParam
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
