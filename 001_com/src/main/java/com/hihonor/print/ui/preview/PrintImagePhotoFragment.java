/*
 * Photo-print version of the image preview. It has the same handler-driven image strip, and it
 * adds a pattern row with one two-state control that switches the scaling mode between 1 and 2.
 * Default attributes ask for 4x6 media where the printer supports it, zero margins, borderless,
 * single-sided, landscape and paper type 1. In onPdfPageDraw the matrix comes from
 * mCurrentScaleMode instead of the attributes' filling mode. Changing that mode triggers
 * startUpdatePreview, and images are always requested at the 300/72 scale.
 */
package com.hihonor.print.ui.preview;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.pattern.PatternAdapter;
import com.hihonor.print.ui.preview.pattern.PatternItem;
import com.hihonor.print.ui.preview.pattern.StatePattern;
import com.hihonor.print.ui.preview.pattern.StatePatternItemView;
import com.hihonor.print.ui.preview.settings.item.PreviewOrientationItem;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;
import com.hihonor.uikit.hwsubheader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import unnamed.ActivityCallbackRunnable;

/**
 * print substance fragment for image photo printing
 *
 */
public class PrintImagePhotoFragment extends PrintPreviewBaseFragment {
    private static final String TAG = "PrintImagePhotoFragment";

    /**
     * PHOTO_PIXEL_UNITS/DEFAULT_PIXEL_UNITS = 300/72 ≈ 4.17, the only scale factor this fragment
     * uses for Glide requests.
     */
    private static final int PHOTO_PIXEL_UNITS = 300;
    private static final int DEFAULT_PIXEL_UNITS = 72;
    private static final int DEFAULT_PRINT_COPIES = 1;

    private static final int MSG_CHECK_IMAGE_FINISHED = 0;

    private HwRecyclerView mRecyclerView;
    private HwRecyclerView mPatternRecyclerView;
    private View mImagePreviewView;
    private LinearLayoutManager mLinearLayoutManager;
    private PreviewBaseRecyclerAdapter mRecyclerAdapter;
    private PatternAdapter mPatternAdapter;
    /**
     * Holds the rows of the pattern bar; PatternAdapter gets this same list in getPreviewView.
     */
    private final List<PatternItem> mPatternItems = new ArrayList<>();

    private Handler mHandler;
    /**
     * Passed to PrintPreviewUtils.getMatrix when a page is drawn. It starts at 2, and the pattern
     * states set it to 1 or 2.
     */
    private int mCurrentScaleMode = 2;

    public static void loadPreviewImages(PrintImagePhotoFragment printImagePhotoFragment) {
        printImagePhotoFragment.sendImageUris();
    }

    /**
     * The check runs on the caller's thread, and its list is handed to mHandler so that the
     * adapter is built on the handler's looper thread.
     */
    private void sendImageUris() {
        ArrayList<Uri> imageUris = checkIfImageUriAvailable();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_IMAGE_FINISHED, imageUris));
    }

    /**
     * Adds one StatePattern with two states to mPatternItems. The fill state calls
     * changeScaleMode(1) and the fit state calls changeScaleMode(2). The default argument is 1
     * when mCurrentScaleMode is 2 and 0 otherwise, so it is 1 at start.
     */
    private void updateImagePattern() {
        StatePatternItemView stateFilling = new StatePatternItemView(mActivity);
        StatePattern statePattern = new StatePattern(stateFilling);
        statePattern.addState(new StatePattern.State(
                R.drawable.ic_print_fill,
                R.string.fill_mode,
                2) {
            @Override
            public void apply() {
                changeScaleMode(1);
            }
        }).addState(new StatePattern.State(
                R.drawable.ic_print_fit,
                R.string.fit_mode,
                1) {
            @Override
            public void apply() {
                changeScaleMode(2);
            }
        }).setDefaultScaleType(mCurrentScaleMode == 2
                ? 1 : 0);
        mPatternItems.add(statePattern);
    }

    /**
     * Picking the current mode again returns early, so a repeated tap does not restart the
     * preview. Otherwise the new mode is stored first, because the redraw started by
     * startUpdatePreview reads it.
     */
    private void changeScaleMode(int mode) {
        if (mode == this.mCurrentScaleMode) {
            return;
        }
        this.mCurrentScaleMode = mode;
        startUpdatePreview();
    }

    /**
     * No page range limit is set here, because the defaults already use ALL_PAGES.
     */
    private void updatePreviewRecycle(ArrayList<Uri> imageUris) {
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerAdapter =
                new ImagePreviewRecyclerAdapter(mActivity, imageUris, getHonorPrintAttributes(),
                        null);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(mActivity));
    }

    @Override
    public HonorPrintAttributes createDefaultPrintAttributes(HnPrinterInfo printer) {
        HnPrintAttributes.Builder builder = new HnPrintAttributes.Builder();
        HnPrinterCapabilitiesInfo printerCapa = printer.getCapabilities();
        // NO_MARGINS makes the minimum margins zero on every side, which suits borderless photo
        // output.
        PrintAttributes.Margins margins = PrintAttributes.Margins.NO_MARGINS;
        builder.setMinMargins(margins);
        // A 4x6 size is used when the printer lists it, and the printer's own default size is used
        // otherwise.
        if (printerCapa.getMediaSizes().contains(PrintAttributes.MediaSize.NA_INDEX_4X6)) {
            //set media size to be photo specified.
            builder.setMediaSize(PrintAttributes.MediaSize.NA_INDEX_4X6);
        } else {
            builder.setMediaSize(printerCapa.getDefaults().getMediaSize());
        }
        builder.setResolution(printerCapa.getDefaults().getResolution());
        // Tests the color bit. For example, colorModes 3 (MONOCHROME 1 | COLOR 2) & 2 equals 2, so
        // color is chosen, while colorModes 1 gives 0 and monochrome.
        final boolean supportsColor = (printerCapa.getColorModes()
                & PrintAttributes.COLOR_MODE_COLOR) == PrintAttributes.COLOR_MODE_COLOR;
        if (supportsColor) {
            builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        } else {
            builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        }
        // Printing is single-sided, and borderless comes from getPrintBorderless(), which returns
        // BORDERLESS_ON here.
        builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE)
                .setBorderless(getPrintBorderless());
        HonorPrintAttributes honorPrintAttributes = new HonorPrintAttributes();
        honorPrintAttributes.setCopies(DEFAULT_PRINT_COPIES);
        // Landscape is the starting orientation, and paper type 1 matches the value
        // getPrintPageType returns.
        honorPrintAttributes.setOrientationMode(PreviewOrientationItem.ORIENTATION_LANDSCAPE);
        honorPrintAttributes.setPaperType(1);
        honorPrintAttributes.setHnPrintAttributes(builder.build());
        honorPrintAttributes.setPageRanges(new PageRange[]{PageRange.ALL_PAGES});
        return honorPrintAttributes;
    }

    @Override
    public View getPreviewView(ViewGroup container) {
        mImagePreviewView = getLayoutInflater().inflate(R.layout.print_preview_fragment_content, container,
                false);
        mRecyclerView = mImagePreviewView.findViewById(R.id.recycler_view);
        // checks the image uris off the main thread
        mActivity.getSingleThreadExecutor().submit(new ActivityCallbackRunnable(
                11, this));
        // The pattern item is added before PatternAdapter is built, so the adapter sees it when it
        // is first bound.
        updateImagePattern();
        mPatternRecyclerView = mImagePreviewView.findViewById(R.id.pattern_recycler_view);
        mPatternAdapter = new PatternAdapter(mActivity, mPatternItems);
        mPatternRecyclerView.setAdapter(mPatternAdapter);
        mPatternRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager patternLinearLayoutManager =
                new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mPatternRecyclerView.setLayoutManager(patternLinearLayoutManager);
        // The pattern bar is shown when at least one item exists and is removed from layout
        // otherwise.
        if (mPatternItems.size() > 0) {
            mPatternRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mPatternRecyclerView.setVisibility(View.GONE);
        }
        return mImagePreviewView;
    }

    @Override
    public int getPrintBorderless() {
        // createDefaultPrintAttributes passes this value to the builder, so the defaults are
        // always borderless.
        return PrintPreviewUtils.BORDERLESS_ON;
    }

    @Override
    public int getPrintPageType() {
        return 1;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter stays null until a non-empty URI list has arrived.
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(mActivity));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the looper of the thread calling onCreate. An empty list sets PDF_CONVERT_FAILED and builds
        // no adapter, and any other object is ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_CHECK_IMAGE_FINISHED) {
                    if (msg.obj instanceof ArrayList) {
                        ArrayList<Uri> uris = (ArrayList<Uri>) msg.obj;
                        if (uris.size() == 0) {
                            setPreviewState(PDF_CONVERT_FAILED);
                        } else {
                            setPreviewState(PDF_CONVERT_SUCCEED);
                            updatePreviewRecycle(uris);
                        }
                    }
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View contentView =
                super.onCreateView(inflater, container, savedInstanceState);
        // This runs after the base view is built, so the default duplex mode is set to
        // single-sided on a ready view.
        setDefaultDuplexMode(PrintAttributes.DUPLEX_MODE_NONE);
        return contentView;
    }

    @Override
    public void onPdfPageDraw(Canvas canvas, Rect printableArea, int pageNumber,
                              boolean isColorMode) {
        int width = printableArea.width();
        int height = printableArea.height();
        Bitmap bitmap = null;
        // For a 288×432 printable area the request becomes 1200×1800.
        float scaleValue = PHOTO_PIXEL_UNITS * 1.0f / DEFAULT_PIXEL_UNITS;
        try {
            // get() blocks the calling thread until Glide decodes the image, and AT_LEAST keeps
            // the result no smaller than the request.
            bitmap = Glide.with(mActivity).asBitmap()
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .load(mActivity.getUris().get(pageNumber))
                    .submit((int) (width * scaleValue), (int) (height * scaleValue))
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            HnLog.e(TAG, "onPdfPageDraw: " + e.getMessage());
        }
        // When the load fails, the page is left blank.
        if (bitmap == null) {
            return;
        }
        // mCurrentScaleMode comes from the pattern control, not from the attributes' filling mode.
        Matrix matrix = PrintPreviewUtils.getMatrix(mCurrentScaleMode, width, height, bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(isColorMode ? bitmap : PrintPreviewUtils.bitmapGraying(bitmap),
                matrix, null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void startUpdatePreview() {
        super.startUpdatePreview();
        // Sends the current attributes to the strip so that the visible thumbnails follow the new
        // settings.
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
        }
    }

    @Override
    public void updatePreviewSettingData(HnPrinterInfo printer) {
        // This list is the same for every printer. Filling mode, media type, duplex, range and
        // quality rows are not refreshed here, and scaling is chosen through the pattern control.
        updatePrinterChooseDates(printer);
        updateCountDates();
        updateMediaSizeDates(printer);
        updateColorModeDates(printer);
        updateOrientationDates();
        updatePreviewSettingItem();
    }
}
