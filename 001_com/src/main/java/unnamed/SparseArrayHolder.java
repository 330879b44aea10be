/*
 * Abstract base class; its constructor creates a SparseArray without storing it.
 */
package unnamed;

import android.util.SparseArray;

public abstract class SparseArrayHolder {
    public SparseArrayHolder() {
        new SparseArray();
    }
}
