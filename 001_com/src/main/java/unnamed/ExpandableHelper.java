/*
 * Stores an expanded flag and a related-view id for a view that implements Expandable, and
 * round-trips both through a Bundle. saveState writes them under "expanded" and
 * "expandedComponentIdHint". restoreState reads them back with the defaults false and 0.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.IdRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * 扩展性帮助类，用于管理一个可扩展的view，赋予该view状态保存/恢复，
 * 已被关联扩展和指定关联扩展视图 ID的能力。
 */
public final class ExpandableHelper {

    private boolean expanded = false;
    @IdRes
    private int expandedComponentId = 0;
    private final View view;

    public ExpandableHelper(Expandable expandableView) {
        // The Expandable must also be a View, or this cast throws ClassCastException.
        this.view = (View) expandableView;
    }

    /**
     * 获取扩展视图ID提示。
     */
    @IdRes
    public final int getExpandedComponentId() {
        return expandedComponentId;
    }

    /**
     * 返回此视图是否显示它扩展的内容。
     */
    public final boolean isExpanded() {
        return expanded;
    }

    public final void restoreState(Bundle bundle) {
        expanded = bundle.getBoolean("expanded", false);
        expandedComponentId = bundle.getInt("expandedComponentIdHint", 0);
        // Only a restored expanded state notifies a CoordinatorLayout parent, so views that depend
        // on this one can update. A collapsed state or any other parent type does nothing.
        if (expanded) {
            ViewParent parent = this.view.getParent();
            if (parent instanceof CoordinatorLayout) {
                ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
            }
        }
    }

    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentId);
        return bundle;
    }

    /**
     * 设置扩展视图ID提示。
     *
     * @param id 此视图扩展的关联视图 ID
     */
    public final void setExpandedComponentId(@IdRes int id) {
        this.expandedComponentId = id;
    }
}
