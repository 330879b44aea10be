/*
 * Wraps a font callback so that a TextAppearance is updated before the original callback hears the
 * outcome of a font load. On failure the owner builds its fallback font. On success the owner
 * stores the typeface and updates the paint's measure state. Both paths then notify the owner and
 * forward the same argument to the delegate.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

final class FontCallbackWrapper extends ResourcesCompat.FontCallback {
    final ResourcesCompat.FontCallback delegate;
    final TextPaint paint;
    final TextAppearance owner;

    FontCallbackWrapper(TextAppearance textAppearance, TextPaint textPaint, ResourcesCompat.FontCallback fontCallback) {
        this.owner = textAppearance;
        this.paint = textPaint;
        this.delegate = fontCallback;
    }

    @Override // androidx.core.content.res.ResourcesCompat.FontCallback
    public final void onFontRetrievalFailed(int reason) {
        this.owner.createFallbackFont();
        TextAppearance.access$8700(this.owner);
        this.delegate.onFontRetrievalFailed(reason);
    }

    @Override // androidx.core.content.res.ResourcesCompat.FontCallback
    public final void onFontRetrieved(@NonNull Typeface typeface) {
        // Typeface.create applies the owner's textStyle, such as bold or italic, to the retrieved
        // typeface before it is stored.
        this.owner.font = Typeface.create(typeface, this.owner.textStyle);
        this.owner.updateTextPaintMeasureState(this.paint, typeface);
        TextAppearance.access$8700(this.owner);
        this.delegate.onFontRetrieved(typeface);
    }
}
