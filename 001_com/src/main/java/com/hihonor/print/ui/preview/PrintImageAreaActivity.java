/*
 * Lets the user choose a print area on each of several images before handing the images and their
 * areas to the print preview screen. Image URIs come from the launching Intent, and a one-thread
 * executor decodes only their bounds to drop unreadable ones. The survivors fill a thumbnail strip
 * and a large view where a CropView frame sits over a CustomImageView drawn through a Matrix. The
 * chosen area for each position is kept in decoded-bitmap pixels in mImageRectMap. It is converted
 * to original-image pixels with the per-URI scale from getBitmapScale when saved to the instance
 * state or sent on, and converted back on restore.
 */
package com.hihonor.print.ui.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.preview.pattern.ButtonPattern;
import com.hihonor.print.ui.preview.pattern.ButtonPatternItemView;
import com.hihonor.print.ui.preview.pattern.PatternAdapter;
import com.hihonor.print.ui.preview.pattern.PatternItem;
import com.hihonor.print.ui.preview.pattern.StateInnerView;
import com.hihonor.print.ui.preview.template.RecyclerViewAdapter;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.CropView;
import com.hihonor.print.ui.widget.CustomImageView;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwtextview.widget.HwTextView;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import unnamed.CommonHelpers;

/**
 * 打印-选择区域-Activity
 *
 */
public class PrintImageAreaActivity extends PrintBaseActivity {
    private static final String TAG = "PrintImageAreaActivity";

    private static final String CHOOSE_PRINTER = "choose_printer";

    private static final String CHOOSE_URI = "choose_uri";

    private static final String CURRENT_POSITION = "current_position";

    private static final String IMAGE_RECT_LIST = "image_rect_list";

    private static final int PRINT_MODE_AREA = 2;

    /**
     * Budget in bytes (100 MiB) for a decoded bitmap, counted at 4 bytes per pixel in
     * getBitmapScale.
     */
    private static final int MAX_BITMAP_SIZE = 100 * 1024 * 1024;

    // 比例比较的精度，0.02=2%
    private static final double MIN_DOUBLE = 0.02;

    /**
     * Largest zoom that onCropEnd lets the image animate to; a crop that needs a scale of 2 or
     * more on either axis is snapped back instead.
     */
    private static final float MAX_MSCALE = 2;

    private static final int DELAY_TIME_LAYOUT_REQUEST = 200;

    private static final int REQUEST_CODE_PERMISSION_STORAGE = 100;

    private static final int ANIMATION_DURATION = 300;

    private static final int MARGIN_Y = 50;

    /**
     * Divisor used for the margins on both sides of the crop view.
     */
    private static final int INT2 = 2;

    /**
     * Runs the image check started in initView; it is shut down once the content layout is built,
     * and again in onDestroy.
     */
    private ExecutorService mSingleThreadExecutor;

    private HnPrinterInfo mPrinterInfo;

    private RecyclerViewAdapter mRecyclerAdapter;

    private PatternAdapter mPatternAdapter;

    private CropView mCropView;

    private CustomImageView mCurrentImage;

    private HwTextView mPageIndexTextView;

    private HwRecyclerView mRecyclerView;

    private HwRecyclerView mPatternRecyclerView;

    private View mBitmapLoadingView;

    /**
     * Selected area per thumbnail position, in decoded-bitmap pixels. A missing or null entry
     * means no area has been chosen, and the full image is then shown.
     */
    private final Map<Integer, RectF> mImageRectMap = new HashMap<>();

    /**
     * Crop rect at the last settled state, used as the snap-back target when a crop would zoom
     * past MAX_MSCALE.
     */
    private final RectF mPreCropRect = new RectF();

    private ValueAnimator mCropAnimator;

    private final ArrayList<Uri> mUris = new ArrayList<>();

    private final List<PatternItem> mPatternItems = new ArrayList<>();

    private Bitmap mCurrentBitmap;

    private int mCropViewWidth = 0;

    private int mCropViewHeight = 0;

    private int mCurrentPosition = 0;

    private static final int MATRIX_VALUE_LENGTH = 9;

    private AlertDialog mAlertDialog;

    private Dialog alertDialogForStoragePermission = null;

    private boolean isInit = false;

    /**
     * Bounds-only decode result per URI, filled by checkIfImageUriAvailable and read to size each
     * load and to convert areas between decoded and original pixels.
     */
    private final Map<Uri, BitmapFactory.Options> mBitmapOptionsMap = new HashMap<>();

    /**
     * Scale factor applied to each side of the image at decode time. With 4 bytes per pixel, an
     * 8000x4000 image needs 128,000,000 bytes, which is over the 104,857,600 budget, so the factor
     * is 104857600/128000000 = 0.8192. Smaller images, and a null options object, give 1.
     */
    private float getBitmapScale(BitmapFactory.Options bitmapOptions) {
        if (bitmapOptions == null) {
            return 1;
        }
        int byteCount = bitmapOptions.outWidth * bitmapOptions.outHeight * 4;
        if (byteCount >= MAX_BITMAP_SIZE) {
            return (float) MAX_BITMAP_SIZE / byteCount;
        }
        return 1;
    }

    /**
     * 计算图片接近指定区域的大小
     *
     * @param srcRect 图片
     * @param dstRect 指定区域
     * @return 图片最接近指定区域的大小
     */
    private Rect getContentDstRect(Rect srcRect, Rect dstRect) {
        // Scales the source to fit inside the destination with its aspect ratio kept. It centres
        // horizontally and centres vertically after taking MARGIN_Y off the height. For a 400x200
        // source and a 1000x1000 destination, the scale is min(2.5, 5) = 2.5, giving 1000x500 at
        // left 0 and top (1000-500-50)/2 = 225.
        float scale = Math.min(
                (float) dstRect.width() / (float) srcRect.width(),
                (float) dstRect.height() / (float) srcRect.height());
        int drawableWidth = (int) ((float)srcRect.width() * scale);
        int drawableHeight = (int) ((float)srcRect.height() * scale);
        int left = (dstRect.width() - drawableWidth) / 2;
        int top = (dstRect.height() - drawableHeight - MARGIN_Y) / 2;
        return new Rect(left, top, left + drawableWidth, top + drawableHeight);
    }

    /**
     * Fits a rect of any size into the crop view, less CropView.MARGIN_X and CropView.MARGIN_Y on
     * each side, with its aspect ratio kept and the result centred on both axes. Used both for the
     * full bitmap and for a selected area to be shown zoomed.
     */
    private RectF getCropRectFitCropView(RectF imageSrcRect) {
        float scale = Math.min(
                (float) (mCropViewWidth - CropView.MARGIN_X * INT2) / imageSrcRect.width(),
                (float) (mCropViewHeight - CropView.MARGIN_Y * INT2) / imageSrcRect.height());
        int drawableWidth = (int) (imageSrcRect.width() * scale);
        int drawableHeight = (int) (imageSrcRect.height() * scale);
        return new RectF(
                (float) (mCropViewWidth - drawableWidth) / 2,
                (float) (mCropViewHeight - drawableHeight) / 2,
                mCropViewWidth - (float) (mCropViewWidth - drawableWidth) / 2,
                mCropViewHeight - (float) (mCropViewHeight - drawableHeight) / 2
        );
    }

    /**
     * Maps a rect from view space back through the inverse of the image matrix and clamps it to
     * the content rect's size. If the matrix cannot be inverted, Matrix.invert leaves invertMatrix
     * as identity, so the rect passes through unmapped.
     */
    private Rect getImageSrcRect(Rect contentDstRect, RectF curImageDstRect, Matrix imageMatrix) {
        Matrix invertMatrix = new Matrix();
        imageMatrix.invert(invertMatrix);
        RectF dstRect = new RectF(curImageDstRect);
        invertMatrix.mapRect(dstRect, curImageDstRect);
        return new Rect(
                (int) Math.max(dstRect.left, 0),
                (int) Math.max(dstRect.top, 0),
                (int) Math.min(contentDstRect.width(), dstRect.right),
                (int) Math.min(contentDstRect.height(), dstRect.bottom)
        );
    }

    /**
     * Turns a crop rect in view coordinates into bitmap pixels. It does no clamping, so callers
     * intersect the result with the bitmap bounds.
     */
    private RectF getImageSrcRect(RectF curCropRect, Matrix imageMatrix) {
        Matrix invertMatrix = new Matrix();
        imageMatrix.invert(invertMatrix);
        RectF imageSrcRect = new RectF();
    	invertMatrix.mapRect(imageSrcRect, curCropRect);
    	return imageSrcRect;
    }

    /**
     * A single URI under CHOOSE_URI is used if present; otherwise a list under the same key is
     * used. With neither, mUris stays empty and initView finishes the activity.
     */
    private void getImageUris(Intent intent) {
        mUris.clear();
        Uri tempUri = intent.getParcelableExtra(CHOOSE_URI);
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(CHOOSE_URI);
    	if (tempUri != null) {
            mUris.add(tempUri);
    	} else if (uris != null) {
            mUris.addAll(uris);
        }
    }

    /**
     * Builds the main screen once the image check is done. Because resetCurrentCropView does
     * nothing while the crop view size is still 0, a bitmap that arrives before layout is drawn
     * later, when the crop listener reports the first size.
     */
    private void initImageAreaContentLayout() {
        if (mSingleThreadExecutor != null) {
            // The executor's only job, the image check, has finished by the time this runs on the
            // UI thread.
            mSingleThreadExecutor.shutdownNow();
            mSingleThreadExecutor = null;
        }
        findViewById(R.id.loading_container).setVisibility(View.GONE);
        findViewById(R.id.print_area_content).setVisibility(View.VISIBLE);
        mCropView = findViewById(R.id.print_image_area);
        mCurrentImage = findViewById(R.id.print_area_image);
        mPageIndexTextView = findViewById(R.id.print_image_index);
        // Page index is 1-based, e.g. position 0 of 3 images reads "1/3".
        String pageIndex = (mCurrentPosition + 1) + "/" + mUris.size();
        mPageIndexTextView.setText(pageIndex);
        updatePageIndexTextViewLayout();
        updateCropAndImageLayout();
        initRecyclerView();
        setOnCropListener();
        mCurrentImage.setOnImageBoundChangeListener(bounds -> onImageBoundChange(bounds));
        initPatternRecyclerView();
        loadCurrentBitmap();
    }

    /**
     * Sets up the horizontal row of pattern buttons above the image. The row is hidden when no
     * items were added.
     */
    private void initPatternRecyclerView() {
        updatePatternItems();
        mPatternRecyclerView = findViewById(R.id.pattern_recycler_view);
        mPatternAdapter = new PatternAdapter(this, mPatternItems);
        mPatternRecyclerView.setAdapter(mPatternAdapter);
        mPatternRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        mPatternRecyclerView.setLayoutManager(layoutManager);
        if (mPatternItems.size() > 0) {
            mPatternRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mPatternRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the horizontal thumbnail strip. Clicking a thumbnail leads to onItemSelected through
     * onItemClick.
     */
    private void initRecyclerView() {
        mRecyclerView = findViewById(com.hihonor.uikit.hwsubheader.R.id.recycler_view);
    	LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    	layoutManager.setOrientation(RecyclerView.HORIZONTAL);
    	mRecyclerView.setLayoutManager(layoutManager);
    	// 创建适配器并传递数据列表
        mRecyclerAdapter = new RecyclerViewAdapter(this, mUris, mCurrentPosition);
        mRecyclerAdapter.setOnItemClickListener(position -> onItemClick(position));
    	// 设置适配器
    	mRecyclerView.setAdapter(mRecyclerAdapter);
    	// 创建并添加自定义的 ItemDecoration
        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(this));
    }

    /**
     * 初始化View
     */
    private void initView() {
        // Reads the printer and the URIs. It finishes at once when there is nothing to show,
        // before any layout is set.
        Intent intent = getIntent();
        mPrinterInfo = intent.getParcelableExtra(CHOOSE_PRINTER);
        getImageUris(intent);
        if (mUris.size() <= 0) {
            finish();
            return;
        }
        setTitle(R.string.selected_area_title);
        Drawable drawable = ContextCompat
                .getDrawable(this, com.hihonor.uikit.hniconpublicdevice.R.drawable.icsvg_public_printer_bold);
        // Toolbar end icon sends the images and their areas on to the preview screen.
        mHwToolbar.setEndIcon(true, drawable, view -> startPrintPreviewActivity());
        setContentView(R.layout.activity_print_preview);
        if (mSingleThreadExecutor == null) {
            // One worker thread with a queue of 10, so check jobs run one at a time in submission
            // order.
            mSingleThreadExecutor = new ThreadPoolExecutor(
                    1, 1, 0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(10));
        }
        // The check does file I/O off the UI thread; its result is posted back because
        // onUrisLoaded touches views.
        mSingleThreadExecutor.submit(() -> {
            ArrayList<Uri> invalidUris = checkIfImageUriAvailable();
            runOnUiThread(() ->
                    onUrisLoaded(invalidUris)
            );
        });
    }

    /**
     * 图片检查完毕后，无可用图片则退出，否则初始化内容布局
     * @param invalidUris ArrayList
     */
    private void onUrisLoaded(ArrayList<Uri> invalidUris) {
        // The argument is the list returned by checkIfImageUriAvailable, which holds the entries
        // of mUris that are readable. An empty list means nothing can be shown.
        mUris.retainAll(invalidUris);
        // Restored rects are rescaled here, before the layout is built, because loading the first
        // bitmap reads mImageRectMap through updateCropAndImageView.
        if (invalidUris.isEmpty()) {
            finish();
        } else {
            scaleRestoredImageRects();
            initImageAreaContentLayout();
        }
    }

    /**
     * Rects restored in onCreate are in original image pixels; converts them to decoded-bitmap
     * pixels once the bounds are known.
     */
    private void scaleRestoredImageRects() {
        // Example with the 0.8192 scale: a saved (0,0,8000,4000) becomes (0,0,6553.6,3276.8). This
        // undoes the division in getImageRectList. Entries whose index is not below the current
        // URI count are left as they are.
        for (Map.Entry<Integer, RectF> entry : mImageRectMap.entrySet()) {
            RectF rectF = entry.getValue();
            if (rectF != null && entry.getKey() < mUris.size()) {
                float bitmapScale = getBitmapScale(mBitmapOptionsMap.get(mUris.get(entry.getKey())));
                rectF.set(rectF.left * bitmapScale, rectF.top * bitmapScale,
                        rectF.right * bitmapScale, rectF.bottom * bitmapScale);
            }
        }
    }

    /**
     * 检查选中的Uri是否为异常图片
     * @return ArrayList
     */
    private ArrayList<Uri> checkIfImageUriAvailable() {
        // Despite the variable name, the returned list holds the readable URIs; this list collects
        // the unreadable ones. Each URI is opened and decoded with inJustDecodeBounds, so only its
        // size and MIME type are read.
        ArrayList<Uri> invalidUris = new ArrayList<>();
        for (Uri uri : mUris) {
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                // Options are stored even for URIs about to be marked unreadable, as long as the
                // stream opened.
                mBitmapOptionsMap.put(uri, bitmapOptions);
                // A null MIME type means BitmapFactory could not recognise the data as an image.
                if (bitmapOptions.outMimeType == null) {
                    invalidUris.add(uri);
                }
            } catch (IOException | RuntimeException e) {
                HnLog.e(TAG, "checkIfImageUriAvailable, IOException");
                invalidUris.add(uri);
            }
        }
        int invalidSize = invalidUris.size();
        if (invalidSize == 0) {
            // With nothing unreadable, mUris itself is returned and no message is shown.
            return mUris;
        }
        ArrayList<Uri> validUris = new ArrayList<>(mUris);
        validUris.removeAll(invalidUris);
        // The message names only the first unreadable file. The plural form also carries the
        // count.
        String fileDisPlayName = Util.getFileRealNameFromUri(getApplicationContext(), invalidUris.get(0));
        String hintString = null;
        if (invalidSize == 1) {
            hintString = getString(R.string.done_image_unable_hint, fileDisPlayName);
        } else {
            String formatTip = getResources().getQuantityString(R.plurals.done_image_unable_hint_large, invalidSize);
            hintString = String.format(Locale.ROOT, formatTip, fileDisPlayName, invalidSize);
        }
        if (!TextUtils.isEmpty(hintString)) {
            String finalHintString = hintString;
            // This method runs on the executor thread, so the toast is posted to the UI thread.
            runOnUiThread(() ->
                    showToastMessage(finalHintString)
            );
        }
        return validUris;
    }

    /**
     * Toast提示
     * @param message String
     */
    private void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 图片边界变化时，更新当前图片的裁剪区域
     */
    private void onImageBoundChange(RectF rectF) {
        // Keeps the stored area for the current position in step with the image after its bounds
        // change. It needs mCurrentBitmap to be loaded for the clamp.
        HnLog.i(TAG, "onImageBoundChange");
        RectF imageSrcRect = getImageSrcRect(mCropView.getCropRect(), mCurrentImage.getImageMatrix());
        imageSrcRect.intersect(0, 0, mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());
        mImageRectMap.put(mCurrentPosition, imageSrcRect);
        mCropView.updateImageBound(mCurrentImage.getImageBound());
    }

    /**
     * 缩略图点击事件，切换打印大图
     *
     * @param position Integer
     */
    private void onItemClick(int position) {
        HnLog.i(TAG, "onItemClick, position = " + position);
        onItemSelected(position);
    }

    /**
     * 打印范围-顶部设置的控件
     *
     * @param view View
     */
    private void onPatternChanged(StateInnerView view) {
        // Resets the crop to the whole image, then moves the page index under the new crop rect.
        resetCurrentCropView();
        updatePageIndexTextViewLayout();
    }

    /**
     * 加载当前图片所载入的Bitmap大小设定
     */
    private void loadCurrentBitmap() {
        // Loads the image at the current position through Glide and shows the loading view until
        // it arrives.
        HnLog.i(TAG, "loadCurrentBitmap, mCurrentPosition = " + mCurrentPosition);
        if (mBitmapLoadingView == null) {
            mBitmapLoadingView = findViewById(R.id.print_image_loading);
        }
        mBitmapLoadingView.setVisibility(View.VISIBLE);
        // Position is captured so that a load finishing after the user has moved to another
        // thumbnail is ignored in onResourceReady.
        int position = mCurrentPosition;
        Uri uri = mUris.get(position);
        BitmapFactory.Options bitmapOptions = mBitmapOptionsMap.get(uri);
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so a URI without stored options loads
        // at full size. Otherwise the target is the scaled size, e.g. 8000x4000 at 0.8192 gives
        // 6553x3276.
        int bitmapWidth = Integer.MIN_VALUE;
        int bitmapHeight = Integer.MIN_VALUE;
        if (bitmapOptions != null) {
            float bitmapScale = getBitmapScale(bitmapOptions);
            bitmapWidth = (int) Math.floor(bitmapOptions.outWidth * bitmapScale);
            bitmapHeight = (int) Math.floor(bitmapOptions.outHeight * bitmapScale);
        }
        HnLog.i(TAG, "loadCurrentBitmap, bitmapWidth = " +
                bitmapWidth + ", bitmapHeight = " + bitmapHeight);
        Glide.with(this)
                .load(uri)
                .into(new CustomTarget<Drawable>(bitmapWidth, bitmapHeight) {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        HnLog.e(TAG, "onLoadCleared, position = " + position);
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                                                @Nullable Transition<? super Drawable> transition) {
                        if (position == mCurrentPosition) {
                            // An animated GIF contributes only its first frame. Any other resource
                            // is treated as a BitmapDrawable.
                            if (resource instanceof GifDrawable) {
                                GifDrawable drawable = (GifDrawable) resource;
                                mCurrentBitmap = drawable.getFirstFrame();
                            } else {
                                BitmapDrawable drawable = (BitmapDrawable) resource;
                                mCurrentBitmap = drawable.getBitmap();
                            }
                            if (mCurrentBitmap != null) {
                                mBitmapLoadingView.setVisibility(View.GONE);
                                updateCropAndImageView();
                            }
                        }
                    }
                });
    }

    /**
     * 重置当前图片的裁剪区域
     */
    private void resetCurrentCropView() {
        // Does nothing until both the crop view size and the bitmap are known.
        HnLog.i(TAG, "resetCurrentCropView");
        if (mCropViewWidth == 0 || mCropViewHeight == 0 || mCurrentBitmap == null) {
            return;
        }
        int bitmapWidth = mCurrentBitmap.getWidth();
        int bitmapHeight = mCurrentBitmap.getHeight();
        HnLog.i(TAG, "bitmapWidth = " + bitmapWidth + ", bitmapHeight = " + bitmapHeight);
        // The whole bitmap is fitted to the view and used as both the image bound and the crop
        // rect, so the crop frame starts on the image's edges.
        RectF curCropRect = getCropRectFitCropView(new RectF(0, 0, bitmapWidth, bitmapHeight));
        mCropView.updateImageBound(curCropRect);
        mCropView.updateCropRect(new RectF(curCropRect),true);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmapWidth, bitmapHeight),
                new RectF(curCropRect), Matrix.ScaleToFit.CENTER);
        mCurrentImage.setImageBitmap(mCurrentBitmap);
        mCurrentImage.setImageMatrix(matrix);
		mCurrentImage.updateCropBound(mCropView.getCropRect());
        // Stores the full bitmap as the selection, so a reset position prints the whole image.
        mImageRectMap.put(mCurrentPosition, new RectF(0, 0, bitmapWidth, bitmapHeight));
        mPreCropRect.set(mCropView.getCropRect());
    }

    /**
     * Wires crop gestures. The start hides the page index, the end settles the crop with a zoom
     * animation, and size changes redo the layout.
     */
    private void setOnCropListener() {
        mCropView.setOnCropListener(new CropView.OnCropListener() {
            /**
             * OnCropStart
             */
            @Override
            public void onCropStart() {
                HnLog.i(TAG, "onCropStart");
                if (mPageIndexTextView != null) {
                    mPageIndexTextView.setVisibility(View.GONE);
                }
            }

            /**
             * OnCropEnd
             *
             * @param endRect RectF
             */
            @Override
            public void onCropEnd(RectF endRect) {
                HnLog.i(TAG, "onCropEnd");
                // A copy is taken because the crop view's rect changes again during the animation.
                RectF cropRect = new RectF(mCropView.getCropRect());
                mCurrentImage.updateCropBound(cropRect);
                RectF imageSrcRect = getImageSrcRect(cropRect, mCurrentImage.getImageMatrix());
                imageSrcRect.intersect(0, 0,
                        mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());
                mImageRectMap.put(mCurrentPosition, imageSrcRect);
                // The crop is refitted to fill the view, which zooms the selected area in.
                // setRectToRect from imageSrcRect to that target gives the zoom that would be
                // needed.
                RectF endCropRect = getCropRectFitCropView(cropRect);
                Matrix tempMMatrix = new Matrix();
                tempMMatrix.setRectToRect(imageSrcRect,
                        endCropRect, Matrix.ScaleToFit.CENTER);
                float[] values = new float[MATRIX_VALUE_LENGTH];
                tempMMatrix.getValues(values);
                boolean isLegalRatio = false;
                // Example: a 300x300-pixel area fitted into a 900x900 rect needs a scale of 3,
                // which is not below 2, so the zoom is refused.
                if (values[Matrix.MSCALE_X] < MAX_MSCALE && values[Matrix.MSCALE_Y] < MAX_MSCALE) {
                    isLegalRatio = true;
                }
                if (!isLegalRatio) {
                    // 放大倍数超过最大值，则取消放大动画，不放大
                    endCropRect.set(mPreCropRect);
                }
                // When the zoom is refused, the frame animates back to mPreCropRect and the image
                // matrix is left untouched.
                startCropAnimation(cropRect, endCropRect, imageSrcRect, isLegalRatio);
            }

            @Override
            public void onCropViewSizeChange() {
                HnLog.i(TAG, "onCropViewSizeChange");
                int cropViewWidth = mCropView.getWidth();
                int cropViewHeight = mCropView.getHeight();
                HnLog.i(TAG, "newCropViewWidth = " + cropViewWidth
                        + ", newCropViewHeight = " + cropViewHeight);
                // Only a real change in size is acted on. The first report after layout moves the
                // size from 0,0, which lets the first bitmap be drawn.
                if (cropViewWidth != mCropViewWidth || cropViewHeight != mCropViewHeight) {
                    mCropViewWidth = cropViewWidth;
                    mCropViewHeight = cropViewHeight;
                    if (mCurrentBitmap != null) {
                        updateCropAndImageView();
                    }
                }
            }
        });
    }

    /**
     * Interpolates crop rects for the animation. When the start and end aspect ratios differ by
     * less than MIN_DOUBLE, only the width is interpolated and the height follows the start ratio,
     * so the frame keeps its shape. For example, 100x200 going to 300x600 is 200x400 at fraction
     * 0.5.
     */
    static class RectEvaluator implements TypeEvaluator<RectF> {
        @Override
        public RectF evaluate(float fraction, RectF initValue, RectF finalValue) {
            RectF newRect = new RectF();
            newRect.left = CommonHelpers.scaleAndOffset(finalValue.left,
                    initValue.left, fraction, initValue.left);
            newRect.top = CommonHelpers.scaleAndOffset(finalValue.top,
                    initValue.top, fraction, initValue.top);
            float ratio = initValue.height() / initValue.width();
            if (Math.abs(ratio - finalValue.height() / finalValue.width()) < MIN_DOUBLE) {
                float width = initValue.width() + fraction *
                        (finalValue.width() - initValue.width());
                newRect.right = newRect.left + width;
                newRect.bottom = newRect.top + width * ratio;
            } else {
                newRect.right = CommonHelpers.scaleAndOffset(finalValue.right,
                        initValue.right, fraction, initValue.right);
                newRect.bottom = CommonHelpers.scaleAndOffset(finalValue.bottom,
                        initValue.bottom, fraction, initValue.bottom);
            }
            return newRect;
        }
    }

    /**
     * Applies each animation frame to the crop view and, when asked, refits the fixed source area
     * into the frame so the image zooms together with it.
     */
    class CropAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private final RectF mImageSrcRect;

        private final boolean mImageAnimation;

        CropAnimatorUpdateListener(RectF rect, boolean imageAnimation) {
            mImageSrcRect = rect;
            mImageAnimation = imageAnimation;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            RectF rect = (RectF) animation.getAnimatedValue();
            if (rect == null) {
                return;
            }
            mCropView.updateCropRect(rect, false);
            if (mImageAnimation) {
                Matrix matrix = new Matrix();
                matrix.setRectToRect(mImageSrcRect, rect, Matrix.ScaleToFit.CENTER);
                mCurrentImage.setImageMatrix(matrix);
            }
        }
    }

    private void startCropAnimation(RectF initCropRect, RectF endCropRect,
                                    RectF imageSrcRect, boolean imageAnimation) {
        HnLog.i(TAG, "startCropAnimation, startRect = " + initCropRect + ", endRect = " + endCropRect);
        mCropAnimator = ValueAnimator.ofObject(new RectEvaluator(), initCropRect, endCropRect);
        mCropAnimator.addUpdateListener(new CropAnimatorUpdateListener(imageSrcRect, imageAnimation));
        mCropAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                RectF imageSrcRect = getImageSrcRect(mCropView.getCropRect(), mCurrentImage.getImageMatrix());
                imageSrcRect.intersect(0, 0,
                        mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());
                mImageRectMap.put(mCurrentPosition, imageSrcRect);
                mCurrentImage.updateCropBound(mCropView.getCropRect());
                mCropView.updateImageBound(mCurrentImage.getImageBound());
                mCropAnimator = null;
                mPreCropRect.set(mCropView.getCropRect());
                updatePageIndexTextViewLayout();
            }
        });
        mCropAnimator.setDuration(ANIMATION_DURATION);
        mCropAnimator.start();
    }

    /**
     * Freezes a running animation at its current frame and saves the area it shows, so switching
     * images does not lose it.
     */
    private void stopCropAnimation() {
        HnLog.i(TAG, "stopCropAnimation");
        if (mCropAnimator != null) {
            mCropAnimator.cancel();
            RectF imageSrcRect = getImageSrcRect(mCropView.getCropRect(), mCurrentImage.getImageMatrix());
            imageSrcRect.intersect(0, 0, mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());
            mImageRectMap.put(mCurrentPosition, imageSrcRect);
            mCurrentImage.updateCropBound(mCropView.getCropRect());
            mCropView.updateImageBound(mCurrentImage.getImageBound());
            mPreCropRect.set(mCropView.getCropRect());
        }
    }

    /**
     * 调整裁剪框、打印大图的底部边距
     */
    private void updateCropAndImageLayout() {
        // Posted so the page index has been measured before its height is read.
        mPageIndexTextView.post(this::applyCropLayoutMargins);
    }


    /**
     * 根据页码控件的高度来调整裁剪框、打印大图的margin值。
     */
    private void applyCropLayoutMargins() {
        // Gives the crop view and the image view the same bottom margin, so the two views cover
        // the same area.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
        lp.bottomMargin = mPageIndexTextView.getMeasuredHeight();
        mCropView.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams) mCurrentImage.getLayoutParams();
        lp.bottomMargin = mPageIndexTextView.getMeasuredHeight();
        mCurrentImage.setLayoutParams(lp);
    }

    /**
     * Runs through the delayed post in updatePageIndexTextViewLayout.
     */
    private void layoutPageIndexText() {
        mPageIndexTextView.requestLayout();
    }

    /**
     * 更新相应的显示参数到UI上
     */
    private void updateCropAndImageView() {
        HnLog.i(TAG, "updateCropAndImageView, mCurrentPosition = " + mCurrentPosition);
        // With no saved area, the whole image is shown. Otherwise the saved area is fitted to fill
        // the view and the crop frame is placed exactly on it.
        if (mImageRectMap.get(mCurrentPosition) == null) {
            resetCurrentCropView();
        } else {
            RectF imageSrcRect = new RectF(mImageRectMap.get(mCurrentPosition));
            RectF imageDstRect = getCropRectFitCropView(imageSrcRect);
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(imageSrcRect), imageDstRect, Matrix.ScaleToFit.CENTER);
            mCurrentImage.setImageBitmap(mCurrentBitmap);
            mCurrentImage.setImageMatrix(matrix);
            mCropView.updateCropRect(imageDstRect,false);
            mCropView.updateImageBound(mCurrentImage.getImageBound());
            mCurrentImage.updateCropBound(mCropView.getCropRect());
        }
        // This becomes the snap-back baseline for the next crop gesture.
        mPreCropRect.set(mCropView.getCropRect());
        updatePageIndexTextViewLayout();
    }

    private void updatePageIndexTextViewLayout() {
        HnLog.i(TAG, "updatePageIndexTextViewLayout");
        if (mPageIndexTextView != null) {
            // Places the index text centred horizontally, CropView.MARGIN_Y below the crop rect's
            // bottom. A relayout is requested after DELAY_TIME_LAYOUT_REQUEST ms.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPageIndexTextView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.topMargin = (int) mCropView.getCropRect().bottom + CropView.MARGIN_Y;
            mPageIndexTextView.setLayoutParams(lp);
            mPageIndexTextView.setVisibility(View.VISIBLE);
            mPageIndexTextView.setClickable(false);
            mPageIndexTextView.postDelayed(this::layoutPageIndexText,
                    DELAY_TIME_LAYOUT_REQUEST);
        }
    }

    /**
     * 当前打印大图-顶部的设置
     */
    private void updatePatternItems() {
        // Adds one button that resets the crop. Each call appends another item, and
        // initPatternRecyclerView calls this once per content build.
        ButtonPatternItemView primaryItemView = new ButtonPatternItemView(this,
                R.drawable.area_ic_print_transform, R.string.selected_crop);
        ButtonPattern primaryText = new ButtonPattern(primaryItemView);
        // 单击重置裁剪区域
        primaryText.setOnClickListener(view ->
            onPatternChanged(view)
        );
        mPatternItems.add(primaryText);
    }

    /**
     * 跳转至打印预览页
     */
    private void startPrintPreviewActivity() {
        // The areas sent on are in original-image pixels, with a null entry for each image that
        // has none, in the same order as the URIs.
        Intent intent = new Intent(this, PrintPreviewActivity.class);
        intent.putParcelableArrayListExtra(CHOOSE_URI, mUris);
        intent.putExtra(CHOOSE_PRINTER, mPrinterInfo);
        intent.putExtra("print_mode", PRINT_MODE_AREA);
        intent.putParcelableArrayListExtra("extra_area", getImageRectList());
        startActivity(intent);
        finish();
    }

    /**
     * Returns null when there are no URIs. Otherwise it returns one entry per URI, dividing by the
     * bitmap scale to get original pixels, e.g. 6553.6 / 0.8192 = 8000. Casting to int truncates
     * fractions.
     */
    @Nullable
    public ArrayList<Rect> getImageRectList() {
        if (mUris.size() <= 0) {
            return null;
        }
        ArrayList<Rect> imageSrcRectList = new ArrayList<>();
        for (int i = 0; i < mUris.size(); i++) {
            RectF rectF = mImageRectMap.get(i);
            if (rectF != null) {
                BitmapFactory.Options bitmapOptions = mBitmapOptionsMap.get(mUris.get(i));
                float bitmapScale = getBitmapScale(bitmapOptions);
                Rect rect = new Rect(
                        (int) (rectF.left / bitmapScale),
                        (int) (rectF.top / bitmapScale),
                        (int) (rectF.right / bitmapScale),
                        (int) (rectF.bottom / bitmapScale)
                );
                imageSrcRectList.add(rect);
            } else {
                imageSrcRectList.add(null);
            }
        }
        return imageSrcRectList;
    }

    @Override
    public void onBackPressed() {
        // The exit dialog is built once and reused. Button colours are set after show because
        // AlertDialog buttons only exist once the dialog has been shown.
        if (mAlertDialog == null) {
            mAlertDialog = createExitConfirmDialog();
        }
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    getResources().getColor(com.hihonor.uikit.hnbubble.R.color.magic_functional_red));
            mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    getResources().getColor(com.hihonor.uikit.hnbubble.R.color.magic_dialog_alert_button_text));
        }
    }

    /**
     * The positive button discards the selections and finishes; the negative button only
     * dismisses.
     */
    private AlertDialog createExitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.done_editing_hint);
        builder.setPositiveButton(R.string.discard_operation, (dialog, which) -> exitActivity(dialog));
        builder.setNegativeButton(com.hihonor.print.service.R.string.cancel,
                (dialog, which) -> dismissAlertDialog(dialog));
        return builder.create();
    }

    private static void dismissAlertDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    private void exitActivity(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HnLog.i(TAG, "onConfigurationChanged");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HnLog.i(TAG, "onCreate");
        // Saved areas are in original pixels. They stay as they are until the image check has read
        // the bounds, and then scaleRestoredImageRects converts them. Null entries are kept so
        // indices still line up with the URIs.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(CURRENT_POSITION);
            List<Rect> imageRectList = savedInstanceState.getParcelableArrayList(IMAGE_RECT_LIST);
            if (imageRectList != null) {
                for (int i = 0; i < imageRectList.size(); i ++) {
                    Rect rect = imageRectList.get(i);
                    if (rect != null) {
                        mImageRectMap.put(i, new RectF(rect.left, rect.top, rect.right, rect.bottom));
                    } else {
                        mImageRectMap.put(i, null);
                    }
                }
            }
        }
        setTitle("");
        initView();
        // Marks setup as done so onResume does not run initView a second time.
        isInit = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts an image check that is still running when the activity goes away.
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isTerminated()) {
            mSingleThreadExecutor.shutdownNow();
            mSingleThreadExecutor = null;
        }
    }

    /**
     * 切换至相应的图片大图、缩略图
     *
     * @param position INT
     */
    public void onItemSelected(int position) {
        // Does nothing when the same position is chosen again.
        HnLog.i(TAG, "onTemplateItemSelected, position = " + position);
        if (mCurrentPosition != position) {
            stopCropAnimation();
            // A hidden loading view means the shown bitmap belongs to the current position. While
            // a load is pending, mCurrentBitmap still holds the previous image, so nothing is
            // stored.
            if (mCurrentBitmap != null && mBitmapLoadingView.getVisibility() != View.VISIBLE) {
                RectF imageSrcRect = getImageSrcRect(mCropView.getCropRect(), mCurrentImage.getImageMatrix());
                imageSrcRect.intersect(0, 0, mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());
                mImageRectMap.put(mCurrentPosition, new RectF(imageSrcRect));
            }
            mCurrentPosition = position;
            String pageIndex = (mCurrentPosition + 1) + "/" + mUris.size();
            mPageIndexTextView.setText(pageIndex);
            loadCurrentBitmap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs setup only if onCreate has not already done so.
        if (! isInit) {
            initView();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_POSITION, mCurrentPosition);
        // Stores areas in original pixels, so they still fit after the bitmaps are decoded again.
        outState.putParcelableArrayList(IMAGE_RECT_LIST, getImageRectList());
    }

    @Override
    public void onStop() {
		super.onStop();
    }

    /**
     * Static forwarders to private members, each taking the activity as a parameter.
     */
    public static void showToast(PrintImageAreaActivity activity, String message) {
        activity.showToastMessage(message);
    }

    /**
     * Runs the image check on the calling thread and posts the result to the UI thread.
     */
    public static void checkImagesAsync(PrintImageAreaActivity activity) {
        ArrayList<Uri> invalidUris = activity.checkIfImageUriAvailable();
        activity.runOnUiThread(() -> activity.onUrisLoaded(invalidUris));
    }

    public static void requestPageIndexLayout(PrintImageAreaActivity activity) {
        activity.layoutPageIndexText();
    }

    public static void handleImageBoundChange(PrintImageAreaActivity activity, RectF rectF) {
        activity.onImageBoundChange(rectF);
    }

    public static void onRecyclerItemClickAt(PrintImageAreaActivity activity, int position) {
        activity.onItemClick(position);
    }

    /**
     * Dismisses the dialog; the button index is not used.
     */
    public static void dismissDialog(DialogInterface dialog, int which) {
        dismissAlertDialog(dialog);
    }

    public static void onUrisChecked(PrintImageAreaActivity activity, ArrayList<Uri> invalidUris) {
        activity.onUrisLoaded(invalidUris);
    }

    public static void onPatternStateChanged(PrintImageAreaActivity activity, StateInnerView view) {
        activity.onPatternChanged(view);
    }

    /**
     * Dismisses the dialog and finishes the activity.
     */
    public static void onExitConfirmed(PrintImageAreaActivity activity, DialogInterface dialog, int which) {
        activity.exitActivity(dialog);
    }

    /**
     * Applies the margins at once instead of posting them as updateCropAndImageLayout does.
     */
    public static void adjustCropLayoutMargins(PrintImageAreaActivity activity) {
        activity.applyCropLayoutMargins();
    }
}
