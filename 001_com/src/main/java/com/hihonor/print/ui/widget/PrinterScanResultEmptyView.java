/*
 * Shows the message for a printer scan that found nothing, with title and help text chosen by
 * connection type. Each setType call fills the views: USB and hotspot hide the title and list help
 * lines, while Wi-Fi shows the title and a summary whose hotspot label is a tappable link. Tapping
 * it opens the hotspot add screen as a bottom sheet or as a full activity, depending on
 * mShowAsBottomSheet at tap time.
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

import com.hihonor.print.password.util.PrinterUtils;
import com.hihonor.print.ui.printer.HotspotPrinterAddActivity;
import com.hihonor.print.ui.printer.HotspotPrinterAddBottomSheetActivity;
import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

public class PrinterScanResultEmptyView extends LinearLayout {
    public static final int TYPE_WIFI = 0;
    public static final int TYPE_USB = 1;
    public static final int TYPE_HOTSPOT = 2;

    private HwTextView mTitle;
    private HwTextView mSummary;
    private boolean mShowAsBottomSheet = false;

    private final Context mContext;

    public PrinterScanResultEmptyView(Context context) {
        this(context, null);
    }

    public PrinterScanResultEmptyView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrinterScanResultEmptyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Every constructor ends in the four-argument one, which stores the context before init
        // because init inflates with it.
        this(context, attrs, defStyleAttr, 0);
    }

    public PrinterScanResultEmptyView(Context context, AttributeSet attrs, int defStyleAttr,
                                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        init();
    }

    /**
     * Makes the hotspot label in the text tappable and blue. The tap span covers one extra
     * character on each side, so the label must have a character before and after it in the text.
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
                // No underline; the label is marked by colour only.
                ds.setUnderlineText(false);
            }
        };

        sb.setSpan(clickable, start - 1, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(mContext.getColor(R.color.magic_functional_blue)), start, end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.printer_scan_result_empty_view, this);
        mTitle = findViewById(R.id.scan_result_title);
        mSummary = findViewById(R.id.scan_result_summary);
    }

    public void setShowAsBottomSheet(boolean showAsBottomSheet) {
        mShowAsBottomSheet = showAsBottomSheet;
    }

    /**
     * Each case sets the title visibility itself, because a view may be switched between types; an
     * unknown type leaves the current texts as they are.
     */
    public void setType(int type) {
        switch (type) {
            case TYPE_USB:
                mTitle.setVisibility(GONE);
                String[] usbKbHelp = getResources().getStringArray(R.array.help_usb_not_found);
                // The help array is joined using the platform line separator.
                mSummary.setText(PrinterUtils.transHelpArrToString(usbKbHelp, System.lineSeparator()));
                break;
            case TYPE_HOTSPOT:
                mTitle.setVisibility(GONE);
                String[] hotspotHelp = getResources().getStringArray(R.array.help_hotspot_not_found);
                mSummary.setText(PrinterUtils.transHelpArrToString(hotspotHelp, System.lineSeparator()));
                break;
            case TYPE_WIFI:
                mTitle.setVisibility(VISIBLE);
                mTitle.setText(R.string.scanning_not_found_title);
                // The hotspot label is passed as the last format argument so getLocServiceTips can
                // locate it in the finished text.
                mSummary.setText(getLocServiceTips(mContext.getResources().getString(R.string.print_not_found_summary_new,
                    1, 2, 3, 4, 5, 6, mContext.getResources().getString(R.string.hotspot_add))));
                // Needed for the link span to react to taps.
                mSummary.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            default:
                break;
        }
    }
}
