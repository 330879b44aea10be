package com.hihonor.print.picconvert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hihonor.print.util.HnLog;

import java.io.InputStream;

/**
 * Reads the first frame of a GIF picture.
 */
public class GifImageDecoder {
    private static final String TAG = "GifImageDecoder";

    /**
     * The first frame of the GIF in the stream
     *
     * @param inputStream the GIF's bytes
     * @return the frame, or null when the stream holds no picture
     */
    public Bitmap getFirstFrameBit(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(inputStream);
        } catch (OutOfMemoryError e) {
            HnLog.e(TAG, "getFirstFrameBit: " + e.getMessage());
            return null;
        }
    }
}
