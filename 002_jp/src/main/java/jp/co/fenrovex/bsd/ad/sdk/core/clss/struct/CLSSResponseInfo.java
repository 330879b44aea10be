package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import sellania.printer.canon.annotation.RuntimeFieldMarker;

/**
 * Common part of every CLSS response: the operation and service it answers, its result and the
 * job it belongs to. Numeric fields read 65535 until a parse sets them.
 */
public class CLSSResponseInfo
{
    @RuntimeFieldMarker
    public int operationID;
    @RuntimeFieldMarker
    public int serviceType;
    @RuntimeFieldMarker
    public int response;
    @RuntimeFieldMarker
    public int responseDetail;
    @RuntimeFieldMarker
    public String jobID;

    public CLSSResponseInfo()
    {
        init();
    }

    protected void init()
    {
        this.operationID = 65535;
        this.serviceType = 65535;
        this.response = 65535;
        this.responseDetail = 65535;
        this.jobID = null;
    }
}
