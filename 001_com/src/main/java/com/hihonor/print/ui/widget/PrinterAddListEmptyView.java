/*
 * Shows a printer-search placeholder that switches between a scanning state and a not-found state,
 * with help text chosen by connection type. setType picks the summary text. start shows the
 * scanning title and animation while hiding the summary, and stop shows the not-found title and
 * the summary. For Wi-Fi the summary embeds a tappable hotspot label that opens the hotspot add
 * screen, either as a bottom sheet or as a full activity. The protected getters and layout id let
 * subclasses change the texts and layout.
 */
package com.hihonor.print.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.password.ScanerView;
import com.hihonor.print.password.util.PrinterUtils;
import com.hihonor.print.ui.printer.HotspotPrinterAddActivity;
import com.hihonor.print.ui.printer.HotspotPrinterAddBottomSheetActivity;
import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

public class PrinterAddListEmptyView extends LinearLayout {
    public static final int TYPE_WIFI = 0;

    public static final int TYPE_USB = 1;

    public static final int TYPE_HOTSPOT = 2;
    protected Context mContext;

    /**
     * Selects the help text; stays Wi-Fi until setType is called.
     */
    private int mType = TYPE_WIFI;

    private HwTextView mTitle;
    private HwTextView mSummary;
    private ScanerView mScannerView;

    /**
     * Read when the link is tapped, not when it is built, so changing it after setType still takes
     * effect.
     */
    private boolean mShowAsBottomSheet = false;

    public PrinterAddListEmptyView(Context context) {
        this(context, null);
    }

    public PrinterAddListEmptyView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrinterAddListEmptyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Makes the hotspot label inside the given text tappable and blue. The click span reaches one
     * character past the label on each side, so the text must contain the label with at least one
     * character before and after it.
     */
    private SpannableStringBuilder getLocServiceTips(String locServiceTips) {
        SpannableStringBuilder sb = new SpannableStringBuilder(locServiceTips);
        String loc = mContext.getResources().getString(R.string.hotspot_add);

        int start = locServiceTips.indexOf(loc);
        int end = start + loc.length();
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Intent intent = mShowAsBottomSheet
                        ? new Intent(mContext, HotspotPrinterAddBottomSheetActivity.class)
                        : new Intent(mContext, HotspotPrinterAddActivity.class);
                mContext.startActivity(intent);
            }

            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link free of an underline; the colour comes from the separate
                // foreground span.
                ds.setUnderlineText(false);
            }
        };

        sb.setSpan(clickable, start - 1, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(mContext.getColor(R.color.magic_functional_blue)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;
        // getLayoutId is called from the constructor, so an override runs before the subclass's
        // own fields are set and must not rely on them.
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        mTitle = findViewById(R.id.add_list_title);
        mSummary = findViewById(R.id.add_list_summary);
        mScannerView = findViewById(R.id.add_list_scanner_view);
    }

    protected int getLayoutId() {
        return R.layout.printer_add_list_empty_view;
    }

    /**
     * USB and hotspot join their help arrays line by line. Any other type formats the Wi-Fi
     * summary and passes the hotspot label as the last argument, so getLocServiceTips can find it.
     */
    protected String getNotFoundSummary() {
        switch (mType) {
            case TYPE_USB:
                String[] usbKbHelp = mContext.getResources().getStringArray(R.array.help_usb_not_found);
                return PrinterUtils.transHelpArrToString(usbKbHelp, System.lineSeparator());
            case TYPE_HOTSPOT:
                String[] hotspotHelp = mContext.getResources().getStringArray(R.array.help_hotspot_not_found);
                return PrinterUtils.transHelpArrToString(hotspotHelp, System.lineSeparator());
            default:
                return mContext.getResources().getString(R.string.print_not_found_summary_new,
                    1, 2, 3, 4, 5, 6, mContext.getResources().getString(R.string.hotspot_add));
        }
    }

    /**
     * USB and hotspot share the short title; Wi-Fi and unknown types get the full one.
     */
    protected String getNotFoundTitle() {
        switch (mType) {
            case TYPE_HOTSPOT:
            case TYPE_USB:
                return mContext.getResources().getString(R.string.scanning_not_found_title_simple);
            default:
                return mContext.getResources().getString(R.string.scanning_not_found_title);
        }
    }

    protected String getScanningTitle() {
        return mContext.getResources().getString(R.string.scanning_for_printer);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Also enables or disables the title and summary, which the base ViewGroup call does not
        // reach.
        super.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mSummary.setEnabled(enabled);
    }

    public void setShowAsBottomSheet(boolean showAsBottomSheet) {
        mShowAsBottomSheet = showAsBottomSheet;
    }

    public void setType(int type) {
        mType = type;
        // Only the Wi-Fi path has a link, and LinkMovementMethod is what lets the span receive
        // taps.
        if (mType == TYPE_USB || mType == TYPE_HOTSPOT) {
            mSummary.setText(getNotFoundSummary());
        } else {
            mSummary.setText(getLocServiceTips(getNotFoundSummary()));
            mSummary.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void start() {
        mTitle.setText(getScanningTitle());
        // INVISIBLE rather than GONE keeps the summary's space, so the layout does not shift when
        // stop shows it again.
        mSummary.setVisibility(INVISIBLE);
        mScannerView.start();
    }

    public void stop() {
        // The summary shown here holds whatever the last setType call set.
        mTitle.setText(getNotFoundTitle());
        mSummary.setVisibility(VISIBLE);
        mScannerView.stop();
    }
}
