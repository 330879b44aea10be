/*
 * Glide resource that wraps one object and returns that same instance on every get; it reports
 * size 1 and recycle does nothing.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

public class SimpleResource<T> implements Resource<T> {
    protected final T value;

    public SimpleResource(@NonNull T value) {
        CloudHelper.checkNotNull(value);
        this.value = value;
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    @NonNull
    public final Class<T> getResourceClass() {
        // Uses the runtime class of the value, so a subclass instance reports the subclass rather
        // than T.
        return (Class<T>) value.getClass();
    }

    @Override
    @NonNull
    public final T get() {
        return this.value;
    }

    @Override
    public final void recycle() {
    }
}
