/*
 * Adapts a GifDrawable to Glide's resource contract. The size comes from the drawable, initialize
 * prepares the first frame for drawing, and recycle stops the animation before recycling the
 * drawable.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class GifResourceHolder extends DrawableResource<GifDrawable> {
    public GifResourceHolder(GifDrawable drawable) {
        super(drawable);
    }

    @Override
    public void initialize() {
        this.drawable.getFirstFrame().prepareToDraw();
    }

    @Override
    public int getSize() {
        return this.drawable.getSize();
    }

    @NonNull
    @Override
    public Class<GifDrawable> getResourceClass() {
        return GifDrawable.class;
    }

    @Override
    public void recycle() {
        this.drawable.stop();
        this.drawable.recycle();
    }
}
