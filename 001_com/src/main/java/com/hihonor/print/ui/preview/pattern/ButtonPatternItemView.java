/*
 * Keeps the icon and title resource ids given at construction and writes both into the
 * StateInnerView passed to updateView on each bind.
 */
package com.hihonor.print.ui.preview.pattern;

import android.content.Context;

public class ButtonPatternItemView extends PatternItemView<StateInnerView> {
    private int mIconRes;
    private int mTitleRes;

    public ButtonPatternItemView(Context context, int icon, int title) {
        super(context);
        this.mIconRes = icon;
        this.mTitleRes = title;
    }

    public void updateView(StateInnerView inner) {
        inner.setIcon(mIconRes);
        inner.setTitle(mTitleRes);
    }

}
