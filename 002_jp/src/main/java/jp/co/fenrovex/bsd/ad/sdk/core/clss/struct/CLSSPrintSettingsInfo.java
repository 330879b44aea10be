/*
 * Holds one full set of print settings, which is passed to CLSSMakeCommand through
 * CLSSSetConfigurationParam, to CLSSCapabilityResponsePrint.isPrintableSettings and to
 * CLSSUtility.getTray. The constructor calls init, so a new instance starts with all 32 fields at
 * their not-set values. set overwrites all 32 at once, so a caller who wants only some settings
 * must pass 65535 or 4294967295 for the rest, or assign single public fields after init.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import sellania.printer.canon.annotation.RuntimeFieldMarker;

/**
 * The print settings of a SetConfiguration command or a configuration response, in the order the
 * CLSS library reads them. 65535 (4294967295 for the long fields) means not set.
 */
public class CLSSPrintSettingsInfo
{
    @RuntimeFieldMarker
    public int papersize;
    @RuntimeFieldMarker
    public int mediatype;
    @RuntimeFieldMarker
    public int borderlessprint;
    @RuntimeFieldMarker
    public int colormode;
    @RuntimeFieldMarker
    public int duplexprint;
    @RuntimeFieldMarker
    public int quality;
    @RuntimeFieldMarker
    public int inputbin;
    @RuntimeFieldMarker
    public int papergap;
    @RuntimeFieldMarker
    public int loadmediatype;
    @RuntimeFieldMarker
    public int multitraytype;
    @RuntimeFieldMarker
    public int multitraypos;
    @RuntimeFieldMarker
    public int reserved1;
    @RuntimeFieldMarker
    public int reserved2;
    @RuntimeFieldMarker
    public int reserved3;
    @RuntimeFieldMarker
    public int sizeoption;
    @RuntimeFieldMarker
    public int coloroption;
    @RuntimeFieldMarker
    public int reserved4;
    @RuntimeFieldMarker
    public int reserved5;
    /**
     * The long fields hold 4294967295, which is 2^32 - 1 and above Integer.MAX_VALUE, so they
     * cannot be int.
     */
    @RuntimeFieldMarker
    public long reserved6;
    @RuntimeFieldMarker
    public long reserved7;
    @RuntimeFieldMarker
    public int reserved8;
    @RuntimeFieldMarker
    public int reserved9;
    @RuntimeFieldMarker
    public int reserved10;
    @RuntimeFieldMarker
    public int reserved11;
    @RuntimeFieldMarker
    public int reserved12;
    @RuntimeFieldMarker
    public int reserved13;
    /**
     * extraflags and extramask are long for the same reason as reserved6 and reserved7.
     */
    @RuntimeFieldMarker
    public long extraflags;
    @RuntimeFieldMarker
    public long extramask;
    @RuntimeFieldMarker
    public int imagecorrection;
    @RuntimeFieldMarker
    public int sharpness;
    @RuntimeFieldMarker
    public int fittopaper;
    @RuntimeFieldMarker
    public int bordermode;

    /**
     * Without this call every int would start at 0 and every long at 0L rather than at the not-set
     * marker.
     */
    public CLSSPrintSettingsInfo()
    {
        init();
    }

    /**
     * Can be called again to clear a reused instance back to all not-set before new values go in.
     */
    public void init()
    {
        // 65535 is the not-set value of every int field, so papersize, for example, stays 65535
        // until it is set or a parser writes it.
        this.papersize = 65535;
        this.mediatype = 65535;
        this.borderlessprint = 65535;
        this.colormode = 65535;
        this.duplexprint = 65535;
        this.quality = 65535;
        this.inputbin = 65535;
        this.papergap = 65535;
        this.loadmediatype = 65535;
        this.multitraytype = 65535;
        this.multitraypos = 65535;
        this.reserved1 = 65535;
        this.reserved2 = 65535;
        this.reserved3 = 65535;
        this.sizeoption = 65535;
        this.coloroption = 65535;
        this.reserved4 = 65535;
        this.reserved5 = 65535;
        // The long fields use 4294967295 instead, the 32-bit all-ones value.
        this.reserved6 = 4294967295L;
        this.reserved7 = 4294967295L;
        this.reserved8 = 65535;
        this.reserved9 = 65535;
        this.reserved10 = 65535;
        this.reserved11 = 65535;
        this.reserved12 = 65535;
        this.reserved13 = 65535;
        this.extraflags = 4294967295L;
        this.extramask = 4294967295L;
        this.imagecorrection = 65535;
        this.sharpness = 65535;
        this.fittopaper = 65535;
        this.bordermode = 65535;
    }

    /**
     * Arguments follow the field order exactly and each one is stored unchecked; swapping two
     * arguments of the same type still compiles but sets the wrong fields, for example passing
     * quality where colormode belongs.
     */
    public void set(int papersize, int mediatype, int borderlessprint, int colormode, int duplexprint, int quality, int inputbin, int papergap, int loadmediatype, int multitraytype, int multitraypos, int reserved1, int reserved2, int reserved3, int sizeoption, int coloroption, int reserved4, int reserved5, long reserved6, long reserved7, int reserved8, int reserved9, int reserved10, int reserved11, int reserved12, int reserved13, long extraflags, long extramask, int imagecorrection, int sharpness, int fittopaper, int bordermode)
    {
        this.papersize = papersize;
        this.mediatype = mediatype;
        this.borderlessprint = borderlessprint;
        this.colormode = colormode;
        this.duplexprint = duplexprint;
        this.quality = quality;
        this.inputbin = inputbin;
        this.papergap = papergap;
        this.loadmediatype = loadmediatype;
        this.multitraytype = multitraytype;
        this.multitraypos = multitraypos;
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
        this.reserved3 = reserved3;
        this.sizeoption = sizeoption;
        this.coloroption = coloroption;
        this.reserved4 = reserved4;
        this.reserved5 = reserved5;
        this.reserved6 = reserved6;
        this.reserved7 = reserved7;
        this.reserved8 = reserved8;
        this.reserved9 = reserved9;
        this.reserved10 = reserved10;
        this.reserved11 = reserved11;
        this.reserved12 = reserved12;
        this.reserved13 = reserved13;
        this.extraflags = extraflags;
        this.extramask = extramask;
        this.imagecorrection = imagecorrection;
        this.sharpness = sharpness;
        this.fittopaper = fittopaper;
        this.bordermode = bordermode;
    }
}
