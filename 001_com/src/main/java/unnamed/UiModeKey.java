/*
 * Glide cache key that combines the app-version signature with the night-mode bits of the current
 * UI mode, so cached resources differ between light and dark themes and across app versions.
 * create reads both values from a Context. updateDiskCacheKey feeds the signature into the digest
 * and then the mode as four big-endian bytes, and equals and hashCode compare the same two values.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class UiModeKey implements Key {
    private final int uiMode;

    private final Key signature;

    private UiModeKey(int uiMode, Key signature) {
        this.uiMode = uiMode;
        this.signature = signature;
    }

    @NonNull
    public static UiModeKey create(@NonNull Context context) {
        Key appSignature = ApplicationVersionSignature.obtain(context);
        int mode = context.getResources().getConfiguration().uiMode;
        // Masking keeps only the night-mode bits, so a change of UI mode type alone does not
        // change the key.
        mode &= Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeKey(mode, appSignature);
    }

    @Override
    public final void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        this.signature.updateDiskCacheKey(messageDigest);
        byte[] modeBytes = ByteBuffer.allocate(4).putInt(this.uiMode).array();
        messageDigest.update(modeBytes);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof UiModeKey) {
            UiModeKey uiModeKey = (UiModeKey)obj;
            int otherUiMode = uiModeKey.uiMode;
            // Both parts must match; keys built under different app-version signatures are unequal
            // even when their mode is the same.
            if(this.uiMode == otherUiMode && this.signature.equals(uiModeKey.signature)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return HashUtil.hash(this.uiMode, this.signature);
    }
}
