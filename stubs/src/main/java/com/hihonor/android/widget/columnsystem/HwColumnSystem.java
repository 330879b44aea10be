/*
 * Stand-in for the vendor framework's column grid (com.hihonor.android.widget.columnsystem.HwColumnSystem).
 * The spec string lists grids as "c<columns>m<margin dp>g<gutter dp>t<columns taken>", separated by
 * '-'; the grid is chosen by the window width (4 columns below 600 dp, 8 below 840 dp, else 12).
 */
package com.hihonor.android.widget.columnsystem;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HwColumnSystem {
    private static final Pattern GRID = Pattern.compile("c(\\d+)m(\\d+)g(\\d+)t(\\d+)");

    private int margin;

    private int suggestWidth;

    public HwColumnSystem(Context context, String spec) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        compute(spec, metrics.widthPixels, metrics.density);
    }

    private void compute(String spec, int widthPx, float density) {
        float widthDp = widthPx / density;
        int wanted = widthDp < 600 ? 4 : (widthDp < 840 ? 8 : 12);
        int[] chosen = null;
        Matcher matcher = GRID.matcher(spec == null ? "" : spec);
        while (matcher.find()) {
            int[] grid = {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))};
            if (chosen == null || grid[0] <= wanted) {
                chosen = grid;
            }
        }
        if (chosen == null) {
            margin = 0;
            suggestWidth = widthPx;
            return;
        }
        margin = Math.round(chosen[1] * density);
        int gutter = Math.round(chosen[2] * density);
        float column = (widthPx - 2f * margin - (chosen[0] - 1) * gutter) / chosen[0];
        int taken = Math.min(chosen[3], chosen[0]);
        suggestWidth = Math.max(0, Math.round(taken * column + (taken - 1) * gutter));
    }

    public int getMargin() {
        return margin;
    }

    public int getSuggestWidth() {
        return suggestWidth;
    }
}
