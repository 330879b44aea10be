/*
 * Static helpers for print preview and print output. Picture bitmaps are scaled and centered into
 * a preview canvas sized from the media size, and are desaturated when the color mode asks for it.
 * PDF output is made either by drawing picture pages through the preview fragment, or by editing
 * an existing PDF with PdfEditor to drop pages and fit each page to the media size and margins.
 * Page selections pass through PageRangeUtils.computePagesToShred, and every zero-based index
 * inside its result is skipped. The only shared state is the caller allow-list, filled once in the
 * static block.
 */
package com.hihonor.print.ui.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfEditor;
import android.graphics.pdf.PdfRenderer;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.PrintPreviewBaseFragment;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwcolumnsystem.widget.HwColumnSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Utility class.
 */
public class PrintPreviewUtils {
    /**
     * Fill-mode value for previewFillMode; the matrix builders compare only against BORDERLESS_ON,
     * so any other value takes the cover-and-crop branch.
     */
    public static final int BORDERLESS_OFF = 0;

    public static final int BORDERLESS_ON = 1;

    public static final int MEDIA_TYPE_CHECK_OFF = 0;

    /**
     * Compared against the color mode in drawBitmapContent; when they match, the preview is drawn
     * with zero saturation.
     */
    public static final int MEDIA_TYPE_CHECK_ON = 1;

    public static final String KEY_CALL_TYPE = "call_type";

    public static final String AGENT_CALL_TYPE = "AGENT_PRINT";

    private static final String TAG = "PrintPreviewUtils";

    private static final String PRINT_JOB_FILE_PREFIX = "print_job_";

    private static final String PRINT_FILE_EXTENSION = "pdf";

    /**
     * Turns zero-based indices into one-based numbers; it is used both for PDF page numbers and
     * for the zero-based Calendar month.
     */
    private static final int PAGE_BASE_NUM = 1;

    private static final int INT_10 = 10;

    /**
     * Decimal places kept when createPdfEditor halves the leftover width and height to center a
     * page.
     */
    private static final int INT_4 = 4;

    /**
     * Pixels removed from each side of the preview layout before the paper shape is fitted in
     * createPreviewImage.
     */
    private static final int MARGIN = 24;

    /**
     * PDF user-space units per inch; pointsFromMils divides mils by 1000 and multiplies by this.
     */
    private static final int POINTS_IN_INCH = 72;

    public static final int MILS_PER_INCH = 1000;

    /**
     * Referrer authorities that isPhotoPrint accepts; filled once in the static block below and
     * only read afterwards.
     */
    private static final ArrayList<String> PHOTO_PRINT_WHITE_LIST = new ArrayList<>();

    private static final int ORIENTATION_PORTRAIT = 0;

    /**
     * Divisor that splits leftover space evenly on both sides, so scaled content is centered.
     */
    private static final int HALF_NUM = 2;
    /**
     * Width and height reported by getOriginalBitmapSize when the stream cannot be opened or read.
     */
    private static final int UNKNOW_SIZE_NUM = -1;

    static {
        PHOTO_PRINT_WHITE_LIST.add("com.hihonor.printservice");
        PHOTO_PRINT_WHITE_LIST.add("com.hihonor.photos");
        PHOTO_PRINT_WHITE_LIST.add("com.hihonor.filemanager");
    }

    private PrintPreviewUtils() {

    }

    /**
     * 灰度处理图片
     *
     * @param bitmap 源图片
     * @return 灰度化后的图片
     */
    public static Bitmap bitmapGraying(Bitmap bitmap) {
        // Builds a grayscale copy: a zero-saturation color matrix filter is set on the paint, and
        // the mutable ARGB_8888 copy is drawn onto its own canvas through that paint. The source
        // bitmap is left unchanged and a new bitmap is returned.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // 创建一个颜色矩阵，变为灰色图像
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);

        // 复制源图像后在副本上绘制
        Bitmap blackAndWhiteBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(blackAndWhiteBitmap);
        canvas.drawBitmap(blackAndWhiteBitmap, 0, 0, paint);

        return blackAndWhiteBitmap;
    }

    /**
     * Sets both clipChildren and clipToPadding on the view, if it is a ViewGroup, and then on
     * every ancestor. The walk stops at the first parent that is not a ViewGroup, such as the view
     * root. Passing false lets the view's content draw outside its own bounds and its parents'
     * padding.
     */
    public static void clipViewChildren(View view, boolean clipChildren) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.setClipChildren(clipChildren);
            viewGroup.setClipToPadding(clipChildren);
        }
        ViewParent viewParent = view.getParent();
        while (viewParent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) viewParent;
            viewGroup.setClipChildren(clipChildren);
            viewGroup.setClipToPadding(clipChildren);
            viewParent = viewParent.getParent();
        }
    }

    /**
     * 将选中的图片页绘制到PDF文档并写入文件
     *
     * @param document    document
     * @param pages       pages
     * @param fragment    fragment
     * @param file        file
     * @param isSaveToner isSaveToner
     * @return 文件路径，失败时为空字符串
     */
    public static String convertPictureToPdf(PrintedPdfDocument document, PageRange[] pages,
                                             PrintPreviewBaseFragment fragment, File file, boolean isSaveToner) {
        // Draws one PDF page for each picture index that is not excluded, then writes the whole
        // document to the file. It returns the canonical path on success and an empty string on
        // any failure. Page content comes from the fragment's onPdfPageDraw, so the fragment
        // decides the layout, and isSaveToner is passed through to it unchanged.
        int pageSize = fragment.getPicturePageSize();
        if (pageSize == 0) {
            HnLog.e(TAG,
                    "convertPictureToPdf: the picture page size is 0");
            return "";
        }

        // Index i is zero-based, while PDF page numbers start at one; with 3 pictures and index 1
        // excluded, pages 1 and 3 are created.
        PageRange[] normalizedPages = PageRangeUtils.computePagesToShred(pages);
        for (int i = 0; i < pageSize; i++) {
            if (PageRangeUtils.contains(normalizedPages, i)) {
                continue;
            }

            PdfDocument.Page page = document.startPage(i + PAGE_BASE_NUM);
            Rect contentRect = page.getInfo().getContentRect();
            Canvas canvas = page.getCanvas();
            // If the page has no canvas, the page is still finished, so the document keeps a blank
            // page at that position.
            if (canvas != null) {
                fragment.onPdfPageDraw(canvas, contentRect, i, isSaveToner);
            }
            document.finishPage(page);
        }
        // writeTo sends every finished page to the stream, so this runs only after the loop has
        // finished its last page.
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
            return file.getCanonicalPath();
        } catch (FileNotFoundException fileNotFoundException) {
            HnLog.e(TAG,
                    "convertPictureToPdf: fileNotFoundException =" + fileNotFoundException);
            return "";
        } catch (IOException ioException) {
            HnLog.e(TAG,
                    "convertPictureToPdf: ioException =" + ioException);
            return "";
        }
    }

    /**
     * Opens the PDF for editing, removes the given pages, and then fits each remaining page to the
     * output media size. For each page it resizes the media box, builds a translate, scale and
     * center transform, trims the crop box, and clips the content to the minimum margins. If a
     * page's media box cannot be read, or has a non-positive size, the method logs, stops, and
     * returns the editor with later pages left as they were.
     */
    private static PdfEditor createPdfEditor(PageRange[] pagesToRemove,
                                             ParcelFileDescriptor inFileDescriptor, HnPrintAttributes attributes)
            throws IOException {
        PdfEditor pdfEditor = new PdfEditor(inFileDescriptor);

        removePages(pagesToRemove, pdfEditor);
        Rect currentClip = new Rect();
        Rect tmpClip = new Rect();
        Matrix tmpTransformation = new Matrix();

        // Example: 8500 by 11000 mils gives 612 by 792 points.
        int minOutWidthPts = pointsFromMils(attributes.getMediaSize().getWidthMils());
        int minOutHeightPts = pointsFromMils(attributes.getMediaSize().getHeightMils());
        // The document itself decides whether pages are scaled; if it says no, the scale factor
        // stays 1 and only translation and clipping apply.
        boolean shouldScale = pdfEditor.shouldScaleForPrinting();
        int numPages = pdfEditor.getPageCount();

        for (int i = 0; i < numPages; i++) {
            if (!pdfEditor.getPageMediaBox(i, currentClip)) {
                HnLog.e(TAG,
                        "getPageMediaBox error, i:" + i);
                return pdfEditor;
            }
            int srcWidthPts = currentClip.width();
            int srcHeightPts = currentClip.height();
            if (srcWidthPts <= 0 || srcHeightPts <= 0) {
                HnLog.e(TAG,
                        "pts error, srcWidthPts:" + srcWidthPts + " srcHeightPts:" + srcHeightPts);
                return pdfEditor;
            }

            // Left and top stay at their source values, so only the far edges move to the output
            // size.
            currentClip.right = minOutWidthPts;
            currentClip.bottom = minOutHeightPts;
            pdfEditor.setPageMediaBox(i, currentClip);

            // The first step moves content vertically by the source height minus the output
            // height; the scale and centering are then applied after it.
            tmpTransformation.setTranslate(0, srcHeightPts - minOutHeightPts);
            float scaleFactor = 1.0f;
            if (shouldScale) {
                // Uniform fit: the smaller ratio keeps the whole page visible. For a 600 by 800
                // source on a 300 by 500 output, the ratios are 0.5 and 0.625, so the scale is
                // 0.5.
                float scale = Math.min((float) minOutWidthPts / srcWidthPts,
                        (float) minOutHeightPts / srcHeightPts);
                scaleFactor = scale;
                tmpTransformation.postScale(scale, scale);
            }

            // The crop box is reset to the output rectangle and intersected with the new media
            // box, but only when the page has a crop box to read.
            if (pdfEditor.getPageCropBox(i, tmpClip)) {
                tmpClip.left = 0;
                tmpClip.top = 0;
                tmpClip.right = minOutWidthPts;
                tmpClip.bottom = minOutHeightPts;
                tmpClip.intersect(currentClip);
                pdfEditor.setPageCropBox(i, tmpClip);
            }

            // Rounds the scaled size to whole points; continuing the example, 600 by 800 at 0.5
            // gives 300 by 400.
            float scaledScrWidthPts = (int) (scaleFactor * srcWidthPts + 0.5f);
            float scaledScrHeightPts = (int) (scaleFactor * srcHeightPts + 0.5f);

            // Leftover space after scaling; in the example it is 0 horizontally and 100
            // vertically.
            float xTranslate = minOutWidthPts - scaledScrWidthPts;
            float yTranslate = minOutHeightPts - scaledScrHeightPts;

            BigDecimal x = new BigDecimal(xTranslate);
            BigDecimal y = new BigDecimal(yTranslate);
            BigDecimal two = new BigDecimal("2.0");
            // Half of each leftover, rounded to four places, centers the page; the example shifts
            // by 0 and 50 points.
            tmpTransformation.postTranslate(
                    x.divide(two, INT_4, BigDecimal.ROUND_HALF_DOWN).floatValue(),
                    y.divide(two, INT_4, BigDecimal.ROUND_HALF_DOWN).floatValue());

            // The clip is the media box shrunk by the printer's minimum margins, so content in the
            // margins is cut off.
            Rect clipRect = getClipRect(attributes, currentClip);

            pdfEditor.setTransformAndClip(i, tmpTransformation, clipRect);
        }
        return pdfEditor;
    }

    /**
     * createPreviewImage.
     *
     * @param context       context
     * @param imageUriItem  imageUriItem
     * @param printAttrs    printAttrs
     * @param previewFillMode filled
     * @param previewLayout previewLayout
     * @return Bitmap
     */
    @Nullable
    public static Bitmap createPreviewImage(Context context, Uri imageUriItem, HonorPrintAttributes printAttrs,
                                            int previewFillMode, Rect previewLayout) {
        // Renders a preview bitmap of the paper holding the image. The paper shape comes from the
        // media size in whole inches and is fitted inside the layout minus MARGIN on every side.
        // The image is then scaled into it according to previewFillMode. It returns null when
        // printAttrs is null or the URI cannot be opened. It returns a blank white-less canvas
        // when decoding gives no bitmap.
        int widthInches;
        int heightInches;
        if (printAttrs == null) {
            return null;
        }
        final HnPrintAttributes printAttributes = printAttrs.getHnPrintAttributes();
        final PrintAttributes.MediaSize mediaSize = printAttributes.getMediaSize();
        // Integer division drops fractions of an inch, so 8500 mils counts as 8 inches; only the
        // aspect ratio matters here.
        widthInches = mediaSize.getWidthMils() / MILS_PER_INCH;
        heightInches = mediaSize.getHeightMils() / MILS_PER_INCH;
        final int orientationMode = printAttrs.getOrientationMode();
        final int colorMode = printAttributes.getColorMode();
        // 预览区域减去外边距之后的距离
        final int width = previewLayout.width() - MARGIN * 2;
        final int height = previewLayout.height() - MARGIN * 2;
        int reqWidth = 0;
        int reqHeight = 0;
        // Example: a 600 by 900 layout leaves 552 by 852. A 4 by 6 inch paper in portrait gets
        // scale min(138, 142) = 138, giving 552 by 828. In landscape the axes swap: scale min(213,
        // 92) = 92, giving 552 by 368.
        if (orientationMode == ORIENTATION_PORTRAIT) {
            // 竖向
            final float widthScale = width / (float) widthInches;
            final float heightScale = height / (float) heightInches;
            final float scale = Math.min(widthScale, heightScale);
            reqWidth = Math.round(widthInches * scale);
            reqHeight = Math.round(heightInches * scale);
        } else {
            // 横向
            final float widthScale = height / (float) widthInches;
            final float heightScale = width / (float) heightInches;
            final float scale = Math.min(widthScale, heightScale);
            reqWidth = Math.round(heightInches * scale);
            reqHeight = Math.round(widthInches * scale);
        }
        // The canvas has no alpha, which is why drawBitmapContent fills it with white before
        // drawing.
        final Bitmap canvasImage = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.RGB_565);
        // getOptions opens and reads the URI once to learn its bounds, so the stream below is a
        // second, separate open of the same URI.
        final BitmapFactory.Options options = getOptions(context, imageUriItem, reqWidth, reqHeight);
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(imageUriItem);
            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                return canvasImage;
            }
            // The matrix maps the decoded, possibly subsampled bitmap into the canvas, so the
            // subsampling does not change where the image lands.
            final Matrix matrix = getMatrix(previewFillMode, reqWidth, reqHeight, bitmap);
            drawBitmapContent(colorMode, canvasImage, bitmap, matrix);
            return canvasImage;
        } catch (FileNotFoundException fileNotFoundException) {
            HnLog.e(TAG,
                    "createPreviewImage: fileNotFoundException =" + fileNotFoundException);
            return null;
        } finally {
            if (inputStream != null) {

                try {
                    inputStream.close();
                } catch (IOException exception) {
                    HnLog.e(TAG,
                            "createPreviewImage: IOException");
                }
            }
        }
    }

    private static void drawBitmapContent(int colorMode, Bitmap canvasImage, Bitmap bitmap, Matrix matrix) {
        // White fill shows through wherever the scaled image does not cover the canvas, for
        // example the bands left by a fit-inside scale.
        canvasImage.eraseColor(Color.WHITE);
        final Canvas canvas = new Canvas(canvasImage);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // 打印灰度颜色校验
        if (colorMode == MEDIA_TYPE_CHECK_ON) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(filter);
        }
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07"; values of 10 or more, including
     * a four-digit year, pass through unchanged.
     */
    private static String formatTime(int value) {
        if (value < INT_10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /**
     * 获取一个PrintJobId对应的File对象
     *
     * @param context    context
     * @param printJobId printJobId
     * @return file
     */
    @Nullable
    public static File generateFileForPrintJob(Context context, HnPrintJobId printJobId) {
        // Returns the per-job PDF file in the app's private files directory, named from the job
        // id's flattened string. An existing file is reused as it is. Null is returned for null
        // arguments, or when the file neither exists nor can be created.
        if (context == null || printJobId == null) {
            HnLog.e(TAG, "generateFileForPrintJob,context or printJobId is null");
            return null;
        }
        File file = new File(context.getFilesDir(), PRINT_JOB_FILE_PREFIX + printJobId.flattenToString()
                + "." + PRINT_FILE_EXTENSION);
        try {
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException exception) {
            HnLog.e(TAG, exception.getMessage());
            return null;
        }
        return file;
    }

    /**
     * Reads the authority of the activity's referrer URI; an empty string stands for no referrer
     * or an empty authority, and it never matches the allow-list.
     */
    private static String getCaller(Activity activity) {
        final Uri uri = activity.getReferrer();
        if (uri == null) {
            return "";
        }
        // 图库或者图库内嵌组件，返回包名
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return "";
        } else {
            return authority;
        }
    }

    /**
     * 已取消选择的不添加进列表uri
     *
     * @param uriList         移除一部分选择的图片uri之后返回
     * @param checkedIndexArr pageRanges
     * @return uriList
     */
    @Nullable
    public static ArrayList<Uri> getCheckedUriList(ArrayList<Uri> uriList, PageRange[] checkedIndexArr) {
        // Keeps the URIs whose zero-based index is not in the normalized excluded ranges, in their
        // original order. For 4 URIs with index 2 excluded, items 0, 1 and 3 are kept.
        if (uriList == null || checkedIndexArr == null) {
            return null;
        }

        int len = uriList.size();
        PageRange[] normalizedPages = PageRangeUtils.computePagesToShred(checkedIndexArr);
        ArrayList<Uri> originalUriList = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            if (PageRangeUtils.contains(normalizedPages, i)) {
                continue;
            }
            originalUriList.add(uriList.get(i));
        }
        return originalUriList;
    }

    /**
     * Returns a copy of the rectangle moved inward by each minimum margin, converted to points;
     * 250 mils is 18 points. The passed rectangle is not changed.
     */
    private static Rect getClipRect(HnPrintAttributes attributes, Rect outContentRect) {
        PrintAttributes.Margins margins = attributes.getMinMargins();

        int rightMarginPts = pointsFromMils(margins.getRightMils());
        int leftMarginPts = pointsFromMils(margins.getLeftMils());
        int topMarginPts = pointsFromMils(margins.getTopMils());
        int bottomMarginPts = pointsFromMils(margins.getBottomMils());

        Rect clipRect = new Rect(outContentRect);
        clipRect.left += leftMarginPts;
        clipRect.top += topMarginPts;
        clipRect.right -= rightMarginPts;
        clipRect.bottom -= bottomMarginPts;

        return clipRect;
    }

    /**
     * 获取当前时间
     *
     * @return 当前时间的格式化字符串
     */
    public static String getCurrentTime() {
        // Builds a yyyyMMdd_HHmmss style stamp from the current local time. The zero-based
        // Calendar month gets one added, so the first month prints as "01".
        final Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        int month = instance.get(Calendar.MONTH) + PAGE_BASE_NUM;
        int dayOfMonth = instance.get(Calendar.DATE);
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        int minute = instance.get(Calendar.MINUTE);
        int second = instance.get(Calendar.SECOND);
        String datePart = formatTime(year) + formatTime(month) + formatTime(dayOfMonth);
        String timePart = formatTime(hour) + formatTime(minute) + formatTime(second);
        return datePart + "_" + timePart;
    }

    /**
     * getImageMineType.
     *
     * @param context context
     * @param uri     uri
     * @return String
     */
    public static String getImageMineType(Context context, Uri uri) {
        // Maps the content type the resolver reports for the URI to a file extension through
        // MimeTypeMap, for example "image/png" to "png".
        ContentResolver contentResolver = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(contentResolver.getType(uri));
    }

    /**
     * getImageSizeByUri.
     *
     * @param context context
     * @param uri     uri
     * @return Size
     */
    public static Size getImageSizeByUri(Context context, Uri uri) {
        // Reads only the image header (inJustDecodeBounds), so no pixel memory is allocated. If
        // the URI cannot be opened, the error is logged and whatever sizes the options hold are
        // returned.
        InputStream inputStream = null;
        final BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        int outHeight;
        int outWidth;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, option);
        } catch (FileNotFoundException fileNotFoundException) {
            HnLog.e(TAG,
                    "createPreviewImage: fileNotFoundException =" + fileNotFoundException);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    HnLog.e(TAG,
                            "getImageSizeByUri: IOException");
                }
            }
        }

        outHeight = option.outHeight;
        outWidth = option.outWidth;
        return new Size(outWidth, outHeight);
    }

    /**
     * Builds a scale-then-center matrix from the bitmap into a reqWidth by reqHeight area. With
     * BORDERLESS_ON the smaller ratio fits the whole image inside; otherwise the larger ratio
     * covers the area and crops the overflow. Example: a 1000 by 1000 bitmap into 552 by 828 gets
     * scale 0.552 and shift (0, 138) when fitting, or scale 0.828 and shift (-138, 0) when
     * covering.
     */
    public static Matrix getMatrix(int previewFillMode, int reqWidth, int reqHeight, Bitmap bitmap) {
        final float widthRatio = reqWidth / (float) bitmap.getWidth();
        final float heightRatio = reqHeight / (float) bitmap.getHeight();
        float resizeScaleRatio;
        if (previewFillMode == BORDERLESS_ON) {
            resizeScaleRatio = Math.min(widthRatio, heightRatio);
        } else {
            resizeScaleRatio = Math.max(widthRatio, heightRatio);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(resizeScaleRatio, resizeScaleRatio);
        matrix.postTranslate((reqWidth - bitmap.getWidth() * resizeScaleRatio) / HALF_NUM,
                (reqHeight - bitmap.getHeight() * resizeScaleRatio) / HALF_NUM);
        return matrix;
    }

    /**
     * 获取图片尺寸 输入流的形式
     *
     * @param context context
     * @param uri     uri
     * @param reqWidth  reqWidth
     * @param reqHeight reqHeight
     * @return options
     */
    private static BitmapFactory.Options getOptions(Context context, Uri uri,
                                                    int reqWidth,
                                                    int reqHeight) {
        // Two-step decode setup: first read the bounds, then return options ready for a real
        // decode, with a sample size and the RGB_565 format. The caller must open a new stream for
        // the real decode, because this one is closed here.
        InputStream inputStream = null;
        final BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        int outHeight;
        int outWidth;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, option);
        } catch (FileNotFoundException fileNotFoundException) {
            HnLog.e(TAG,
                    "FileNotFoundException: =" + fileNotFoundException);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    HnLog.e(TAG,
                            "IOException: ioException =" + ioException);
                }
            }
        }
        outHeight = option.outHeight;
        outWidth = option.outWidth;
        // Example: a 4000 by 3000 image requested at 552 by 828 gives round(3.62) = 4 and
        // round(7.25) = 7. The smaller value, 4, is used, so neither side drops far below the
        // request.
        if (outHeight > reqHeight || outWidth > reqWidth) {
            int calHeight = Math.round(outHeight / (float) reqHeight);
            int calWidth = Math.round(outWidth / (float) reqWidth);
            // 选择宽和高中最小的 inSampleSize 的值
            option.inSampleSize = Math.min(calHeight, calWidth);
        }
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        // Reset so the options returned to the caller decode pixels rather than only bounds.
        option.inJustDecodeBounds = false;
        return option;
    }

    /**
     * 从uri获取一个原始位图的bitmap对象
     *
     * @param context context
     * @param uri     uri
     * @return Bitmap
     */
    @Nullable
    public static Bitmap getOriginalBitmapFromUri(Context context, Uri uri) {
        // Decodes the full-resolution image with no sampling. It returns null on I/O or permission
        // failure, and also when BitmapFactory cannot decode the data.
        InputStream inputStream = null;
        Bitmap bitmap;
        try {
            final BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = false;

            inputStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, option);
        } catch (IOException | SecurityException exception) {
            HnLog.e(TAG, "Failed to load bitmap", exception);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    HnLog.e(TAG, exception.getMessage());
                }
            }
        }
        return bitmap;
    }

    /**
     * getOriginalBitmapSize
     *
     * @param context context
     * @param uri     uri
     * @return Size
     */
    public static Size getOriginalBitmapSize(Context context, Uri uri) {
        // Reads only the header dimensions; on I/O or permission failure it returns
        // UNKNOW_SIZE_NUM for both width and height instead of throwing.
        InputStream inputStream = null;
        Size size;
        try {
            final BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;

            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, option);
            size = new Size(option.outWidth, option.outHeight);
        } catch (IOException | SecurityException exception) {
            HnLog.e(TAG, "Failed to load bitmap", exception);
            size = new Size(UNKNOW_SIZE_NUM, UNKNOW_SIZE_NUM);
            return size;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    HnLog.e(TAG, exception.getMessage());
                }
            }
        }
        return size;
    }

    /**
     * 从uri的arrayList获取一个原始位图的bitmap数组
     *
     * @param context context
     * @param uriList uri的arrayList
     * @return arrayList
     */
    public static ArrayList<Bitmap> getOrioginalBitmapsFromUri(Context context, ArrayList<Uri> uriList) {
        // Decodes each URI in full; failures are dropped, so the list can be shorter than the
        // input and positions may not line up with URI indices.
        ArrayList<Bitmap> originalBitmaps = new ArrayList<>();
        for (Uri uri : uriList) {
            Bitmap originalBitmap = getOriginalBitmapFromUri(context, uri);
            if (originalBitmap == null) {
                continue;
            }
            originalBitmaps.add(originalBitmap);
        }
        return originalBitmaps;
    }

    /**
     * getPdfPageCount.
     *
     * @param context     context
     * @param pdfFilePath pdfFilePath
     * @return int
     */
    public static int getPdfPageCount(Context context, String pdfFilePath) {
        // Returns 0 for null arguments, a path that cannot be opened, or a file PdfRenderer
        // rejects. The descriptor is closed here only on the renderer failure path, because a
        // successfully built renderer owns it and closes it in close().
        if (context == null || pdfFilePath == null) {
            return 0;
        }
        ParcelFileDescriptor fileDescriptor = Util
                .openFileFromPath(context, pdfFilePath);
        if (fileDescriptor == null) {
            return 0;
        }

        PdfRenderer pdfRenderer;
        try {
            pdfRenderer = new PdfRenderer(fileDescriptor);
        } catch (IOException ioException) {
            try {
                fileDescriptor.close();
            } catch (IOException closeException) {
                HnLog.e(TAG, "getPdfPageCount: close failed");
            }
            return 0;
        }
        int pageCount = pdfRenderer.getPageCount();
        pdfRenderer.close();
        return pageCount;
    }

    public static int getPreviewWidth(Context context) {
        // Width suggested by the HwColumnSystem layout helper for the given context.
        HwColumnSystem hwColumnSystem = new HwColumnSystem(context);
        return hwColumnSystem.getSuggestWidth();
    }

    /**
     * 是否是photo发起的打印任务
     *
     * @param activity activity
     * @return 是否是photo发起的打印任务
     */
    public static final boolean isPhotoPrint(Activity activity) {
        // True only when the referrer's authority exactly equals one of the allow-listed entries;
        // a null activity or a missing referrer gives false.
        if (activity == null) {
            return false;
        }
        String packName = getCaller(activity);
        return PHOTO_PRINT_WHITE_LIST.contains(packName);
    }

    /**
     * Truncates toward zero after converting; 8268 mils gives 595.29, which becomes 595 points.
     */
    private static int pointsFromMils(int mil) {
        return (int) (POINTS_IN_INCH * (mil / 1000.0f));
    }

    private static void removePages(PageRange[] pages, PdfEditor pdfEditor) {
        // Deletes every page in the given ranges, after normalizing them. Ranges are walked from
        // last to first and pages from high to low, so, for ascending ranges, a removal never
        // shifts a lower index still waiting to be removed. Example: with 5 pages (last index 4),
        // range 3 to 10 is clamped to 3 to 4 and removes 4 and then 3, while range 6 to 8 is
        // skipped.
        pages = PageRangeUtils.normalize(pages);

        int size = pages.length;
        int lastPage = pdfEditor.getPageCount() - 1;
        for (int j = size - 1; j >= 0; j--) {
            PageRange range = pages[j];
            if (range.getEnd() > lastPage) {
                if (range.getStart() > lastPage) {
                    continue;
                }
                range = new PageRange(range.getStart(), lastPage);
            }

            for (int k = range.getEnd(); k >= range.getStart(); k--) {
                pdfEditor.removePage(k);
            }
        }
    }

    /**
     * 旋转90度
     *
     * @param bmp bmp
     * @return bitmap
     */
    @Nullable
    public static Bitmap rotateBitmap90(Bitmap bmp) {
        // Returns a new bitmap rotated 90 degrees, with width and height swapped and filtering on;
        // a null input gives null.
        if (bmp == null) {
            return null;
        }
        Matrix m = new Matrix();
        m.postRotate(90);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    /**
     * 按页码范围处理PDF并写入输出文件
     *
     * @param intputPdfDocument intputPdfDocument
     * @param outputFile        outputFile
     * @param printAttributes   printAttributes
     * @param pageRanges        pageRanges
     * @return out pdf path
     */
    public static String saveDocumentToPdf(ParcelFileDescriptor intputPdfDocument,
                                           File outputFile, HnPrintAttributes printAttributes,
                                           PageRange[] pageRanges) {
        // Edits the input PDF with createPdfEditor, dropping the pages computePagesToShred reports
        // and fitting the rest to the print attributes, then writes the result to outputFile. It
        // returns the output's canonical path, or an empty string when the input is null, the
        // editor cannot be built, or writing fails. In every path after the null check, the input
        // descriptor is closed before returning.
        if (intputPdfDocument == null) {
            return "";
        }
        String saveFilePath = "";
        PdfEditor pdfEditor = null;
        try {
            PageRange[] pagesToRemove = PageRangeUtils.computePagesToShred(pageRanges);
            pdfEditor = createPdfEditor(pagesToRemove, intputPdfDocument, printAttributes);
        } catch (IOException ioException) {
            HnLog.e(TAG,
                    "pdfEditor: created failed!");
        }

        if (pdfEditor == null) {
            try {
                intputPdfDocument.close();
            } catch (IOException ioException) {
                HnLog.e(TAG, "inFileDescriptor close failed!");
            }
            return "";
        }

        // The output descriptor is closed by try-with-resources, and the editor is closed in
        // finally, whether or not writing succeeds.
        try (ParcelFileDescriptor outFileDescriptor = ParcelFileDescriptor.open(outputFile,
                ParcelFileDescriptor.MODE_READ_WRITE)) {
            pdfEditor.write(outFileDescriptor);
            saveFilePath = outputFile.getCanonicalPath();
        } catch (IOException ioException) {
            HnLog.e(TAG,
                    "saveDocumentToPdf: " + ioException.getMessage());
        } finally {
            pdfEditor.close();
        }
        try {
            intputPdfDocument.close();
        } catch (IOException ioException) {
            HnLog.e(TAG, "inFileDescriptor close failed!");
        }
        return saveFilePath;
    }

    /**
     * 保存内容到文件
     *
     * @param targetFile targetFile
     * @param content content
     * @return boolean类型 是否保存成功
     */
    public static boolean saveTextToFile(String targetFile, String content) {
        // Overwrites the target file with the content. It returns false only when opening or
        // writing throws; a failure while closing is logged but leaves the result true.
        FileWriter fileWriter = null;
        boolean bResult = true;
        try {
            fileWriter = new FileWriter(targetFile);
            fileWriter.flush();
            fileWriter.write(content);
        } catch (IOException exception) {
            bResult = false;
            HnLog.e(TAG,
                    "saveTextToFile: " + exception.getMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ioException) {
                    HnLog.e(TAG, "saveTextToFile: "
                            + ioException.getMessage());
                }
            }
        }
        return bResult;
    }

    /**
     * 这个适配前跟photo的适配
     *
     * @param mBitmapWidth mBitmapWidth
     * @param mBitmapHeight mBitmapHeight
     * @param previewLayout rect
     * @param previewFillMode fillNone
     * @return matrix
     */
    public static Matrix getMatrix(int mBitmapWidth, int mBitmapHeight, RectF previewLayout, int previewFillMode) {
        // Float version of the fit-or-cover matrix for a RectF layout, with the same rule as the
        // int overload. With BORDERLESS_ON the smaller ratio fits the whole bitmap; any other mode
        // covers the layout. Either way the result is centered. The layout's origin is ignored, so
        // the matrix targets the layout's size starting at 0,0.
        float resizeScaleRatio;
        Matrix matrix = new Matrix();

        final float widthRatio = previewLayout.width() / mBitmapWidth;
        final float heightRatio = previewLayout.height() / mBitmapHeight;
        if (previewFillMode == BORDERLESS_ON) {
            resizeScaleRatio = Math.min(widthRatio, heightRatio);
        } else {
            resizeScaleRatio = Math.max(widthRatio, heightRatio);
        }
        matrix.postScale(resizeScaleRatio, resizeScaleRatio);

        matrix.postTranslate((previewLayout.width() - mBitmapWidth * resizeScaleRatio) / HALF_NUM,
                (previewLayout.height() - mBitmapHeight * resizeScaleRatio) / HALF_NUM);
        return matrix;
    }

    /**
     * 这个适配前跟photo的适配
     *
     * @param bitmap bitmap
     * @param printAttrs printAttrs
     * @param previewFillMode previewFillMode
     * @param previewLayout previewLayout
     * @param fillNone fillNone
     * @return Bitmap
     */
    public static Bitmap createPreviewImage(Bitmap bitmap, HonorPrintAttributes printAttrs,
                                            int previewFillMode, Rect previewLayout, boolean fillNone) {
        // Draws an already decoded bitmap into a canvas the full size of previewLayout, with no
        // MARGIN removed, using the fit-or-cover rule. printAttrs and bitmap must be non-null,
        // because they are dereferenced without checks. When fillNone is false the scaled image is
        // anchored at the top-left instead of centered, so a covering scale crops only its right
        // or bottom edge.
        final HnPrintAttributes printAttributes = printAttrs.getHnPrintAttributes();
        final int width = previewLayout.width();
        final int height = previewLayout.height();
        final Bitmap canvasImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        final int colorMode = printAttributes.getColorMode();

        final float widthRatio = width /
                (float) bitmap.getWidth();
        final float heightRatio = height /
                (float) bitmap.getHeight();
        float resizeScaleRatio;
        if (previewFillMode == BORDERLESS_ON) {
            resizeScaleRatio = Math.min(widthRatio, heightRatio);
        } else {
            resizeScaleRatio = Math.max(widthRatio, heightRatio);
        }
        final Matrix matrix = new Matrix();
        matrix.postScale(resizeScaleRatio, resizeScaleRatio);
        if (fillNone) {
            matrix.postTranslate((width - bitmap.getWidth() * resizeScaleRatio) / HALF_NUM,
                    (height - bitmap.getHeight() * resizeScaleRatio) / HALF_NUM);
        }
        // Fills the canvas white, then draws the image, in grayscale when the color mode equals
        // MEDIA_TYPE_CHECK_ON.
        drawBitmapContent(colorMode, canvasImage, bitmap, matrix);
        return canvasImage;
    }
}
