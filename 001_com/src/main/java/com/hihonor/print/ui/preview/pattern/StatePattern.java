/*
 * A pattern entry that cycles through an ordered list of states. Binding shows the selected state.
 * Each tap moves to the next state, wrapping from the last back to the first, then redraws the row
 * and calls that state's apply. setDefaultScaleType picks the starting state by scale type, so
 * states must be added before it is called.
 */
package com.hihonor.print.ui.preview.pattern;

import java.util.ArrayList;
import java.util.List;

public class StatePattern extends PatternItem<StatePatternItemView, StateInnerView> {

    private List<State> mStateList = new ArrayList<>();
    /**
     * Index of the state shown; at least one state must be added before binding, because
     * initInnerView reads this index with no size check.
     */
    private int mSelectionPosition = 0;

    public StatePattern(StatePatternItemView patternItemView) {
        super(patternItemView);
    }

    public StatePattern addState(State state) {
        mStateList.add(state);
        return this;
    }

    @Override
    public int getType() {
        return PatternAdapter.TYPE_STATE_PATTERN;
    }

    @Override
    public void initInnerView(StateInnerView inner) {
        State state = mStateList.get(mSelectionPosition);
        if (state == null) {
            return;
        }
        mItemView.updateView(state, inner);
    }

    public StatePattern setDefaultScaleType(int scaleType) {
        // The first match wins; if no state has the scale type, the selection stays unchanged.
        for (int i = 0; i < mStateList.size(); i++) {
            if (mStateList.get(i).getScaleType() == scaleType) {
                mSelectionPosition = i;
                break;
            }
        }
        return this;
    }

    @Override
    void onClick(StateInnerView inner) {
        if (mStateList.size() == 0) {
            return;
        }
        // Example: with three states, successive taps select 1, 2, 0, 1.
        if (mSelectionPosition == mStateList.size() - 1) {
            mSelectionPosition = 0;
        } else {
            mSelectionPosition++;
        }
        State state = mStateList.get(mSelectionPosition);
        if (state == null) {
            return;
        }
        mItemView.updateView(state, inner);
        // apply runs only after the row already shows the new state.
        state.apply();
    }

    public abstract static class State {
        int mIconRes;

        int mTitleRes;

        int mScaleType;

        public State(int icon, int textId, int scaleType) {
            this.mIconRes = icon;
            this.mTitleRes = textId;
            this.mScaleType = scaleType;
        }

        public int getScaleType() {
            return mScaleType;
        }

        public abstract void apply();
    }
}
