/*
 * Keeps an in-memory registry of print jobs keyed by id, applies the state and page-progress
 * reports the printer sends, and streams each job's document into a transfer pipe. Callers must
 * register a job with setPrintJobInfo before any update or write can find it, because updates for
 * unknown ids are dropped without notice. The job map and the callback field share mLock, and each
 * state, cancel or progress change notifies the callback, when one is set, while that lock is
 * held. writePrintJobData looks the job up under the lock and then copies its data on a background
 * thread. A PDF uri is sent as is, picture uris are first rendered one per page into a PDF in the
 * app's files directory, and printer type 5 reads a fixed image file instead.
 */
package com.hihonor.print;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.hihonor.print.util.HnPrintSdkLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Manages the status of {@link HnPrintJobInfo print jobs} and data.
 */
public class HnPrintJobManager {
    private static final String TAG = "HnPrintJobManager";

    /**
     * Together with PRINT_FILE_EXTENSION, this builds the per-job file name print_job_<flattened
     * id>.pdf in the files directory, used by both generateFileForPrintJob and
     * deleteFileForPrintJob.
     */
    public static final String PRINT_JOB_FILE_PREFIX = "print_job_";
    public static final String PRINT_FILE_EXTENSION = "pdf";
    /**
     * 72 is the number of PDF points per inch; its ratio to PHOTO_PIXEL_UNITS sets how many bitmap
     * pixels drawPdfPage requests per page point.
     */
    private static final int DEFAULT_PIXEL_UNITS = 72;
    private static final int PHOTO_PIXEL_UNITS = 300;
    /**
     * Size of each read and write chunk, 8192 bytes, in the pipe copy loop.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Guards mPrintJobMap and mPrintJobCallback; every public method that touches either one
     * synchronizes on it.
     */
    private final Object mLock = new Object();
    /**
     * Keys are matched through HnPrintJobId equals and hashCode; the values are the shared job
     * objects, which are updated in place and never copied.
     */
    private final HashMap<HnPrintJobId, HnPrintJobInfo> mPrintJobMap = new HashMap<>();
    private final Context mContext;
    /**
     * Null when no listener is set; it is read and replaced only under mLock.
     */
    private PrintJobManagerCallback mPrintJobCallback;

    public HnPrintJobManager(Context context) {
        mContext = context;
    }

    /**
     * The listener receives the live job object after each update, on the thread that reported it,
     * while mLock is still held.
     */
    public interface PrintJobManagerCallback {
        /**
         * Callback when the print job status changes.
         *
         * @param printJob
         * print job
         */
        void onPrintJobStateChanged(HnPrintJobInfo printJob);
    }

    /**
     * Bitmap to gray scale.
     *
     * @param bitmap Need to gray the bitmap to be.
     * @return gray scale bitmap.
     */
    private static Bitmap bitmapGraying(Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Saturation 0 turns the colour matrix into a luminance-only transform, so every pixel
        // drawn with this paint comes out grey.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        // The copy is mutable and ARGB_8888, so a Canvas can wrap it and the caller's bitmap stays
        // unchanged.
        Bitmap destBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(destBitmap);
        canvas.drawBitmap(destBitmap, 0, 0, paint);

        return destBitmap;
    }

    /**
     * Null-tolerant close that logs an IOException and swallows it, so a finally block can close
     * several resources in a row even when one of them fails.
     */
    private void closeWithoutException(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                HnPrintSdkLog.w(TAG, "close error, ignore.");
            }
        }
    }

    /**
     * Pages are created in list order, one per uri, with the page size and margins taken from the
     * job's print attributes; the result overwrites printJobFile.
     */
    private void convertPictureToPdf(List<Uri> pictureUris, HnPrintAttributes attributes,
            File printJobFile) {
        int pictureSize = pictureUris.size();
        // With no pictures, the method returns before a document is created, and printJobFile is
        // left as it was.
        if (pictureSize == 0) {
            HnPrintSdkLog.e(TAG, "convertPictureToPdf: " + "the picture page size is 0");
            return;
        }
        PrintedPdfDocument document = new PrintedPdfDocument(mContext,
                attributes.getPrintAttributes());
        for (int i = 0; i < pictureSize; i++) {
            PdfDocument.Page page = document.startPage(i);
            Rect content = page.getInfo().getContentRect();
            Canvas canvas = page.getCanvas();
            // A page whose canvas is null is still finished, so the page count keeps matching the
            // uri count.
            if (canvas != null) {
                drawPdfPage(canvas, content, pictureUris.get(i), true);
            }
            document.finishPage(page);
        }
        // Write failures are only logged; the caller gets no signal and goes on to use the file.
        try (FileOutputStream fos = new FileOutputStream(printJobFile)) {
            document.writeTo(fos);
        } catch (FileNotFoundException fileNotFoundException) {
            HnPrintSdkLog.e(TAG, "convertPictureToPdf: fileNotFoundException =" +
                fileNotFoundException);
        } catch (IOException ioException) {
            HnPrintSdkLog.e(TAG, "convertPictureToPdf: ioException =" + ioException);
        } finally {
            // Closing in finally frees the native document whether or not the write worked.
            document.close();
        }
    }

    /**
     * Builds the same file name as generateFileForPrintJob. A file that does not exist is a no-op,
     * and the result of delete is ignored.
     */
    private static void deleteFileForPrintJob(Context context, HnPrintJobId printJobId) {
        if (context == null || printJobId == null) {
            HnPrintSdkLog
                    .e(TAG, "generateFileForPrintJob,context or printJobId is null");
            return;
        }
        File file = new File(context.getFilesDir(), PRINT_JOB_FILE_PREFIX + printJobId
            .flattenToString() + "." + PRINT_FILE_EXTENSION);
        if (file.exists()) {
            file.delete();
        }
    }

    private void drawPdfPage(Canvas canvas, Rect content, Uri pictureUri, boolean color) {
        int contentWidth = content.width();
        int contentHeight = content.height();
        // 300 / 72 gives about 4.1667 bitmap pixels per page point. For example, a 540 x 720
        // content rect asks Glide for a bitmap of at most 2250 x 3000.
        float scale = (float) PHOTO_PIXEL_UNITS / DEFAULT_PIXEL_UNITS;
        Bitmap bitmap = null;
        try {
            // submit().get() blocks until decoding ends, so this must run off the main thread.
            // Here it is reached from doInBackground through getPrintPdfFileUri. CENTER_INSIDE
            // keeps the aspect ratio within the requested box.
            bitmap = Glide.with(mContext)
                    .asBitmap()
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .load(pictureUri)
                    .submit((int) (contentWidth * scale), (int) (contentHeight * scale))
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            // On a load failure the bitmap stays null and the page is left blank.
            HnPrintSdkLog.e(TAG, "onPdfPageDraw: " + e.getMessage());
        }
        if (bitmap == null) {
            return;
        }
        // Fit mode 1 scales the high-resolution bitmap back down so the whole picture fits in the
        // content rect, centred.
        Matrix matrix = getMatrix(1, contentWidth, contentHeight, bitmap);
        // Setting the anti-alias and bitmap-filter flags on every draw smooths the roughly
        // fourfold downscale that the matrix applies.
        PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(filter);
        if (!color) {
            bitmap = HnPrintJobManager.bitmapGraying(bitmap);
        }
        canvas.drawBitmap(bitmap, matrix, null);
    }

    /**
     * An existing file is reused as is, because the later FileOutputStream overwrites it. The
     * method returns null when the file cannot be created or an IOException occurs.
     */
    @Nullable
    private static File generateFileForPrintJob(Context context, HnPrintJobId printJobId) {
        if (context == null || printJobId == null) {
            HnPrintSdkLog.e(TAG, "generateFileForPrintJob,context or printJobId is null");
            return null;
        }
        File file = new File(context.getFilesDir(), PRINT_JOB_FILE_PREFIX + printJobId
            .flattenToString() + "." + PRINT_FILE_EXTENSION);
        try {
            if (!file.exists()) {
                boolean created = file.createNewFile();
                if (!created) {
                    return null;
                }
            }
        } catch (IOException ioException) {
            HnPrintSdkLog.e(TAG, ioException.getMessage());
            return null;
        }
        return file;
    }

    /**
     * Get matrix for bitmap position handle according to fit mode.
     *
     * @param fitMode Different fit modes
     * @param contentWidth PDF page width
     * @param contentHeight PDF page height
     * @param bitmap The bitmap need to position handle
     * @return Position matrix of the bitmap where is PDF page
     */
    private static Matrix getMatrix(int fitMode, int contentWidth, int contentHeight,
            Bitmap bitmap) {
        // Example: with content 540 x 720 and a 2000 x 3000 bitmap, scaleWidth is 0.27 and
        // scaleHeight is 0.24.
        float scaleWidth = ((float) contentWidth) / bitmap.getWidth();
        float scaleHeight = ((float) contentHeight) / bitmap.getHeight();
        float scale;
        // Mode 1 takes the smaller factor so the whole bitmap fits, 0.24 in the example. Any other
        // mode takes the larger factor, 0.27, so the page is covered and the overflow falls
        // outside the rect.
        if (fitMode == 1) {
            scale = Math.min(scaleWidth, scaleHeight);
        } else {
            scale = Math.max(scaleWidth, scaleHeight);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The offsets centre the scaled bitmap. In the example, 2000 x 0.24 = 480, so X is (540 -
        // 480) / 2 = 30 and Y is 0; in cover mode the offsets turn negative.
        float translationX = (contentWidth - bitmap.getWidth() * scale) / 2f;
        float translationY = (contentHeight - bitmap.getHeight() * scale) / 2f;
        matrix.postTranslate(translationX, translationY);
        return matrix;
    }

    @Nullable
    private Uri getPrintPdfFileUri(HnPrintJobInfo printJob) {
        List<Uri> uriList = printJob.getPrintFileUris();
        int type = printJob.getPrintFileType();
        if (uriList == null || uriList.isEmpty()) {
            return null;
        }
        // type 0: the file is already a PDF
        if (type == 0) {
            // Only the first uri is used for a PDF job; any further entries are ignored.
            return uriList.get(0);
        }
        // type 1: pictures that are converted into a PDF first
        if (type == 1) {
            File file = generateFileForPrintJob(mContext, printJob.getId());
            if (file != null) {
                convertPictureToPdf(uriList, printJob.getAttributes(), file);
                return Uri.fromFile(file);
            }
        } else {
            HnPrintSdkLog.i(TAG, "file type do not support!!!");
        }

        return null;
    }

    /**
     * The copy runs on THREAD_POOL_EXECUTOR, not on AsyncTask's default serial executor, so copies
     * for several jobs can run at the same time.
     */
    private void writePrintJobInBackground(ParcelFileDescriptor transferPipe,
            HnPrintJobInfo printJobInfo) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    File file = new File(mContext.getFilesDir(), "print_image.jpg");
                    if (printJobInfo != null) {
                        Uri uri = null;
                        // Printer type 5 ignores the job's own uris and always streams
                        // print_image.jpg from the files directory.
                        if (printJobInfo.getPrinterType() == 5) {
                            uri = Uri.fromFile(file);
                        } else {
                            uri = getPrintPdfFileUri(printJobInfo);
                        }
                        if (uri == null) {
                            // Returning here still runs the finally block, so the transfer pipe
                            // gets closed.
                            return null;
                        }
                        String scheme = uri.getScheme();
                        // A content uri opens through the ContentResolver and a file uri through
                        // its path. Any other scheme leaves inputStream null, so the loop below
                        // exits at once and nothing is written.
                        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            inputStream = mContext.getContentResolver().openInputStream(uri);
                        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            String path = uri.getPath();
                            if (TextUtils.isEmpty(path)) {
                                HnPrintSdkLog.e(TAG, "writePrintJobInBackground: "
                                         + "file path is null!");
                            }
                            inputStream = new FileInputStream(path);
                        } else {
                            HnPrintSdkLog.e(TAG, "writePrintJobInBackground: "
                                     + "not support current uri:" + uri);
                        }
                        // The output writes straight into the pipe's file descriptor, and the
                        // reader at the other end receives the bytes.
                        fileOutputStream = new FileOutputStream(transferPipe.getFileDescriptor());
                    }
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while (true) {
                        final int readByteCount;
                        if (inputStream == null) {
                            break;
                        }
                        readByteCount = inputStream.read(buffer);
                        // read returns -1 at end of stream, which ends the copy. A count of 0 just
                        // loops again.
                        if (readByteCount < 0) {
                            break;
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.write(buffer, 0, readByteCount);
                        }
                    }
                    HnPrintSdkLog.i(TAG, "writePrintJobData printJob data complete");
                } catch (IOException ioException) {
                    HnPrintSdkLog.e(TAG, "Error writing print job data!", ioException);
                } finally {
                    closeWithoutException(inputStream);
                    closeWithoutException(fileOutputStream);
                    closeWithoutException(transferPipe);
                }
                HnPrintSdkLog.i(TAG, "[END WRITE]");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Delete print job info by print job id.
     *
     * @param printJobId {@link HnPrintJobId printJobId} which needs to be deleted
     */
    public void deletePrintJobInfo(HnPrintJobId printJobId) {
        // Only the map entry is removed; the job object and any generated file are not touched
        // here.
        synchronized (mLock) {
            if (printJobId == null) {
                return;
            }
            if (mPrintJobMap.containsKey(printJobId)) {
                HnPrintSdkLog.i(TAG, "delete printJobId:" + printJobId);
                mPrintJobMap.remove(printJobId);
            }
        }
    }

    /**
     * Return a list of the print jobs whose state is 1 to 4.
     *
     * @return Print job list
     */
    public List<HnPrintJobInfo> getActivePrintJobList() {
        // The caller gets a new list, so it can iterate outside the lock. Order follows the
        // HashMap and is unspecified.
        synchronized (mLock) {
            HnPrintSdkLog.i(TAG, "getAllPrintJobs");
            List<HnPrintJobInfo> printJobList = new ArrayList<>();
            for (HnPrintJobInfo printJob : mPrintJobMap.values()) {
                int state = printJob.getState();
                // These are the Android PrintJobInfo constants 1 to 4; completed, failed and
                // cancelled jobs are left out.
                if (state == PrintJobInfo.STATE_CREATED
                        || state == PrintJobInfo.STATE_QUEUED
                        || state == PrintJobInfo.STATE_STARTED
                        || state == PrintJobInfo.STATE_BLOCKED) {
                    printJobList.add(printJob);
                }
            }
            return printJobList;
        }
    }

    /**
     * Get print job info according to print job id.
     *
     * @param printJobId Print job id
     * @return Print job info
     */
    @Nullable
    public HnPrintJobInfo getPrintJobInfo(@Nullable HnPrintJobId printJobId) {
        synchronized (mLock) {
            if (printJobId == null) {
                return null;
            }
            // The log line prints the whole map, so its length grows with the number of registered
            // jobs.
            HnPrintSdkLog.i(TAG, "getPrintJobInfo: printJobId:" + printJobId.flattenToString()
                 + " mPrintJobMap=" + mPrintJobMap);
            if (mPrintJobMap.containsKey(printJobId)) {
                return mPrintJobMap.get(printJobId);
            }
            return null;
        }
    }

    /**
     * Return a list of the created print jobs, including those that have been printed.
     *
     * @return Print job list
     */
    public List<HnPrintJobInfo> getPrintJobInfoList() {
        synchronized (mLock) {
            HnPrintSdkLog.i(TAG, "getPrintJobInfos");
            // Copies the values under the lock. The list is a snapshot, but its elements are the
            // live job objects.
            return new ArrayList<>(mPrintJobMap.values());
        }
    }

    /**
     * Check whether there is a print job whose state is 1 to 4.
     *
     * @return true if such a print job exists.
     */
    public boolean hasActivePrintJob() {
        // The snapshot is taken under mLock, but each state below is read after the lock is
        // released.
        List<HnPrintJobInfo> printJobs = getPrintJobInfoList();
        if (printJobs.size() == 0) {
            return false;
        }
        for (HnPrintJobInfo printJob : printJobs) {
            HnPrintSdkLog.i(TAG, "hasActivePrintJob: printJobInfo =" + printJob);
            int state = printJob.getState();
            if (state == PrintJobInfo.STATE_CREATED
                    || state == PrintJobInfo.STATE_QUEUED
                    || state == PrintJobInfo.STATE_STARTED
                    || state == PrintJobInfo.STATE_BLOCKED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the callback to use when the print job state or progress changes.
     *
     * @param callback {@link PrintJobManagerCallback}
     */
    public void setPrintJobCallback(@Nullable PrintJobManagerCallback callback) {
        synchronized (mLock) {
            mPrintJobCallback = callback;
        }
    }

    /**
     * Set whether the print job is canceling.
     *
     * @param printJobId the id of printJob need to be set.
     * @param isCancelling whether the printJob is cancelling.
     */
    public void setPrintJobCancelling(HnPrintJobId printJobId, boolean isCancelling) {
        synchronized (mLock) {
            HnPrintSdkLog.i(TAG, "setPrintJobCancelling, "
                     + "printJobId = " + printJobId + ", cancelling = " + isCancelling);
            // Calling getPrintJobInfo here locks mLock a second time, which is allowed because
            // Java monitors are reentrant. An unknown id causes no change and no callback.
            HnPrintJobInfo printJobInfo = getPrintJobInfo(printJobId);
            if (printJobInfo != null) {
                printJobInfo.setCancelling(isCancelling);
                if (mPrintJobCallback != null) {
                    mPrintJobCallback.onPrintJobStateChanged(printJobInfo);
                }
            }
        }
    }

    public void setPrintJobInfo(HnPrintJobInfo printJobInfo) {
        synchronized (mLock) {
            // Jobs with a null id are ignored. Registering a job whose id already exists replaces
            // the earlier entry.
            if (printJobInfo == null || printJobInfo.getId() == null) {
                return;
            }
            mPrintJobMap.put(printJobInfo.getId(), printJobInfo);
        }
    }

    /**
     * Set the print state according to printer callback message.
     *
     * @param printJobId The id of print job
     * @param state The state of print job
     * @param status The specific reason for the current status of print
     * @param reason The reason code of print job
     */
    public void setPrintJobState(HnPrintJobId printJobId, int state, String status,
            int reason) {
        // Logging happens before the null check, so a null id is still logged.
        HnPrintSdkLog.i(TAG, "setPrintJobState: "
                + "printJobId:" + printJobId + ",state:" + state + ",error:" + status);
        synchronized (mLock) {
            if (printJobId == null) {
                HnPrintSdkLog.w(TAG, "setPrintJobState : printJobId is null");
                return;
            }
            HnPrintJobInfo printJob = mPrintJobMap.get(printJobId);
            if (printJob == null) {
                return;
            }
                printJob.setState(state);
                // Any state report from the printer clears the cancelling flag set by
                // setPrintJobCancelling.
                printJob.setCancelling(false);
                printJob.setStatus(status);
                printJob.setReason(reason);
                if (mPrintJobCallback != null) {
                    mPrintJobCallback.onPrintJobStateChanged(printJob);
                }
        }
    }

    public void setPrintPageProgress(
            HnPrintJobId jobId,
            int currentPage,
            int totalPages,
            int currentCopy,
            int totalCopies,
            String customInfo) {
        synchronized (mLock) {
            HnPrintSdkLog.i(TAG, "setPrintPageProgress: jobId = " + jobId
                    + ", currentPage = " + currentPage
                    + ", totalPages = " + totalPages
                    + ", currentCopy = " + currentCopy
                    + ", totalCopies =" + totalCopies
                    + ", customInfo = " + customInfo);
            // A null or unregistered jobId returns here, since setPrintJobInfo never stores a null
            // key.
            if (!mPrintJobMap.containsKey(jobId)) {
                return;
            }
            HnPrintJobInfo printJob = mPrintJobMap.get(jobId);
            if (printJob == null) {
                return;
            }
            // All five progress fields are overwritten together before the single callback, so the
            // listener always sees one consistent report.
            printJob.setTotalPages(totalPages);
            printJob.setCurrentPage(currentPage);
            printJob.setTotalCopies(totalCopies);
            printJob.setCurrentCopy(currentCopy);
            printJob.setCustomInfo(customInfo);
            if (mPrintJobCallback != null) {
                HnPrintSdkLog.i(TAG, "notifyPrintStateChanged: jobPageState = " + printJob);
                mPrintJobCallback.onPrintJobStateChanged(printJob);
            }
        }
    }

    /**
     * Unregister the callback monitoring the print job.
     */
    public void unregisterPrintJobCallback() {
        synchronized (mLock) {
            mPrintJobCallback = null;
        }
    }

    /**
     * Write the print job file to the transfer pipe.
     *
     * @param transferPipe {@link ParcelFileDescriptor pipe}
     * The file descriptor of the file to be transferred
     */
    public void writePrintJobData(ParcelFileDescriptor transferPipe,
            HnPrintJobId printJobId) {
        // With a null pipe or id, the method returns before any background work starts.
        if (transferPipe == null || printJobId == null) {
            return;
        }
        HnPrintJobInfo printJobInfo;
        // The lock is held only for the lookup. The background copy then reads the job object
        // without holding mLock.
        synchronized (mLock) {
            printJobInfo = mPrintJobMap.get(printJobId);
        }
        if (printJobInfo == null) {
            HnPrintSdkLog.w(TAG, "writePrintJobData printJob is null");
            return;
        }
        writePrintJobInBackground(transferPipe, printJobInfo);
    }
}
