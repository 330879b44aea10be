/*
 * The inner RecyclerView scrolls horizontally through a LinearLayoutManager and a PagerSnapHelper,
 * and every attached child is stretched to the pager's size. All events come from one RecyclerView
 * scroll listener: each scroll recomputes the first visible page's offset for the callbacks and
 * reruns the page transformer, and each idle state takes the first fully visible page as selected.
 * mCurrentItem changes only through selectPage, which notifies callbacks only when the position
 * differs. The offscreen limit is read by the layout manager at layout time.
 */
package com.hihonor.print.ui.widget.imagepreview.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal pager of full-size pages over a RecyclerView, which is its first child. Pages snap
 * into place, page changes and scrolling are reported to the registered callbacks, and a page
 * transformer is applied to every page while it scrolls.
 */
public class ImageViewPager2 extends FrameLayout {
    private final RecyclerView mRecyclerView;
    private final PagerLayoutManager mLayoutManager;
    private final List<OnPageChangeCallback> mCallbacks = new ArrayList<>();
    private PageTransformer mPageTransformer;
    /**
     * 0 adds no layout space beyond the visible area.
     */
    private int mOffscreenPageLimit = 0;
    /**
     * Starts at 0 without any onPageSelected, so a first selection of page 0 reports nothing.
     */
    private int mCurrentItem = 0;

    public ImageViewPager2(@NonNull Context context) {
        this(context, null);
    }

    public ImageViewPager2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mLayoutManager = new PagerLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        new PagerSnapHelper().attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Set at every attach so each page fills the pager whatever its layout asks;
                // snapping and the offset maths both assume one page per pager width.
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Iterates over a copy so a callback may register or unregister during dispatch
                // without a ConcurrentModificationException.
                for (OnPageChangeCallback callback : new ArrayList<>(mCallbacks)) {
                    callback.onPageScrollStateChanged(newState);
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View child = mLayoutManager.findViewByPosition(mLayoutManager.findFirstVisibleItemPosition());
                    // After a snap the shown page is the first completely visible one; when no
                    // page fits fully this is NO_POSITION and nothing is selected.
                    int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION && child != null) {
                        selectPage(position);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                dispatchScrolled();
            }
        });
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dispatchScrolled() {
        int first = mLayoutManager.findFirstVisibleItemPosition();
        View firstView = mLayoutManager.findViewByPosition(first);
        int width = getPageWidth();
        if (first == RecyclerView.NO_POSITION || firstView == null || width == 0) {
            return;
        }
        // Distance scrolled into the first visible page: with no padding, pages 1000 wide and that
        // page's left edge at -250, offsetPixels is 250 and offset 0.25.
        int offsetPixels = mRecyclerView.getPaddingLeft() - firstView.getLeft();
        float offset = offsetPixels / (float) width;
        for (OnPageChangeCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onPageScrolled(first, offset, offsetPixels);
        }
        transformPages();
    }

    private int getPageWidth() {
        return mRecyclerView.getWidth() - mRecyclerView.getPaddingLeft() - mRecyclerView.getPaddingRight();
    }

    private void transformPages() {
        int width = getPageWidth();
        // A zero width before the first layout would give infinite positions, so transforming
        // waits until onLayout.
        if (mPageTransformer == null || width == 0) {
            return;
        }
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View page = mRecyclerView.getChildAt(i);
            // Left edge relative to the padded start, in page widths: the shown page gives 0, a
            // page whose left edge is at 750 in a 1000-wide pager gives 0.75, one half off to the
            // left -0.5.
            float position = (page.getLeft() - mRecyclerView.getPaddingLeft()) / (float) width;
            mPageTransformer.transformPage(page, position);
        }
    }

    private void selectPage(int position) {
        if (position == mCurrentItem) {
            return;
        }
        mCurrentItem = position;
        for (OnPageChangeCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onPageSelected(position);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Pages newly laid out, or laid out again after a size change, get transformed even
        // without any scroll.
        transformPages();
    }

    public void setAdapter(@Nullable RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
        // Reset without notifying callbacks.
        mCurrentItem = 0;
    }

    @Nullable
    public RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Shows the page at once and reports it as selected.
     *
     * @param item adapter position
     */
    public void setCurrentItem(int item) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // Clamped to the adapter: with 5 items, 9 becomes 4 and -2 becomes 0.
        int position = Math.max(0, Math.min(item, adapter.getItemCount() - 1));
        mRecyclerView.scrollToPosition(position);
        selectPage(position);
        // scrollToPosition takes effect at the next layout, so offsets and transforms are
        // dispatched afterwards through post.
        post(this::dispatchScrolled);
    }

    /**
     * Keeps this many pages laid out on each side of the shown one.
     *
     * @param limit pages on each side
     */
    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(0, limit);
        // The limit is only read in calculateExtraLayoutSpace, so a fresh layout applies it.
        mRecyclerView.requestLayout();
    }

    public void setPageTransformer(@Nullable PageTransformer transformer) {
        mPageTransformer = transformer;
        transformPages();
    }

    public void registerOnPageChangeCallback(@NonNull OnPageChangeCallback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterOnPageChangeCallback(@NonNull OnPageChangeCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        super.setOverScrollMode(overScrollMode);
        // View's own constructor calls setOverScrollMode before this class's fields are set, so
        // mRecyclerView can still be null here.
        if (mRecyclerView != null) {
            mRecyclerView.setOverScrollMode(overScrollMode);
        }
    }

    private final class PagerLayoutManager extends LinearLayoutManager {
        PagerLayoutManager(Context context) {
            super(context, RecyclerView.HORIZONTAL, false);
        }

        @Override
        protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
            // Extra pixels laid out on each side: a limit of 1 with pages 1000 wide keeps 1000
            // pixels, one neighbour, laid out on either side.
            int extra = mOffscreenPageLimit * getPageWidth();
            extraLayoutSpace[0] = extra;
            extraLayoutSpace[1] = extra;
        }
    }

    /**
     * Page change events; the states are RecyclerView's scroll states.
     */
    public abstract static class OnPageChangeCallback {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Changes a page by its position relative to the shown page (0 shown, -1 left, 1 right).
     */
    public interface PageTransformer {
        void transformPage(@NonNull View page, float position);
    }
}
