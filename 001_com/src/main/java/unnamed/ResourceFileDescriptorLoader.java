package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens a content URI as a read-only AssetFileDescriptor; c closes the descriptor that f opened.
 */
public final class ResourceFileDescriptorLoader extends com.bumptech.glide.load.data.h {
    public ResourceFileDescriptorLoader(ContentResolver contentResolver, Uri uri) {
        super(contentResolver, uri);
    }

    @Override // com.bumptech.glide.load.data.h
    protected final Object f(ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
        AssetFileDescriptor assetFileDescriptorOpenAssetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
        // A null descriptor is reported as FileNotFoundException naming the URI, so callers see a
        // single failure type.
        if (assetFileDescriptorOpenAssetFileDescriptor == null) {
            throw new FileNotFoundException("FileDescriptor is null for: " + uri);
        }
        return assetFileDescriptorOpenAssetFileDescriptor;
    }

    @Override // com.bumptech.glide.load.data.h
    protected final void c(Object data) throws IOException {
        ((AssetFileDescriptor) data).close();
    }

    @Override // com.bumptech.glide.load.data.h
    @NonNull
    public final Class<AssetFileDescriptor> a() {
        return AssetFileDescriptor.class;
    }
}
