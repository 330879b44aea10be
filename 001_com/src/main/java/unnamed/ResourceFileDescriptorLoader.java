/*
 * Supplies LocalUriFetcher with its three hooks for AssetFileDescriptor data: opening it, closing
 * it, and reporting the data class.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.LocalUriFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens a content URI as a read-only AssetFileDescriptor; close() closes the descriptor that f opened.
 */
public final class ResourceFileDescriptorLoader extends LocalUriFetcher {
    public ResourceFileDescriptorLoader(ContentResolver contentResolver, Uri uri) {
        super(contentResolver, uri);
    }

    @Override // com.bumptech.glide.load.data.LocalUriFetcher
    protected final Object f(ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
        AssetFileDescriptor assetFileDescriptorOpenAssetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
        // openAssetFileDescriptor can return null, for instance when the provider has recently
        // crashed. That case becomes a FileNotFoundException naming the URI, so callers see a
        // single failure type.
        if (assetFileDescriptorOpenAssetFileDescriptor == null) {
            throw new FileNotFoundException("FileDescriptor is null for: " + uri);
        }
        return assetFileDescriptorOpenAssetFileDescriptor;
    }

    @Override // com.bumptech.glide.load.data.LocalUriFetcher
    protected final void close(Object data) throws IOException {
        ((AssetFileDescriptor) data).close();
    }

    @Override // com.bumptech.glide.load.data.LocalUriFetcher
    @NonNull
    public final Class<AssetFileDescriptor> getDataClass() {
        // Must agree with the type f returns.
        return AssetFileDescriptor.class;
    }
}
