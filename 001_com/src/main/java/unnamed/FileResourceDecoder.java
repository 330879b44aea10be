package unnamed;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

public final class FileResourceDecoder implements ResourceDecoder {
    @Override // unnamed.ResourceDecoder
    public final boolean canDecode(@NonNull Object source, @NonNull EncodeOptions encodeOptions) throws IOException {
        File file = (File) source;
        return true;
    }

    @Override // unnamed.ResourceDecoder
    public final Resource decode(@NonNull Object source, int width, int height, @NonNull EncodeOptions encodeOptions) throws IOException {
        // Size arguments and options are ignored. The file is wrapped as is.
        File file = (File) source;
        return new FileResource(file);
    }
}
