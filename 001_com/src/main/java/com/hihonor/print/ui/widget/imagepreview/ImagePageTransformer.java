/*
 * Gives the image pager a stacked-card look. For each page, its position relative to the current
 * page (0 means centered) decides its X/Y shift, its Z order, a small tilt and how dark its "mask"
 * child view is. The dp offsets are converted to pixels on the first call, using that page's
 * context, and cached. The four transforms are independent and run on every call.
 */
package com.hihonor.print.ui.widget.imagepreview;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

import com.hihonor.print.R;
import com.hihonor.print.ui.widget.imagepreview.viewpager.ImageViewPager2;

/**
 * for use image preview
 *
 */
public class ImagePageTransformer implements ImageViewPager2.PageTransformer {
    private static final float HORIZONTAL_OFFSET = 40f;
    private static final float VERTICAL_OFFSET = 28f;
    /**
     * -1 means not converted yet. Once set, the value is kept for the life of the transformer.
     */
    private float mHorizontalOffset = -1;
    private float mVerticalOffset = -1;

    @Override
    public void transformPage(@NonNull View page, float position) {
        if (mHorizontalOffset < 0) {
            mHorizontalOffset = dpToPx(page.getContext(), HORIZONTAL_OFFSET);
        }

        if (mVerticalOffset < 0) {
            mVerticalOffset = dpToPx(page.getContext(), VERTICAL_OFFSET);
        }

        transformTranslationXY(page, position);
        transformTranslationZ(page, position);
        transformRotation(page, position);
        transformTranslationMask(page, position);
    }

    /**
     * Without a context, the dp value is returned unconverted and truncated.
     */
    private int dpToPx(Context context, float dp) {
        if (context == null) {
            return (int) dp;
        }
        Resources resources = context.getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return Math.round(px);
    }

    /**
     * Rotate the page from the center.
     */
    private void transformRotation(@NonNull View page, float position) {
        // Within one page of center, the tilt is linear: position 0.5 gives 2 degrees. Further
        // out, it follows a triangle wave that is continuous with that segment. Position 1.5 gives
        // 0, 2 gives -4, 2.5 gives 0 and 3 gives 4, so neighboring stacked pages alternate their
        // tilt.
        if (position >= -1 && position <= 1) {
            float rotation = 4 * position;
            page.setRotation(rotation);
        } else {
            int direct = position > 0 ? 1 : -1;
            float abs = Math.abs(position % 2);
            if (abs >= 1) {
                float rotation = direct * -4f * (abs * 2 - 3);
                page.setRotation(rotation);
            } else {
                float rotation = direct * 4f * (abs * 2 - 1);
                page.setRotation(rotation);
            }
        }
    }

    /**
     * Translate the progress value between (-1,1) to alpha (0,0.5).
     */
    private void transformTranslationMask(@NonNull View page, float position) {
        View maskView = page.findViewById(R.id.mask);
        if (maskView == null) {
            return;
        }

        // Position ±0.4 gives alpha 0.2. Pages more than one position away keep the full 0.5.
        if (position >= -1 && position <= 1) {
            float positiveProgress = Math.abs(position);
            float alpha = positiveProgress * 0.5f;
            maskView.setAlpha(alpha);
        } else {
            maskView.setAlpha(0.5f);
        }
    }

    /**
     * Shift the page horizontally and vertically according to its position.
     */
    private void transformTranslationXY(@NonNull View page, float position) {
        int direct = position > 0 ? 1 : -1;

        float positiveProgress = Math.abs(position);
        int pageWidth = page.getWidth();

        // positiveProgress is never negative, so these ranges are really |position| ≤ 1 and ≤ 2.
        // Beyond 2, translationX is left as it was last set.
        if (positiveProgress >= -1 && positiveProgress <= 1) {
            // The three pieces meet without jumps. At 0.75, both outer formulas give direct *
            // (0.25 * width - offset), and at 0.15 the middle one gives 0.
            if (positiveProgress > 0.75) {
                float x = direct * (pageWidth - mHorizontalOffset - pageWidth * positiveProgress);
                page.setTranslationX(x);
            } else if (positiveProgress > 0.15f) {
                float PART2_X_DISTANCE = pageWidth * 0.15f;
                float PART2_X_OFFSET = pageWidth - mHorizontalOffset - PART2_X_DISTANCE;
                // Example with width 1000, offset 120 and |position| 0.45: distance 150, span 730,
                // x = 0.3 / 0.6 * 730 + 150 - 450 = 65, then the sign follows the direction.
                float x = (positiveProgress - 0.15f) / (0.75f - 0.15f) * PART2_X_OFFSET
                        + PART2_X_DISTANCE - positiveProgress * pageWidth;
                x *= direct;
                page.setTranslationX(x);
            } else {
                page.setTranslationX(0);
            }
        } else if (positiveProgress >= -2 && positiveProgress <= 2) {
            // Runs from -direct * offset at |position| 1 down to 0 at 2, matching the value of the
            // branch above at 1.
            page.setTranslationX(-direct * (2 - positiveProgress) * mHorizontalOffset);
        }

        // Both branches give -offset * |position| / 0.75, so pages rise as they move away from
        // center (0.375 gives half the offset). They stay fully raised past 0.75.
        if (positiveProgress >= -0.75f && positiveProgress <= 0.75f) {
            if (position < 0) {
                float y = mVerticalOffset * position / 0.75f;
                page.setTranslationY(y);
            } else {
                float y = -mVerticalOffset * position / 0.75f;
                page.setTranslationY(y);
            }
        } else {
            page.setTranslationY(-mVerticalOffset);
        }
    }

    /**
     * Raise the page closest to the center above the others.
     */
    private void transformTranslationZ(@NonNull View page, float position) {
        // Pages near center get Z 5. Others get 5 - |position| truncated, so 0.7 gives 4 and 1.2
        // gives 3, and nearer pages draw above farther ones.
        if (position < 0.5 && position > -0.5) {
            page.setZ(5);
        } else {
            page.setZ((int) (5 - Math.abs(position)));
        }
    }
}
