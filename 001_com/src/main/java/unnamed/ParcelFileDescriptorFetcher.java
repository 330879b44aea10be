/*
 * Supplies ParcelFileDescriptor data to Glide's LocalUriFetcher for content URIs. getDataClass
 * names that type, f produces the descriptor, and close releases it.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.LocalUriFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens a content URI read-only and yields its ParcelFileDescriptor; close() closes that descriptor.
 */
public final class ParcelFileDescriptorFetcher extends LocalUriFetcher {
    public ParcelFileDescriptorFetcher(ContentResolver contentResolver, Uri uri) {
        super(contentResolver, uri);
    }

    @Override
    @NonNull
    public final Class<ParcelFileDescriptor> getDataClass() {
        return ParcelFileDescriptor.class;
    }

    @Override
    protected final void close(Object data) throws IOException {
        ((ParcelFileDescriptor) data).close();
    }

    @Override
    protected final Object f(ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
        // The "r" mode asks the resolver for read-only access, and a FileNotFoundException thrown
        // by the resolver itself passes straight out.
        AssetFileDescriptor openAssetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
        if (openAssetFileDescriptor != null) {
            return openAssetFileDescriptor.getParcelFileDescriptor();
        }
        // A null result from the resolver becomes a FileNotFoundException that names the URI, so a
        // null descriptor is never returned.
        throw new FileNotFoundException("FileDescriptor is null for: " + uri);
    }
}
