/*
 * MenuBuilder whose sub-menus are NestedSubMenuBuilder instances, so a change inside a sub-menu is
 * also passed up to this menu.
 */
package unnamed;

import android.content.Context;
import android.view.SubMenu;

import androidx.annotation.RestrictTo;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class NestedMenuBuilder extends MenuBuilder {
    public NestedMenuBuilder(Context context) {
        super(context);
    }

    @Override // androidx.appcompat.view.menu.MenuBuilder, android.view.Menu
    public final SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
        // addInternal creates the item and adds it to this menu. The sub-menu is then built around
        // that item and attached to it before it is returned, so the item opens it.
        MenuItemImpl item = (MenuItemImpl) addInternal(group, id, categoryOrder, title);
        NestedSubMenuBuilder subMenu = new NestedSubMenuBuilder(getContext(), this, item);
        item.setSubMenu(subMenu);
        return subMenu;
    }
}
