/*
 * Previews and prints one image per page, with borderless output and no duplex, preferring A4
 * paper. getPreviewView checks the activity's image URIs on the activity's single-thread executor
 * and posts the usable ones to mHandler. The handler either switches to the failed state when none
 * are usable or builds the horizontal recycler over them. onPdfPageDraw loads the image for
 * currentPage from mActivity.getUris() at print resolution, grays it for monochrome, and scales it
 * into the page with mCurrentScaleMode. mHandler is created in onCreate and has to exist before
 * getPreviewView posts to it.
 */
package com.hihonor.print.ui.preview;

import android.content.Context;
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
import com.hihonor.print.HnPrintQuality;
import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwsubheader.R;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Origami print preview fragment
 *
 */
public class PrintOrigamiFragment extends PrintPreviewBaseFragment {

    private static final String TAG = "PrintOrigamiFragment";

    /**
     * Compared with the activity's orientation mode, where 0 means portrait.
     */
    private static final int ORIENTATION_PORTRAIT = 0;

    private static final int DEFAULT_PRINT_COPIES = 1;

    /**
     * The ratio 300 / 72 (about 4.1667) scales the draw rect to the requested decode size. For
     * example, a 595 x 842 rect requests 2479 x 3508 pixels.
     */
    private static final int PHOTO_PIXEL_UNITS = 300;

    private static final int DEFAULT_PIXEL_UNITS = 72;

    private static final int MSG_CHECK_IMAGE_FINISHED = 0;

    private HwRecyclerView mRecyclerView;
    private PreviewBaseRecyclerAdapter mRecyclerAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private View mImagePreviewView;

    /**
     * Built in onCreate without an explicit Looper, so it uses the looper of the thread that runs
     * onCreate.
     */
    private Handler mHandler;

    /**
     * Scale mode used when drawing a page.
     */
    private int mCurrentScaleMode = 2;

    /**
     * Each call creates a new layout manager and adapter. The adapter gets a null listener, so
     * this preview has no add-picture action.
     */
    private void updatePreviewRecycle(ArrayList<Uri> availableUris) {
        mLinearLayoutManager = new LinearLayoutManager(mActivity);

        // Preview pages scroll horizontally.
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRecyclerAdapter = new ImagePreviewRecyclerAdapter(mActivity, availableUris, getHonorPrintAttributes(), null);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        // Disable the recyclerview over-scroll effect
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(mActivity));
    }

    @Override
    public HonorPrintAttributes createDefaultPrintAttributes(HnPrinterInfo printerInfo) {
        HnPrinterCapabilitiesInfo capabilities = printerInfo.getCapabilities();
        HnPrintAttributes.Builder printBuilder = new HnPrintAttributes.Builder();
        printBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        if (capabilities.getMediaSizes().contains(PrintAttributes.MediaSize.ISO_A4)) {
            printBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        } else {
            printBuilder.setMediaSize(capabilities.getDefaults().getMediaSize());
        }
        printBuilder.setResolution(capabilities.getDefaults().getResolution());
        if ((capabilities.getColorModes() & PrintAttributes.COLOR_MODE_COLOR) == PrintAttributes.COLOR_MODE_COLOR) {
            printBuilder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        } else {
            printBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        }
        printBuilder.setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE);

        HonorPrintAttributes defaultAttributes = new HonorPrintAttributes();
        defaultAttributes.setCopies(DEFAULT_PRINT_COPIES);
        defaultAttributes.setFillingMode(1);
        defaultAttributes.setOrientationMode(mActivity.getOrientationMode());
        defaultAttributes.setPaperType(0);
        // Borderless comes from getPrintBorderless, which this fragment fixes at BORDERLESS_ON.
        printBuilder.setPrintQuality(HnPrintQuality.PRINT_QUALITY_NORMAL).setBorderless(this.getPrintBorderless());
        HnPrintAttributes scaleAttributes = printBuilder.build();
        // If the built media orientation differs from the activity's orientation mode, copyFrom
        // replaces it with the portrait or landscape variant. For example, portrait media with an
        // orientation mode other than 0 is switched to its landscape form.
        boolean portrait = scaleAttributes.isPortrait();
        boolean orientationPortrait = (defaultAttributes.getOrientationMode() == ORIENTATION_PORTRAIT);
        if (portrait != orientationPortrait) {
            if (orientationPortrait) {
                scaleAttributes.copyFrom(scaleAttributes.asPortrait());
            } else {
                scaleAttributes.copyFrom(scaleAttributes.asLandscape());
            }
        }
        defaultAttributes.setHnPrintAttributes(scaleAttributes);
        defaultAttributes.setPageRanges(new PageRange[]{PageRange.ALL_PAGES});
        return defaultAttributes;
    }

    @Override
    public View getPreviewView(ViewGroup container) {
        mImagePreviewView = getLayoutInflater().inflate(R.layout.fragment_preview_recycle, container, false);
        mRecyclerView = mImagePreviewView.findViewById(R.id.recycler_view);
        // The URI check runs on the executor, off the calling thread. Its list, empty when nothing
        // is usable, travels as the message object to mHandler, which updates the views.
        mActivity.getSingleThreadExecutor().submit(() -> {
            ArrayList<Uri> availableUris = checkIfImageUriAvailable();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_IMAGE_FINISHED, availableUris));
        });
        return mImagePreviewView;
    }

    @Override
    public int getPrintBorderless() {
        return PrintPreviewUtils.BORDERLESS_ON;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getContext() is null while the fragment is detached, and then the width update is
        // skipped.
        Context context = getContext();
        if (context == null) {
            HnLog.e(TAG, "onConfigurationChanged context null");
            return;
        }
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(context));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // The instanceof check drops messages whose payload is not a list. An empty list
                // switches to the no-image state PDF_CONVERT_FAILED; otherwise the preview shows and the recycler
                // is built.
                if (msg.what == MSG_CHECK_IMAGE_FINISHED && msg.obj instanceof ArrayList) {
                    // The list stays a raw ArrayList and is passed on as the URIs for
                    // updatePreviewRecycle.
                    ArrayList availableUris = (ArrayList) msg.obj;
                    if (availableUris.size() == 0) {
                        // No available image
                        setPreviewState(PDF_CONVERT_FAILED);
                    } else {
                        // Set the preview pages
                        setPreviewState(PDF_CONVERT_SUCCEED);
                        updatePreviewRecycle(availableUris);
                    }
                }
            }
        };
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Sets no duplex as the default, to match createDefaultPrintAttributes.
        setDefaultDuplexMode(PrintAttributes.DUPLEX_MODE_NONE);
        return view;
    }

    @Override
    public void onPdfPageDraw(Canvas canvas, Rect drawRect, int currentPage, boolean isColorMode) {
        int targetWidth = drawRect.width();
        int targetHeight = drawRect.height();
        Bitmap imageBitmap = null;
        try {
            imageBitmap = Glide.with(mActivity).asBitmap().downsample(DownsampleStrategy.AT_LEAST)
                .load(mActivity.getUris().get(currentPage))
                .submit((int) ((float) PHOTO_PIXEL_UNITS / DEFAULT_PIXEL_UNITS * targetWidth),
                    (int) ((float) PHOTO_PIXEL_UNITS / DEFAULT_PIXEL_UNITS * targetHeight))
                .get();
        } catch (ExecutionException | InterruptedException e) {
            HnLog.e(TAG, "onPdfPageDraw: " + e.getMessage());
        }
        if (imageBitmap == null) {
            return;
        }
        // The matrix is built from the bitmap as decoded, before any graying.
        Matrix matrix = PrintPreviewUtils.getMatrix(mCurrentScaleMode, targetWidth, targetHeight,
            imageBitmap);
        // The draw filter turns on anti-aliasing and bitmap filtering for the scaled draw.
        PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(paintFlagsDrawFilter);

        // Gray the image for monochrome printing.
        if (!isColorMode) {
            imageBitmap = PrintPreviewUtils.bitmapGraying(imageBitmap);
        }
        canvas.drawBitmap(imageBitmap, matrix, null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void startUpdatePreview() {
        // Unlike the sticker fragment, the adapter refresh runs directly on the calling thread,
        // after the base class update.
        super.startUpdatePreview();
        if (null != mRecyclerAdapter) {
            mRecyclerAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
        }
    }

    @Override
    public void updatePreviewSettingData(HnPrinterInfo printerInfo) {
        // initDefaultOrigamiAttr runs first, then only the printer, copy count and color sections
        // are refreshed. There is no layout style or media size section here.
        initDefaultOrigamiAttr(printerInfo);
        updatePrinterChooseDates(printerInfo);
        updateCountDates();
        updateColorModeDates(printerInfo);
        updatePreviewSettingItem();
    }
}
