/*
 * Lets the user pick images from a gallery app and lays them out onto sticker pages according to
 * the selected PaperSetting. Picked URIs arrive in onActivityResult, are appended to uriList and
 * are handed to the horizontal recycler adapter. onLayoutStyleSelect stores the layout and
 * refreshes that adapter. When a page is drawn, onPdfPageDraw takes that page's slice of uriList,
 * loads each image with Glide, composes them through StickerImageUtil and scales the first
 * composed bitmap into the page rect. Both page counting and drawing divide uriList by
 * mLayoutStyle.getMaxCount(), so a layout has to be selected before pages are drawn.
 */
package com.hihonor.print.ui.preview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.PaperSetting;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.StickerImageUtil;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwsubheader.R;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image sticker printing fragment
 *
 */
public class PrintImageStickerFragment extends PrintPreviewBaseFragment
    implements StickerPreviewRecyclerAdapter.AddPictureListener {

    private static final String TAG = "PrintImageStickerFragment";

    /**
     * The selected image URIs.
     */
    private final List<Uri> uriList = new ArrayList<Uri>();
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * The current sticker layout.
     */
    private PaperSetting mLayoutStyle;
    private HwRecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private StickerPreviewRecyclerAdapter mRecyclerAdapter;
    private HwButton mAddPictureBtn;
    private View mPrintBtnLayout, mAddPictureBtnLayout;
    private static final String IMAGE_MIME_TYPE = "image/*";
    /**
     * Both extras are set to true on the gallery intent next to EXTRA_ALLOW_MULTIPLE, so the
     * picker is asked for several images returned as URIs.
     */
    private static final String KEY_SUPPORT_MULTIPICK_ITEMS = "support-multipick-items";
    private static final String KEY_RETURN_URIS_FOR_MULTIPICK = "return-uris-for-multipick";
    private static final String KEY_MAX_SELECT_COUNT = "max-select-count";

    /**
     * Builds an ACTION_GET_CONTENT intent for any image type and aims it at a photo package
     * through Util.setPhotoPackageToIntent. When that returns false, this method returns null, and
     * both callers show a toast instead of launching anything.
     */
    @Nullable
    private Intent createSelectPictureIntent() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType(IMAGE_MIME_TYPE);
        if (!Util.setPhotoPackageToIntent(mActivity, galleryIntent)) {
            return null;
        }
        galleryIntent.putExtra(KEY_SUPPORT_MULTIPICK_ITEMS, true);
        galleryIntent.putExtra(KEY_RETURN_URIS_FOR_MULTIPICK, true);
        // Allow selecting multiple pictures.
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return galleryIntent;
    }

    @Override
    public int getPrintPageType() {
        return 1;
    }

    @Override
    public HonorPrintAttributes createDefaultPrintAttributes(HnPrinterInfo printerInfo) {
        HnPrinterCapabilitiesInfo capabilities = printerInfo.getCapabilities();
        HnPrintAttributes.Builder printBuilder = new HnPrintAttributes.Builder();
        printBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        if (capabilities.getMediaSizes().contains(PrintAttributes.MediaSize.NA_INDEX_4X6)) {
            printBuilder.setMediaSize(PrintAttributes.MediaSize.NA_INDEX_4X6);
        } else {
            printBuilder.setMediaSize(capabilities.getDefaults().getMediaSize());
        }
        printBuilder.setResolution(capabilities.getDefaults().getResolution());
        if ((capabilities.getColorModes() & PrintAttributes.COLOR_MODE_COLOR) == PrintAttributes.COLOR_MODE_COLOR) {
            printBuilder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        } else {
            printBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        }
        HonorPrintAttributes defaultAttributes = new HonorPrintAttributes();
        defaultAttributes.setCopies(1);
        defaultAttributes.setPaperType(1);
        defaultAttributes.setHnPrintAttributes(printBuilder.build());
        defaultAttributes.setPageRanges(new PageRange[]{PageRange.ALL_PAGES});
        return defaultAttributes;
    }

    @Override
    public View getPreviewView(ViewGroup container) {
        View view = getLayoutInflater().inflate(R.layout.fragment_preview_recycle, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerAdapter = new StickerPreviewRecyclerAdapter(mActivity, new ArrayList<Uri>(), getHonorPrintAttributes(), this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(mActivity));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a non-null intent is handled. The images come under the
        // "select-item-list" extra, and a missing or empty list only logs and leaves the screen
        // unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<Uri> selectUris = data.getParcelableArrayListExtra("select-item-list");
            if (selectUris == null || selectUris.size() == 0) {
                HnLog.e(TAG, "select picture list is empty.");
                return;
            }
            // Once there are images, the add-picture button layout gives way to the print button
            // layout.
            mAddPictureBtnLayout.setVisibility(View.GONE);
            mPrintBtnLayout.setVisibility(View.VISIBLE);
            // New picks are appended rather than replacing earlier ones, so repeated picks
            // accumulate and the same URI picked twice appears twice.
            uriList.addAll(selectUris);
            mRecyclerAdapter.updateData(uriList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAddMorePictures() {
        Intent galleryIntent = createSelectPictureIntent();
        if (galleryIntent == null) {
            Toast.makeText(mActivity, R.string.no_available_app_to_select, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(galleryIntent, 1);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Before any image is chosen, only the add-picture button layout is visible. The default
        // settings are set after super.onCreateView has built the shared view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mAddPictureBtn = view.findViewById(R.id.add_picture_btn);
        mPrintBtnLayout = view.findViewById(R.id.print_btn_layout);
        mAddPictureBtnLayout = view.findViewById(R.id.add_picture_btn_layout);
        mPrintBtnLayout.setVisibility(View.GONE);
        mAddPictureBtnLayout.setVisibility(View.VISIBLE);
        mAddPictureBtn.setOnClickListener(v -> {
            Intent galleryIntent = createSelectPictureIntent();
            if (galleryIntent == null) {
                Toast.makeText(mActivity, R.string.no_available_app_to_select, Toast.LENGTH_SHORT).show();
                return;
            }
            startActivityForResult(galleryIntent, 1);
        });

        setDefaultMediaSize(PrintAttributes.MediaSize.NA_INDEX_4X6);
        setDefaultColorMode(2);
        setDefaultOrientation(0);
        setDefaultDuplexMode(1);
        return view;
    }

    @Override
    public void onPdfPageDraw(Canvas canvas, Rect drawRect, int currentPage, boolean isColorMode) {
        // The first URI for a page is the page number times the layout's capacity. For example,
        // with a max count of 4, page 2 starts at index 8, and the loop loads indices 8 to 11,
        // stopping early when uriList is shorter.
        int dataIndex = currentPage * mLayoutStyle.getMaxCount();
        List<Bitmap> bitmapList = new ArrayList<>();
        List<FutureTarget> futureTargets = new ArrayList<>();
        if (uriList.isEmpty()) {
            return;
        }
        for (int i = dataIndex; i < dataIndex + (mLayoutStyle.getMaxCount()) && i < uriList.size(); i++) {
            // Integer.MIN_VALUE requests the image at its original size
            FutureTarget loadBitmap = Glide.with(mActivity).asBitmap().load(uriList.get(i))
                .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
            futureTargets.add(loadBitmap);
            // get() blocks until each image is decoded. A failed or interrupted load is logged and
            // skipped, so the compose step may receive fewer bitmaps than the layout holds.
            try {
                Bitmap loadBitmapResource = (Bitmap) loadBitmap.get();
                bitmapList.add(loadBitmapResource);
            } catch (ExecutionException e) {
                HnLog.e(TAG, "Glide load bitmap error", e);
            } catch (InterruptedException e) {
                HnLog.e(TAG, "Glide load bitmap interrupted");
            }
        }

        // Only the first composed bitmap is drawn for this page. An empty result draws nothing but
        // still releases the Glide requests.
        List<Bitmap> targetList = StickerImageUtil.compose(mLayoutStyle, false, bitmapList);
        if (targetList.isEmpty()) {
            HnLog.e(TAG, "Compose result is empty, bitmap count : " + bitmapList.size() + ", style : " + mLayoutStyle);
            clearTargets(futureTargets);
            return;
        }
        Bitmap imageBitmap = targetList.get(0);
        RectF rectF = new RectF(drawRect);
        Matrix matrix = PrintPreviewUtils.getMatrix(imageBitmap.getWidth(), imageBitmap.getHeight(), rectF, 1);
        canvas.drawBitmap(imageBitmap, matrix, null);
        // The Glide targets are cleared only after drawBitmap, because clearing lets Glide reuse
        // the loaded bitmaps that the compose step worked from.
        clearTargets(futureTargets);
    }

    /**
     * Releases each Glide request started for one page, so its bitmaps go back to Glide.
     */
    private void clearTargets(List<FutureTarget> futureTargets) {
        for (FutureTarget target : futureTargets) {
            Glide.with(mActivity).clear(target);
        }
    }

    @Override
    public int getPicturePageSize() {
        // Rounds up so a partly filled last page still counts. For example, 9 images with a max
        // count of 4 give ceil(2.25) = 3 pages. With no layout selected, the count is 0.
        return mLayoutStyle == null ? 0 : (int) Math.ceil(uriList.size() * 1.0 / mLayoutStyle.getMaxCount());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(mActivity));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the success state right away, because pages are drawn from uriList on demand rather
        // than from a converted document.
        setPreviewState(PDF_CONVERT_SUCCEED);
    }

    @Override
    public void onLayoutStyleSelect(PaperSetting layoutStyle) {
        // The notify and state change are posted through runOnUiThread, so the view updates run on
        // the main thread whichever thread selects the layout.
        mLayoutStyle = layoutStyle;
        mRecyclerAdapter.updateLayoutStyle(mLayoutStyle);
        mActivity.runOnUiThread(() -> {
            mRecyclerAdapter.notifyDataSetChanged();
            setPreviewState(PDF_CONVERT_SUCCEED);
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void startUpdatePreview() {
        // The null check covers calls made before getPreviewView has created the adapter.
        mActivity.runOnUiThread(() -> {
            if (null != mRecyclerAdapter) {
                mRecyclerAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
            }
        });
    }

    @Override
    public void updatePreviewSettingData(HnPrinterInfo printerInfo) {
        // Unlike the origami fragment, this refresh also rebuilds the layout style and media size
        // sections.
        updatePrinterChooseDates(printerInfo);
        updateLayoutStyleDates();
        updateMediaSizeDates(printerInfo);
        updateCountDates();
        updateColorModeDates(printerInfo);
        updatePreviewSettingItem();
    }

    /**
     * Static entry point for the runnable helpers: refreshes the sticker preview.
     */
    public static void invokeUpdatePreview(PrintImageStickerFragment fragment) {
        fragment.startUpdatePreview();
    }
}
