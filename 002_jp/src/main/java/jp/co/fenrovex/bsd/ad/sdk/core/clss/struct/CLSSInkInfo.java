package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One ink tank of a status response. order is -1 for an unused entry.
 */
public class CLSSInkInfo
{
    public String model = "";
    public String color = "";
    public int inkstatus = 65535;
    public int level = 65535;
    public int order = -1;
}
