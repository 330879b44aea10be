/*
 * Holds size, position, padding, tint and color data in package-private fields, with getters for
 * width, height, offset and padding only.
 */
package unnamed;

import androidx.annotation.ColorInt;

import java.util.ArrayList;

public final class ColorState {
    int width;
    int height;
    @ColorInt
    int tintColor;
    /**
     * Offset and padding start at 0 and colors at null; the other fields keep Java defaults.
     */
    int offset = 0;
    int left;
    int top;
    int padding = 0;
    ColorPalette palette;
    @ColorInt
    int[] colors = null;
    boolean visible;
    /**
     * Raw, untyped list that starts empty.
     */
    final ArrayList listeners = new ArrayList();

    /**
     * @return the height
     */
    public final int getHeight() {
        return this.height;
    }

    public final int getPadding() {
        return this.padding;
    }

    /**
     * @return the offset
     */
    public final int getOffset() {
        return this.offset;
    }

    /**
     * @return the width
     */
    public final int getWidth() {
        return this.width;
    }
}
