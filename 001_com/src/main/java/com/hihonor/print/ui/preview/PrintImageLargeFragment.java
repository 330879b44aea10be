package com.hihonor.print.ui.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwsubheader.R;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

import java.io.IOException;
import java.io.InputStream;

/**
 * print substance fragment for long (large) image printing: the one image is cut into page-sized
 * tiles, each printed on its own page. The intent extra "crop_scale_num" sets how many tiles span
 * the image's limiting side.
 */
public class PrintImageLargeFragment extends PrintPreviewBaseFragment {
    private static final String TAG = "PrintImageLargeFragment";
    private static final String EXTRA_CROP_SCALE_NUM = "crop_scale_num";

    private HwRecyclerView mRecyclerView;
    private View mImagePreviewView;
    private ImageLargePreviewRecyclerAdapter mImagePreviewAdapter;

    @Override
    public View getPreviewView(ViewGroup container) {
        mImagePreviewView = getLayoutInflater().inflate(R.layout.print_preview_fragment_content, container, false);
        mRecyclerView = mImagePreviewView.findViewById(R.id.recycler_view);
        Uri imageUri = mActivity.getUris().get(0);
        mImagePreviewAdapter = new ImageLargePreviewRecyclerAdapter(mActivity, imageUri,
                getHonorPrintAttributes(), this);
        mImagePreviewAdapter.setCurrentScaleNum(mActivity.getIntent().getIntExtra(EXTRA_CROP_SCALE_NUM, 1));
        mRecyclerView.setLayoutManager(new GridLayoutManager(mActivity,
                Math.max(1, mImagePreviewAdapter.getLineNum())));
        mRecyclerView.setAdapter(mImagePreviewAdapter);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        setMaxPageRange(mImagePreviewAdapter.getItemCount());
        setPreviewState(PDF_CONVERT_SUCCEED);
        return mImagePreviewView;
    }

    /**
     * @return the number of tiles, one page each
     */
    @Override
    public int getPicturePageSize() {
        return mImagePreviewAdapter == null ? 0 : mImagePreviewAdapter.getItemCount();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Context context = getContext();
        if (context != null && mImagePreviewAdapter != null) {
            mImagePreviewAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(context));
        }
    }

    /**
     * Draws tile pageNumber of the image into the printable area.
     */
    @Override
    public void onPdfPageDraw(Canvas canvas, Rect printableArea, int pageNumber, boolean isColorMode) {
        if (mImagePreviewAdapter == null) {
            return;
        }
        Bitmap bitmap = null;
        try (InputStream inputStream = mActivity.getContentResolver().openInputStream(
                mImagePreviewAdapter.mImageUri)) {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            if (decoder != null) {
                bitmap = decoder.decodeRegion(mImagePreviewAdapter.getRect(pageNumber),
                        mImagePreviewAdapter.getOptions());
                decoder.recycle();
            }
        } catch (IOException | IllegalArgumentException e) {
            HnLog.e(TAG, "onPdfPageDraw: " + e.getMessage());
        }
        // A tile that cannot be decoded leaves its page blank.
        if (bitmap == null) {
            return;
        }
        Matrix matrix = PrintPreviewUtils.getMatrix(getHonorPrintAttributes().getFillingMode(),
                printableArea.width(), printableArea.height(), bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(isColorMode ? bitmap : PrintPreviewUtils.bitmapGraying(bitmap), matrix, null);
    }

    @Override
    public void startUpdatePreview() {
        super.startUpdatePreview();
        if (mImagePreviewAdapter != null) {
            mImagePreviewAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
        }
    }

    @Override
    public void updatePreviewSettingData(HnPrinterInfo printer) {
        updatePrinterChooseDates(printer);
        updateCountDates();
        updateRangeDates();
        updateFillingModeDates();
        updateMediaTypeDates();
        updateMediaSizeDates(printer);
        updateColorModeDates(printer);
        updateDuplexModeDates(printer);
        updatePrintQualityDates(printer);
        updatePreviewSettingItem();
    }
}
