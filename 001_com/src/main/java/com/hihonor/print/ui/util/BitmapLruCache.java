package com.hihonor.print.ui.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Rendered preview pages by page position, limited by their size in bytes.
 */
public class BitmapLruCache {
    /**
     * An eighth of the memory the app may use.
     */
    public static final int MAX_MEMORY_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 8);

    private final LruCache<Integer, Bitmap> mCache;

    public BitmapLruCache(int maxSize) {
        mCache = new LruCache<Integer, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
    }

    public Bitmap getBitmap(int position) {
        return mCache.get(position);
    }

    public void putBitmap(int position, Bitmap bitmap) {
        if (bitmap != null) {
            mCache.put(position, bitmap);
        }
    }
}
