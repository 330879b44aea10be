/*
 * Lets the user pinch-zoom and drag a drawable under a crop rectangle by rewriting the image
 * matrix, then springs the image back on release so it covers that rectangle. Touch events go to a
 * ScaleGestureDetector and a GestureDetector, whose listeners replace the matrix through the two
 * computeImageMatrix overloads; both damp the motion once the image has moved past the crop edges.
 * On ACTION_UP the mapped image bounds are compared with mCropBound, and if they fall short a 100
 * ms ValueAnimator interpolates a RectF with RectEvaluator while AnimatorUpdateListener maps the
 * drawable into it. When the image needs no correction, or the animation ends,
 * OnImageBoundChangeListener receives the image's bounds. updateCropBound should be called before
 * touches because mCropBound starts empty, and a drawable must be set, since every bound is read
 * from its intrinsic size.
 */
package com.hihonor.print.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import unnamed.CommonHelpers;

/**
 * CustomImageView
 *
 */
public class CustomImageView extends HwImageView {
    private static final String TAG = "CustomImageView";
    private static final int HALF_NUM = 2;

    /**
     * 回弹动画的回调接口。
     * 将回弹动画中计算得到的Rect换算为实际Matrix，刷新图像位置。
     */
    class AnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        /**
         * The drawable's intrinsic-size rectangle at the origin, kept fixed as the source side of
         * every setRectToRect mapping during one animation.
         */
        private final RectF mImageSrcRect;

        AnimatorUpdateListener(RectF imageSrcRect) {
            this.mImageSrcRect = imageSrcRect;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // dstRect是RectEvaluator计算出的图像剪切框大小，需要将其转化为Matrix对图像进行变换。
            RectF dstRect = (RectF) animation.getAnimatedValue();
            Matrix curMatrix = new Matrix(getImageMatrix());
            // setRectToRect overwrites the copied matrix entirely, so the copy only supplies a
            // Matrix object; CENTER keeps the drawable's aspect ratio, scaling it uniformly to fit
            // dstRect and centering it there.
            curMatrix.setRectToRect(this.mImageSrcRect, dstRect, Matrix.ScaleToFit.CENTER);
            setImageMatrix(curMatrix);
        }
    }

    /**
     * 定义用于实现回弹动画的参数对象，用于描述Rect由一个位置变化到另一个位置的插值估算方法。
     */
    static class RectEvaluator implements TypeEvaluator<RectF> {
        @Override
        public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
            // 进度取值 0-1
            RectF curRect = new RectF();
            curRect.left = CommonHelpers.scaleAndOffset(endValue.left,
                    startValue.left, fraction, startValue.left);
            curRect.top = CommonHelpers.scaleAndOffset(endValue.top,
                    startValue.top, fraction, startValue.top);
            // When the two aspect ratios differ by less than 0.02, only the width is interpolated
            // and the height follows from the start ratio, so the rectangle keeps its shape; e.g.
            // start width 100, end width 200, fraction 0.5 gives width 150 and height 150 ×
            // startAspectRatio. Otherwise right and bottom go through scaleAndOffset like left and
            // top.
            float startAspectRatio = startValue.height() / startValue.width();
            float endAspectRatio = endValue.height() / endValue.width();
            if (Math.abs(startAspectRatio - endAspectRatio) < 0.02f) {
                float curWidth = startValue.width() + (endValue.width() - startValue.width()) * fraction;
                curRect.right = curRect.left + curWidth;
                curRect.bottom = curRect.top + curWidth * startAspectRatio;
            } else {
                curRect.right = CommonHelpers.scaleAndOffset(endValue.right,
                        startValue.right, fraction, startValue.right);
                curRect.bottom = CommonHelpers.scaleAndOffset(endValue.bottom,
                        startValue.bottom, fraction, startValue.bottom);
            }
            return curRect;
        }
    }

    /**
     * 响应缩放手势
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mOnScaleGestureListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // 在检测到onScale事件时缩放图像
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The detector's factor is relative to the previous scale event, so each
                    // callback multiplies the current matrix again, pivoting on the focus point
                    // between the fingers.
                    float scaleFactor = detector.getScaleFactor();
                    float changeX = detector.getFocusX();
                    float changeY = detector.getFocusY();
                    setImageMatrix(computeImageMatrix(scaleFactor, changeX, changeY));
                    return true;
                }
            };

    /**
     * 响应拖动手势
     */
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                // distanceX、distanceY为两次回调之间拖动的距离
                @Override
                public boolean onScroll(@Nullable MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // GestureDetector reports the previous position minus the current one, which
                    // is why computeImageMatrix negates both values to move the image with the
                    // finger.
                    setImageMatrix(computeImageMatrix(distanceX, distanceY));
                    return true;
                }
            };

    /**
     * Crop rectangle in this view's coordinates, copied in by updateCropBound; every spring-back
     * and damping check compares the mapped image against it.
     */
    private RectF mCropBound;
    /**
     * The spring-back animator while it runs, otherwise null; its end callback acts only while
     * this field still refers to it.
     */
    private ValueAnimator mFallbackAnimator;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    public CustomImageView(Context context) {
        super(context);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 在手势结束后检查图像位置。
        int action = event.getAction();
        // A new touch stops the spring-back. The field is cleared before cancel so that the end
        // callback, which cancel triggers, sees a different animator and neither notifies the
        // listener nor touches state.
        if (action == MotionEvent.ACTION_DOWN && this.mFallbackAnimator != null) {
            ValueAnimator runningAnimator = this.mFallbackAnimator;
            this.mFallbackAnimator = null;
            runningAnimator.cancel();
        }
        if (action == MotionEvent.ACTION_UP) {
            Matrix curMatrix = getImageMatrix();
            RectF curBound = getImageBoundByMatrix(curMatrix);
            // 图像是否需要回弹
            boolean imageChanged = false;
            // 图像覆盖剪切框所需的放大倍数
            float overScale = Math.max(this.mCropBound.width() / curBound.width(), this.mCropBound.height() / curBound.height());
            if (overScale > 1) {
                imageChanged = true;
                // 以中心为基准将边界框放大到原来的overScale倍，每边各扩展（overScale - 1）/ 2。
                curBound.set(curBound.left - curBound.width() * (overScale - 1) / 2,
                        curBound.top - curBound.height() * (overScale - 1) / 2, curBound.right
                                + curBound.width() * (overScale - 1) / 2, curBound.bottom + curBound
                                .height() * (overScale - 1) / 2);
            }

            // endBound is only moved, never resized, so each check pulls one image edge onto the
            // matching crop edge; the checks read curBound while writing endBound, so one shift
            // does not hide another gap.
            RectF endBound = new RectF(curBound);
            if (curBound.left > this.mCropBound.left) {
                imageChanged = true;
                endBound.offsetTo(this.mCropBound.left, endBound.top);
            }

            if (curBound.top > this.mCropBound.top) {
                imageChanged = true;
                endBound.offsetTo(endBound.left, this.mCropBound.top);
            }

            if (curBound.right < this.mCropBound.right) {
                imageChanged = true;
                endBound.offsetTo(this.mCropBound.right - endBound.width(), endBound.top);
            }

            if (curBound.bottom < this.mCropBound.bottom) {
                imageChanged = true;
                endBound.offsetTo(endBound.left, this.mCropBound.bottom - endBound.height());
            }

            // The animation starts from the unenlarged current bounds and ends at the enlarged,
            // shifted ones; when nothing needed correcting, the listener is told the current
            // bounds at once.
            if (imageChanged) {
                // 做fallback动画
                startFallbackAnimation(getImageBound(), endBound);
            } else if (this.mOnImageBoundChangeListener != null) {
                this.mOnImageBoundChangeListener.onImageBoundChange(curBound);
            }
        }

        // 识别手势
        boolean result = this.mScaleGestureDetector.onTouchEvent(event);
        // Calling the gesture detector on the left of || makes it see every event even after the
        // scale detector consumed one; super handles the event only when neither detector did.
        result = this.mGestureDetector.onTouchEvent(event) || result;
        return result || super.onTouchEvent(event);
    }

    /**
     * The drawable's on-screen rectangle: its intrinsic-size rectangle mapped through the current
     * image matrix, the same result as getImageBoundByMatrix(getImageMatrix()).
     */
    public RectF getImageBound() {
        Drawable drawable = getDrawable();
        RectF curBound =
                new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(curBound);
        return curBound;
    }

    /**
     * 图像缩放
     *
     * @param scale 缩放比例
     * @param changeX x值
     * @param changeY y值
     * @return 缩放后的Matrix
     */
    private Matrix computeImageMatrix(float scale, float changeX, float changeY) {
        HnLog.i(TAG, "computeImageMatrix, scale = " + scale);

        Matrix curMatrix = new Matrix(getImageMatrix());
        // This trial matrix is only measured; the returned matrix is built separately from the
        // unmodified current one.
        curMatrix.postScale(scale, scale, changeX, changeY);

        RectF expectedBound = getImageBoundByMatrix(curMatrix);

        // 1，计算比例系数
        float overScale;
        // overScale is the smaller side ratio to the crop box when either side would be smaller
        // than it, otherwise 1; e.g. a 200×200 crop and a 120×180 result give min(0.6, 0.9) = 0.6.
        if (expectedBound.width() < this.mCropBound.width() || expectedBound.height() < this.mCropBound.height()) {
            overScale = Math.min(expectedBound.width() / this.mCropBound.width(), expectedBound.height() / this.mCropBound.height());
        } else {
            overScale = 1;
        }
        HnLog.i(TAG, "overScale = " + overScale);

        // 2，缩小时若图像已小于剪切框的0.7倍，每次只缩小为0.99倍。
        Matrix destMatrix = new Matrix(getImageMatrix());
        // Zooming in, or any zoom that still leaves the image covering the crop box, applies the
        // gesture's factor; zooming out once the image is under 0.7 of the crop box shrinks by a
        // fixed 0.99 per event, e.g. overScale 0.6 with scale 0.9 yields 0.99.
        if (overScale >= 1 || scale > 1) {
            destMatrix.postScale(scale, scale, changeX, changeY);
        } else if (overScale < 0.7f) {
            destMatrix.postScale(0.99f, 0.99f, changeX, changeY);
        } else {
            destMatrix.postScale(scale, scale, changeX, changeY);
        }
        return destMatrix;
    }

    /**
     * 图像拖动
     *
     * @param changeX x值的变动
     * @param changeY y值的变动
     * @return 拖动后的Matrix
     */
    private Matrix computeImageMatrix(float changeX, float changeY) {
        HnLog.i(TAG, "computeImageMatrix, distanceX = " + changeX + ", distanceY = " + changeY);

        Matrix curMatrix = new Matrix(getImageMatrix());
        // Trial translation, negated because GestureDetector distances point opposite to the
        // finger's movement.
        curMatrix.postTranslate(-changeX, -changeY);

        RectF curBound = getImageBoundByMatrix(curMatrix);

        // 1,计算图像边界与cropBound的距离
        float overScrollX = 0;
        // Gap between the crop edge and the image edge that has moved inside it; the left side is
        // tested first, so it wins if both sides show a gap.
        if (curBound.left > this.mCropBound.left) {
            overScrollX = curBound.left - this.mCropBound.left;
        } else if (curBound.right < this.mCropBound.right) {
            overScrollX = this.mCropBound.right - curBound.right;
        } else {
            HnLog.e(TAG, "overScrollX cannot compute.");
        }
        // The floor of 10 keeps the divisor positive and gives full-speed dragging while the gap
        // is 10 px or less, including when no gap exists.
        if (overScrollX < 10) {
            overScrollX = 10;
        }

        float overScrollY = 0;
        if (curBound.top > this.mCropBound.top) {
            overScrollY = curBound.top - this.mCropBound.top;
        } else if (curBound.bottom < this.mCropBound.bottom) {
            overScrollY = this.mCropBound.bottom - curBound.bottom;
        } else {
            HnLog.e(TAG, "overScrollY cannot compute.");
        }
        if (overScrollY < 10) {
            overScrollY = 10;
        }
        HnLog.i(TAG, "overScrollX = " + overScrollX + ", overScrollY = " + overScrollY);

        // 2，拖动速度随距离增大而减小
        Matrix destMatrix = new Matrix(getImageMatrix());
        // Movement is the distance scaled by 10 over the gap; e.g. a 20 px drag with a 50 px gap
        // moves the image 4 px, so dragging slows as the gap grows. The gap comes from the trial
        // position, but the offset is applied to the current matrix.
        destMatrix.postTranslate(-changeX * 10 / overScrollX, -changeY * 10 / overScrollY);
        return destMatrix;
    }

    /**
     * 通过计算Drawable在Matrix变换后的Rect来得到变换后的边界Rect。
     *
     * @param curMatrix 缩放或拖拽的对象
     * @return 变换后的边界Rect
     */
    private RectF getImageBoundByMatrix(Matrix curMatrix) {
        // Same mapping as getImageBound, but through the given matrix so a proposed transform can
        // be measured before it is applied.
        Drawable drawable = getDrawable();
        RectF expectedBound = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        curMatrix.mapRect(expectedBound);
        return expectedBound;
    }

    private void init() {
        // ImageView draws with the matrix passed to setImageMatrix only in MATRIX scale type,
        // which every gesture and animation here relies on.
        super.setScaleType(ImageView.ScaleType.MATRIX);
        // The listener fields are initialised before a constructor body runs, so they exist when
        // init builds the detectors.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), this.mOnScaleGestureListener);
        mGestureDetector = new GestureDetector(getContext(), this.mOnGestureListener);
        mCropBound = new RectF();
    }

    /**
     * 以回弹动画方式变换图像位置。
     *
     * @param srcBound 需要变换为的图像的起点
     * @param dstBound 需要变换为的图像的终点
     */
    private void startFallbackAnimation(RectF srcBound, RectF dstBound) {
        HnLog.i(TAG, "startFallbackAnimation, startRect = " + srcBound + ", endRect = " + dstBound);

        // RectEvaluator interpolates from the image's current bounds to the corrected target for
        // each frame.
        this.mFallbackAnimator =
                ValueAnimator.ofObject(new RectEvaluator(), srcBound, dstBound);

        // fallback动画的变换是矩形到矩形的变换，即正常图像中绘制Drawable使用的参数。
        // 本动画中让drawable的边框宽高固定，只改变图像对齐策略为FIT_CENTER来实现动画效果。
        int wid = getDrawable().getIntrinsicWidth();
        int hei = getDrawable().getIntrinsicHeight();
        RectF imageSrcRect = new RectF(0, 0, wid, hei);
        this.mFallbackAnimator.addUpdateListener(new AnimatorUpdateListener(imageSrcRect));

        this.mFallbackAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Ends of animators that onTouchEvent already cleared are ignored, so a cancelled
                // spring-back neither notifies the listener nor clears a newer animator.
                if (CustomImageView.this.mFallbackAnimator != animation) {
                    return;
                }

                // 动画结束后通知剪切框变换监听器
                post(() -> {
                    if (CustomImageView.this.mOnImageBoundChangeListener != null) {
                        RectF finalRect = new RectF(imageSrcRect);
                        getImageMatrix().mapRect(finalRect);
                        CustomImageView.this.mOnImageBoundChangeListener.onImageBoundChange(finalRect);
                    }
                });
                CustomImageView.this.mFallbackAnimator = null;
            }
        });
        this.mFallbackAnimator.setDuration(100);
        this.mFallbackAnimator.start();
    }

    private void stopFallbackAnimation() {
        HnLog.i(TAG, "stopCropAnimation");
        // cancel also fires the end callback above, which clears mFallbackAnimator and posts its
        // own notification while the field still matches.
        if (this.mFallbackAnimator != null) {
            this.mFallbackAnimator.cancel();
            // 动画取消后通知剪切框变换监听器
            post(() -> {
                if (CustomImageView.this.mOnImageBoundChangeListener != null) {
                    int wid = getDrawable().getIntrinsicWidth();
                    int hei = getDrawable().getIntrinsicHeight();
                    RectF imageSrcRect = new RectF(0, 0, wid, hei);
                    RectF finalRect = new RectF(imageSrcRect);
                    getImageMatrix().mapRect(finalRect);
                    CustomImageView.this.mOnImageBoundChangeListener.onImageBoundChange(finalRect);
                }
            });
        }
    }

    /**
     * 回调，通知CustomView当前图像边框，进而调整剪切框边界框位置。
     */
    public interface OnImageBoundChangeListener {
        /**
         * image bound change callback
         *
         * @param newBound new bound
         */
        void onImageBoundChange(RectF newBound);
    }

    /**
     * Receives image bounds after a release or spring-back; null means nobody is notified.
     */
    private OnImageBoundChangeListener mOnImageBoundChangeListener;

    public void setOnImageBoundChangeListener(OnImageBoundChangeListener listener) {
        this.mOnImageBoundChangeListener = listener;
    }

    public void updateCropBound(RectF newCropBound) {
        // Copies the coordinates into the existing rectangle, so later changes to the caller's
        // RectF have no effect here.
        this.mCropBound.set(newCropBound);
    }

    /**
     * True when the drawable, mapped through the given matrix, fully contains the crop rectangle.
     */
    private boolean checkCropBound(Matrix newMatrix) {
        Drawable drawable = getDrawable();
        RectF expectedBound =
                new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        newMatrix.mapRect(expectedBound);
        return expectedBound.contains(this.mCropBound);
    }

    /**
     * Static entry point for the posted helpers: tells the listener the image's current bounds.
     */
    public static void runPostedUpdate(CustomImageView view) {
        // Does nothing unless both a listener and a drawable are present, then sends the
        // drawable's intrinsic rectangle mapped through the view's current image matrix.
        if (view.mOnImageBoundChangeListener != null && view.getDrawable() != null) {
            RectF finalRect = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(),
                    view.getDrawable().getIntrinsicHeight());
            view.getImageMatrix().mapRect(finalRect);
            view.mOnImageBoundChangeListener.onImageBoundChange(finalRect);
        }
    }
}
