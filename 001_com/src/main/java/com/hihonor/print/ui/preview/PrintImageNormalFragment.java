/*
 * Shows a horizontal preview strip of the chosen images and draws each image onto a print page.
 * getPreviewView inflates the layout and submits a job to the activity's single-thread executor.
 * The URI list from checkIfImageUriAvailable reaches mHandler as a message, which sets the preview
 * state and, for a non-empty list, builds the adapter and sets the page range limit. onPdfPageDraw
 * loads the page's image with Glide at a size scaled up from the printable area, then draws it
 * through a matrix chosen by the attributes' filling mode. mHandler is created in onCreate, so
 * onCreate must run before sendImageUris.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.PrintBleUtil;
import com.hihonor.uikit.hwsubheader.R;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import unnamed.TargetDispatchRunnable;
import com.bumptech.glide.signature.ObjectKey;

/**
 * print substance fragment for image normal printing
 *
 */
public class PrintImageNormalFragment extends PrintPreviewBaseFragment {
    private static final String TAG = "PrintImageNormalFragment";

    /**
     * Dividing one of the first two values by DEFAULT_PIXEL_UNITS gives the factor that scales the
     * printable area up to the Glide request size: 300/72 ≈ 4.17 for photo paper and 216/72 = 3.0
     * otherwise.
     */
    private static final int PHOTO_PIXEL_UNITS = 300;
    private static final int IMAGE_PIXEL_UNITS = 216;
    private static final int DEFAULT_PIXEL_UNITS = 72;
    private static final int DEFAULT_PRINT_COPIES = 1;

    /**
     * The what value of the message that carries the URI check result; only the handler built in
     * onCreate reads it.
     */
    private static final int MSG_CHECK_IMAGE_FINISHED = 0;

    private HwRecyclerView mRecyclerView;
    private View mImagePreviewView;
    private LinearLayoutManager mLinearLayoutManager;

    private ImagePreviewRecyclerAdapter mImagePreviewAdapter;

    private Handler mHandler;

    /**
     * Runs the URI check on the calling thread and posts the result, so mHandler must already
     * exist.
     */
    public static void loadPreviewImages(PrintImageNormalFragment printImageFragment) {
        printImageFragment.sendImageUris();
    }

    /**
     * The check runs on the caller's thread, and the list then goes to mHandler, so the adapter is
     * built on the handler's looper thread and not here.
     */
    private void sendImageUris() {
        ArrayList<Uri> imageUris = checkIfImageUriAvailable();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_IMAGE_FINISHED, imageUris));
    }

    /**
     * Each result gets a new layout manager and adapter, and the adapter's item count becomes the
     * page range limit; for example, three usable URIs give a limit of 3.
     */
    private void updatePreviewRecycle(ArrayList<Uri> imageUris) {
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mImagePreviewAdapter =
                new ImagePreviewRecyclerAdapter(mActivity, imageUris, getHonorPrintAttributes(),
                        this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mImagePreviewAdapter);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(mActivity));
        setMaxPageRange(mImagePreviewAdapter.getItemCount());
    }

    @Override
    public View getPreviewView(ViewGroup container) {
        mImagePreviewView = getLayoutInflater().inflate(R.layout.print_preview_fragment_content, container,
                false);
        mRecyclerView = mImagePreviewView.findViewById(R.id.recycler_view);
        // checks the image uris off the main thread
        mActivity.getSingleThreadExecutor().submit(new TargetDispatchRunnable(
                12, this));
        return mImagePreviewView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getContext() returns null once the fragment is detached; the width update is then
        // skipped and only logged.
        Context context = this.getContext();
        if (context == null) {
            HnLog.e(TAG, "onConfigurationChanged context null");
            return;
        }
        // The adapter is null until the first non-empty URI list arrives, so an early
        // configuration change has nothing to resize.
        if (mImagePreviewAdapter != null) {
            mImagePreviewAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(context));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built with no looper is bound to the looper of the thread running onCreate, so
        // results posted from the executor thread are handled there and can touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_CHECK_IMAGE_FINISHED) {
                    // Any object other than a list is ignored. An empty list sets PDF_CONVERT_FAILED and
                    // builds no adapter.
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
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPdfPageDraw(Canvas canvas, Rect printableArea, int pageNumber,
                              boolean isColorMode) {
        int width = printableArea.width();
        int height = printableArea.height();
        Bitmap bitmap = null;
        HonorPrintAttributes honorPrintAttributes = getHonorPrintAttributes();
        // Paper type 1 picks the photo factor. For a 288×432 area the request is 1200×1800
        // (288×300/72, 432×300/72); for any other type it is 864×1296 (288×3, 432×3).
        boolean pageTypePhoto = honorPrintAttributes.getPaperType() == 1;
        float scaleValue = (pageTypePhoto ? PHOTO_PIXEL_UNITS : IMAGE_PIXEL_UNITS) * 1.0f
                / DEFAULT_PIXEL_UNITS;
        try {
            Uri uri = mActivity.getUris().get(pageNumber);
            // Glide's cache entry is also keyed on this value, so a different value for the same
            // URI gives a separate cache entry and a fresh decode.
            int uriHashCode = Util.getImageUriHashCode(uri, this.getContext());
            // get() blocks the calling thread until decoding finishes, and AT_LEAST keeps the
            // bitmap no smaller than the request in both dimensions.
            bitmap = Glide.with(mActivity).asBitmap()
                    .signature(new ObjectKey(uriHashCode))
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .load(uri)
                    .submit((int) (width * scaleValue), (int) (height * scaleValue))
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            HnLog.e(TAG, "onPdfPageDraw: " + e.getMessage());
        }
        // If loading fails, bitmap stays null and nothing is drawn, which leaves the page blank.
        if (bitmap == null) {
            return;
        }
        // The matrix maps the bitmap into the width×height area according to the filling mode
        // stored in the print attributes.
        Matrix matrix = PrintPreviewUtils
                .getMatrix(getHonorPrintAttributes().getFillingMode(), width, height, bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Monochrome pages get a grayscale copy from bitmapGraying, and color pages use the
        // decoded bitmap as it is.
        canvas.drawBitmap(isColorMode ? bitmap : PrintPreviewUtils.bitmapGraying(bitmap),
                matrix, null);
    }

    @Override
    public void startUpdatePreview() {
        super.startUpdatePreview();
        // Before any adapter exists, only the base update runs.
        if (mImagePreviewAdapter != null) {
            mImagePreviewAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
        }
    }

    @Override
    public void updatePreviewSettingData(HnPrinterInfo printer) {
        updatePrinterChooseDates(printer);
        updateFillingModeDates();
        updateOrientationDates();
        updateMediaSizeDates(printer);
        // For HyBle printers only the printer, filling mode, orientation and media size rows are
        // refreshed. Other printers also get copies, media type, color, range, duplex and quality
        // rows.
        if (!PrintBleUtil.isHyBlePrinter()) {
            updateCountDates();
            updateMediaTypeDates();
            updateMediaSizeDates(printer);
            updateColorModeDates(printer);
            updateRangeDates();
            updateDuplexModeDates(printer);
            updatePrintQualityDates(printer);
        }
        updatePreviewSettingItem();
    }
}
