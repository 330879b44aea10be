/*
 * Draws a blurred backdrop for the image preview by crossfading the bitmaps of two adapter
 * positions picked from a fractional position given to setPosition. Each bitmap is scaled to cover
 * the whole view and centered, so its edges are cropped. The nearer position is drawn on top with
 * an alpha taken from the fractional part, and a translucent black wash is drawn over both.
 * Nothing is drawn until both an adapter and a non-negative position have been set.
 */
package com.hihonor.print.ui.widget.imagepreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * for use image preview
 *
 */
public class BackgroundView extends View {
    /**
     * -1 means no position yet, and onDraw returns before drawing anything.
     */
    private float mPositionOffset = -1;
    private Paint mPaint = new Paint();
    private ImagePreviewAdapter mImagePreviewAdapter;

    public BackgroundView(Context context) {
        super(context);
        init();
    }

    public BackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The blur applies to everything this view draws, with a radius of 150 on both axes and
        // clamped edges.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setRenderEffect(RenderEffect.createBlurEffect(150f, 150f, Shader.TileMode.CLAMP));
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPositionOffset < 0) {
            return;
        }
        if(mImagePreviewAdapter == null){
            return;
        }
        // Adding 0.5 and truncating rounds to the nearest position. Offset 2.3 gives p = 2, so p1
        // = 3 and p2 = 2. Offset 2.7 gives p = 3, so p1 = 2 and p2 = 3. Both results are clamped
        // to the adapter's range, and an empty adapter makes both 0.
        int p = (int) (mPositionOffset + 0.5);
        int p1 = Math.max(Math.min(p < mPositionOffset ? p + 1 : p - 1, mImagePreviewAdapter.getItemCount() - 1), 0);
        int p2 = Math.max(Math.min(p, mImagePreviewAdapter.getItemCount() - 1), 0);

        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }

        Bitmap bitmap1 = mImagePreviewAdapter.getBitmapByPosition(p1);
        if (bitmap1 != null) {
            // Center-crop: a bitmap relatively wider than the view is scaled to the view's height,
            // otherwise to its width. The leftover space is halved and divided by scale, because
            // translate runs after scale in bitmap units. For example, a 1000x2000 view with a
            // 400x400 bitmap gives scale 5 and dx = (1000 - 2000) / 5 / 2 = -100, which is -500
            // px, so the image stays centered.
            float bitmapRatio = bitmap1.getWidth() * 1.0f / bitmap1.getHeight();
            float viewRatio = width * 1.0f / height;

            float dx = 0f;
            float dy = 0f;
            float scale = 1.0f;
            if (bitmapRatio > viewRatio) {
                scale = height / (bitmap1.getHeight() * 1.0f);
                dx = (width - (bitmap1.getWidth() * scale)) / scale / 2;
            } else {
                scale = width / (bitmap1.getWidth() * 1.0f);
                dy = (height - (bitmap1.getHeight() * scale)) / scale / 2;
            }

            canvas.save();
            canvas.scale(scale, scale);
            canvas.translate(dx, dy);
            canvas.drawBitmap(bitmap1, 0, 0, mPaint);
            canvas.restore();
        }

        Bitmap bitmap2 = mImagePreviewAdapter.getBitmapByPosition(p2);
        if (bitmap2 != null) {
            float bitmapRatio = bitmap2.getWidth() * 1.0f / bitmap2.getHeight();
            float viewRatio = width * 1.0f / height;

            float dx = 0f;
            float dy = 0f;
            float scale = 1.0f;
            if (bitmapRatio > viewRatio) {
                scale = height / (bitmap2.getHeight() * 1.0f);
                dx = (width - (bitmap2.getWidth() * scale)) / scale / 2;
            } else {
                scale = width / (bitmap2.getWidth() * 1.0f);
                dy = (height - (bitmap2.getHeight() * scale)) / scale / 2;
            }

            canvas.save();
            canvas.scale(scale, scale);
            canvas.translate(dx, dy);
            // Alpha is the distance from p1, so the nearer image gets the larger share. Offset 2.3
            // gives |3 - 2.3| * 255 ≈ 178, and a whole offset gives 255.
            mPaint.setAlpha((int) (Math.abs(p1 - mPositionOffset) * 255));
            canvas.drawBitmap(bitmap2, 0, 0, mPaint);
            // Reset so the next frame draws bitmap1 fully opaque.
            mPaint.setAlpha(0xFF);
            canvas.restore();
        }

        // Dims both images with black at alpha 0x4C.
        canvas.drawColor(0x4C000000);
    }

    /**
     * Does not invalidate, so the adapter is first used on the next draw, for example after
     * setPosition.
     */
    public void setImagePreviewAdapter(ImagePreviewAdapter imagePreviewAdapter) {
        mImagePreviewAdapter = imagePreviewAdapter;
    }

    /**
     * Any negative value hides the images again on the next draw.
     */
    public void setPosition(float positionOffset) {
        mPositionOffset = positionOffset;
        invalidate();
    }
}
