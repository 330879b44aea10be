/*
 * Builds the edit screen for printing one image enlarged across several A4 pages, drawing the
 * image with a dashed blue grid that marks where it will be cut. onCreate first reads the image's
 * pixel size with a bounds-only decode. It then creates the scale item, registers this fragment as
 * its callback, and draws the first preview at a count of 1. When the item reports a new count
 * through onEnlargeScaleChanged, the count is stored, the image is decoded again, the grid is
 * redrawn and the summary text is refreshed. getTargetIntent passes the image URI, print_mode 1
 * and the chosen count on to the print preview screen.
 */
package com.hihonor.print.ui.preview.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.service.R;
import com.hihonor.print.ui.preview.PrintPreviewActivity;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * PrintLargeImageEditFragment in charge of largeImage layout binding.
 */
public class PrintLargeImageEditFragment extends PrintEditBaseFragment
    implements PrintEnlargeScaleModeItem.EnlargeScaleChangedCallback {

    private static final String TAG = "PrintLargeImageEditFragment";

    private static final int INVALID_POSITION = -1;

    /**
     * A4 size in inches; multiplied by DEFAULT_PREVIEW_DPI and floored, it gives a 595 x 841 page
     * (8.27 * 72 = 595.44, 11.69 * 72 = 841.68).
     */
    private static final float A4_WIDTH = 8.27f;

    private static final float A4_HEIGHT = 11.69f;

    private static final int DEFAULT_PREVIEW_DPI = 72;

    /**
     * Max number to crop
     */
    private static final int MAX_CROP_NUM = 4;

    private final int mMaxScaleNum = MAX_CROP_NUM;

    /**
     * Grid cells per page side in the preview. It starts at 1, is replaced by each value passed to
     * onEnlargeScaleChanged, and is sent on as crop_scale_num.
     */
    private int mCurrentScaleNum = 1;

    /**
     * Source image size in pixels, filled by initResourceImageSize. Both stay 0 when the type
     * can't be read, and then getSampleSizeBitmapFromUri decodes without subsampling.
     */
    private int mResourceImageWidth;

    private int mResourceImageHeight;

    /**
     * Created in initOtherEditSettingsSub and rewritten in onEnlargeScaleChanged, so that settings
     * view must exist before any count change arrives.
     */
    private HwTextView mSummaryText;

    private PrintEnlargeScaleModeItem mEnlargeScaleModeItem;

    /**
     * Paints the bitmap onto a new RGB_565 canvas of the same size. It then overlays dashed blue
     * lines every scaled page height and every scaled page width, starting at the top and left
     * edges.
     */
    private Bitmap createLargePictureToPreview(int pageWidth, int pageHeight, Bitmap bitmap) {
        int bitmapWitdh = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float scaleRatioX = (float) bitmapWitdh / (float) pageWidth;
        float scaleRatioY = (float) bitmapHeight / (float) pageHeight;
        // The smaller ratio fits one whole page inside the bitmap, and the result is divided by
        // mCurrentScaleNum. Example: a 1190 x 1682 bitmap with a 595 x 841 page gives ratio 2; at
        // count 2 each cell is 595 x 841, so lines fall at y 0 and 841 and at x 0 and 595.
        float scaleRatio = Math.min(scaleRatioX, scaleRatioY);
        int scaledPageWidth = Math.round((1.0F / (float) mCurrentScaleNum) * (scaleRatio * (float) pageWidth));
        int scaledPageHeight = Math.round((1.0F / (float) mCurrentScaleNum) * (scaleRatio * (float) pageHeight));
        Bitmap dashPreviewBitmap = Bitmap.createBitmap(bitmapWitdh, bitmapHeight, Bitmap.Config.RGB_565);
        Canvas dashCanvas = new Canvas(dashPreviewBitmap);

        Paint dashPaint = new Paint();
        dashPaint.setStrokeWidth(5);
        dashPaint.setAntiAlias(true);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
        dashPaint.setColor(Color.BLUE);
        // The source is painted first so that the grid lines are drawn over it.
        dashCanvas.drawBitmap(bitmap, new Matrix(), dashPaint);
        // Ceiling rounding also draws the top line of a last, partial row; the same holds for
        // columns below.
        for (int RowNum = 0; RowNum < Math.ceil((float) bitmapHeight / scaledPageHeight); RowNum++) {
            float dashedY = (float) (RowNum * scaledPageHeight);
            dashCanvas.drawLine(0, dashedY, bitmapWitdh, dashedY, dashPaint);
        }
        for (int ColNum = 0; ColNum < Math.ceil((float) bitmapWitdh / scaledPageWidth); ColNum++) {
            float dashedX = (float) (ColNum * scaledPageWidth);
            dashCanvas.drawLine(dashedX, 0, dashedX, bitmapHeight, dashPaint);
        }
        return Bitmap.createBitmap(dashPreviewBitmap, 0, 0, dashPreviewBitmap.getWidth(),
            dashPreviewBitmap.getHeight(), new Matrix(), false);
    }

    /**
     * Decodes the current URI as RGB_565, subsampled toward the 595 x 841 page size. It relies on
     * initResourceImageSize having set the source size, and it returns null when the stream can't
     * be opened.
     */
    private Bitmap getSampleSizeBitmapFromUri() {
        Uri uri = mActivity.getCurrentUri();
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        int pageWidth = (int) Math.floor(A4_WIDTH * DEFAULT_PREVIEW_DPI);
        int pageHeight = (int) Math.floor(A4_HEIGHT * DEFAULT_PREVIEW_DPI);
        if (mResourceImageWidth > pageWidth || mResourceImageHeight > pageHeight) {
            float widthScale = (float) mResourceImageWidth / (float) pageWidth;
            float heightScale = (float) mResourceImageHeight / (float) pageHeight;
            // Each side's ratio is rounded and the smaller one is used. Example: 2400 x 3400 gives
            // 4.03 and 4.04, both round to 4, so inSampleSize is 4. A value that rounds to 0 or 1
            // decodes at full size.
            float scale = Math.min(Math.round(widthScale), Math.round(heightScale));
            options.inSampleSize = (int) scale;
        }
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            in = getActivity().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            HnLog.e(TAG, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    HnLog.e(TAG, e.getMessage());
                }
            }
        }
        return bitmap;
    }

    /**
     * Reads only the bounds, so no pixels are allocated. A missing file or an unknown type both
     * leave outMimeType null, which shows a toast, finishes the activity and leaves the sizes at
     * 0.
     */
    private void initResourceImageSize() {
        Uri uri = mActivity.getCurrentUri();
        InputStream in = null;
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            in = mActivity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            HnLog.e(TAG, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    HnLog.e(TAG, e.getMessage());
                }
            }
        }
        String type = options.outMimeType;
        if (type == null) {
            Toast.makeText(mActivity,
                R.string.error_unsupport_file, Toast.LENGTH_LONG).show();
            mActivity.finish();
            return;
        }

        mResourceImageWidth = options.outWidth;
        mResourceImageHeight = options.outHeight;
    }

    /**
     * Shows the item's entries as a single-choice list, with the item title and a shrink tip as
     * the header. Picking an entry passes its index to item.onClick and closes the dialog; cancel
     * only closes it.
     */
    private void showPrintCountSelectDialog(PrintEnlargeScaleModeItem item) {
        if (item == null) {
            return;
        }

        int selectedPosition = item.getSelectPosition();
        // With no recorded selection, the first entry is preselected.
        if (selectedPosition == INVALID_POSITION) {
            selectedPosition = 0;
        }
        CharSequence[] items = item.getSelectList().toArray(new CharSequence[0]);
        View titleView = View.inflate(getContext(),
            com.hihonor.uikit.hwdialogpattern.R.layout.hwdialogpattern_double_title, null);
        TextView title = (HwTextView) titleView.findViewById(
            com.hihonor.uikit.hwdialogpattern.R.id.hwdialogpattern_title);
        TextView summary = (HwTextView) titleView.findViewById(
            com.hihonor.uikit.hwdialogpattern.R.id.hwdialogpattern_summary);
        if (title != null) {
            title.setText(item.getTitle());
        }
        if (summary != null) {
            summary.setText(mActivity.getText(R.string.print_custom_edit_shrink_tips));
        }
        new AlertDialog.Builder(mActivity)
            .setCustomTitle(titleView)
            .setSingleChoiceItems(items, selectedPosition, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    item.onClick(which);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
    }

    /**
     * The base result is not used; a new intent for PrintPreviewActivity carries the URI,
     * print_mode 1 and the current count.
     */
    @Override
    public Intent getTargetIntent() {
        super.getTargetIntent();
        Intent previewIntent = new Intent(mActivity, PrintPreviewActivity.class);
        previewIntent.putExtra("choose_uri", mActivity.getCurrentUri());
        previewIntent.putExtra("print_mode", 1);
        previewIntent.putExtra("crop_scale_num", mCurrentScaleNum);
        return previewIntent;
    }

    /**
     * Builds the row that shows the scale item's title and summary and opens the count dialog on
     * tap. It needs mEnlargeScaleModeItem from onCreate, and it keeps the summary view for later
     * updates.
     */
    @Override
    public View initOtherEditSettingsSub() {
        View layout = getLayoutInflater().inflate(R.layout.hwdialogpattern_double_title, null);
        HwTextView title = (HwTextView) layout.findViewById(R.id.title);
        mSummaryText = (HwTextView) layout.findViewById(R.id.hwdialogpattern_summary);
        title.setText(mEnlargeScaleModeItem.getTitle());
        mSummaryText.setText(mEnlargeScaleModeItem.getSummary());

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrintCountSelectDialog(mEnlargeScaleModeItem);
            }
        });
        return layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The size must be known before getSampleSizeBitmapFromUri runs below, or the preview is
        // decoded without subsampling.
        initResourceImageSize();
        mEnlargeScaleModeItem = new PrintEnlargeScaleModeItem(mActivity, MAX_CROP_NUM);
        mEnlargeScaleModeItem.setEnlargeScaleChangedCallback(this);

        int pageWidth = (int) Math.floor(A4_WIDTH * DEFAULT_PREVIEW_DPI);
        int pageHeight = (int) Math.floor(A4_HEIGHT * DEFAULT_PREVIEW_DPI);
        Bitmap bitmap = getSampleSizeBitmapFromUri();
        if (bitmap != null) {
            // The first preview uses the initial count of 1, so one grid cell equals one fitted
            // page.
            Bitmap dashLinePreviewBitmap = createLargePictureToPreview(pageWidth, pageHeight, bitmap);
            updateEditPreview(dashLinePreviewBitmap);
        }
    }

    @Override
    public void onEnlargeScaleChanged(int scaleNum) {
        mCurrentScaleNum = scaleNum;
        int pageWidth = (int) Math.floor(A4_WIDTH * DEFAULT_PREVIEW_DPI);
        int pageHeight = (int) Math.floor(A4_HEIGHT * DEFAULT_PREVIEW_DPI);
        // Decoded afresh from the URI on each change. A failed decode keeps the old preview, but
        // the summary below is still updated.
        Bitmap bitmap = getSampleSizeBitmapFromUri();
        if (bitmap != null) {
            Bitmap largePreviewBitmap = createLargePictureToPreview(pageWidth, pageHeight, bitmap);
            updateEditPreview(largePreviewBitmap);
        }
        mSummaryText.setText(mEnlargeScaleModeItem.getSummary());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFitOrFillSettingsVisibility(View.GONE);
    }
}
