/*
 * Holds a name, a map of service entries keyed by name, and a list of config bundles, passing
 * lookups and stores straight through with no checks.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ComponentRegistry {
    private String name;
    private HashMap entries = new HashMap(16);
    private List<ConfigBundle> items = new ArrayList(16);

    public final ServiceEntry findEntry(String name) {
        // Returns null when no entry has that name; putEntry with a name already present replaces
        // the earlier entry.
        return (ServiceEntry) entries.get(name);
    }

    public final List<ConfigBundle> getItems() {
        return items;
    }

    public final void putEntry(String name, ServiceEntry entry) {
        entries.put(name, entry);
    }

    public final void setItems(ArrayList items) {
        // Stores the caller's list itself, so later changes to that list show through getItems.
        this.items = items;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
