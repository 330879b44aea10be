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
    public final SubMenu addSubMenu(int i, int i2, int i3, CharSequence charSequence) {
        MenuItemImpl menuItemImpl = (MenuItemImpl) addInternal(i, i2, i3, charSequence);
        NestedSubMenuBuilder nestedSubMenuBuilder = new NestedSubMenuBuilder(getContext(), this, menuItemImpl);
        menuItemImpl.setSubMenu(nestedSubMenuBuilder);
        return nestedSubMenuBuilder;
    }
}
