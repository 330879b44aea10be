/*
 * Previews a set of image URIs, each with an optional selected area, and draws that area onto a
 * print page canvas. onPdfPageDraw reads the image's pixel size, scales the area to fit the target
 * rectangle, loads a bitmap of the matching size through Glide, and draws the area centered in the
 * target. The area list is given through setRectList or restored from saved state, and the same
 * list object is handed to the preview adapter. Images need no conversion, so the preview state is
 * set to succeeded as soon as the activity is created.
 */
package com.hihonor.print.ui.preview;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwsubheader.R;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * PrintImageAreaFragment
 *
 */
public class PrintImageAreaFragment extends PrintPreviewBaseFragment {
    private static final String TAG = "AreaPrintModeFragment";

    /**
     * Bundle key for the saved area list.
     */
    private static final String KEY_SAVED_RECT = "key_rect_list";

    private ImageAreaPreviewRecyclerAdapter mImagePreviewAdapter;

    private HwRecyclerView mRecyclerView;

    private LinearLayoutManager mLinearLayoutManager;

    private View mImagePreviewView;

    /**
     * One area per URI, indexed by page number; a null entry means the whole image is used.
     */
    private List<Rect> mRectList;

    // divisor used to center content
    private static final int HALF_NUM = 2;

    @Override
    public void onPdfPageDraw(Canvas canvas, Rect targetRect, int pageNum, boolean colorMode) {
        Bitmap bitmap = null;
        HnLog.i(TAG, "onPdfPageDraw, pageNum = " + pageNum);
        // The page number indexes the activity's URI list directly, so pages match images one to
        // one.
        Uri uri = mActivity.getUris().get(pageNum);
        // Only the image dimensions are decoded here; the pixels are loaded later at the scaled
        // size.
        BitmapFactory.Options options = decodeBitmapSize(uri);
        int resWidth = options.outWidth;
        int resHeight = options.outHeight;

        Rect srcRect = mRectList.get(pageNum);
        if (srcRect == null) {
            srcRect = new Rect(0, 0, resWidth, resHeight);
        }

        // Fit scale for the area, e.g. target 1000x1400 and area 2000x1000 give min(0.5, 1.4) =
        // 0.5.
        float scale = Math.min((float) targetRect.width() / srcRect.width(),
                (float) targetRect.height() / srcRect.height());

        // The whole image is scaled by the same factor, e.g. 4000x3000 becomes 2000x1500.
        int scaleWidth = (int) (resWidth * scale);
        int scaleHeight = (int) (resHeight * scale);

        // Only when shrinking is a smaller bitmap requested and the area moved into its
        // coordinates, e.g. a left edge of 400 becomes 200; when enlarging, the image loads at
        // full size and the area is unchanged.
        if (scaleWidth <= resWidth && scaleHeight <= resHeight) {
            resWidth = scaleWidth;
            resHeight = scaleHeight;
            // scale a copy so the stored area is not changed on every draw
            srcRect = new Rect((int) (srcRect.left * scale), (int) (srcRect.top * scale),
                    (int) (srcRect.right * scale), (int) (srcRect.bottom * scale));
        }

        try {
            // get() blocks the calling thread until Glide finishes loading the bitmap.
            bitmap = Glide.with(mActivity).asBitmap().load(uri)
                    .submit(resWidth, resHeight).get();
        } catch (ExecutionException | InterruptedException exception) {
            HnLog.e(TAG, "onPdfPageDraw: " + exception.getMessage());
        }

        // If the load fails, the page is left undrawn.
        if (bitmap == null) {
            return;
        }
        Rect dstRect = getContentDstRect(srcRect, targetRect);
        // When color mode is off, a grayscale copy is drawn instead of the original bitmap.
        canvas.drawBitmap(!colorMode ? PrintPreviewUtils.bitmapGraying(bitmap) : bitmap, srcRect,
                dstRect, null);
    }

    @Override
    public void updatePreviewSettingData(HnPrinterInfo printerInfo) {
        // update printer choose data
        updatePrinterChooseDates(printerInfo);

        // set count
        updateCountDates();

        // Range and orientation groups are refreshed without printer information.
        updateRangeDates();

        updateOrientationDates();

        updateMediaSizeDates(printerInfo);

        updateDuplexModeDates(printerInfo);

        updateColorModeDates(printerInfo);

        updatePrintQualityDates(printerInfo);

        // The setting item is updated after every group has been refreshed.
        updatePreviewSettingItem();
    }

    @Override
    public void startUpdatePreview() {
        super.startUpdatePreview();
        // Pushes the current attributes to the adapter so its target rectangle and placeholder
        // follow the new media size.
        mImagePreviewAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
    }

    @Override
    public View getPreviewView(ViewGroup root) {
        // preview list layout
        mImagePreviewView = getLayoutInflater().inflate(R.layout.print_preview_fragment_content, root,
                false);
        mRecyclerView = mImagePreviewView.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // The adapter receives the same list object this fragment holds, not a copy.
        mImagePreviewAdapter = new ImageAreaPreviewRecyclerAdapter(mActivity, mActivity.getUris(),
                mRectList, getHonorPrintAttributes(), this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mImagePreviewAdapter);
        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(mActivity));
        // One page per image, so the maximum page range equals the item count.
        setMaxPageRange(mImagePreviewAdapter.getItemCount());
        return mImagePreviewView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // There is no conversion step for images, so the state goes straight to succeeded.
        setPreviewState(PDF_CONVERT_SUCCEED);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mImagePreviewAdapter != null) {
            mImagePreviewAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(mActivity));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HnLog.i(TAG, "onCreate:");
        if (savedInstanceState != null) {
            // A list restored here replaces the reference held by the fragment.
            mRectList = savedInstanceState.getParcelableArrayList(KEY_SAVED_RECT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, root, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mRectList != null && !mRectList.isEmpty()) {
            // The list is copied into an ArrayList because putParcelableArrayList accepts only
            // that type.
            outState.putParcelableArrayList(KEY_SAVED_RECT, new ArrayList<>(mRectList));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        HnLog.i(TAG, "PrintImageNormalFragment onStart: ");
    }

    /**
     * Stores the caller's list by reference; later changes to it affect both drawing and the
     * adapter.
     */
    public void setRectList(List<Rect> rectList) {
        mRectList = rectList;
    }

    private BitmapFactory.Options decodeBitmapSize(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and returns
        // no bitmap.
        options.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = mActivity.getContentResolver().openInputStream(uri);

            BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException e) {
            HnLog.e(TAG, "FileNotFoundException: =" + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioException) {
                    HnLog.e(TAG, "IOException: ioException =" + ioException);
                }
            }
        }
        return options;
    }

    /**
     * Fits the area into the screen rectangle and centers it, e.g. area 200x100 in 1000x1400 gives
     * scale min(5, 14) = 5, so 1000x500 at left 0, top (1400 − 500) / 2 = 450.
     */
    private Rect getContentDstRect(Rect areaRect, Rect screenRect) {
        float scale = Math.min((float) screenRect.width() / areaRect.width(),
                (float) screenRect.height() / areaRect.height());
        int resWidth = (int) (areaRect.width() * scale);
        int resHeight = (int) (areaRect.height() * scale);
        int left = (screenRect.width() - resWidth) / HALF_NUM;
        int top = (screenRect.height() - resHeight) / HALF_NUM;
        return new Rect(left, top, resWidth + left, resHeight + top);
    }
}
