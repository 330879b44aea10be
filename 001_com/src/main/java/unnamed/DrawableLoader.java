/*
 * Loads a drawable by resource id. It tries AppCompatResources first and falls back to
 * ContextCompat or ResourcesCompat. Both public methods share one internal path. The Glide variant
 * passes the same context as both caller and resource source, and it may supply a theme.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.GlideContext;

public final class DrawableLoader {
    /**
     * Cleared for the rest of the process once AppCompat classes turn out to be missing, so later
     * calls go straight to ResourcesCompat. It is volatile so that every thread sees the change.
     */
    private static volatile boolean useAppCompat = true;

    public static Drawable getDrawable(Context context, Context resourceContext, @DrawableRes int id) {
        return getDrawableInternal(context, resourceContext, id, null);
    }

    private static Drawable getDrawableInternal(Context context, Context resourceContext, @DrawableRes int id,
                                                @Nullable Resources.Theme theme) {
            try {
                if (useAppCompat) {
                    // With a theme, the resource context is wrapped so that theme attributes in
                    // the drawable resolve against that theme.
                    return AppCompatResources.getDrawable(theme != null ?
                                    new ContextThemeWrapper(resourceContext, theme) : resourceContext, id);
                }
            } catch (NoClassDefFoundError e) {
                // AppCompat is absent at runtime, so this call falls through to ResourcesCompat,
                // and so do all later ones.
                useAppCompat = false;
            } catch (IllegalStateException e) {
                // The exception is rethrown for resources from the caller's own package; for
                // another package's resources, ContextCompat loads the drawable instead.
                if (context.getPackageName().equals(resourceContext.getPackageName())) {
                    throw e;
                }
                return ContextCompat.getDrawable(resourceContext, id);
            } catch (Resources.NotFoundException ignored) {
                // fall back to ResourcesCompat below
            }
            // Reached after a NotFoundException, after missing AppCompat classes, or whenever
            // AppCompat is disabled. Without a given theme, the resource context's own theme is
            // used.
            Resources.Theme resolvedTheme = theme == null ? resourceContext.getTheme() : theme;
            return ResourcesCompat.getDrawable(resourceContext.getResources(), id, resolvedTheme);
    }

    public static Drawable getGlideDrawable(GlideContext glideContext,
                                            @DrawableRes int id, @Nullable Resources.Theme theme) {
        return getDrawableInternal(glideContext, glideContext, id, theme);
    }

}
