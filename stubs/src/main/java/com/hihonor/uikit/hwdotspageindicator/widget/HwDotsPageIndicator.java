/*
 * Stand-in for the vendor UI kit's HwDotsPageIndicator: a plain View that draws one dot per page and
 * highlights the selected one, following the pager callbacks that its owner forwards.
 */
package com.hihonor.uikit.hwdotspageindicator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HwDotsPageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int pageCount;

    private int selected;

    private float offset;

    public HwDotsPageIndicator(Context context) {
        super(context);
    }

    public HwDotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwDotsPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPageCount(int count) {
        pageCount = Math.max(count, 0);
        selected = Math.min(selected, Math.max(pageCount - 1, 0));
        invalidate();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        selected = position;
        offset = positionOffset;
        invalidate();
    }

    public void onPageSelected(int position) {
        selected = position;
        offset = 0f;
        invalidate();
    }

    public void onPageScrollStateChanged(int state) {
        if (state == 0) {
            offset = 0f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float radius = getHeight() / 4f;
        float step = radius * 4f;
        float start = (getWidth() - step * (pageCount - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(Color.LTGRAY);
            canvas.drawCircle(start + i * step, cy, radius, paint);
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(start + (selected + offset) * step, cy, radius, paint);
    }
}
