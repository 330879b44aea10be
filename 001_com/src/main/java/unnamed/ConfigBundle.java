/*
 * Mutable holder for a tag and a set of keys. setKeys stores the given HashSet itself, so later
 * changes to that set show through getKeys.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class ConfigBundle {
    private String tag;

    private Set<String> keys;

    public final Set<String> getKeys() {
        return keys;
    }

    public final void setKeys(HashSet hashSet) {
        keys = hashSet;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }
}
