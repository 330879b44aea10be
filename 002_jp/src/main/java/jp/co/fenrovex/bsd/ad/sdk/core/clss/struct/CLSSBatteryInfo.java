package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Battery part of a status response: the charge level and its status codes.
 */
public class CLSSBatteryInfo
{
    public int level = 65535;
    public int[] status = null;
}
