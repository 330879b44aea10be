/*
 * Holds the preview's page choice and turns it into PageRange arrays for printing. The setting
 * type picks between the stored custom and start-to-end ranges, odd or even pages computed from
 * the page count, or all pages. It is Parcelable so the choice can move between screens, and
 * copyFrom lets one instance take over another's choice.
 */
package com.hihonor.print.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PageRange;

import java.util.ArrayList;
import java.util.List;

/**
 * The page choice of the preview: the setting type (0 all pages, 1 the custom selection, 2 a
 * start-to-end range, 3 odd pages, 4 even pages), the custom and start-to-end ranges, and the
 * page count of the document. Pages are counted from 0.
 */
public class PrintPageRangeAttributes implements Parcelable {
    /**
     * Reads back through the parcel constructor in the order writeToParcel writes.
     */
    public static final Creator<PrintPageRangeAttributes> CREATOR = new Creator<PrintPageRangeAttributes>() {
        @Override
        public PrintPageRangeAttributes createFromParcel(Parcel parcel) {
            return new PrintPageRangeAttributes(parcel);
        }

        @Override
        public PrintPageRangeAttributes[] newArray(int size) {
            return new PrintPageRangeAttributes[size];
        }
    };

    private static final int TYPE_ALL = 0;
    private static final int TYPE_CUSTOM = 1;
    private static final int TYPE_SLIDE = 2;
    private static final int TYPE_ODD = 3;
    private static final int TYPE_EVEN = 4;

    private PageRange[] mSlidePageRanges;
    private PageRange[] mCustomPageRanges;
    private int mPageSettingType;
    /**
     * The document's page count; only the odd and even types use it.
     */
    private int mMaxPageNum;

    public PrintPageRangeAttributes() {
    }

    public PrintPageRangeAttributes(PageRange[] slidePageRanges, PageRange[] customPageRanges,
            int pageSettingType, int maxPageNum) {
        mSlidePageRanges = slidePageRanges;
        mCustomPageRanges = customPageRanges;
        mPageSettingType = pageSettingType;
        mMaxPageNum = maxPageNum;
    }

    private PrintPageRangeAttributes(Parcel parcel) {
        mSlidePageRanges = parcel.createTypedArray(PageRange.CREATOR);
        mCustomPageRanges = parcel.createTypedArray(PageRange.CREATOR);
        mPageSettingType = parcel.readInt();
        mMaxPageNum = parcel.readInt();
    }

    /**
     * Takes over every value of another instance.
     *
     * @param other the values to copy
     */
    public void copyFrom(PrintPageRangeAttributes other) {
        // The arrays are shared with other, not copied.
        mSlidePageRanges = other.mSlidePageRanges;
        mCustomPageRanges = other.mCustomPageRanges;
        mPageSettingType = other.mPageSettingType;
        mMaxPageNum = other.mMaxPageNum;
    }

    /**
     * The pages to print for the current setting type.
     *
     * @return page ranges
     */
    public PageRange[] getPageRanges() {
        // Custom and slide types return the stored array as it is, which is null if never set;
        // unknown types fall back to all pages.
        switch (mPageSettingType) {
            case TYPE_CUSTOM:
                return mCustomPageRanges;
            case TYPE_SLIDE:
                return mSlidePageRanges;
            case TYPE_ODD:
                // Pages are 0-based, so odd pages in 1-based counting start at index 0: with 5
                // pages this gives 0, 2, 4, and the even type gives 1, 3.
                return everySecondPage(0);
            case TYPE_EVEN:
                return everySecondPage(1);
            case TYPE_ALL:
            default:
                return new PageRange[] {PageRange.ALL_PAGES};
        }
    }

    /**
     * Builds one single-page range per page, from first in steps of 2 while below mMaxPageNum; a
     * count of 0 or less gives an empty array.
     */
    private PageRange[] everySecondPage(int first) {
        List<PageRange> pages = new ArrayList<>();
        for (int page = first; page < mMaxPageNum; page += 2) {
            pages.add(new PageRange(page, page));
        }
        return pages.toArray(new PageRange[0]);
    }

    public PageRange[] getCustomPageRanges() {
        return mCustomPageRanges;
    }

    public void setCustomPageRanges(PageRange[] customPageRanges) {
        mCustomPageRanges = customPageRanges;
    }

    public PageRange[] getSlidePageRanges() {
        return mSlidePageRanges;
    }

    public void setSlidePageRanges(PageRange[] slidePageRanges) {
        mSlidePageRanges = slidePageRanges;
    }

    public int getPageSettingType() {
        return mPageSettingType;
    }

    public void setPageSettingType(int pageSettingType) {
        mPageSettingType = pageSettingType;
    }

    public int getMaxPageNum() {
        return mMaxPageNum;
    }

    public void setMaxPageNum(int maxPageNum) {
        mMaxPageNum = maxPageNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order must match the parcel constructor; null arrays come back as null.
        parcel.writeTypedArray(mSlidePageRanges, flags);
        parcel.writeTypedArray(mCustomPageRanges, flags);
        parcel.writeInt(mPageSettingType);
        parcel.writeInt(mMaxPageNum);
    }
}
