/*
 * Lets the user enter a custom paper width and height in inches or millimetres, and turns the
 * entry into thousandths of an inch checked against the printer's supported range. The constructor
 * stores the capabilities. init then inflates the layout, reads the four size limits once,
 * converts them into both unit systems and caches them in fields. The radio buttons' click handler
 * switches mCustomPaperSizeUnits and refreshes the input hints. The getters read that same unit
 * field to pick the parsing rule and the range to test against, and nothing recomputes the limits
 * after construction.
 */
package com.hihonor.print.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.ui.parse.excel.utils.StringUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.phone.hwedittext.widget.HwEditText;
import com.hihonor.uikit.phone.hwradiobutton.widget.HwRadioButton;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.security.InvalidParameterException;

public class PageSizeCustomizationView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "PageSizeCustomizationView";

    /**
     * Values stored in mCustomPaperSizeUnits; only these two are ever assigned to it.
     */
    public static final int PAGE_SIZE_INCH_UNITS = 0;
    public static final int PAGE_SIZE_MM_UNITS = 1;

    private final HnPrinterCapabilitiesInfo mCapabilities;
    private final Context mContext;
    private HwRadioButton inchRadioButton;
    private HwRadioButton mmRadioButton;
    private HwEditText widthEditText;
    private HwEditText heightEditText;

    /**
     * Supported limits in inches, taken straight from the conversion helper without rounding;
     * shown in the inch hints and compared against inch entries.
     */
    private float supportMinWidthInch;
    private float supportMaxWidthInch;
    private float supportMinHeightInch;
    private float supportMaxHeightInch;

    /**
     * Supported limits in whole millimetres, rounded inward: minimums up with ceil and maximums
     * down with floor. For example, converted bounds of 76.2 and 279.4 become 77 and 279, so the
     * integer range never reaches past the converted bounds.
     */
    private int supportMinWidthMm;
    private int supportMaxWidthMm;
    private int supportMinHeightMm;
    private int supportMaxHeightMm;

    /**
     * Current entry unit, inch by default; it decides the hint text, which format check the
     * getters apply and which limits they compare with.
     */
    private int mCustomPaperSizeUnits = PAGE_SIZE_INCH_UNITS;

    private HwTextView mErrorText;

    public PageSizeCustomizationView(Context context, HnPrinterCapabilitiesInfo printerCapabilities) {
        this(context, null, printerCapabilities);
    }

    public PageSizeCustomizationView(Context context, @Nullable AttributeSet attrs,
        HnPrinterCapabilitiesInfo printerCapabilities) {
        this(context, attrs, 0, printerCapabilities);
    }

    public PageSizeCustomizationView(Context context, @Nullable AttributeSet attrs,
        int defStyleAttr, HnPrinterCapabilitiesInfo printerCapabilities) {
        super(context, attrs, defStyleAttr);
        // The capabilities must be stored before init runs, because init reads them to build the
        // limits.
        mCapabilities = printerCapabilities;
        mContext = context;
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.page_size_customization_view, this);

        inchRadioButton = findViewById(R.id.inch_radio_button);
        mmRadioButton = findViewById(R.id.mm_radio_button);
        widthEditText = findViewById(R.id.width_edit_text);
        heightEditText = findViewById(R.id.height_edit_text);
        mErrorText = findViewById(R.id.size_error_text);

        inchRadioButton.setOnClickListener(this::onClick);
        mmRadioButton.setOnClickListener(this::onClick);
        // Syncs the radio buttons to the default unit before any click happens.
        inchRadioButton.setChecked(mCustomPaperSizeUnits == PAGE_SIZE_INCH_UNITS);
        mmRadioButton.setChecked(mCustomPaperSizeUnits == PAGE_SIZE_MM_UNITS);

        // Without capabilities each limit becomes -1 and goes through the same conversions, so the
        // view can still be built.
        int supportMinWidth = (mCapabilities == null) ? -1 : mCapabilities.getSupportMinWidth();
        int supportMaxWidth = (mCapabilities == null) ? -1 : mCapabilities.getSupportMaxWidth();
        int supportMinHeight = (mCapabilities == null) ? -1 : mCapabilities.getSupportMinHeight();
        int supportMaxHeight = (mCapabilities == null) ? -1 : mCapabilities.getSupportMaxHeight();

        supportMinWidthInch = Util.thousandsAnInchToInch(supportMinWidth);
        supportMaxWidthInch = Util.thousandsAnInchToInch(supportMaxWidth);
        supportMinHeightInch = Util.thousandsAnInchToInch(supportMinHeight);
        supportMaxHeightInch = Util.thousandsAnInchToInch(supportMaxHeight);

        supportMinWidthMm = (int) Math.ceil(Util.thousandsAnInchToMm(supportMinWidth));
        supportMaxWidthMm = (int) Math.floor(Util.thousandsAnInchToMm(supportMaxWidth));
        supportMinHeightMm = (int) Math.ceil(Util.thousandsAnInchToMm(supportMinHeight));
        supportMaxHeightMm = (int) Math.floor(Util.thousandsAnInchToMm(supportMaxHeight));

        // The hints need the limits just computed, so this call comes last.
        updateEditTextHit();
    }

    /**
     * Puts the allowed range into each field's hint, formatting the float inch limits or the
     * integer millimetre limits depending on the current unit.
     */
    private void updateEditTextHit() {
        if (mCustomPaperSizeUnits == PAGE_SIZE_INCH_UNITS) {
            widthEditText.setHint(mContext.getString(R.string.media_size_inch_rang,
                supportMinWidthInch, supportMaxWidthInch));
            heightEditText.setHint(mContext.getString(R.string.media_size_inch_rang,
                supportMinHeightInch, supportMaxHeightInch));
        } else {
            widthEditText.setHint(mContext.getString(R.string.media_size_mm_rang,
                supportMinWidthMm, supportMaxWidthMm));
            heightEditText.setHint(mContext.getString(R.string.media_size_mm_rang,
                supportMinHeightMm, supportMaxHeightMm));
        }
    }

    /**
     * Returns the entered height in thousandths of an inch, or 0 when empty or outside the supported range.
     */
    public int getCustomPaperHeight() {
        String strHeight = heightEditText.getText().toString();
        if (strHeight.isEmpty()) {
            return 0;
        }
        // Entries that fail the format check for the current unit throw InvalidParameterException
        // instead of returning 0, so callers must catch it: millimetres accept only positive
        // integers, inches accept what StringUtils.isPositiveInch allows.
        if (mCustomPaperSizeUnits == PAGE_SIZE_MM_UNITS && !StringUtils.isPositiveInteger(strHeight)) {
            throw new InvalidParameterException("error input, not positive integer");
        }
        if (mCustomPaperSizeUnits == PAGE_SIZE_INCH_UNITS && !StringUtils.isPositiveInch(strHeight)) {
            throw new InvalidParameterException("error input, not positive inch");
        }

        // Parsing happens only after the format check; the inch limits are the starting bounds,
        // and the millimetre branch below replaces them.
        float curHeight = Float.valueOf(strHeight);
        float minHeight = supportMinHeightInch;
        float maxHeight = supportMaxHeightInch;

        if (mCustomPaperSizeUnits == PAGE_SIZE_INCH_UNITS) {
            // The comparisons are negated so that a NaN value also counts as out of range and
            // yields 0.
            if (!(curHeight >= minHeight) || !(curHeight <= maxHeight)) {
                return 0;
            }
            return (int) (Util.inchToThousandsAnInch(curHeight));
        }

        minHeight = supportMinHeightMm;
        maxHeight = supportMaxHeightMm;
        if (!(curHeight >= minHeight) || !(curHeight <= maxHeight)) {
            return 0;
        }
        // The text passed the integer check, so the int cast drops nothing; for example 200 mm
        // within 77..279 is converted, while 300 mm returns 0.
        return (int) (Util.mmToThousandsAnInch((int) curHeight));
    }

    /**
     * Builds a display label from the raw text in the current unit, without range or format
     * checks; returns null unless both fields hold text.
     */
    @Nullable
    public String getCustomPaperSizeInfo() {
        String strWidth = widthEditText.getText().toString();
        String strHeight = heightEditText.getText().toString();
        if (strWidth.isEmpty() || strHeight.isEmpty()) {
            return null;
        }
        if (mCustomPaperSizeUnits == PAGE_SIZE_INCH_UNITS) {
            return mContext.getString(R.string.custom_media_size_inch, strWidth, strHeight);
        } else {
            return mContext.getString(R.string.custom_media_size_mm, strWidth, strHeight);
        }
    }

    /**
     * Returns the entered width in thousandths of an inch, or 0 when empty or outside the supported range.
     */
    public int getCustomPaperWidth() {
        // Same steps as getCustomPaperHeight, applied to the width field and the width limits.
        String strWidth = widthEditText.getText().toString();
        if (strWidth.isEmpty()) {
            return 0;
        }
        if (mCustomPaperSizeUnits == PAGE_SIZE_MM_UNITS && !StringUtils.isPositiveInteger(strWidth)) {
            throw new InvalidParameterException("error input, not positive integer");
        }
        if (mCustomPaperSizeUnits == PAGE_SIZE_INCH_UNITS && !StringUtils.isPositiveInch(strWidth)) {
            throw new InvalidParameterException("error input, not positive inch");
        }

        float curWidth = Float.valueOf(strWidth);
        float minWidth = supportMinWidthInch;
        float maxWidth = supportMaxWidthInch;

        if (mCustomPaperSizeUnits == PAGE_SIZE_INCH_UNITS) {
            if (!(curWidth >= minWidth) || !(curWidth <= maxWidth)) {
                return 0;
            }
            return (int) (Util.inchToThousandsAnInch(curWidth));
        }

        minWidth = supportMinWidthMm;
        maxWidth = supportMaxWidthMm;
        if (!(curWidth >= minWidth) || !(curWidth <= maxWidth)) {
            return 0;
        }
        return (int) (Util.mmToThousandsAnInch((int) curWidth));
    }

    @Override
    public void onClick(View view) {
        // Only the two radio buttons register this listener, so the cast holds. isChecked reads
        // the state after the click, and a button left unchecked does not change the unit.
        boolean changed = ((HwRadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.inch_radio_button:
                if (changed) {
                    mCustomPaperSizeUnits = PAGE_SIZE_INCH_UNITS;
                }
                break;
            case R.id.mm_radio_button:
                if (changed) {
                    mCustomPaperSizeUnits = PAGE_SIZE_MM_UNITS;
                }
                break;
            default:
                // Any other view id falls back to inches.
                mCustomPaperSizeUnits = PAGE_SIZE_INCH_UNITS;
        }
        // The hints are refreshed on every click, even when the unit did not change.
        updateEditTextHit();
    }

    /**
     * Shows the given text in the size error label from the layout.
     */
    public void setErrorText(String text) {
        mErrorText.setText(text);
    }
}
