/*
 * Holds the job ID, next-page value and preraration value of a page configuration command, each
 * stored by its own plain setter.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Parameters of a SetPageConfiguration command.
 */
public class CLSSSetPageConfigurationParam
{
    public String jobID;
    public int nextPage;
    public int preraration;

    public void setjobID(String jobID)
    {
        this.jobID = jobID;
    }

    public void setNextPage(int nextPage)
    {
        this.nextPage = nextPage;
    }

    public void setPreraration(int preraration)
    {
        this.preraration = preraration;
    }
}
