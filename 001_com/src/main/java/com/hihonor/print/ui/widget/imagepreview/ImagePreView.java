/*
 * Wraps the image pager and a dots indicator in one layout. The adapter is treated as holding one
 * extra item at each end. The indicator gets two fewer pages, indices are shifted by one in both
 * directions, and selecting either end item bounces back to its neighbor. Every touch is
 * re-centered so that a gesture starting anywhere drives the pager as if it began at the pager's
 * center. enterAnimator builds an entrance in which the current page drops in from above and the
 * other visible pages slide in from the right, all fading in.
 */
package com.hihonor.print.ui.widget.imagepreview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.dynamicanimation.interpolator.c;
import com.hihonor.print.R;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.widget.imagepreview.viewpager.ImageViewPager2;
import com.hihonor.uikit.hwdotspageindicator.widget.HwDotsPageIndicator;

import java.util.ArrayList;
import java.util.List;

import unnamed.TextBuilders;

public class ImagePreView extends FrameLayout {
    private ImageViewPager2 mViewPager2;
    private ImagePreviewAdapter mImagePreviewAdapter;
    /**
     * Holds the translation computed on ACTION_DOWN. It is reused for every later event of the
     * same gesture, so relative movement is kept.
     */
    private Matrix matrix = new Matrix();
    /**
     * Receives raw pager positions in onPageScrolled but position minus one in onPageSelected.
     */
    private ImageViewPager2.OnPageChangeCallback mPageChangeCallback;

    private HwDotsPageIndicator mPageIndicator;

    public ImagePreView(@NonNull Context context) {
        super(context);
        init();
    }

    public ImagePreView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImagePreView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 获取所有的可见ViewHolder
     *
     * @param recyclerView recyclerView
     * @return 所有的可见ViewHolder
     */
    private List<ImagePreviewAdapter.ViewHolder> getAllVisibleViewHolders(RecyclerView recyclerView) {
        List<ImagePreviewAdapter.ViewHolder> children = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Every child of the pager's RecyclerView is cast to ImagePreviewAdapter.ViewHolder.
            children.add((ImagePreviewAdapter.ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i)));
        }
        return children;
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.pp_layout_image_preview, this, true);
        mViewPager2 = view.findViewById(R.id.viewPager);
        // Without the pager, nothing else is set up, and the other methods check for null.
        if (mViewPager2 == null) {
            return;
        }
        ImagePageTransformer imagePageTransformer = new ImagePageTransformer();
        mViewPager2.setPageTransformer(imagePageTransformer);

        mViewPager2.setOffscreenPageLimit(3);
        mViewPager2.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The pager's first child is taken as its RecyclerView. Turning clipping off lets
        // translated, rotated pages draw outside their own bounds and the padding.
        RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mPageIndicator = view.findViewById(R.id.hwDotsPageIndicator);

        mViewPager2.registerOnPageChangeCallback(new ImageViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

                if (mPageIndicator != null) {
                    mPageIndicator.onPageScrollStateChanged(state);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                TextBuilders.appendAndLog(new StringBuilder("onPageScrolled: ").append(position).append(", ")
                        .append(positionOffset).append(", "), positionOffsetPixels, "wTAG");
                if (mPageChangeCallback != null) {
                    mPageChangeCallback.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                if (mViewPager2 != null && mViewPager2.getAdapter() != null) {
                    int adapterSize = mViewPager2.getAdapter().getItemCount();
                    // Position 0 lies between the leading extra item and the first real page, so
                    // its offset is dropped.
                    float newPositionOffset = position > 0 ? positionOffset : 0;
                    // Scrolling from the last real page toward the trailing extra item also keeps
                    // the dot still. With 6 items (real pages 1 to 4), position 4 is at least 4,
                    // so the offset becomes 0.
                    if (newPositionOffset != 0 && position >= adapterSize - 2) {
                        newPositionOffset = 0;
                    }

                    if (mPageIndicator != null) {
                        // Shifts to indicator indices, clamping the leading extra item to dot 0.
                        mPageIndicator.onPageScrolled(Math.max(position - 1, 0), newPositionOffset, 0);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mPageChangeCallback != null) {
                    // The position is reported before the bounce below, so landing on the leading
                    // extra item gives the callback -1.
                    mPageChangeCallback.onPageSelected(position - 1);
                }

                if (mViewPager2 != null && mViewPager2.getAdapter() != null) {
                    int adapterSize = mViewPager2.getAdapter().getItemCount();
                    // 滚动到第0个时，修改到第1个
                    if (position == 0) {
                        position = 1;
                        mViewPager2.setCurrentItem(position);
                    } else if (position == adapterSize - 1) {
                        position -= 1;
                        mViewPager2.setCurrentItem(position);
                    }

                    if (mPageIndicator != null) {
                        // Uses the corrected position, so the dot index is always that of a real
                        // page.
                        mPageIndicator.onPageSelected(position - 1);
                    }
                }
            }
        });
    }

    /**
     * Converts a real page index to a pager index, so index 0 becomes pager item 1.
     */
    private void setCurrentPage(int position) {
        if (mViewPager2 != null) {
            mViewPager2.setCurrentItem(position + 1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mViewPager2 != null) {
            // Shift events so that the touch down point maps to the pager's center
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                matrix.reset();
                Rect rect = new Rect(0, 0, mViewPager2.getWidth(), mViewPager2.getHeight());
                // For a 1080x1920 pager touched at (100, 300), the offset is (440, 660), which
                // moves the down point to (540, 960).
                float xOffset = rect.centerX() - ev.getX();
                float yOffset = rect.centerY() - ev.getY();
                matrix.setTranslate(xOffset, yOffset);
            }

            // transform changes the event in place. While the pager exists, super is never called,
            // so the other children of this layout, such as the indicator, get no touches from
            // here.
            ev.transform(matrix);
            return mViewPager2.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Nullable
    public Animator enterAnimator() {
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView == null) {
            return null;
        }

        if (mViewPager2 == null) {
            return null;
        }

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(mViewPager2.getCurrentItem());
        List<ImagePreviewAdapter.ViewHolder> children = getAllVisibleViewHolders(recyclerView);
        // The remaining visible holders are the neighbors that slide in sideways.
        children.remove(viewHolder);

        int offsetX;
        int offsetY;
        final float totalOffsetY;
        final float totalOffsetX;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        offsetX = displayMetrics.widthPixels;
        // The current page starts half a screen above its place, and the neighbors start half a
        // screen to the right.
        offsetY = -displayMetrics.heightPixels;
        totalOffsetY = offsetY / 2f;
        totalOffsetX = offsetX / 2f;

        if (viewHolder == null) {
            return null;
        }

        PrintPreviewUtils.clipViewChildren(viewHolder.itemView, false);

        // The value runs from 1 to 0 over 600 ms and is used as the fraction of the starting
        // offset still left.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(600);
        animator.setInterpolator(new c(110, 16, 1F, 0.0F, 0.001F));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Puts the views in their starting state before the first update, so they do not
                // flash in their resting places.
                viewHolder.itemView.setTranslationY(totalOffsetY);
                viewHolder.itemView.setAlpha(0f);

                for (ImagePreviewAdapter.ViewHolder preViewHolder : children) {
                    preViewHolder.itemView.setTranslationX(totalOffsetX);
                    preViewHolder.itemView.setAlpha(0f);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the resting state exactly. ValueAnimator also calls onAnimationEnd
                // after a cancel.
                viewHolder.itemView.setTranslationY(0f);
                viewHolder.itemView.setAlpha(1f);

                for (ImagePreviewAdapter.ViewHolder preViewHolder : children) {
                    preViewHolder.itemView.setTranslationX(0f);
                    preViewHolder.itemView.setAlpha(1f);
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                // Alpha is fully opaque once the animation is about 58% done. Value 0.5 gives 0.5
                // * 1.715 ≈ 0.86.
                float itemAlpha = Math.min(1f, (1f - value) * 1.715f);
                viewHolder.itemView.setTranslationY(totalOffsetY * value);
                viewHolder.itemView.setAlpha(itemAlpha);

                for (ImagePreviewAdapter.ViewHolder preViewHolder : children) {
                    preViewHolder.itemView.setTranslationX(totalOffsetX * value);
                    preViewHolder.itemView.setAlpha(itemAlpha);
                }

                if (mPageIndicator != null) {
                    // The indicator fades in with the pages.
                    mPageIndicator.setAlpha(itemAlpha);
                }
            }
        });

        return animator;
    }

    /**
     * 获取当前预览图片的RecyclerView
     *
     * @return {@link RecyclerView}
     */
    @Nullable
    public RecyclerView getRecyclerView() {
        // ViewPager2的RecyclerView是第一个
        if (mViewPager2 != null) {
            // Assumes the pager's first child is its RecyclerView.
            return (RecyclerView) mViewPager2.getChildAt(0);
        } else {
            return null;
        }
    }

    public void scrollToPosition(int position) {
        if (mViewPager2 != null) {
            // post runs the jump later on the view's message queue instead of inline. The index is
            // a real page index.
            mViewPager2.post(() -> setCurrentPage(position));
        }
    }

    public void setAdapter(ImagePreviewAdapter imagePreviewAdapter) {
        mImagePreviewAdapter = imagePreviewAdapter;
        if (mViewPager2 != null) {
            mViewPager2.setAdapter(mImagePreviewAdapter);
        }

        if (mPageIndicator != null) {
            if (mImagePreviewAdapter != null) {
                // The two extra end items get no dots, so 6 items give 4 dots. A null adapter
                // clears the pager's adapter but leaves the indicator's count unchanged.
                mPageIndicator.setPageCount(mImagePreviewAdapter.getItemCount() - 2);
            }
        }
    }

    public HwDotsPageIndicator getPageIndicator() {
        return mPageIndicator;
    }

    public void setPageChangeCallback(ImageViewPager2.OnPageChangeCallback pageChangeCallback) {
        mPageChangeCallback = pageChangeCallback;
    }

    /**
     * Static entry point for the posted helpers: shows a page, by real page index.
     */
    public static void setCurrentIndex(ImagePreView view, int position) {
        // Runs the jump immediately, with the same plus-one conversion as setCurrentPage.
        view.setCurrentPage(position);
    }
}
