/*
 * Writes a state's icon and title resource ids into a StateInnerView; a null state leaves the view
 * unchanged. The stored Context is not read here.
 */
package com.hihonor.print.ui.preview.pattern;

import android.content.Context;

public class StatePatternItemView extends PatternItemView<StateInnerView> {


    private Context mContext;

    public StatePatternItemView(Context context) {
        super(context);
        mContext = context;
    }

    public void updateView(StatePattern.State state, StateInnerView inner) {
        if (state == null) {
            return;
        }
        inner.setIcon(state.mIconRes);
        inner.setTitle(state.mTitleRes);
    }
}
