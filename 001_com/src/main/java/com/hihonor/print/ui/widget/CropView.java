/*
 * A view that dims everything outside a crop rectangle and lets the user resize that rectangle by
 * dragging its edges or corners. onDraw fills the view with a mask colour, clears the crop area
 * with a CLEAR-mode paint and draws twelve accent strokes: a bar at each edge midpoint and an L at
 * each corner. A touch down picks a handle in onHandleActionDown, moves go through handleScale
 * into scaleTo, and up or cancel ends the drag and reports to OnCropListener. scaleTo,
 * resetPropRect and updateImageBound all clamp the rectangle to the image bound first and then to
 * a margin inside the view.
 */
package com.hihonor.print.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.hihonor.print.password.util.DimensionUtil;
import com.hihonor.uikit.hnbubble.R;

public class CropView extends View {
    /**
     * Minimum gap, in pixels, kept between the crop rectangle and each view edge by
     * updateCropRectByMargin.
     */
    public static final int MARGIN_X = DimensionUtil.dpToPx(4);
    public static final int MARGIN_Y = DimensionUtil.dpToPx(4);

    private static final String TAG = "CropView";
    /**
     * Handle codes stored in mCurrentOperation on touch down and read by handleScale on each move.
     */
    private static final int OPERATION_LEFT = 1;
    private static final int OPERATION_RIGHT = 2;
    private static final int OPERATION_TOP = 3;
    private static final int OPERATION_BOTTOM = 4;
    private static final int OPERATION_LEFT_TOP = 5;
    private static final int OPERATION_RIGHT_TOP = 6;
    private static final int OPERATION_RIGHT_BOTTOM = 7;
    private static final int OPERATION_LEFT_BOTTOM = 8;
    /**
     * Pixel defaults that hold only until init, which every constructor calls and which replaces
     * them with dp-based sizes.
     */
    private static final int OPERATION_LENGTH_DEFAULT = 75;
    private static final int OPERATION_LINE_WIDTH_DEFAULT = 6;
    private static final int OPERATION_LINE_MARGIN = DimensionUtil.dpToPx(1);
    /**
     * Matches no case in handleScale, so a move before any handle has been picked is not consumed.
     */
    private static final int CURRENT_OPERATION_DEFAULT = -1;
    private static final int HALF_NUM = 2;
    /**
     * Mask drawn while no drag is in progress; the colour below is used while mOperating is true.
     */
    private final int mMaskColor = getContext().getColor(R.color.hwts_magic_alpha_b0);
    private final int mOperatingMaskColor = getContext().getColor(R.color.magic_mask_thin);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * CLEAR transfer mode, so drawing a rectangle with this paint makes those pixels transparent
     * and shows what lies beneath the view.
     */
    private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Crop area in view coordinates; getCropRect and onCropEnd hand out this same instance.
     */
    private final RectF mCropRect = new RectF();
    /**
     * Starts as all zeros, and RectF.intersect leaves the crop rect unchanged when the two do not
     * overlap, so the image clamp has no effect until updateImageBound is called.
     */
    private final RectF mImageBound = new RectF();
    private OnCropListener mOnCropListener;
    private int mOperationLength = OPERATION_LENGTH_DEFAULT;
    private int mOperationLineWidth = OPERATION_LINE_WIDTH_DEFAULT;
    private boolean mOperating = false;
    private int mCurrentOperation = CURRENT_OPERATION_DEFAULT;

    public CropView(Context context) {
        super(context);
        init();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void drawLine(Canvas canvas, float startX, float startY, int dx, int dy) {
        canvas.drawLine(startX, startY, (startX + dx), (startY + dy), mPaint);
    }

    private void drawOperationRegion(Canvas canvas) {
        // Each stroke is placed half a line width plus a 1dp gap outside the crop edge, so it
        // borders the cleared area without covering it. mOperationLineWidth / HALF_NUM is integer
        // division, e.g. a 9px line gives 4.
        mPaint.setStrokeWidth(mOperationLineWidth);
        float left1 = mCropRect.left - mOperationLineWidth / HALF_NUM - OPERATION_LINE_MARGIN;
        // Centres the left bar on the edge, e.g. top 100, height 400, length 60 gives 100 + 200 -
        // 30 = 270, so the bar spans 270 to 330.
        float top1 = mCropRect.top + mCropRect.height() / HALF_NUM - mOperationLength / HALF_NUM;
        drawLine(canvas, left1, top1, 0, mOperationLength);
        float left2 = mCropRect.right + mOperationLineWidth / HALF_NUM + OPERATION_LINE_MARGIN;
        float top2 = mCropRect.top + mCropRect.height() / HALF_NUM - mOperationLength / HALF_NUM;
        drawLine(canvas, left2, top2, 0, mOperationLength);
        float left3 = mCropRect.left + mCropRect.width() / HALF_NUM - mOperationLength / HALF_NUM;
        float top3 = mCropRect.top - mOperationLineWidth / HALF_NUM - OPERATION_LINE_MARGIN;
        drawLine(canvas, left3, top3, mOperationLength, 0);
        float left4 = mCropRect.left + mCropRect.width() / HALF_NUM - mOperationLength / HALF_NUM;
        float top4 = mCropRect.bottom + mOperationLineWidth / HALF_NUM + OPERATION_LINE_MARGIN;
        drawLine(canvas, left4, top4, mOperationLength, 0);
        // left-top
        float left5 = mCropRect.left - mOperationLineWidth - OPERATION_LINE_MARGIN;
        float top5 = mCropRect.top - mOperationLineWidth / HALF_NUM - OPERATION_LINE_MARGIN;
        drawLine(canvas, left5, top5, mOperationLength, 0);
        float left6 = mCropRect.left - mOperationLineWidth / HALF_NUM - OPERATION_LINE_MARGIN;
        float top6 = mCropRect.top - mOperationLineWidth - OPERATION_LINE_MARGIN;
        drawLine(canvas, left6, top6, 0, mOperationLength);

        // right-top
        float left7 = mCropRect.right + mOperationLineWidth + OPERATION_LINE_MARGIN;
        float top7 = mCropRect.top - mOperationLineWidth / HALF_NUM - OPERATION_LINE_MARGIN;
        // Negative offsets draw the leg back toward the inside of the rectangle from the right or
        // bottom side.
        drawLine(canvas, left7, top7, -mOperationLength, 0);
        float left8 = mCropRect.right + mOperationLineWidth / HALF_NUM + OPERATION_LINE_MARGIN;
        float top8 = mCropRect.top - mOperationLineWidth - OPERATION_LINE_MARGIN;
        drawLine(canvas, left8, top8, 0, mOperationLength);

        // right-bottom
        float left9 = mCropRect.right + mOperationLineWidth + OPERATION_LINE_MARGIN;
        float top9 = mCropRect.bottom + mOperationLineWidth / HALF_NUM + OPERATION_LINE_MARGIN;
        drawLine(canvas, left9, top9, -mOperationLength, 0);
        float left10 = mCropRect.right + mOperationLineWidth / HALF_NUM + OPERATION_LINE_MARGIN;
        float top10 = mCropRect.bottom + mOperationLineWidth + OPERATION_LINE_MARGIN;
        drawLine(canvas, left10, top10, 0, -mOperationLength);

        // left-bottom
        float left11 = mCropRect.left - mOperationLineWidth - OPERATION_LINE_MARGIN;
        float top11 = mCropRect.bottom + mOperationLineWidth / HALF_NUM + OPERATION_LINE_MARGIN;
        drawLine(canvas, left11, top11, mOperationLength, 0);
        float left12 = mCropRect.left - mOperationLineWidth / HALF_NUM - OPERATION_LINE_MARGIN;
        float top12 = mCropRect.bottom + mOperationLineWidth + OPERATION_LINE_MARGIN;
        drawLine(canvas, left12, top12, 0, -mOperationLength);
    }

    private float getMinimumFrameHeight() {
        // Both minimum sizes are 4.4 handle lengths, e.g. a 60px handle gives 264px; scaleTo
        // rejects smaller sizes.
        return mOperationLength * 4.4f;
    }

    private float getMinimumFrameWidth() {
        return mOperationLength * 4.4f;
    }

    private boolean handleScale(MotionEvent motionEvent) {
        // Moves only the coordinate or coordinates owned by the chosen handle to the finger
        // position and keeps the rest, e.g. OPERATION_RIGHT_TOP changes right and top.
        switch (mCurrentOperation) {
            case OPERATION_LEFT:
                scaleTo(motionEvent.getX(), mCropRect.top, mCropRect.right, mCropRect.bottom);
                return true;
            case OPERATION_RIGHT:
                scaleTo(mCropRect.left, mCropRect.top, motionEvent.getX(), mCropRect.bottom);
                return true;
            case OPERATION_TOP:
                scaleTo(mCropRect.left, motionEvent.getY(), mCropRect.right, mCropRect.bottom);
                return true;
            case OPERATION_BOTTOM:
                scaleTo(mCropRect.left, mCropRect.top, mCropRect.right, motionEvent.getY());
                return true;
            case OPERATION_LEFT_TOP:
                scaleTo(motionEvent.getX(), motionEvent.getY(), mCropRect.right, mCropRect.bottom);
                return true;
            case OPERATION_RIGHT_TOP:
                scaleTo(mCropRect.left, motionEvent.getY(), motionEvent.getX(), mCropRect.bottom);
                return true;
            case OPERATION_RIGHT_BOTTOM:
                scaleTo(mCropRect.left, mCropRect.top, motionEvent.getX(), motionEvent.getY());
                return true;
            case OPERATION_LEFT_BOTTOM:
                scaleTo(motionEvent.getX(), mCropRect.top, mCropRect.right, motionEvent.getY());
                return true;
            default:
                return false;
        }

    }

    private void init() {
        mOperationLength = DimensionUtil.dpToPx(20);
        mOperationLineWidth = DimensionUtil.dpToPx(3);
        // The CLEAR eraser in onDraw needs this view's own layer; with hardware drawing straight
        // to the window, cleared pixels can show black instead of see-through.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        int accentColor = ContextCompat.getColor(getContext(), R.color.magic_accent);
        mPaint.setColor(accentColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private void notifyCropEnd() {
        // The listener is optional, so each notify method does nothing without one.
        if (null != mOnCropListener) {
            mOnCropListener.onCropEnd(mCropRect);
        }
    }

    private void notifyCropStart() {
        if (null != mOnCropListener) {
            mOnCropListener.onCropStart();
        }
    }

    /**
     * Fills touchCircle with a square of half-size mOperationLength around the touch point and
     * tests eight handle points in a fixed order, edge midpoints before corners. The first point
     * inside the square sets mCurrentOperation.
     */
    private boolean onHandleActionDown(MotionEvent motionEvent, RectF touchCircle) {
        touchCircle.set(motionEvent.getX() - mOperationLength, motionEvent.getY() - mOperationLength,
                motionEvent.getX() + mOperationLength, motionEvent.getY() + mOperationLength);
        if (touchCircle.contains(mCropRect.left, mCropRect.top + mCropRect.height() / HALF_NUM)) {
            mCurrentOperation = OPERATION_LEFT;
            return true;
        }
        if (touchCircle.contains(mCropRect.right, mCropRect.top + mCropRect.height() / HALF_NUM)) {
            mCurrentOperation = OPERATION_RIGHT;
            return true;
        }
        if (touchCircle.contains(mCropRect.left + mCropRect.width() / HALF_NUM, mCropRect.top)) {
            mCurrentOperation = OPERATION_TOP;
            return true;
        }
        if (touchCircle.contains(mCropRect.left + mCropRect.width() / HALF_NUM, mCropRect.bottom)) {
            mCurrentOperation = OPERATION_BOTTOM;
            return true;
        }
        if (touchCircle.contains(mCropRect.left, mCropRect.top)) {
            mCurrentOperation = OPERATION_LEFT_TOP;
            return true;
        }
        if (touchCircle.contains(mCropRect.right, mCropRect.top)) {
            mCurrentOperation = OPERATION_RIGHT_TOP;
            return true;
        }
        if (touchCircle.contains(mCropRect.right, mCropRect.bottom)) {
            mCurrentOperation = OPERATION_RIGHT_BOTTOM;
            return true;
        }
        if (touchCircle.contains(mCropRect.left, mCropRect.bottom)) {
            mCurrentOperation = OPERATION_LEFT_BOTTOM;
            return true;
        }
        return false;
    }

    private void resetPropRect(int width, int height) {
        // Default frame: 10% horizontal and 25% vertical inset, e.g. 1080x1920 gives 108, 480,
        // 972, 1440, with int casts truncating fractions, then the same two clamps as a drag.
        mCropRect.left = (int) (0.1F * width);
        mCropRect.top = (int) (0.25F * height);
        mCropRect.right = width - mCropRect.left;
        mCropRect.bottom = height - mCropRect.top;
        updateCropRectByImageBound();
        updateCropRectByMargin();
    }

    /**
     * Height and width are checked separately, so a corner drag that is too small on one axis
     * still applies on the other. E.g. minimum 264px, top 100, bottom 400, dragging the top to 200
     * leaves 200px, so top stays 100. A handle dragged past the opposite edge gives a negative
     * size and is rejected the same way.
     */
    private void scaleTo(float left, float top, float right, float bottom) {
        final float minHeight = getMinimumFrameHeight();
        if (bottom - top < minHeight) {
            top = mCropRect.top;
            bottom = mCropRect.bottom;
        }
        final float minWidth = getMinimumFrameWidth();
        if (right - left < minWidth) {
            left = mCropRect.left;
            right = mCropRect.right;
        }

        mCropRect.set(left, top, right, bottom);
        // Image bound first, then the view margin, so the final rect sits inside both.
        updateCropRectByImageBound();
        updateCropRectByMargin();
        invalidate();
    }

    private void updateCropRectByImageBound() {
        mCropRect.intersect(mImageBound);
    }

    private void updateCropRectByMargin() {
        // Depends on getWidth and getHeight, so before layout the right and bottom limits fall
        // below the margin.
        float left = Math.max(mCropRect.left, MARGIN_X);
        float top = Math.max(mCropRect.top, MARGIN_Y);
        float right = Math.min(mCropRect.right, getWidth() - MARGIN_X);
        float bottom = Math.min(mCropRect.bottom, getHeight() - MARGIN_Y);
        mCropRect.set(left, top, right, bottom);
    }

    /**
     * Returns the live field, so changes a caller makes to it alter the crop area without a
     * redraw.
     */
    public RectF getCropRect() {
        return mCropRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOperating) {
            canvas.drawColor(mOperatingMaskColor);
        } else {
            canvas.drawColor(mMaskColor);
        }
        // The clear must come after the mask and before the handles, or the mask would cover the
        // hole or the eraser would wipe the handles.
        canvas.drawRect(mCropRect, mEraser);
        drawOperationRegion(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Sets up the default frame only while the rect is still empty, so a rect already given by
        // updateCropRect or a drag is kept when the view is resized.
        if (mCropRect.isEmpty()) {
            resetPropRect(w, h);
        }

        if (null != mOnCropListener) {
            mOnCropListener.onCropViewSizeChange();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Allocated per event and filled only by onHandleActionDown.
        final RectF touchCircle = new RectF();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down that misses every handle means Android sends the rest
                // of that gesture elsewhere, so drags start only on a handle.
                if (onHandleActionDown(motionEvent, touchCircle)) {
                    mOperating = true;
                    notifyCropStart();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                return handleScale(motionEvent);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Restores the idle mask and reports the final rect once the finger lifts or the
                // gesture is cancelled.
                mOperating = false;
                invalidate();
                notifyCropEnd();
                return true;
            default:
                return false;
        }
    }

    public void setOnCropListener(OnCropListener listener) {
        mOnCropListener = listener;
    }

    /**
     * With resetToDefault false the given rect is used exactly as passed, without the image or
     * margin clamps.
     */
    public void updateCropRect(RectF cropRect, boolean resetToDefault) {
        mCropRect.set(cropRect);
        if (resetToDefault) {
            updateCropRectByImageBound();
            updateCropRectByMargin();
        }
        invalidate();
    }

    /**
     * Stores a copy of the bound and clamps the current crop rect to it straight away.
     */
    public void updateImageBound(RectF imageBound) {
        mImageBound.set(imageBound);
        updateCropRectByImageBound();
        updateCropRectByMargin();
        invalidate();
    }

    /**
     * onCropStart follows a down that hits a handle, onCropEnd gets the live crop rect at the end
     * of a gesture, and onCropViewSizeChange follows every size change.
     */
    public interface OnCropListener {
        void onCropEnd(RectF cropRect);

        void onCropStart();

        void onCropViewSizeChange();
    }
}
