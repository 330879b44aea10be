/*
 * Base for a pattern entry that owns its item view and links that view back to itself when
 * constructed. Subclasses supply the view type, the binding and the tap handling.
 */
package com.hihonor.print.ui.preview.pattern;

public abstract class PatternItem<T extends PatternItemView, U> {
    protected T mItemView;

    public PatternItem(T itemView) {
        this.mItemView = itemView;
        itemView.setPatternItem(this);
    }

    public PatternItemView getItemView() {
        return mItemView;
    }

    public void setItemView(T itemView) {
        this.mItemView = itemView;
    }

    public abstract int getType();

    public abstract void initInnerView(StateInnerView inner);

    abstract void onClick(U inner);
}
