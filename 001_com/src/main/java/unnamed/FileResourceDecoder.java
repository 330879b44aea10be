package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;

import java.io.File;
import java.io.IOException;

public final class FileResourceDecoder implements ResourceDecoder {
    @Override // unnamed.ResourceDecoder
    public final boolean canDecode(@NonNull Object source, @NonNull Options options) throws IOException {
        File file = (File) source;
        return true;
    }

    @Override // unnamed.ResourceDecoder
    public final Resource decode(@NonNull Object source, int width, int height, @NonNull Options options) throws IOException {
        // Size arguments and options are ignored. The file is wrapped as is.
        File file = (File) source;
        return new FileResource(file);
    }
}
