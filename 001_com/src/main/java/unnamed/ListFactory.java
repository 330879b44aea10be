/*
 * Supplies a new empty ArrayList whenever a list pool has none to hand out.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.ArrayList;

final class ListFactory implements ObjectPools.Factory {
    @Override
    @NonNull
    public final Object create() {
        return new ArrayList<>();
    }
}
