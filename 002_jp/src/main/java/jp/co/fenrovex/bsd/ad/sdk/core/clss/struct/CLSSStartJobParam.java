/*
 * Carries the values of a StartJob command as public fields with one plain setter each.
 * BjnpPrintJob.startJob fills one, passes it to CLSSMakeCommand.getStartJob, and sends the
 * resulting text as bytes.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of a StartJob command.
 */
public class CLSSStartJobParam
{
    public int serviceType;
    /**
     * startJob zero-pads the ID to eight digits, e.g. 2 gives "00000002".
     */
    public String jobID;
    public String bidi;
    public int applicationID;
    public int hostEnvID;
    /**
     * startJob stores binInfo & 0x2 here, so the value is 0 or 2, not 0 or 1.
     */
    public int forcepmdetection;
    /**
     * Set from binInfo & 0x1, so 0 or 1.
     */
    public int keyMisdetection;
    public String uuid;

    public void setServiceType(int serviceType)
    {
        this.serviceType = serviceType;
    }

    public void setJobID(String jobID)
    {
        this.jobID = jobID;
    }

    public void setBidi(String bidi)
    {
        this.bidi = bidi;
    }

    public void setApplicationID(int applicationID)
    {
        this.applicationID = applicationID;
    }

    public void setHostEnvID(int hostEnvID)
    {
        this.hostEnvID = hostEnvID;
    }

    public void setForcepmdetection(int forcepmdetection)
    {
        this.forcepmdetection = forcepmdetection;
    }

    public void setKeyMisdetection(int keyMisdetection)
    {
        this.keyMisdetection = keyMisdetection;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }
}
