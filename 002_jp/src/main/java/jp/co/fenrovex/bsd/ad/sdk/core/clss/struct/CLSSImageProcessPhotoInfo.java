package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Photo image processing values of a print capability; a first value of 65535 means not supported.
 */
public class CLSSImageProcessPhotoInfo
{
    public int[] imagecorrection = null;
    public int[] sharpness = null;
}
