/*
 * Keeps a back reference to the pattern entry it belongs to; the constructor does not keep the
 * Context it receives.
 */
package com.hihonor.print.ui.preview.pattern;

import android.content.Context;
import android.view.View;

public class PatternItemView<T extends View> {

    protected PatternItem mPatternItem;

    public PatternItemView(Context context) {

    }

    public void setPatternItem(PatternItem patternItem) {
        this.mPatternItem = patternItem;
    }
}
