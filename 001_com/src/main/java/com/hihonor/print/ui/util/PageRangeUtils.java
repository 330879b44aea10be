package com.hihonor.print.ui.util;

import android.content.Context;
import android.print.PageRange;

import com.hihonor.printassistant.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Page range arithmetic of the preview. Pages count from 0; PageRange.ALL_PAGES stands for every
 * page.
 */
public final class PageRangeUtils {
    private static final String RANGE_SEPARATOR = ", ";

    private PageRangeUtils() {
    }

    /**
     * @param ranges page ranges
     * @param page page index
     * @return whether a range holds the page
     */
    public static boolean contains(PageRange[] ranges, int page) {
        if (ranges == null) {
            return false;
        }
        for (PageRange range : ranges) {
            if (range != null && range.getStart() <= page && page <= range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the ranges and merges the ones that overlap or touch.
     *
     * @param ranges page ranges
     * @return the same pages as few sorted ranges
     */
    public static PageRange[] normalize(PageRange[] ranges) {
        if (ranges == null || ranges.length == 0) {
            return new PageRange[0];
        }
        PageRange[] sorted = Arrays.copyOf(ranges, ranges.length);
        Arrays.sort(sorted, Comparator.comparingInt(PageRange::getStart));
        List<PageRange> merged = new ArrayList<>();
        int start = sorted[0].getStart();
        int end = sorted[0].getEnd();
        for (int i = 1; i < sorted.length; i++) {
            PageRange range = sorted[i];
            if (end == Integer.MAX_VALUE || range.getStart() <= end + 1) {
                end = Math.max(end, range.getEnd());
            } else {
                merged.add(new PageRange(start, end));
                start = range.getStart();
                end = range.getEnd();
            }
        }
        merged.add(new PageRange(start, end));
        return merged.toArray(new PageRange[0]);
    }

    /**
     * The pages not chosen: the gaps before, between and after the chosen ranges.
     *
     * @param pages the chosen pages
     * @return the pages to remove, empty when every page is chosen
     */
    public static PageRange[] computePagesToShred(PageRange[] pages) {
        List<PageRange> shred = new ArrayList<>();
        int next = 0;
        for (PageRange range : normalize(pages)) {
            if (range.getStart() > next) {
                shred.add(new PageRange(next, range.getStart() - 1));
            }
            if (range.getEnd() == Integer.MAX_VALUE) {
                return shred.toArray(new PageRange[0]);
            }
            next = range.getEnd() + 1;
        }
        shred.add(new PageRange(next, Integer.MAX_VALUE));
        return shred.toArray(new PageRange[0]);
    }

    /**
     * @param ranges page ranges
     * @param pageCount pages of the document
     * @return whether the ranges hold every page of the document
     */
    public static boolean isAllPages(PageRange[] ranges, int pageCount) {
        PageRange[] normalized = normalize(ranges);
        return normalized.length == 1 && normalized[0].getStart() == 0
                && normalized[0].getEnd() >= pageCount - 1;
    }

    /**
     * @param ranges page ranges
     * @return whether the ranges hold no page
     */
    public static boolean isPageCountZero(PageRange[] ranges) {
        return normalize(ranges).length == 0;
    }

    /**
     * @param ranges page ranges
     * @param position page to add
     * @return the ranges with the page
     */
    public static PageRange[] addPosition(PageRange[] ranges, int position) {
        PageRange[] source = ranges == null ? new PageRange[0] : ranges;
        PageRange[] added = Arrays.copyOf(source, source.length + 1);
        added[source.length] = new PageRange(position, position);
        return normalize(added);
    }

    /**
     * @param ranges page ranges
     * @param position page to remove
     * @param pageCount pages of the document, to bound ranges that run to the end
     * @return the ranges without the page
     */
    public static PageRange[] removePosition(PageRange[] ranges, int position, int pageCount) {
        List<PageRange> result = new ArrayList<>();
        for (PageRange range : normalize(ranges)) {
            int end = Math.min(range.getEnd(), pageCount - 1);
            if (position < range.getStart() || position > end) {
                if (range.getStart() <= end) {
                    result.add(new PageRange(range.getStart(), end));
                }
                continue;
            }
            if (position > range.getStart()) {
                result.add(new PageRange(range.getStart(), position - 1));
            }
            if (position < end) {
                result.add(new PageRange(position + 1, end));
            }
        }
        return result.toArray(new PageRange[0]);
    }

    /**
     * The pages for the user, counted from 1, e.g. "1-3, 5".
     *
     * @param context context
     * @param ranges page ranges
     * @return description, the all-pages text for every page
     */
    public static String getPageRangeDescription(Context context, PageRange[] ranges) {
        PageRange[] normalized = normalize(ranges);
        if (normalized.length == 1 && normalized[0].getStart() == 0
                && normalized[0].getEnd() == Integer.MAX_VALUE) {
            return context.getString(R.string.all_page_range);
        }
        StringBuilder builder = new StringBuilder();
        for (PageRange range : normalized) {
            if (builder.length() > 0) {
                builder.append(RANGE_SEPARATOR);
            }
            builder.append(range.getStart() + 1);
            if (range.getEnd() > range.getStart()) {
                builder.append('-').append(range.getEnd() + 1);
            }
        }
        return builder.toString();
    }
}
