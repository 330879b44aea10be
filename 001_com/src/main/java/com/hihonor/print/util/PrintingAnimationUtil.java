/*
 * Animates paper coming out of the printer on screen. A sheet view moves along translationY in
 * fixed timed steps while printer highlight and shadow images fade and grow in or out. Each of the
 * three perform methods builds an AnimatorSet of sequential steps: hold the sheet printFrame
 * pixels up, slide it down to rest while the printed image is shown, pause, then move it up again.
 * All three share one static isAnimating flag, so a call made while any set is running is ignored
 * until that set ends or is cancelled. showShadow and hideShadow tie a view's alpha and height to
 * a single animated value.
 */
package com.hihonor.print.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.hihonor.uikit.hwimageview.widget.HwImageView;

/**
 * 易打印-打印动画
 *
 */
public class PrintingAnimationUtil {
    private static final String TAG = "PrintingAnimationUtil";

    /**
     * True from just before a set starts until that set's end or cancel callback. Checking and
     * setting it are not synchronized, so all calls must come from the one thread that runs the
     * animators.
     */
    static boolean isAnimating = false;

    /**
     * 打印结束动画
     *
     * @param printFrame   打印相当于整个区域的高度
     * @param printSheet   纸内容
     * @param paperBitmap    纸内容
     * @param printerHighlight 打印高亮
     */
    public static void performEnd(int printFrame, View printSheet, Bitmap paperBitmap, HwImageView paperShadow,
        HwImageView printerHighlight) {
        // The method does nothing when printFrame is 0 or while a set from any of the three
        // methods is still running.
        if (printSheet == null || printFrame == 0 || isAnimating) {
            return;
        }
        // 动画从打印机初始高度到出纸位置 启动动画
        ObjectAnimator outStartAnimator = ObjectAnimator.ofFloat(printSheet, "translationY", -printFrame, -printFrame);
        // The start and end values are equal, so this first second only pins the sheet printFrame
        // pixels above its resting position.
        outStartAnimator.setDuration(1000);

        HnLog.i(TAG, "performEnd start.");
        // 启动一个得到数据的动画
        ObjectAnimator outGetData = ObjectAnimator.ofFloat(printSheet, "translationY", -printFrame, 0);
        // Over 5000 ms the sheet slides from -printFrame down to 0. The start callback puts in the
        // printed paper image and begins the highlight.
        outGetData.setDuration(5000);
        outGetData.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                // 动画开始，设置帧图吧真实数据设置进去 开始开启高亮
                if (paperShadow != null) {
                    paperShadow.setImageBitmap(paperBitmap);
                }
                // The highlight grows over 500 ms after a 500 ms delay, which is from 500 to 1000
                // ms into the slide.
                showShadow(printerHighlight, 500, 500);
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {}

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {}

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {}
        });
        ObjectAnimator waitGetData = ObjectAnimator.ofFloat(printSheet, "translationY", 0, 0);
        // A second hold, this time at rest for 1000 ms.
        waitGetData.setDuration(1000);
        // 开始往bouncy移动
        ObjectAnimator outBouncy = ObjectAnimator.ofFloat(printSheet, "translationY", 0, -150);
        // The sheet then rises 150 px in 1000 ms and returns to rest in 2000 ms. The whole set
        // lasts 1000 + 5000 + 1000 + 1000 + 2000 = 10000 ms and ends at translationY 0.
        outBouncy.setDuration(1000);
        // 往出纸口移动
        ObjectAnimator startToZero = ObjectAnimator.ofFloat(printSheet, "translationY", -150, 0);
        startToZero.setDuration(2000);
        // 开始组装动画
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(outStartAnimator, outGetData, waitGetData, outBouncy, startToZero);
        // The flag is raised before start() because the listener below is attached only
        // afterwards, so it cannot be relied on to see this set's start.
        isAnimating = true;
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // Clearing the flag on both end and cancel lets the next perform call run.
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {}
        });
    }

    /**
     * 打印过程动画
     *
     * @param printFrame   打印相当于整个区域的高度
     * @param printSheet   纸内容
     * @param paperBitmap    纸内容
     * @param printerHighlight 打印高亮
     */
    public static void performOthers(int printFrame, View printSheet, Bitmap paperBitmap, HwImageView paperShadow,
        HwImageView printerHighlight) {
        // Uses the same guard as performEnd and shares the same flag.
        if (printSheet == null || printFrame == 0 || isAnimating) {
            return;
        }
        // 动画从打印机初始高度到出纸位置 启动动画
        ObjectAnimator outStartAnimator = ObjectAnimator.ofFloat(printSheet, "translationY", -printFrame, -printFrame);
        outStartAnimator.setDuration(1000);
        HnLog.i(TAG, "performOthers start" + "+he:" + printSheet.getHeight() + "----" + printFrame);

        // 启动一个得到数据的动画
        ObjectAnimator outGetData = ObjectAnimator.ofFloat(printSheet, "translationY", -printFrame, 0);
        outGetData.setDuration(5000);
        // The first three steps match performEnd: hold at -printFrame, slide to rest with the
        // paper image and highlight, then hold.
        outGetData.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                // 动画开始，设置帧图吧真实数据设置进去 开始开启高亮
                if (paperShadow != null) {
                    paperShadow.setImageBitmap(paperBitmap);
                }
                showShadow(printerHighlight, 500, 500);
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {}

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {}

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {}
        });
        ObjectAnimator waitGetData = ObjectAnimator.ofFloat(printSheet, "translationY", 0, 0);
        waitGetData.setDuration(1000);
        // 开始往bouncy移动
        ObjectAnimator outBouncy = ObjectAnimator.ofFloat(printSheet, "translationY", 0, -printFrame);
        // Unlike performEnd, the sheet rises all the way back to -printFrame over 5000 ms and
        // stays there. The set lasts 12000 ms and ends with the sheet where it started.
        outBouncy.setDuration(5000);
        // The highlight fade waits 4150 ms and lasts 350 ms, so it finishes at 4500 ms, half a
        // second before the sheet stops.
        outBouncy.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // 视图隐藏动画--高亮消失
                hideShadow(printerHighlight, 4150);
            }
        });
        // 开始组装动画
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(outStartAnimator, outGetData, waitGetData, outBouncy);
        isAnimating = true;
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {}
        });
    }

    /**
     * 开始打印,performOthers动画
     *
     * @param printFrame   打印相当于整个区域的高度
     * @param printSheet   纸内容
     * @param paperBitmap    纸内容
     * @param paperShadow paper's imageView
     * @param printerShadow printer's shadow
     * @param printerHighlight 打印高亮
     * @param printingBoundaryLength 打印框边界值
     */
    public static void performPrintBlankAnimation(int printFrame, View printSheet, Bitmap paperBitmap,
        HwImageView paperShadow, HwImageView printerShadow, HwImageView printerHighlight, int printingBoundaryLength) {
        if (printSheet == null || printFrame == 0 || isAnimating) {
            return;
        }

        // Opacity is reset to 1 before moving, so the sheet is shown even if its alpha was lowered
        // earlier.
        printSheet.setAlpha(1);
        HnLog.i(TAG, "performPrintBlankAnimation start.");
        // 动画从打印机初始高度到出纸位置 启动动画
        ObjectAnimator outStartAnimator = ObjectAnimator.ofFloat(printSheet, "translationY", -printFrame, -printFrame);
        outStartAnimator.setDuration(1000);

        // 启动一个得到数据的动画
        ObjectAnimator outGetData = ObjectAnimator.ofFloat(printSheet, "translationY", -printFrame, 0);
        outGetData.setDuration(5000);
        outGetData.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // 动画开始，设置帧图吧真实数据设置进去 开始开启高亮
                if (paperShadow != null) {
                    paperShadow.setImageBitmap(paperBitmap);
                }
                // The printer shadow grows at once over 350 ms, and the highlight follows 500 ms
                // later.
                showShadow(printerShadow, 350, 0);
                showShadow(printerHighlight, 500, 500);
            }
        });
        ObjectAnimator waitGetData = ObjectAnimator.ofFloat(printSheet, "translationY", 0, 0);
        waitGetData.setDuration(1000);
        // 开始往bouncy移动
        ObjectAnimator outBouncy = ObjectAnimator.ofFloat(printSheet, "translationY", 0, -printFrame + printingBoundaryLength);
        // The final rise stops printingBoundaryLength pixels short of the start. For example,
        // printFrame 800 with a boundary of 100 ends at -700 rather than -800.
        outBouncy.setDuration(5000);
        outBouncy.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // 视图隐藏动画--高亮消失
                hideShadow(printerHighlight, 4150);
            }
        });
        // 开始组装动画
        AnimatorSet set = new AnimatorSet();
        // The four steps run one after another for 12000 ms in total, with the same flag handling
        // as the other two methods.
        set.playSequentially(outStartAnimator, outGetData, waitGetData, outBouncy);
        isAnimating = true;
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {}
        });
    }

    /**
     * 展示打印机高亮帧动画
     *
     * @param imageView
     * @param time
     * @param delayStartTime
     */
    private static void showShadow(HwImageView imageView, long time, long delayStartTime) {
        if (imageView == null) {
            HnLog.i(TAG, "showShadow imageView is null");
            return;
        }
        // 展示
        ValueAnimator showShadowAnimator = ValueAnimator.ofFloat(0, 1);
        // Height and alpha follow the same 0 to 1 value. A view measured at 200 px is 100 px tall
        // and half transparent at the midpoint.
        showShadowAnimator.setDuration(time);
        // The height is measured once, when this method is called, so the view must already be
        // laid out. A measured height of 0 keeps the view at height 0 for the whole animation.
        int imageViewHeight = imageView.getMeasuredHeight();
        showShadowAnimator.addUpdateListener(animation -> {
            // 设置可见
            imageView.setVisibility(View.VISIBLE);
            float value = (float) animation.getAnimatedValue();
            imageView.setAlpha(value);

            // The cast requires FrameLayout.LayoutParams, so any other parent layout throws
            // ClassCastException on the first update.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.height = (int) (imageViewHeight * value);
            imageView.setLayoutParams(params);
        });
        showShadowAnimator.setStartDelay(delayStartTime);
        showShadowAnimator.start();
    }

    /**
     * reset printer's shadow
     *
     * @param imageView
     * @param delayStartTime
     */
    private static void hideShadow(HwImageView imageView, long delayStartTime) {
        if (imageView == null) {
            HnLog.i(TAG, "hideShadow imageView is null");
            return;
        }
        // 隐藏
        ValueAnimator hideShadowAnimator = ValueAnimator.ofFloat(1, 0);
        // Runs showShadow in reverse over a fixed 350 ms, from full height and alpha down to 0.
        hideShadowAnimator.setDuration(350);
        int imageViewHeight = imageView.getMeasuredHeight();
        hideShadowAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            imageView.setAlpha(value);

            FrameLayout.LayoutParams paramsFor = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            paramsFor.height = (int) (imageViewHeight * value);
            imageView.setLayoutParams(paramsFor);
        });

        hideShadowAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                FrameLayout.LayoutParams paramsFor = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                // Restores the measured height before hiding. The next layout then gives the full
                // height again, so a later showShadow does not read 0. INVISIBLE keeps the view's
                // space in the layout.
                paramsFor.height = imageViewHeight;
                imageView.setLayoutParams(paramsFor);
                imageView.setVisibility(View.INVISIBLE);
            }
        });
        hideShadowAnimator.setStartDelay(delayStartTime);
        hideShadowAnimator.start();
    }
}
