package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of a SendData command: the size and format of the data that follows it.
 */
public class CLSSSendDataParam
{
    public String jobID;
    public int dataSize;
    public int format;

    public void setJobID(String jobID)
    {
        this.jobID = jobID;
    }

    public void setDataSize(int dataSize)
    {
        this.dataSize = dataSize;
    }

    public void setFormat(int format)
    {
        this.format = format;
    }
}
