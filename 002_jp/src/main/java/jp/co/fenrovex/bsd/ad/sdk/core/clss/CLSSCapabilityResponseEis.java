/*
 * Holds four service flags read from a capability response XML by one native call per flag, with
 * types 1 to 4 taken in field order. The no-argument constructor clears all four flags. The XML
 * constructor sets each flag from its native call and does not catch a native link error.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import sellania.printer.canon.annotation.RuntimeFieldMarker;

public class CLSSCapabilityResponseEis
{
    @RuntimeFieldMarker
    public boolean ikkyu = false;
    @RuntimeFieldMarker
    public boolean iip = false;
    @RuntimeFieldMarker
    public boolean replenishment = false;
    @RuntimeFieldMarker
    public boolean ikkyuSky = false;

    private static final String PREF_CLSSCEIS_IKKYU_SKY =	"_clssceis_ikkyu_sky";
    private static final String PREF_CLSSEIS_IKKYU =		"_clsseis_ikkyu";
    private static final String PREF_CLSSEIS_IIP =			"_clsseis_iip";
    private static final String PREF_CLSSCEIS_REPLENISHMENT ="_clssceis_replenishment";

    public CLSSCapabilityResponseEis()
    {
        this.init();
    }

    private void init()
    {
        this.ikkyu = false;
        this.iip = false;
        this.replenishment = false;
        this.ikkyuSky = false;
    }

    // コンストラクタ
    public CLSSCapabilityResponseEis(String clssCapavilititesResponse)
    {
        // Each call parses the full XML again with a different type: 1 for ikkyu, 2 for iip, 3 for
        // replenishment and 4 for ikkyuSky.
        this.ikkyu = this.WrapperParseCapabilityResponseEisHasService(clssCapavilititesResponse, 1);
        this.iip = this.WrapperParseCapabilityResponseEisHasService(clssCapavilititesResponse, 2);
        this.replenishment = this.WrapperParseCapabilityResponseEisHasService(clssCapavilititesResponse, 3);
        this.ikkyuSky = this.WrapperParseCapabilityResponseEisHasService(clssCapavilititesResponse, 4);
    }

    public native boolean WrapperParseCapabilityResponseEisHasService(String xmlDoc, int type);

}
