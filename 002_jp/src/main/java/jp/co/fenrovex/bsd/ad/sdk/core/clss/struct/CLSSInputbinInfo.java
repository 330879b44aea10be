package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One input bin of a print capability. The custom paper limits are {minimum, maximum} pairs.
 */
public class CLSSInputbinInfo
{
    public int inputbinid = 65535;
    public long[] papersize_custom_width = null;
    public long[] papersize_custom_height = null;

    public long[] getPapersize_custom_width()
    {
        return papersize_custom_width;
    }

    public long[] getPapersize_custom_height()
    {
        return papersize_custom_height;
    }
}
