/*
 * Lets property animators read and write an ImageView's image matrix through get and set.
 */
package unnamed;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

/**
 * A property for animating {@link android.widget.ImageView#setImageMatrix}.
 */
public final class ImageMatrixProperty extends Property {
    /**
     * One Matrix is reused by every get, so a caller that keeps a result must copy it before the
     * next get.
     */
    private final Matrix matrix = new Matrix();

    /**
     * Creates an imageMatrix property.
     */
    public ImageMatrixProperty() {
        super(Matrix.class, "imageMatrixProperty");
    }

    @Override
    public final Object get(Object object) {
        ImageView imageView = (ImageView) object;
        // Copies into the shared matrix rather than returning the view's own, so changing the
        // result leaves the view alone until set is called.
        matrix.set(imageView.getImageMatrix());
        return matrix;
    }

    @Override
    public final void set(Object object, Object value) {
        ImageView imageView = (ImageView) object;
        imageView.setImageMatrix((Matrix) value);
    }
}
