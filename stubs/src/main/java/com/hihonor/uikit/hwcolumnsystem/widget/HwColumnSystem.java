/*
 * Stand-in for the vendor UI kit's column grid (HwColumnSystem). The window is split into 4, 8 or 12
 * columns (below 600 dp, below 840 dp, wider) with 24 dp margins and gutters; a column type asks for
 * that many columns of the grid (0 or more than the grid has: the whole width between the margins).
 */
package com.hihonor.uikit.hwcolumnsystem.widget;

import android.content.Context;
import android.util.DisplayMetrics;

public class HwColumnSystem {
    private static final int MARGIN_DP = 24;

    private static final int GUTTER_DP = 24;

    private int columnType;

    private int width;

    private float density;

    public HwColumnSystem(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        density = metrics.density;
    }

    public void setColumnType(int type) {
        columnType = type;
    }

    public void updateConfigation(Context context, int widthPx, int heightPx, float density) {
        this.width = widthPx;
        this.density = density;
    }

    public int getSuggestWidth() {
        float widthDp = width / density;
        int columns = widthDp < 600 ? 4 : (widthDp < 840 ? 8 : 12);
        float margin = MARGIN_DP * density;
        float gutter = GUTTER_DP * density;
        float column = (width - 2 * margin - (columns - 1) * gutter) / columns;
        int taken = (columnType <= 0 || columnType > columns) ? columns : columnType;
        return Math.max(0, Math.round(taken * column + (taken - 1) * gutter));
    }

    public int getMaxColumnWidth() {
        return getSuggestWidth();
    }
}
