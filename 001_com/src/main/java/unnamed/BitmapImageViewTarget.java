/*
 * Glide target that shows a loaded Bitmap in an HwImageView; the inherited ImageViewTarget calls
 * setResource on each load, placeholder and clear.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

public final class BitmapImageViewTarget extends ImageViewTarget
{
    public BitmapImageViewTarget(HwImageView hwimageview)
    {
        super(hwimageview);
    }

    @Override
    protected final void setResource(Object resource)
    {
        Bitmap bitmap = (Bitmap)resource;
        ((ImageView)view).setImageBitmap(bitmap);
    }
}
