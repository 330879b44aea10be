/*
 * Holds one mutable Bitmap reference; copyFrom shares the other holder's bitmap object instead of
 * duplicating its pixels.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapHolder {
    private Bitmap bitmap;

    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final void copyFrom(BitmapHolder origin) {
        this.bitmap = origin.bitmap;
    }
}
