package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One entry of a print media map response. The entry has no values that this SDK reads; init
 * only marks it as not yet parsed.
 */
public class CLSSPrintMediaMapInfo
{
    public void init()
    {
    }
}
