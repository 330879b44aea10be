/*
 * Declares a frame decoder that exposes its frame count, current index, size and source buffer,
 * can advance and clear, and yields the next frame as a bitmap or null.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public interface GifFrameDecoder {

    interface BitmapProvider {
    }

    void advance();

    void clear();

    @NonNull
    ByteBuffer getBuffer();

    int getCurrentIndex();

    int getFrameCount();

    int getHeight();

    @Nullable
    Bitmap getNextFrame();

    int getWidth();
}
