package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import sellania.printer.canon.annotation.RuntimeFieldMarker;

/**
 * Values of a device capability response: the printer's PDR id and whether its input bin
 * information can be set.
 */
public class CLSSCapabilityDeviceInfo
{
    @RuntimeFieldMarker
    public String pdrID;
    @RuntimeFieldMarker
    public boolean flg_bininfo_settable;

    public void init()
    {
        this.pdrID = null;
        this.flg_bininfo_settable = false;
    }
}
