/*
 * Lets the user choose a custom paper size and a fit or fill scale mode for an image, redraws the
 * preview after each change, and builds the intent that opens the print preview with that size.
 * The size starts at ISO A4 and the scale mode at 1 (fit). Each change to either value goes
 * through convertToPreviewBitmap, which renders the current URI with attributes from
 * createCustomPrintAttributes. It then hands the bitmap to the base class's updateEditPreview. The
 * size dialog writes mCustomMediaSize only after its checks pass, so a rejected entry leaves the
 * last valid size and preview untouched.
 */
package com.hihonor.print.ui.preview.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.R;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.PrintPreviewActivity;
import com.hihonor.print.ui.preview.settings.item.PreviewOrientationItem;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.widget.PageSizeCustomizationView;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.security.InvalidParameterException;

public class PrintCustomImageEditFragment extends PrintEditBaseFragment {
    /**
     * Sent as the "print_mode" extra by getTargetIntent so the preview screen knows to read the
     * custom width and height extras.
     */
    private static final int PRINT_MODE_CUSTOM_MEDIA_SIZE = 0x00000006;

    private static final String TAG = "PrintCustomImageEditFragment";

    private PrintAttributes.MediaSize mCustomMediaSize;

    private HwTextView mSummaryText;

    /**
     * Scale mode passed to createPreviewImage: 1 is fit and 2 is fill, set by the two button
     * handlers below.
     */
    private int mCurrentScaleMode;

    public PrintCustomImageEditFragment() {
        mCustomMediaSize = PrintAttributes.MediaSize.ISO_A4;
        mCurrentScaleMode = 1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Renders the first preview with A4 and fit mode; the base onCreate must run first because
        // it sets mActivity and the handler used here.
        updateEditPreview(convertToPreviewBitmap());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base layout leaves the fit/fill row to subclasses; this screen shows it.
        setFitOrFillSettingsVisibility(View.VISIBLE);
    }

    private Bitmap convertToPreviewBitmap() {
        // Media size in mils, used only for the preview aspect ratio
        int mediaWidthMils = mCustomMediaSize.getWidthMils();
        int mediaHeightMils = mCustomMediaSize.getHeightMils();
        // The preview width comes from the activity, and the height keeps the paper's aspect ratio
        // so the rendered box matches the chosen size.
        int width = PrintPreviewUtils.getPreviewWidth(mActivity);
        // Example: 4000 x 6000 mils, so a 600 px preview width yields a 900
        // px height.
        int height = (int) (width * ((float) mediaHeightMils / mediaWidthMils));
        return PrintPreviewUtils.createPreviewImage(mActivity, mActivity.getCurrentUri(),
            createCustomPrintAttributes(), mCurrentScaleMode, new Rect(0, 0, width, height));
    }

    @Nullable
    private HonorPrintAttributes createCustomPrintAttributes() {
        HnPrinterInfo printerInfo = mActivity.getHnPrinterInfo();
        if (printerInfo == null) {
            return null;
        }
        HnPrintAttributes defaultCap = printerInfo.getCapabilities().getDefaults();
        HnPrintAttributes.Builder builder = new HnPrintAttributes.Builder();
        builder.setDuplexMode(defaultCap.getDuplexMode())
            .setColorMode(defaultCap.getColorMode())
            .setMediaSize(mCustomMediaSize)
            .setMinMargins(defaultCap.getMinMargins())
            .setResolution(defaultCap.getResolution())
            .setPrintQuality(1)
            .setBorderless(PrintPreviewUtils.BORDERLESS_OFF);

        HonorPrintAttributes honorPrintAttributes = new HonorPrintAttributes();
        honorPrintAttributes.setCopies(1);
        honorPrintAttributes.setOrientationMode(PreviewOrientationItem.ORIENTATION_PORTRAIT);
        honorPrintAttributes.setPaperType(0);
        honorPrintAttributes.setHnPrintAttributes(builder.build());
        honorPrintAttributes.setPageRanges(new PageRange[] {PageRange.ALL_PAGES});
        return honorPrintAttributes;
    }

    @Override
    public View initOtherEditSettingsSub() {
        // Adds the media size row to the base fragment's extra settings container; the value view
        // is hidden and the summary shows the current size label.
        View layout = getLayoutInflater().inflate(R.layout.custom_image_edit_item, null);
        HwTextView itemText = layout.findViewById(R.id.title);
        HwTextView itemValue = layout.findViewById(R.id.custom_size_value);
        itemValue.setVisibility(View.GONE);
        mSummaryText = layout.findViewById(R.id.custom_size_summary);

        mSummaryText.setText(mCustomMediaSize.getLabel(mActivity.getPackageManager()));
        itemText.setText(R.string.media_size_setting);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomMediaSizeDialog();
            }
        });
        return layout;
    }

    /**
     * Without printer info the dialog cannot be built, because the customization view needs the
     * printer capabilities to check sizes, so it only logs.
     */
    private void showCustomMediaSizeDialog() {
        HnPrinterInfo printerInfo = mActivity.getHnPrinterInfo();
        if (printerInfo == null) {
            HnLog.e(TAG, "showCustomMediaSizeDialog: no printer info");
            return;
        }
        final PageSizeCustomizationView pageSizeCustomizationView =
            new PageSizeCustomizationView(mActivity, printerInfo.getCapabilities());

        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.media_size_setting)
            .setView(pageSizeCustomizationView)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            }).create();

        alertDialog.show();
        // getButton returns the button only after show(), and replacing its click listener stops
        // the dialog from closing by itself, so invalid input keeps it open with an error shown.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int width = pageSizeCustomizationView.getCustomPaperWidth();
                    int height = pageSizeCustomizationView.getCustomPaperHeight();
                    // A zero width or height is reported as unsupported by the printer; a size
                    // wider than tall is rejected with a separate reminder, so only portrait or
                    // square sizes pass, for example 4000 x 6000 mils.
                    if (width == 0 || height == 0) {
                        pageSizeCustomizationView.setErrorText(getString(R.string.out_of_printer_support));
                        return;
                    } else if (width > height) {
                        pageSizeCustomizationView.setErrorText(getString(R.string.custom_paper_size_remind));
                        return;
                    }

                    String sizeInfo = pageSizeCustomizationView.getCustomPaperSizeInfo();
                    onMediaSizeChanged(width, height, sizeInfo);
                    alertDialog.dismiss();
                } catch (InvalidParameterException e) {
                    HnLog.e(TAG, "getCustomPaperSize: " + e.getMessage());
                    pageSizeCustomizationView.setErrorText(getString(R.string.out_of_printer_support));
                }
            }
        });
    }

    private void onMediaSizeChanged(int width, int height, String sizeInfo) {
        // Width and height are in mils, as taken from the customization view, and the new size
        // replaces the old one before the preview is rebuilt.
        mCustomMediaSize = new PrintAttributes.MediaSize("Custom", getString(R.string.custom_media_size), width, height);
        updateEditPreview(convertToPreviewBitmap());
        // With no size text from the view, the summary keeps its previous label.
        if (sizeInfo != null) {
            mSummaryText.setText(sizeInfo);
        }
    }

    @Override
    public Intent getTargetIntent() {
        // The custom width and height are sent in mils, together with the image URI and the custom
        // size print mode.
        Intent targetIntent = new Intent(mActivity, PrintPreviewActivity.class);
        targetIntent.putExtra("choose_uri", mActivity.getCurrentUri());
        targetIntent.putExtra("print_mode", PRINT_MODE_CUSTOM_MEDIA_SIZE);
        targetIntent.putExtra("custom_media_size_width", mCustomMediaSize.getWidthMils());
        targetIntent.putExtra("custom_media_size_height", mCustomMediaSize.getHeightMils());
        return targetIntent;
    }

    @Override
    public void onFitButtonClicked() {
        mCurrentScaleMode = 1;
        // The button for the other mode is the one left visible, so after choosing fit only the
        // fill button shows.
        updateFitOrFillButtonVisibility(1);
        updateEditPreview(convertToPreviewBitmap());
    }

    @Override
    public void onFillButtonClicked() {
        mCurrentScaleMode = 2;
        updateFitOrFillButtonVisibility(2);
        updateEditPreview(convertToPreviewBitmap());
    }
}
