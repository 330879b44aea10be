/*
 * Glide decoder that accepts any File source and wraps the file unchanged in a FileResource, so
 * decoding reads nothing.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;
import java.io.IOException;

public final class FileResourceDecoder implements ResourceDecoder {
    @Override // com.bumptech.glide.load.ResourceDecoder
    public final boolean handles(@NonNull Object source, @NonNull Options options) throws IOException {
        File file = (File) source;
        // Returns true whatever the options are; a source that is not a File fails the cast with
        // ClassCastException before returning.
        return true;
    }

    @Override // com.bumptech.glide.load.ResourceDecoder
    public final Resource decode(@NonNull Object source, int width, int height, @NonNull Options options) throws IOException {
        File file = (File) source;
        // Width and height are ignored; the file itself becomes the resource.
        return new FileResource(file);
    }
}
