/*
 * SubMenuBuilder that handles onItemsChanged itself and then repeats the same notice on its parent
 * menu.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.RestrictTo;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.SubMenuBuilder;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class NestedSubMenuBuilder extends SubMenuBuilder {
    public NestedSubMenuBuilder(Context context, NestedMenuBuilder nestedMenuBuilder, MenuItemImpl menuItemImpl) {
        super(context, nestedMenuBuilder, menuItemImpl);
    }

    @Override // androidx.appcompat.view.menu.MenuBuilder
    public final void onItemsChanged(boolean structureChanged) {
        // Runs its own handling first, then tells the parent with the same structureChanged flag;
        // without the second call the parent never learns of changes made inside the sub-menu.
        super.onItemsChanged(structureChanged);
        ((MenuBuilder) getParentMenu()).onItemsChanged(structureChanged);
    }
}
