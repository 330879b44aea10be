/*
 * Declares a bitmap pool that hands out bitmaps by size and config, takes them back, and releases
 * memory on request.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public interface BitmapPool {
    void trimMemory(int level);

    void clearMemory();

    @NonNull
    Bitmap getBitmap(int width, int height, Bitmap.Config config);

    void putBitmap(Bitmap bitmap);

    @NonNull
    Bitmap getDirtyBitmap(int width, int height, Bitmap.Config config);
}
