/*
 * Copies an InputStream into a file for Glide, using a 64 KiB byte array borrowed from the object
 * store and returned afterwards. It returns true only when the whole stream was written and the
 * file closed without an IOException. Failures are logged at debug level and give false.
 */
package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamToFileEncoder implements ResourceEncoder {
    private final ObjectStore pool;

    public StreamToFileEncoder(ObjectStore pool) {
        this.pool = pool;
    }

    @Override
    public boolean encode(@NonNull Object object, @NonNull File file, @NonNull Options options) {
        InputStream data = (InputStream) object;
        // The borrowed buffer must go back to the store in the finally block, whether the copy
        // succeeds or fails.
        byte[] buffer = (byte[]) this.pool.lookup(byte[].class, 65536);
        boolean success = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int read;
            // read returns -1 at end of stream. Otherwise only the bytes read this time are
            // written, so a short final chunk writes no stale data.
            while ((read = data.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            // Closing inside the try makes a failing flush or close count as a failure. The close
            // in finally then matters only when an earlier step threw.
            os.close();
            success = true;
        } catch (IOException e) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            this.pool.put(buffer);
        }
        return success;
    }
}
