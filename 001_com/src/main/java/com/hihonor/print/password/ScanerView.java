/*
 * Draws a radar-style scanner: a filled inner circle, two stroked rings around it, and a 20-degree
 * gradient sector that spins about the view centre. onSizeChanged computes the radii, ovals and
 * paints, and onDraw needs all of them. start() launches a ScanThread that posts a runnable to the
 * UI thread about every 5 ms. The runnable advances the angle counter, rebuilds the rotation
 * matrix and invalidates, and onDraw applies that matrix to the sector only. stop() clears the
 * flags and the thread reference, which ends the thread's loop at its next check.
 */
package com.hihonor.print.password;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hnbubble.R;

/**
 * current ScanerView
 */
public class ScanerView extends FrameLayout {
    public static final int ANTI_CLOCK_WISE = -1;
    public static final int CLOCK_WISE = 1;
    private static final int DEFAULT_DIRECTION = 1;
    /**
     * The three sweep colors share one RGB value and differ only in alpha: the start color has
     * alpha 0 and is fully transparent, the middle one is mostly opaque and the end one fully
     * opaque.
     */
    private static final int SCANNER_SHAD_COLOR_END = 0xFF256FFF;
    private static final int SCANNER_SHAD_COLOR_MIDDLE = 0xDF256FFF;
    private static final int SCANNER_SHAD_COLOR_START = 0x256FFF;
    private static final int SHADER_ANGLE = 20;

    // define log tag
    private static final String TAG = "ScanerView";
    /**
     * Each tick adds one degree, so a full turn takes at least 360 × 5 ms = 1.8 s, plus posting
     * and drawing time.
     */
    private static final int THREAD_SLEEP_MILLS = 5;
    private static final int WIDTH_OR_HEIGHT_RATIO = 2;
    private int direction;
    private int mHeight;
    private Paint mPaintInnerCircle;
    private Paint mPaintMiddleRing;
    private Paint mPaintOuterRing;
    private Paint mPaintSector;
    private int mRadiusInner;
    private int mRadiusMiddle;
    private int mRadiusOuter;
    private Shader mShader;
    private volatile ScanThread mThread;
    private int mViewSize;
    private int mWidth;
    private Matrix matrix;

    private volatile boolean isStart = false;

    /**
     * Tick counter whose value is the rotation in degrees before the direction sign is applied; it
     * is never reset, so a restarted scan continues from the last angle.
     */
    private int start = 0;

    private volatile boolean threadRunning = true;

    private RectF mOvalMiddle = new RectF();
    private RectF mOvalOuter = new RectF();
    private RectF mOvalSector = new RectF();

    /**
     * initial ScanerView Construction method 1
     *
     * @param context context
     */
    public ScanerView(Context context) {
        super(context);
        this.direction = DEFAULT_DIRECTION;
    }

    /**
     * initial ScanerView Construction method 2
     *
     * @param context context
     * @param attrs attribute set
     */
    public ScanerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.direction = DEFAULT_DIRECTION;
    }

    /**
     * Derives the ring stroke widths from mRadiusInner, mRadiusMiddle and mRadiusOuter, so it must
     * run after onSizeChanged has set them.
     */
    private void initPaint(int width, int height) {
        // set backgroundColor infomation
        setBackgroundColor(Color.TRANSPARENT);

        // set sector paint infomation
        mPaintSector = new Paint();
        mPaintSector.setColor(getResources().getColor(R.color.magic_functional_blue));
        mPaintSector.setAntiAlias(true);

        int[] colors = {SCANNER_SHAD_COLOR_START, SCANNER_SHAD_COLOR_MIDDLE, SCANNER_SHAD_COLOR_END};
        // Stops are fractions of a full turn starting at angle 0: transparent at 0, the middle
        // color at 36 degrees, opaque at 360. The sector spans 0 to 20 degrees, about 0.056 of the
        // turn, so it fades from transparent toward the middle color.
        float[] locations = {0, 0.1f, 1};

        // set sweepGradient shader
        mShader = new SweepGradient(width / WIDTH_OR_HEIGHT_RATIO, height / WIDTH_OR_HEIGHT_RATIO, colors, locations);
        mPaintSector.setShader(mShader);

        // set inner circle paint infomation
        mPaintInnerCircle = new Paint();
        mPaintInnerCircle.setAntiAlias(true);
        mPaintInnerCircle.setColor(getResources().getColor(R.color.magic_color_gray_3));

        // set middle ring paint infomation
        mPaintMiddleRing = new Paint();
        mPaintMiddleRing.setStrokeWidth(mRadiusMiddle - mRadiusInner);
        mPaintMiddleRing.setAntiAlias(true);
        mPaintMiddleRing.setStyle(Paint.Style.STROKE);
        mPaintMiddleRing.setColor(getResources().getColor(R.color.magic_color_gray_2));

        // set outer ring paint infomation
        mPaintOuterRing = new Paint();
        mPaintOuterRing.setStrokeWidth(mRadiusOuter - mRadiusMiddle);
        mPaintOuterRing.setAntiAlias(true);
        mPaintOuterRing.setStyle(Paint.Style.STROKE);
        mPaintOuterRing.setColor(getResources().getColor(R.color.magic_color_gray_1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw inner circle
        canvas.drawCircle(mWidth / WIDTH_OR_HEIGHT_RATIO, mHeight / WIDTH_OR_HEIGHT_RATIO, mRadiusInner,
                mPaintInnerCircle);

        // draw middle ring
        canvas.drawArc(mOvalMiddle, 360, 360, true, mPaintMiddleRing);

        // draw outer ring
        canvas.drawArc(mOvalOuter, 360, 360, true, mPaintOuterRing);

        // draw sweep gradient
        canvas.concat(matrix);
        canvas.drawArc(mOvalSector, 0, SHADER_ANGLE, true, mPaintSector);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        mViewSize = Math.min(w, h) / WIDTH_OR_HEIGHT_RATIO;

        // set circle radius information
        mRadiusInner = (mViewSize / 7) * 2;
        mRadiusMiddle = (mViewSize / 7) * 4;
        mRadiusOuter = mViewSize;

        // initial the paint
        initPaint(w, h);

        // initial rectangle
        int middleR = mRadiusInner + (mRadiusMiddle - mRadiusInner) / WIDTH_OR_HEIGHT_RATIO;
        mOvalMiddle = new RectF(mWidth / WIDTH_OR_HEIGHT_RATIO - middleR, mHeight / WIDTH_OR_HEIGHT_RATIO - middleR,
                mWidth / WIDTH_OR_HEIGHT_RATIO + middleR, mHeight / WIDTH_OR_HEIGHT_RATIO + middleR);
        int outetR = mRadiusMiddle + (mRadiusOuter - mRadiusMiddle) / WIDTH_OR_HEIGHT_RATIO;
        mOvalOuter = new RectF(mWidth / WIDTH_OR_HEIGHT_RATIO - outetR, mHeight / WIDTH_OR_HEIGHT_RATIO - outetR,
                mWidth / WIDTH_OR_HEIGHT_RATIO + outetR, mHeight / WIDTH_OR_HEIGHT_RATIO + outetR);

        mOvalSector = new RectF(mWidth / WIDTH_OR_HEIGHT_RATIO - mViewSize, mHeight / WIDTH_OR_HEIGHT_RATIO - mViewSize,
                mWidth / WIDTH_OR_HEIGHT_RATIO + mViewSize, mHeight / WIDTH_OR_HEIGHT_RATIO + mViewSize);
    }

    /**
     * set the direction which radar plays
     *
     * @param direction current direction
     */
    public void setDirection(@RadarDirection int direction) {
        switch (direction) {
            case CLOCK_WISE:
            case ANTI_CLOCK_WISE: {
                break;
            }
            default: {
                throw new IllegalArgumentException("Use @RADAR_DIRECTION constants only!");
            }
        }

        this.direction = direction;
    }

    /**
     * start scan thread
     */
    public void start() {
        HnLog.d(TAG, "start");

        // make threadRunning true
        threadRunning = true;
        // make isStart true
        isStart = true;

        // fork thread
        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
            mThread = new ScanThread(this);
            mThread.setName("radar");
            mThread.start();
        }

        HnLog.d(TAG, "mThread.getState() = " + mThread.getState());
    }

    /**
     * stop scan thread
     */
    public void stop() {
        HnLog.d(TAG, "stop");

        if (isStart) {
            // make threadRunning false
            threadRunning = false;
            // make isStart false
            isStart = false;
            mThread = null;
        }
    }

    protected class ScanThread extends Thread {
        private ScanerView view;

        public ScanThread(ScanerView view) {
            this.view = view;
        }

        @Override
        public void run() {
            // The identity check lets a replaced thread end even after a later start() has set
            // threadRunning back to true.
            while (threadRunning && mThread == this) {
                if (isStart && this.view != null) {
                    // The counter and matrix change inside a posted runnable, so they are written
                    // on the UI thread, where onDraw reads them.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            start++;
                            matrix = new Matrix();
                            matrix.preRotate(direction * start, mWidth / WIDTH_OR_HEIGHT_RATIO,
                                    mHeight / WIDTH_OR_HEIGHT_RATIO);
                            ScanThread.this.view.invalidate();
                        }
                    });

                    try {
                        Thread.sleep(THREAD_SLEEP_MILLS);
                    } catch (InterruptedException e) {
                        HnLog.e(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    public @interface RadarDirection {
    }
}
