/*
 * Reads single OID values over SNMP through native methods, with one public getter per OID. Each
 * getter wraps its OID in an SnmpOidRequest and calls communicate. communicate builds the packet,
 * creates the communication instance from the endpoint's addresses, runs discovery, sends, and
 * then checks the reply, in that order. Reply details come back through static fields that
 * communicate resets before the native reads that report through them. Any step that does not
 * succeed returns the value chosen by failed.
 */
package jp.co.fenrovex.bsd.ad.SnmpCommLib.SnmpCommunication;

public class SnmpCommunicator
{
    /**
     * Reset value for the output fields, and also the error status that means no error.
     */
    private static final int    INITIAL_VALUE = 0;

    private static final int    DISCOVERY_LIMIT = 2;

    // Error code
    private static final int    NIC_INDEX_UNDEFINED = -1;
    /**
     * Returned by toIntResult for anything but an Integer, including the null that failed gives.
     */
    private static final int    INT_RESULT_FAILED = -1;

    private String	mSendIp;
    private String	mHostIp;

    /**
     * Each getter below sends command 160 for one OID with syntax 5 and no value, so addOid gets
     * length 0. A String getter returns null and an int getter returns -1 if any step fails.
     */
    public String getSerialNumber()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.2.1.8.1.3.1.1", 5, (String)null));
    }

    public String getDeviceId()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1", 5, (String)null));
    }

    public String getWepPid1Password()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.102.0", 5, (String)null));
    }

    public String getWepPid2Password()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.103.0", 5, (String)null));
    }

    public String getWepPid3Password()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.104.0", 5, (String)null));
    }

    public String getWepPid4Password()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.105.0", 5, (String)null));
    }

    public String getWpaPassword()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.110.0", 5, (String)null));
    }

    public String getWpa3Password()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.111.0", 5, (String)null));
    }

    public String getSsid()
    {
        return (String)communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.3.0", 5, (String)null));
    }

    public int getAuthentication()
    {
        return toIntResult(communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.6.0", 5, (String)null)));
    }

    public int getWepPid()
    {
        return toIntResult(communicate(160, new SnmpOidRequest(
                "1.3.6.1.4.1.1602.1.3.2.100.10.101.0", 5, (String)null)));
    }

    private static int toIntResult(Object value)
    {
        return (value instanceof Integer) ? ((Integer)value).intValue() : INT_RESULT_FAILED;
    }

    /**
     * Failure value per command: 163 gets Boolean.FALSE, so its callers always receive a Boolean,
     * and every other command gets null.
     */
    private Object failed(int command)
    {
        Object result;
        if (command == 163)
        {
            result = Boolean.FALSE;
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * Returns a Boolean for command 163, an Integer or String for command 160, and the failed
     * value for any other command. Every int-returning native step counts as success only when it
     * returns 0, and anything else stops the request at once.
     */
    private Object communicate(int cmd, SnmpOidRequest oidData)
    {
        Object result;
        int workValue;
        // The packet is fully set up before getNicIndex and createCommInstance run; the outcome of
        // createPacket itself is not checked.
        createPacket(3);
        if (setMsgId(1) != 0)
            return failed(cmd);

        if (enableReportableFlag(true) != 0)
            return failed(cmd);

        if (setCommand(cmd) != 0)
            return failed(cmd);

        workValue = addOid(oidData.oid, oidData.syntax, oidData.value, oidData.value != null ? oidData.value.length() : 0);
        if (workValue != 0)
        {
            return failed(cmd);
        }
        // An index of -1 stops the request before any communication instance is created.
        int index = getNicIndex();

        if (index == NIC_INDEX_UNDEFINED)
        {
            return failed(cmd);
        }
        if (!createCommInstance(mSendIp, mHostIp, index))
        {
            return failed(cmd);
        }
        // At most two discovery attempts, stopping at the first 0. Example: results 5 then 0
        // continue to comm, while two non-zero results end in failed.
        for (int retryCount = 0; retryCount < DISCOVERY_LIMIT; ++retryCount)
        {
            workValue = discoveryV3();
            if (workValue == 0)
            {
                break;
            }
        }
        if (workValue != 0)
        {
            return failed(cmd);
        }

        if (comm() != 0)
        {
            return failed(cmd);
        }

        // Reset first so that a 1 left by an earlier call, on any instance, cannot pass the check
        // against the id set by setMsgId(1).
        setOutMsgId(INITIAL_VALUE);
        if (getMsgId() != 0)
        {
            return failed(cmd);
        }

        if (mOutMsgId != 1)
        {
            return failed(cmd);
        }

        setOutErrorStatus(INITIAL_VALUE);
        if (getErrorStatus() != 0)
        {
            return failed(cmd);
        }

        if (mOutErrorStatus != INITIAL_VALUE)
        {
            // The error index is read, but a non-zero status fails whether or not that read
            // succeeds.
            setOutErrorIndex(INITIAL_VALUE);
            if (getErrorIndex() != 0)
            {
                return failed(cmd);
            }

            return failed(cmd);
        }

        // Exactly one OID must come back; zero or several fail.
        workValue = getOidCount();
        if (workValue != 1)
        {
            return failed(cmd);
        }

        workValue = getOid(0);
        if (workValue != 0)
        {
            return failed(cmd);
        }

        workValue = getOidSyntax();
        // For command 163 only the syntax is checked: 128 or 129 fail, and any other syntax gives
        // TRUE.
        if (cmd == 163)
        {
            if (workValue == 128)
            {
                return failed(cmd);
            }

            if (workValue == 129)
            {
               return failed(cmd);
            }

            result = Boolean.TRUE;
        }
        else if (cmd == 160)
        {
            // Syntax 2 is converted by octetsToInt into mOutIntValue and boxed as an Integer; any
            // other syntax returns the String from getOidValue.
            if (workValue == 2)
            {
                setOutIntValue(INITIAL_VALUE);
                workValue = octetsToInt();
                if (workValue != 0)
                {
                    return failed(cmd);
                }
                result = Integer.valueOf(mOutIntValue);
            }
            else
            {
                result = getOidValue();
            }
        }
        else
        {
            result = failed(cmd);
        }

        return result;
    }


    /**
     * Static, so these outputs are shared by every SnmpCommunicator instance.
     */
    private static int	mOutMsgId;


    private static int	mOutErrorIndex;

    private static int	mOutErrorStatus;

    private static int	mOutIntValue;

    private static void setOutErrorIndex(int outErrorIndex)
    {
        mOutErrorIndex = outErrorIndex;
    }

    private static void setOutErrorStatus( int outErrorStatus)
    {
        mOutErrorStatus = outErrorStatus;
    }

    private static void setOutIntValue(int outIntValue)
    {
        mOutIntValue = outIntValue;
    }

    private static void setOutMsgId(int outMsgId)
    {
        mOutMsgId = outMsgId;
    }


    /**
     * Copies both address strings out of the endpoint; a null endpoint throws
     * NullPointerException.
     */
    public SnmpCommunicator( SnmpEndpoint endpoint )
    {
        mSendIp = endpoint.sendIp;
        mHostIp = endpoint.hostIp;
    }


    //================================
    // native method definition
    //================================
    // create SNMP Packet
    private native void createPacket(int version);
    // create SNMPCommunication class instance
    private native boolean createCommInstance(String sendIP, String hostIP, int nicIndex);
    // get NIC index
    private native int getNicIndex();

    private native int setMsgId(int msgId);
    private native int getMsgId();
    private native int enableReportableFlag(boolean reportable);
    private native int setCommand(int command);
    private native int addOid(String oid, int syntax, String value, int length);

    private native int discoveryV3();

    private native int comm();

    private native int getErrorStatus();
    private native int getErrorIndex();

    private native int getOidCount();
    private native int getOid(int index);
    private native String getOidStr();
    private native int getOidSyntax();
    private native String getOidValue();

    private native int octetsToInt();
}
