/*
 * Previews sticker sheets page by page: URIs fill the layout's slots, the slot right after the
 * last URI shows an add-picture icon, and remaining slots get a blank bitmap. Binding a page hands
 * a ConvertItemBitmapTask to a single background thread; composeItemBitmapsInternal, reached
 * through the static composeItemBitmaps, loads the images with Glide, composes them with
 * StickerImageUtil and posts the result to the main executor. The bind callback then scales the
 * first composed bitmap into the holder and, on the last page, wires a touch listener over the add
 * slot. updateLayoutStyle must be called before binding, since a null style makes onBindViewHolder
 * stop early.
 */
package com.hihonor.print.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.password.util.DimensionUtil;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.util.PaperSetting;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.StickerImageUtil;
import com.hihonor.print.util.HnLog;
import com.hihonor.printassistant.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import unnamed.ConvertItemBitmapTask;
import unnamed.MultiCallRunnable;

/**
 * sticker layout preview recycler view adapter
 */
public class StickerPreviewRecyclerAdapter extends PreviewBaseRecyclerAdapter {
    private static final String TAG = "StickerPreviewRecyclerAdapter";
    private static final int TYPE_CENTER = 1;
    private static final int TYPE_LEFT = 2;
    private static final int AVG_2 = 2;
    private static final int ADD_IC_SIZE = 24;
    private static final int MATRIX_LENGTH = 9;
    private static final int EMPTY_BITMAP_SIZE = 100;
    private ArrayList<Uri> mUriLists = new ArrayList<>();

    /**
     * Null until updateLayoutStyle is called; while null, binding is skipped and
     * calculateItemCount reports 1 page.
     */
    private PaperSetting mLayoutStyle = null;

    /**
     * One worker thread, so page compositions run one after another in submission order and the
     * blocking Glide loads never run on the main thread.
     */
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Blank 100x100 bitmap shared by every empty slot instead of creating a new one per slot.
     */
    private Bitmap mEmptyBitmap = Bitmap.createBitmap(
            EMPTY_BITMAP_SIZE, EMPTY_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
    private AddPictureListener mAddPictureListener;

    /**
     * construction of sticker preview recycler
     *
     * @param context                   context
     * @param uriList                   uri list
     * @param honorPrintAttributes      honor print Attributes
     * @param addPictureListener        add picture click listener
     */
    public StickerPreviewRecyclerAdapter(Context context, ArrayList<Uri> uriList,
                                         HonorPrintAttributes honorPrintAttributes,
                                         AddPictureListener addPictureListener) {
        super(honorPrintAttributes, null);
        mAddPictureListener = addPictureListener;
        mUriLists.clear();
        mUriLists.addAll(uriList);
        setMaxPreviewWidth(PrintPreviewUtils.getPreviewWidth(context));
    }

    /**
     * hands the first composed bitmap to the consumer
     *
     * @param itemConsumer consumer of the composed bitmap
     * @param composedBitmaps composed bitmaps
     */
    public static void notifyComposedBitmap(Consumer itemConsumer, List composedBitmaps) {
        deliverComposedBitmap(itemConsumer, composedBitmaps);
    }

    /**
     * composes the bitmaps of one preview item
     *
     * @param adapter adapter
     * @param maxCount images per page
     * @param bitmaps list receiving the loaded bitmaps
     * @param context context
     * @param itemConsumer consumer of the composed bitmap
     * @param startIndex index of the first uri of the page
     */
    public static void composeItemBitmaps(StickerPreviewRecyclerAdapter adapter, int maxCount, List bitmaps,
                                          Context context, Consumer itemConsumer, int startIndex) {
        adapter.composeItemBitmapsInternal(maxCount, bitmaps, context, itemConsumer, startIndex);
    }

    /**
     * hands the first composed bitmap of an empty page to the consumer
     *
     * @param itemConsumer consumer of the composed bitmap
     * @param composedBitmaps composed bitmaps
     */
    public static void notifyFirstBitmap(Consumer itemConsumer, List composedBitmaps) {
        deliverEmptyPageBitmap(itemConsumer, composedBitmaps);
    }

    private static void deliverEmptyPageBitmap(Consumer itemConsumer, List composedBitmaps) {
        // Only the first composed bitmap is delivered; any further entries in the list are
        // ignored.
        itemConsumer.accept(composedBitmaps.get(0));
    }

    private static void deliverComposedBitmap(Consumer itemConsumer, List composedBitmaps) {
        itemConsumer.accept(composedBitmaps.get(0));
    }

    @Override
    public int getItemViewType(int position) {
        // Every page shares one view type: the centered layout when there is a single page,
        // otherwise the normal layout. Example: 3 URIs with 4 slots make 1 page, so TYPE_CENTER.
        return calculateItemCount() > 1 ? TYPE_LEFT : TYPE_CENTER;
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType == TYPE_CENTER ? R.layout.preview_item_center
                        : R.layout.preview_item_normal, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        if (mLayoutStyle == null) {
            HnLog.e(TAG, "There is not available LayoutStyle selected.");
            return;
        }
        // The target rect is computed once from the width at first bind and then reused for each
        // page's aspect ratio.
        if (mTargetRect == null) {
            mTargetRect = getTargetRect(mMaxPreviewWidth);
        }
        // multi select is not supported in this mode
        holder.mPreviewItem.setHwCheckBoxVisibility(View.GONE);
        // update image view aspect ratio
        holder.mPreviewItem.setAspectRatio((float) mTargetRect.width() / mTargetRect.height());
        // The composed bitmap arrives later through the consumer, and bindPreviewImage fills the
        // holder at that point.
        convertItemBitmap(holder.mPreviewItem.getContext(), position,
                item -> bindPreviewImage(holder, position, item));
    }

    @Override
    public int calculateItemCount() {
        if (mLayoutStyle != null) {
            // Integer division plus one always leaves room for the add slot. Example: 8 URIs with
            // 4 slots give 1 + 2 = 3 pages, the last holding only the add icon; 5 URIs give 2
            // pages.
            return 1 + mUriLists.size() / mLayoutStyle.getMaxCount();
        } else {
            return 1;
        }
    }

    @Override
    public void convertItemBitmap(Context context, int position, Consumer itemConsumer) {
        // mLayoutStyle must be non-null here; onBindViewHolder checks this before calling.
        int maxCount = mLayoutStyle.getMaxCount();
        List<Bitmap> bitmaps = new ArrayList<>();
        // The page's first URI index is position * maxCount, e.g. page index 2 with 4 slots starts
        // at URI 8.
        singleExecutor.execute(new ConvertItemBitmapTask(this, maxCount,
                bitmaps, context, itemConsumer, position * maxCount));
    }

    @NonNull
    private Rect getTargetRect(int previewWidth) {
        // The height follows the media aspect ratio: media of 4000 x 6000 mils with width 720
        // gives scale 1.5 and height 1080.
        HnPrintAttributes info = mHonorPrintAttributes.getHnPrintAttributes();
        int baseWidth = info.getMediaSize().getWidthMils();
        float scale = (float) info.getMediaSize().getHeightMils() / baseWidth;
        int previewHeight = Math.round(previewWidth * scale);
        return new Rect(0, 0, previewWidth, previewHeight);
    }

    @NonNull
    private RectF calculateRectF(@NonNull final PaperSetting.ImageConfig imageConfig, @NonNull Matrix matrix) {
        // In an Android Matrix, index 0 is scale X, 2 translate X, 4 scale Y and 5 translate Y;
        // only these are applied, so the slot is mapped by scale and translation alone.
        float[] matrixArray = new float[MATRIX_LENGTH];
        matrix.getValues(matrixArray);
        int left = imageConfig.getStartPoint().x;
        int right = left + imageConfig.getSize().getWidth();
        int top = imageConfig.getStartPoint().y;
        int bottom = top + imageConfig.getSize().getHeight();
        Path path = new Path();
        path.addRect(left * matrixArray[0] + matrixArray[AVG_2],
                top * matrixArray[4] + matrixArray[5],
                right * matrixArray[0] + matrixArray[AVG_2],
                bottom * matrixArray[4] + matrixArray[5],
                Path.Direction.CW);
        path.close();
        // computeBounds on the closed rectangle path gives a sorted RectF in the image view's
        // coordinates, which can be compared directly with touch positions.
        RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        return rectF;
    }

    /**
     * update uri list
     *
     * @param uriList uri list
     */
    public void updateData(List<Uri> uriList) {
        // The contents are replaced in place and no change is notified, so callers must refresh
        // the list themselves.
        mUriLists.clear();
        mUriLists.addAll(uriList);
    }

    /**
     * update sticker layout style
     *
     * @param layoutStyle layoutStyle
     */
    public void updateLayoutStyle(PaperSetting layoutStyle) {
        this.mLayoutStyle = layoutStyle;
    }

    interface AddPictureListener {
        void onAddMorePictures();
    }

    @Override
    public void updatePreviewWidth(int newWidth) {
        super.updatePreviewWidth(newWidth);
        // Every page is rebound after the width changes.
        notifyDataSetChanged();
    }

    private void bindPreviewImage(MyViewHolder holder, int position, Object item) {
        Bitmap bitmap;
        // Anything other than a Bitmap, including null, counts as a missing image and shows the
        // empty view.
        if (item instanceof Bitmap) {
            bitmap = (Bitmap) item;
        } else {
            bitmap = null;
        }
        if (bitmap != null) {
            Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            Bitmap scaledBitmap = PrintPreviewUtils.createPreviewImage(bitmap,
                    mHonorPrintAttributes, 1,
                    bitmapRect, false);
            holder.mPreviewItem.setHwImageViewBitmap(scaledBitmap);
        } else {
            holder.mPreviewItem.setHwImageViewBitmap(null);
        }
        // Cleared first so a holder reused for another page drops any earlier add-slot listener.
        holder.mPreviewItem.setHwImageTouchListener(null);
        // Only the last page gets a touch target, at slot size % maxCount, where the add icon was
        // drawn. Example: 5 URIs with 4 slots put it at slot 1 of page 2, with URI 4 in slot 0.
        if (mUriLists.size() > 0 && position == calculateItemCount() - 1) {
            PaperSetting.ImageConfig imageConfig =
                    mLayoutStyle.getImageConfigs().get(mUriLists.size() % mLayoutStyle.getMaxCount());
            holder.mPreviewItem.setHwImageTouchListener((view, event) ->
                    onAddImageTouched(holder, imageConfig, view, event));
        }
        holder.mPreviewItem.setEmptyViewVisibility(bitmap != null ? View.GONE : View.VISIBLE);
        holder.mPreviewItem.setHwTextViewText((position + 1) + "/" + getItemCount());
        // The page label, such as 2/3, is hidden together with the image when no bitmap came back.
        holder.mPreviewItem.setHwTextViewVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    private boolean onAddImageTouched(MyViewHolder holder, PaperSetting.ImageConfig imageConfig, View view,
                                      MotionEvent event) {
        int action = event.getAction();
        // Returning true for non-UP events keeps the gesture coming to this listener until the
        // finger lifts.
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        Matrix getHwImageMatrix = holder.mPreviewItem.getHwImageMatrix();
        // Without an image matrix the slot cannot be mapped to view coordinates, so the touch is
        // not consumed.
        if (getHwImageMatrix == null) {
            return false;
        }
        RectF rectF = calculateRectF(imageConfig, getHwImageMatrix);
        if (rectF.contains(event.getX(), event.getY())) {
            // touch is inside the add picture area, notify the listener
            if (mAddPictureListener != null) {
                mAddPictureListener.onAddMorePictures();
            }
            return true;
        }
        return false;
    }

    private void composeItemBitmapsInternal(int maxCount, List<Bitmap> bitmaps, Context context,
                                            Consumer itemConsumer, int startIndex) {
        // With no URIs, one page of blanks is composed and no add icon is drawn; the result goes
        // through MultiCaseRunnable kind 3, which delivers the first composed bitmap on the main
        // thread.
        if (mUriLists.isEmpty()) {
            for (int i = 0; i < maxCount; i++) {
                bitmaps.add(mEmptyBitmap);
            }
            List<Bitmap> composedBitmaps = StickerImageUtil.compose(mLayoutStyle, true, bitmaps);
            // An empty compose result posts nothing, so the bind callback is never called for that
            // page.
            if (composedBitmaps.size() > 0) {
                context.getMainExecutor()
                        .execute(new MultiCaseRunnable(3, itemConsumer, composedBitmaps));
            }
            return;
        }
        // Slots index URIs from startIndex. Example: 5 URIs, 4 slots, startIndex 4 gives URI 4,
        // the add icon, a blank, a blank.
        for (int i = startIndex; i < startIndex + maxCount; ++i) {
            if (i < mUriLists.size()) {
                // Integer.MIN_VALUE is Glide's original-size marker, and get() blocks this worker
                // thread until the load finishes.
                FutureTarget<Bitmap> futureTarget =
                        Glide.with(context).asBitmap().load(mUriLists.get(i))
                                .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
                try {
                    Bitmap bitmap = futureTarget.get();
                    bitmaps.add(bitmap);
                } catch (ExecutionException e) {
                    HnLog.e(TAG, "Glide load bitmap error", e);
                } catch (InterruptedException e) {
                    HnLog.e(TAG, "Glide load bitmap interrupted");
                }
            } else if (i == mUriLists.size()) {
                bitmaps.add(getAddImagePictures(context));
            } else {
                bitmaps.add(mEmptyBitmap);
            }
        }
        List<Bitmap> composedBitmaps = StickerImageUtil.compose(mLayoutStyle, true, bitmaps);
        if (composedBitmaps.size() > 0) {
            context.getMainExecutor()
                    .execute(new MultiCallRunnable(16, itemConsumer, composedBitmaps));
        }
    }

    private Bitmap getAddImagePictures(Context context) {
        // Without a style or any slot there is no size for the icon, so the blank bitmap is
        // returned.
        if (mLayoutStyle == null || mLayoutStyle.getImageConfigs().isEmpty()) {
            return mEmptyBitmap;
        }
        Drawable addDrawable = context.getDrawable(R.drawable.sticker_add);
        // the add icon bitmap takes the size of the first image slot
        PaperSetting.ImageConfig imageConfig = mLayoutStyle.getImageConfigs().get(0);
        int imageWidth = imageConfig.getSize().getWidth();
        int imageHeight = imageConfig.getSize().getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        // The 24 dp icon is centered in the slot: a 300 x 200 px slot with a 72 px icon gives left
        // 114 and top 64.
        int addSize = DimensionUtil.dpToPx(ADD_IC_SIZE);
        int left = (imageWidth - addSize) / AVG_2;
        int top = (imageHeight - addSize) / AVG_2;
        addDrawable.setBounds(left, top, left + addSize, top + addSize);
        addDrawable.draw(canvas);
        return targetBitmap;
    }
}
