package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One paper size of a print capability with its printable widths and lengths per layout; 0 means
 * the layout is not available for this size.
 */
public class CLSSSizeInfo
{
    public int papersizeID = 65535;
    public int borderprintWidth;
    public int borderprintLength;
    public int borderlessprintWidth;
    public int borderlessprintLength;
    public int duplexprintWidth;
    public int duplexprintLength;
}
