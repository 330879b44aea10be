/*
 * A menu for a bottom navigation bar that holds at most five items, makes each added item
 * exclusively checkable so only one item in its group is checked at a time, and refuses submenus.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.annotation.RestrictTo;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class BottomNavMenuBuilder extends MenuBuilder {
    public BottomNavMenuBuilder(Context context) {
        super(context);
    }

    @Override
    protected final MenuItem addInternal(int group, int itemId, int order, CharSequence title) {
        // The count is checked before adding, so a sixth add throws and leaves the five existing
        // items unchanged.
        if (this.size() + 1 > 5) {
            throw new IllegalArgumentException("Maximum number of items supported by BottomNavigationView is 5. Limit can be checked with BottomNavigationView#getMaxItemCount()");
        } else {
            // Item-change dispatch is paused around the add and the flag change, so listeners are
            // not told about the new item until it is already exclusive-checkable.
            this.stopDispatchingItemsChanged();
            MenuItem item = super.addInternal(group, itemId, order, title);
            if (item instanceof MenuItemImpl) {
                ((MenuItemImpl) item).setExclusiveCheckable(true);
            }

            this.startDispatchingItemsChanged();
            return item;
        }
    }

    @Override
    public final SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
        throw new UnsupportedOperationException("BottomNavigationView does not support submenus");
    }
}
