/*
 * Declares no fields or methods beyond a no-argument constructor.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;

public final class ScanBounds {
    public ScanBounds() {
        new Rect();
        new ArrayList<>(0);
    }
}
