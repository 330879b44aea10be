/*
 * Carries an OID, syntax number and optional value that communicate passes to addOid.
 */
package jp.co.fenrovex.bsd.ad.SnmpCommLib.SnmpCommunication;

public class SnmpOidRequest
{
    public String		oid;
    public int		    syntax;
    public String		value;

    public SnmpOidRequest(String strOid, int type, String value)
    {
        oid = strOid;
        syntax = type;
        this.value = value;
    }
}
