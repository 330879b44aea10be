/*
 * A preview pattern entry with a fixed icon and title: binding copies both from its item view into
 * the row, and a tap goes to the registered listener. With no listener set, a tap does nothing.
 */
package com.hihonor.print.ui.preview.pattern;

public class ButtonPattern extends PatternItem<ButtonPatternItemView, StateInnerView> {
    private OnClickListener mListener;

    public ButtonPattern(ButtonPatternItemView view) {
        super(view);
    }

    @Override
    public int getType() {
        return PatternAdapter.TYPE_BUTTON_PATTERN;
    }

    @Override
    public void initInnerView(StateInnerView inner) {
        mItemView.updateView(inner);
    }

    public void setOnClickListener(OnClickListener listener) {
        this.mListener = listener;
    }

    @Override
    void onClick(StateInnerView inner) {
        if (mListener != null) {
            mListener.onClick(inner);
        }
    }

    public interface OnClickListener {
        void onClick(StateInnerView inner);
    }
}
