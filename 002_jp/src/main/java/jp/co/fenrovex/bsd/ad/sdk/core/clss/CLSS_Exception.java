package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * Thrown when a CLSS command cannot be made or a CLSS response cannot be parsed. The result code
 * is the native parser's value, or 0 when there was none.
 */
public class CLSS_Exception extends Exception
{
    private final int result;

    public CLSS_Exception()
    {
        this(null, 0);
    }

    public CLSS_Exception(String message)
    {
        this(message, 0);
    }

    public CLSS_Exception(String message, int result)
    {
        super(message);
        this.result = result;
    }

    public int getResult()
    {
        return result;
    }
}
