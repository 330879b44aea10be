package unnamed;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

public final class FileResourceDecoder implements ResourceDecoder {
    @Override // unnamed.ResourceDecoder
    public final boolean canDecode(@NonNull Object obj, @NonNull EncodeOptions encodeOptions) throws IOException {
        File file = (File) obj;
        return true;
    }

    @Override // unnamed.ResourceDecoder
    public final Resource decode(@NonNull Object obj, int i, int i2, @NonNull EncodeOptions encodeOptions) throws IOException {
        // Size arguments and options are ignored. The file is wrapped as is.
        File file = (File) obj;
        return new FileResource(file);
    }
}
