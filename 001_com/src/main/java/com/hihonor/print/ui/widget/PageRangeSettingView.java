/*
 * Lets the user pick which pages to print: all pages, a custom selection, a contiguous range
 * chosen with two number pickers, odd pages or even pages, stored as page setting type 0 to 4 in a
 * private copy of PrintPageRangeAttributes. setPrintPageRangeAttributes copies the caller's
 * attributes and refreshes the radio buttons and the picker row from that copy. Checking a radio
 * button writes the matching type and shows or hides the pickers. Moving either picker switches to
 * type 2, keeps start no greater than end and stores the range. The edited copy is read back
 * through getPrintPageRangeAttributes.
 */
package com.hihonor.print.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.print.PageRange;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.hihonor.android.widget.NumberPicker;
import com.hihonor.print.ui.PrintPageRangeAttributes;
import com.hihonor.print.ui.util.PageRangeUtils;
import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.phone.hwradiobutton.widget.HwRadioButton;

import unnamed.TextBuilders;

public class PageRangeSettingView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private HwRadioButton mAllPageRadioButton;

    private HwRadioButton mCustomPageRadioButton;

    private NumberPicker mEndNumberPicker;

    private HwRadioButton mEvenPageRadioButton;

    private LinearLayout mNumberPickerLayout;

    private HwRadioButton mOddPageRadioButton;

    /**
     * Private copy made in setPrintPageRangeAttributes; it is null until then, and every edit in
     * this view goes to this copy rather than the caller's object.
     */
    private PrintPageRangeAttributes mPrintPageRangeAttributes;

    private HwRadioButton mRangePageRadioButton;

    private NumberPicker mStartNumberPicker;

    public PageRangeSettingView(Context context) {
        this(context, null);
    }

    /**
     * Builds a two-line label: the title, a line separator, then the description of the custom
     * ranges. The gray color and body2 size run from the end of the title to the end of the text,
     * so only the separator and the description are styled; with a 6-character title both spans
     * start at index 6.
     */
    private SpannableString getCustomText() {
        String title = getResources().getString(R.string.customize_page_range_title);
        String content = PageRangeUtils.getPageRangeDescription(getContext(),
                mPrintPageRangeAttributes.getCustomPageRanges());
        int start = title.length();
        SpannableString customSpannable = new SpannableString(
                TextBuilders.newBuilder(title).append(System.lineSeparator()).append(content).toString());
        customSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), start, customSpannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        customSpannable.setSpan(
                new AbsoluteSizeSpan(
                        getResources().getDimensionPixelSize(R.dimen.magic_text_size_body2)),
                start, customSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return customSpannable;
    }

    /**
     * Same two-line layout as getCustomText, but describing the slide ranges that the pickers
     * edit.
     */
    private SpannableString getSlidePageText() {
        String startAndEnd = getResources().getString(R.string.range_page_range_title);
        String slideText = PageRangeUtils.getPageRangeDescription(getContext(),
                mPrintPageRangeAttributes.getSlidePageRanges());
        int startIndex = startAndEnd.length();
        SpannableString slideSpannable = new SpannableString(
                TextBuilders.newBuilder(startAndEnd).append(System.lineSeparator()).append(slideText).toString());
        slideSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), startIndex,
                slideSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        slideSpannable.setSpan(
                new AbsoluteSizeSpan(
                        getResources().getDimensionPixelSize(R.dimen.magic_text_size_body2)),
                startIndex, slideSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return slideSpannable;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.no_printer_page_range_setting_view, this);
        mAllPageRadioButton = findViewById(R.id.all_page);
        mCustomPageRadioButton = findViewById(R.id.selection_page);
        mRangePageRadioButton = findViewById(R.id.slide_page);
        mStartNumberPicker = findViewById(R.id.start_number_picker);
        mEndNumberPicker = findViewById(R.id.end_number_picker);
        mOddPageRadioButton = findViewById(R.id.odd_page);
        mEvenPageRadioButton = findViewById(R.id.even_page);
        mNumberPickerLayout = findViewById(R.id.page_number_picker_layout);
        initRadioButton(mAllPageRadioButton);
        initRadioButton(mCustomPageRadioButton);
        initRadioButton(mRangePageRadioButton);
        initRadioButton(mOddPageRadioButton);
        initRadioButton(mEvenPageRadioButton);
        ((android.widget.NumberPicker) mStartNumberPicker).setWrapSelectorWheel(false);
        ((android.widget.NumberPicker) mEndNumberPicker).setWrapSelectorWheel(false);
        initStartNumberPicker();
        initEndNumberPicker();
    }

    /**
     * The end listener resolves a crossing by lowering start: with start at 5, scrolling end to 3
     * sets start to 3 and stores the 0-based range 2 to 2. Picker values are 1-based page numbers,
     * hence the minus one for PageRange.
     */
    private void initEndNumberPicker() {
        ((android.widget.NumberPicker) mEndNumberPicker).setOnValueChangedListener(
                (picker, oldVal, newVal) -> {
                    if (mPrintPageRangeAttributes == null) {
                        return;
                    }
                    // Any picker movement selects range mode, even if another radio button was
                    // checked.
                    if (mPrintPageRangeAttributes.getPageSettingType() != 2) {
                        mPrintPageRangeAttributes.setPageSettingType(2);
                    }
                    int start = ((android.widget.NumberPicker) mStartNumberPicker).getValue();
                    int end = ((android.widget.NumberPicker) mEndNumberPicker).getValue();
                    if (start > end) {
                        // 如果开始页码大于结束页码
                        start = end;
                    }
                    PageRange pageRange = new PageRange(start - 1, end - 1);
                    PageRange[] pageRanges = {pageRange};
                    mPrintPageRangeAttributes.setSlidePageRanges(pageRanges);
                    ((android.widget.NumberPicker) mStartNumberPicker).setValue(start);
                    // Refreshes the range label so its description matches the range just stored.
                    mRangePageRadioButton.setText(getSlidePageText());
                });
    }

    private void initRadioButton(HwRadioButton rb) {
        // Moves the radio's check indicator from the start to the end: the button drawable is
        // removed and re-added as the end compound drawable. Bounds are set first because
        // setCompoundDrawablesRelative uses the drawable's existing bounds.
        Drawable rightDrawable = rb.getButtonDrawable();
        rb.setButtonDrawable(null);
        rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
                rightDrawable.getMinimumHeight());
        rb.setCompoundDrawablesRelative(null, null, rightDrawable, null);
        // Every radio button reports to this view's onCheckedChanged.
        rb.setOnCheckedChangeListener(this::onCheckedChanged);
    }

    /**
     * Mirror of the end listener, except that a crossing raises end instead: start 7 with end 4
     * becomes end 7 and stores the 0-based range 6 to 6.
     */
    private void initStartNumberPicker() {
        ((android.widget.NumberPicker) mStartNumberPicker).setOnValueChangedListener(
                (picker, oldVal, newVal) -> {
                    if (mPrintPageRangeAttributes == null) {
                        return;
                    }
                    if (mPrintPageRangeAttributes.getPageSettingType() != 2) {
                        mPrintPageRangeAttributes.setPageSettingType(2);
                    }
                    int start = ((android.widget.NumberPicker) mStartNumberPicker).getValue();
                    int end = ((android.widget.NumberPicker) mEndNumberPicker).getValue();
                    if (start > end) {
                        end = start;
                    }
                    PageRange pageRange = new PageRange(start - 1, end - 1);
                    PageRange[] pageRanges = {pageRange};
                    mPrintPageRangeAttributes.setSlidePageRanges(pageRanges);
                    ((android.widget.NumberPicker) mEndNumberPicker).setValue(end);
                    mRangePageRadioButton.setText(getSlidePageText());
                });
    }

    /**
     * For type 2 the pickers are shown, bounded to 1 through getMaxPageNum, and set from the first
     * slide range converted from 0-based to 1-based, so this needs getSlidePageRanges to hold at
     * least one range. Any other type hides the picker row.
     */
    private void refreshPageNumberPickerLayout(int pageSettingType) {
        if (pageSettingType != 2) {
            mNumberPickerLayout.setVisibility(GONE);
        } else {
            mNumberPickerLayout.setVisibility(VISIBLE);
            int maxPageNum = mPrintPageRangeAttributes.getMaxPageNum();
            ((android.widget.NumberPicker) mStartNumberPicker).setMinValue(1);
            ((android.widget.NumberPicker) mStartNumberPicker).setMaxValue(maxPageNum);
            ((android.widget.NumberPicker) mEndNumberPicker).setMinValue(1);
            ((android.widget.NumberPicker) mEndNumberPicker).setMaxValue(maxPageNum);
            if (pageSettingType == 2) {
                PageRange[] slidePageRanges = mPrintPageRangeAttributes.getSlidePageRanges();
                PageRange pageRange = slidePageRanges[0];
                ((android.widget.NumberPicker) mStartNumberPicker).setValue(pageRange.getStart() + 1);
                ((android.widget.NumberPicker) mEndNumberPicker).setValue(pageRange.getEnd() + 1);
            }
        }
    }

    private void refreshPageRangRadioButton(int pageSettingType) {
        // Labels are rebuilt first so they reflect the copied attributes; each setChecked call
        // that checks a button also fires onCheckedChanged, which writes the same type again and
        // refreshes the picker row again.
        mCustomPageRadioButton.setText(getCustomText());
        mRangePageRadioButton.setText(getSlidePageText());
        mAllPageRadioButton.setChecked(pageSettingType == 0);
        mCustomPageRadioButton
                .setChecked(pageSettingType == 1);
        mRangePageRadioButton.setChecked(
                pageSettingType == 2);
        // The custom selection button is shown only while it is the active type, so it cannot be
        // picked from any other type.
        mCustomPageRadioButton.setVisibility(
                pageSettingType == 1 ? VISIBLE
                        : GONE);
        mOddPageRadioButton.setChecked(pageSettingType == 3);
        mEvenPageRadioButton
                .setChecked(pageSettingType == 4);
        // Documents with zero pages also fall into this branch.
        if (mPrintPageRangeAttributes.getMaxPageNum() <= 1) {
            // 单页时隐藏奇偶单选按钮
            mOddPageRadioButton.setVisibility(GONE);
            mEvenPageRadioButton.setVisibility(GONE);
        } else {
            mOddPageRadioButton.setVisibility(VISIBLE);
            mEvenPageRadioButton.setVisibility(VISIBLE);
        }
    }

    private void refreshPageRangSettingView() {
        int pageSettingType = mPrintPageRangeAttributes.getPageSettingType();
        refreshPageNumberPickerLayout(pageSettingType);
        refreshPageRangRadioButton(pageSettingType);
    }

    public PrintPageRangeAttributes getPrintPageRangeAttributes() {
        return mPrintPageRangeAttributes;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Calls for a button being unchecked are ignored, so only a newly checked button sets the
        // type. Unlike the picker listeners, this reads mPrintPageRangeAttributes without a null
        // check, so it relies on setPrintPageRangeAttributes having run first.
        if (!isChecked) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.all_page:
                mPrintPageRangeAttributes
                        .setPageSettingType(0);
                break;
            case R.id.selection_page:
                mPrintPageRangeAttributes
                        .setPageSettingType(1);
                break;
            case R.id.slide_page:
                mPrintPageRangeAttributes
                        .setPageSettingType(2);
                break;
            case R.id.odd_page:
                mPrintPageRangeAttributes
                        .setPageSettingType(3);
                break;
            case R.id.even_page:
                mPrintPageRangeAttributes
                        .setPageSettingType(4);
                break;
            default:
                break;
        }
        // Only the picker row is refreshed here; the radio labels keep their text.
        refreshPageNumberPickerLayout(mPrintPageRangeAttributes.getPageSettingType());
    }

    public void setPrintPageRangeAttributes(PrintPageRangeAttributes printPageRangeAttributes) {
        // A null argument is rejected here, before refreshPageRangSettingView would read it.
        if (printPageRangeAttributes == null) {
            throw new IllegalArgumentException("setPrintPageRangeAttributes invalid parameter");
        }
        // Copying into a fresh object leaves the caller's attributes unchanged while the user
        // edits; the result is fetched with getPrintPageRangeAttributes.
        mPrintPageRangeAttributes = new PrintPageRangeAttributes();
        mPrintPageRangeAttributes.copyFrom(printPageRangeAttributes);
        refreshPageRangSettingView();
    }

    public PageRangeSettingView(Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PageRangeSettingView(Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // init wires the listeners but does not read any attributes; labels and checks stay as
        // inflated until setPrintPageRangeAttributes is called.
        init(context);
    }
}
