/*
 * Options for a detection request, turned into a Bundle. toBundle adds fixed keys on top of the
 * base bundle, and detect_type is the only value that is not constant. The Builder passes its
 * detect type to the options in the constructor.
 */
package unnamed;

import android.os.Bundle;

public final class DetectOptions
  extends BaseOptions
{
  /**
   * This start value is replaced in the constructor by the builder's value, which has the same
   * default.
   */
  private int detectType = 196609;
  
  public DetectOptions(Builder builder)
  {
    super(builder);
    this.detectType = builder.detectType;
  }
  
  @Override
  public final Bundle toBundle()
  {
    Bundle bundle = super.toBundle();
    // The roi key is always stored with a null Parcelable.
    bundle.putParcelable("roi", null);
    bundle.putInt("level", 0);
    bundle.putInt("detect_type", this.detectType);
    bundle.putInt("language", 0);
    bundle.putInt("detect_mode", 0);
    bundle.putInt("curve_support", 0);
    bundle.putInt("vision_tracker_ocr_tracking_flag", 0);
    bundle.putInt("detect_end_cloud_mode", 0);
    return bundle;
  }
  
  public final int getDetectType()
  {
    return this.detectType;
  }
  
  public static final class Builder
    extends BaseOptions.BaseBuilder
  {
    private int detectType = 196609;
    
    public Builder()
    {
      this.mode = 0;
    }
    
    @Override
    protected final BaseOptions.BaseBuilder self()
    {
      return this;
    }
    
    /**
     * Puts the detect type back to the same default the field starts with.
     */
    public final void resetDetectType()
    {
      this.detectType = 196609;
    }
  }
}
