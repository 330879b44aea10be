package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One borderless extension setting of a print capability; 65535 means not supported.
 */
public class CLSSBorderInfo
{
    public int extension = 65535;
}
