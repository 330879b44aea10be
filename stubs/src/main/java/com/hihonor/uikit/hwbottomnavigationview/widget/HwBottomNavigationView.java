/*
 * Stand-in for the vendor UI kit's HwBottomNavigationView: a plain horizontal LinearLayout with one
 * button per menu item (title and icon). A tap selects the item (the listener hears the old one
 * unselected and the new one selected) or, on the selected item, reselects it.
 */
package com.hihonor.uikit.hwbottomnavigationview.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class HwBottomNavigationView extends LinearLayout {
    public interface BottomNavListener {
        void onBottomNavItemSelected(MenuItem item, int index);

        void onBottomNavItemUnselected(MenuItem item, int index);

        void onBottomNavItemReselected(MenuItem item, int index);
    }

    private final Menu menu;

    private final List<MenuItem> items = new ArrayList<>();

    private BottomNavListener listener;

    private int selected = -1;

    public HwBottomNavigationView(Context context) {
        this(context, null);
    }

    public HwBottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        menu = new PopupMenu(context, this).getMenu();
    }

    public void setBottomNavListener(BottomNavListener listener) {
        this.listener = listener;
    }

    public boolean addMenu(int titleRes, Drawable icon) {
        int index = items.size();
        MenuItem item = menu.add(Menu.NONE, index, index, titleRes).setIcon(icon);
        items.add(item);
        Button button = new Button(getContext());
        button.setText(item.getTitle());
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null);
        button.setOnClickListener(v -> onItemClick(index));
        addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return true;
    }

    /** Replaces every item by the given ones; the selection is cleared. */
    public void replaceMenuItems(int[] titleRes, Drawable[] icons, boolean animate) {
        removeAllViews();
        menu.clear();
        items.clear();
        selected = -1;
        for (int i = 0; i < titleRes.length; i++) {
            addMenu(titleRes[i], icons != null && i < icons.length ? icons[i] : null);
        }
    }

    private void onItemClick(int index) {
        if (listener == null) {
            selected = index;
            return;
        }
        if (index == selected) {
            listener.onBottomNavItemReselected(items.get(index), index);
            return;
        }
        if (selected >= 0 && selected < items.size()) {
            listener.onBottomNavItemUnselected(items.get(selected), selected);
        }
        selected = index;
        listener.onBottomNavItemSelected(items.get(index), index);
    }
}
