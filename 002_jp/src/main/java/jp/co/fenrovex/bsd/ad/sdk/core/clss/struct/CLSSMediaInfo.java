package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * One media type of a print capability: its id and the colour and duplex modes and the
 * layouts it allows.
 */
public class CLSSMediaInfo
{
    public int papertypeID = 65535;
    public int[] colormodeID = null;
    public int[] duplexID = null;
    public boolean borderprintAvailable;
    public boolean borderlessprintAvailable;
}
