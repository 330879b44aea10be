package com.hihonor.print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.hihonor.print.util.HnPrintSdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The client side of one scan job: its info and state, and the scanned image that the print
 * service hands over through a file descriptor, kept in the app's cache.
 */
public class HnScanJob {
    private static final String TAG = "HnScanJob";
    private static final String CACHE_FOLDER = "scan";
    private static final ExecutorService READ_EXECUTOR = Executors.newSingleThreadExecutor();

    private final HnScanJobInfo mScanJobInfo;
    private final File mCacheFolder;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ParcelFileDescriptor mPendingFd;
    private Consumer<Boolean> mPendingCallback;
    private String mScanImagePath = "";

    public HnScanJob(Context context, HnScanJobInfo scanJobInfo) {
        mScanJobInfo = scanJobInfo;
        mCacheFolder = new File(new File(context.getCacheDir(), CACHE_FOLDER),
                scanJobInfo.getId().flattenToString().replaceAll("[^A-Za-z0-9-]", ""));
    }

    public HnScanJobId getId() {
        return mScanJobInfo.getId();
    }

    public HnScanJobInfo getScanJobInfo() {
        return mScanJobInfo;
    }

    public int getState() {
        return mScanJobInfo.getState();
    }

    /**
     * Takes the new state when the id is this job's.
     *
     * @param scanJobId the job id
     * @param state the new state
     */
    public void updateScanJobState(HnScanJobId scanJobId, int state) {
        if (getId().equals(scanJobId)) {
            mScanJobInfo.setState(state);
        }
    }

    public String getScanImagePath() {
        return mScanImagePath;
    }

    /**
     * Copies the scanned image from the descriptor into the cache on a worker thread, then tells
     * the callback on the main thread whether it worked.
     *
     * @param fd the descriptor the print service wrote the image to
     * @param callback told true when the image is stored
     */
    public void readScanImageFromFd(ParcelFileDescriptor fd, Consumer<Boolean> callback) {
        READ_EXECUTOR.execute(() -> {
            synchronized (this) {
                mPendingFd = fd;
                mPendingCallback = callback;
            }
            runScanJob(this);
        });
    }

    /**
     * The worker step of readScanImageFromFd.
     *
     * @param job the job whose pending descriptor is read
     */
    public static void runScanJob(HnScanJob job) {
        ParcelFileDescriptor fd;
        Consumer<Boolean> callback;
        synchronized (job) {
            fd = job.mPendingFd;
            callback = job.mPendingCallback;
            job.mPendingFd = null;
            job.mPendingCallback = null;
        }
        boolean isSuccess = job.copyImage(fd);
        if (callback != null) {
            job.mMainHandler.post(() -> callback.accept(isSuccess));
        }
    }

    private boolean copyImage(ParcelFileDescriptor fd) {
        if (fd == null) {
            HnPrintSdkLog.e(TAG, "copyImage: no file descriptor");
            return false;
        }
        if (!mCacheFolder.isDirectory() && !mCacheFolder.mkdirs()) {
            HnPrintSdkLog.e(TAG, "copyImage: cannot create cache folder");
            try {
                fd.close();
            } catch (IOException e) {
                HnPrintSdkLog.e(TAG, "copyImage: cannot close file descriptor");
            }
            return false;
        }
        String format = mScanJobInfo.getScanSettings() == null ? null
                : mScanJobInfo.getScanSettings().getDocumentFormat();
        String suffix = format != null && format.toLowerCase().contains("pdf") ? ".pdf" : ".jpg";
        File image = new File(mCacheFolder, "scan_" + System.currentTimeMillis() + suffix);
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
             OutputStream out = new FileOutputStream(image)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            HnPrintSdkLog.e(TAG, "copyImage failed: " + e.getMessage());
            return false;
        }
        mScanImagePath = image.getAbsolutePath();
        return true;
    }

    /**
     * Deletes the cached images of this job.
     */
    public void deleteCacheFolder() {
        File[] files = mCacheFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    HnPrintSdkLog.w(TAG, "deleteCacheFolder: cannot delete a file");
                }
            }
        }
        if (mCacheFolder.exists() && !mCacheFolder.delete()) {
            HnPrintSdkLog.w(TAG, "deleteCacheFolder: cannot delete the folder");
        }
        mScanImagePath = "";
    }
}
