/*
 * Runs a document scan on the printer passed in the launch intent and lets the user build, redo,
 * save or hand back a multi-page result. Printer-status and scan-job callbacks from HnPrintManager
 * feed updatePrinterStatus and onScanJobStateUpdate, and both lead into updateScanJobState, which
 * runs handleScanJobStateInternal on the UI thread to pick a dealWith handler for the new state.
 * Pages live in mScanUriList as ScanBean entries: mScannedSize counts real pages and
 * mRecycleItemSize counts list entries, which can include one placeholder slot while a page is
 * being scanned. Saving moves to SAVING, writes JPEGs or one PDF to MediaStore on a shared
 * single-worker executor, then moves to SAVED and opens the result. In paper recovery mode the
 * pages are instead copied to the cache directory and returned as the activity result, and the job
 * state, settings, capabilities and page list survive recreation through the instance-state
 * bundle.
 */
package com.hihonor.print.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.hihonor.android.content.IntentExEx;
import com.hihonor.android.widget.ImageView;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.HnScanJobId;
import com.hihonor.print.HnScanJobInfo;
import com.hihonor.print.HnScanSettings;
import com.hihonor.print.HnScannerCapabilitiesInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.password.brand.ImageBean;
import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.report.SaveFileTaskRecord;
import com.hihonor.print.report.ScanJobRecord;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.ProgressBarDialog;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwprogressbar.widget.HwProgressBar;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Implements both manager callbacks. Every state change goes through runOnUiThread, so view
 * updates happen on the UI thread whichever thread delivers a callback.
 */
public class HonorScannerActivity extends PrintBaseActivity implements HnPrintManager.PrinterStatusCallback,
        HnPrintManager.ScanJobCallback {
    private static final String TAG = "HonorScannerActivity";

    /**
     * The bundle keys are written in onSaveInstanceState and read back in onCreate, so each key
     * must stay identical in both places.
     */
    private static final String SCAN_JOB_STATE_KEY = "scan_job_state";

    private static final String SCAN_CAPABILITY_KEY = "scan_capability";

    /**
     * Also used as the extra name of the Uri list that returnScanUriList puts in the result
     * intent.
     */
    private static final String SCAN_URI_STATE_KEY = "scan_uris";

    private static final String SCAN_SETTINGS_KEY = "scan_settings";

    private static final String SCAN_SIZE_KEY = "scanned_size";

    private static final String IS_RESCAN_STATE_KEY = "is_rescan_state";

    private static final String CLICKED_PAGE_KEY = "clicked_page";

    /**
     * Idle state. startScanJob ends any previous job from here and creates a fresh one;
     * restoreInitView also forces this state whenever the printer status is 1.
     */
    private static final int SCAN_STATE_NO_JOB = -1;

    /**
     * Set locally by startScanJob before startScan, so the processing layout shows before the
     * first callback arrives.
     */
    private static final int SCAN_STATE_CREATED = 0;

    // scan job state: -2 -> on error
    private static final int SCAN_STATE_NO_SCAN = -2;

    // scan job state: 10 -> continue scan
    private static final int SCAN_STATE_RESTART = 10;

    /**
     * Like CREATED and RESTART, this counts as an active scan: requestCancelJob only acts in these
     * three states and setScanEnabled leaves the buttons alone in them.
     */
    private static final int SCAN_STATE_SCANNING = 1;

    /**
     * onScanJobStateUpdate compares the manager's incoming state directly with this value, so
     * COMPLETED, CANCELED and ERROR must use the manager's codes.
     */
    private static final int SCAN_STATE_COMPLETED = 2;

    // scan job state: 3 -> click cancel to deal with the cancel operation
    private static final int SCAN_STATE_CANCELLING = 3;

    /**
     * Reached from the manager, or locally when a COMPLETED callback arrives while cancelling; in
     * that case the scanned image is dropped.
     */
    private static final int SCAN_STATE_CANCELED = 4;

    // scan job state: 6 -> error
    private static final int SCAN_STATE_ERROR = 6;

    /**
     * handleScanJobStateInternal turns this straight into NO_JOB without a handler of its own.
     */
    private static final int SCAN_STATE_FINISHED = 7;

    // scan job state: 8 -> saving the scanned images
    private static final int SCAN_STATE_SAVING = 8;

    // scan job state: 9 -> saved file successfully
    private static final int SCAN_STATE_SAVED = 9;

    // Restore the scan status before successful completion of scan job after cancel scan
    private static final int SCAN_STATE_RESTORE = 11;

    /**
     * Copy buffer of 65536 bytes, shared by copyImagesToCache and saveImages.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private static final int BUILD_VERSION_CODES_Q = 29;

    /**
     * getSaveButtonView needs at least 3 children in the toolbar's end layout before it reads the
     * child at index 2.
     */
    private static final int SAVE_BUTTON_PARENT_CHILD_NUM = 3;

    private static final int SAVE_BUTTON_PARENT_CHILD_INDEX = 2;

    private static final float MAX_ALPHA_VALUE = 1.0f;

    private static final int REQUEST_CODE_PERMISSION_STORAGE = 100;

    private static final String BLACK_WHITE_VALUE = "Grayscale8";

    private static final String COLOR_VALUE = "RGB24";

    private static final String RESOLUTION_ID = "resolution-300-dpi";

    private static final String LABEL_300 = "300";

    /**
     * Together with RESOLUTION_ID and LABEL_300, builds the 300 × 300 dpi resolution that
     * convertImageToPdf gives the PDF's print attributes.
     */
    private static final int HORIZONTAL_DPI = 300;

    private static final int VERTICAL_DPI = 300;

    private static final int INVID_NUM = -1;

    /**
     * Multiplier on the PDF content rect when Glide decodes a page, so the bitmap is requested at
     * three times the page size in each direction.
     */
    private static final float PIC_SAMPLING_RATE = 3.0f;

    private static final int FILE_TYPE_INDEX = 0;

    private static final String FILE_TYPE_JPEG = "image/jpeg";

    private static final String FILE_TYPE_PDF = "application/pdf";

    private static final int COLOR_MODE_INDEX = 1;

    private static final int RESOLUTION_INDEX = 2;

    private static final int PAGE_BASE_NUM = 1;

    private static final String FILE_MANAGER_PKG_NAME = "com.hihonor.filemanager";

    private static final String TYPE_VIEW_DIRECTORY = "filemanager.dir/*";

    private static final String DEFAULT_GALLERY_PACKAGE_NAME_NEW = "com.hihonor.photos";

    /**
     * Relative MediaStore path for saved PDFs. saveFilePath writes there, and openFile opens the
     * same folder under external storage.
     */
    private static final String PDF_SAVED_PATH = Environment.DIRECTORY_DOCUMENTS + "/HonorPrint";

    /**
     * Built lazily on first use by initAndShowFileDialog and reused afterwards, so its dismiss
     * listener is attached only once.
     */
    AlertDialog mFileSavedDialog;

    /**
     * Set by installDocumentManager; while true, each later showing of the saved-file dialog
     * starts with the positive button disabled and the negative one hidden.
     */
    boolean mIsInstalling;

    /**
     * Upper bound on pages in paper recovery mode, read from the "max_scan_num" extra.
     * updateScanButtonsEnabledState keeps Continue enabled only while the list is shorter than
     * this; the default of Integer.MAX_VALUE means no limit.
     */
    private int mPaperRecoveryMaxNeedPicNum = Integer.MAX_VALUE;

    private final List<ImageBean> mFileTypeList = new ArrayList<>();

    private final List<Runnable> mPendingCommands = new ArrayList<>();

    private Handler mMainHandler;

    private HandlerThread mBackgroundHandlerThread;

    private Handler mBackgroundHandler;

    /**
     * The toolbar's end icon found by getSaveButtonView. It stays null when the toolbar layout
     * does not match, and setSaveEnabled then does nothing.
     */
    private View mSaveButtonView;

    private HnPrinterInfo mPrinterInfo;

    /**
     * Current local state. It mixes manager states with the local codes above and is reassigned by
     * handleScanJobStateInternal before each handler runs, so handlers read the new value.
     */
    private int mScanJobState;

    private HnScannerCapabilitiesInfo mCapabilities;

    /**
     * The job being driven. Continue and rescan reuse it; startScanJob in NO_JOB ends it and
     * replaces it; onScanJobStateUpdate ignores callbacks for any other job id.
     */
    private HnScanJobInfo mScanJobInfo;

    private HnScanSettings mScanSettings;

    private LinearLayout mAttributeLayout;

    private FrameLayout mColorModeLayout;

    private FrameLayout mResolutionLayout;

    private HwTextView mColorModeSummary;

    private HwTextView mResolutionSummary;

    private HwTextView mColorModeTitle;

    private HwTextView mResolutionTitle;

    private HwTextView mScanTextView;

    private HwImageView mPreviewImageView;

    /**
     * Number of real scanned pages, which are always the first entries of mScanUriList. It
     * excludes a trailing placeholder slot.
     */
    private int mScannedSize;

    private LinearLayout mHandleScanLayout;

    private HwColumnLinearLayout mStartScanLayout;

    private HwButton mStartScanButton;

    private LinearLayout mProcessingLayout;

    private HwImageView mScanError;

    private HwProgressBar mProgressBar;

    private ProgressBarDialog mProgressDialog;

    private HwButton mReScanButton;

    private HwButton mContinueScanButton;

    private HwRecyclerView mRecycleView;

    /**
     * Replaced wholesale by the restored list in onCreate before initLayoutViews, so the adapter
     * built there binds to the restored list.
     */
    private ArrayList<ScanBean> mScanUriList = new ArrayList<>();

    private String[] mFileTypeArrs;

    private String[] mColorModeArrs;

    /**
     * Number of entries in mScanUriList, including a placeholder slot while scanning. During
     * continue it is mScannedSize + 1, otherwise equal to mScannedSize.
     */
    private int mRecycleItemSize;

    private HwTextView mPageNumber;

    private ScanPdfRecyclerAdapter mAdapter;

    /**
     * Alpha for disabled controls, read from a uikit dimen in initLayoutViews and applied by
     * setAttributeEnable and setSaveEnabled.
     */
    private float mDisableAlpha;

    /**
     * Set when a scan fails. dealWithScanStateNoJob then hides the progress bar; every new start
     * or restart clears it.
     */
    private boolean mIsScanJobRetry = false;

    /**
     * One-based page number the user last tapped, or -1 for none. A rescan replaces this slot
     * instead of the last one; for example, tapping position 1 makes it 2 and the rescan targets
     * list index 1.
     */
    private int mClickPage = -1;

    private boolean mIsDestroyed = false;

    /**
     * True while the running scan replaces an existing page rather than appending one. It decides
     * which slot processing, completion and cancel use.
     */
    private boolean mIsRescanLaunch = false;

    private Dialog alertDialogForStoragePermission = null;

    // Flag for whether the empty page has already been removed after cancelling
    private boolean mIsDeleteEmptyPage = false;

    // Flag for App onResume or onPause
    private boolean isAppOnForeground = false;

    // Flag for check whether Printer can scan
    private boolean isCanScan = false;

    // Flag for repeat open saved dialog
    boolean mFileSavedDialogIsShowing = false;

    private Button mNegativeButton;

    private Button mPositiveButton;

    private AlertDialog mRescanDialog;

    /**
     * Uri of the last file written to MediaStore by a save. It is cleared at each scan start and
     * read by dealWithScanStateSaved and openFile to choose how to open the result.
     */
    private Uri mSavedJobFileUri;

    private long startTime;

    /**
     * Single-worker executor that runs DocumentManagerInstallTask. onDestroy shuts it down and
     * nulls it.
     */
    private ExecutorService mSingleThreadExecutor = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * Last printer status code. Status 1 is the only value under which scanning can start, and
     * each update re-runs the handler of the current job state.
     */
    private int mPrinterStatus;

    private BroadcastReceiver mReceiver;

    /**
     * The dialog index maps straight to settings. For color mode, index 0 sets Grayscale8 and any
     * other index sets RGB24. For resolution, the items array is the capabilities' supported
     * resolutions, so index i selects getSupportedResolutions()[i].
     */
    private void chooseAttributeDialog(int titleId, final String[] items, String currentItem, final int type) {
        int which = getSelectPosition(items, currentItem, type);
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setSingleChoiceItems(items, which, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemIndex) {
                        if (type != COLOR_MODE_INDEX) {
                            if (type == RESOLUTION_INDEX) {
                                if (itemIndex < items.length) {
                                    mResolutionSummary.setText(items[itemIndex]);
                                    // Reads the capability array again rather than items. This
                                    // relies on both show methods passing that same array as
                                    // items.
                                    mScanSettings.setResolution(mCapabilities.getSupportedResolutions()[itemIndex]);
                                }
                            }
                        } else {
                            mColorModeSummary.setText(items[itemIndex]);
                            if (itemIndex == 0) {
                                mScanSettings.setColorMode(BLACK_WHITE_VALUE);
                            } else {
                                mScanSettings.setColorMode(COLOR_VALUE);
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The adapter lists mFileTypeList, whose first entry is the photo option. Tapping row 0 saves
     * JPEGs and any other row saves one PDF, and either choice starts the save straight away.
     */
    private void chooseFileTypeDialog(int titleId) {
        FileTypeAdapter adapter = new FileTypeAdapter(mFileTypeList);
        AlertDialog fileTypeDialog = new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == FILE_TYPE_INDEX) {
                            mScanSettings.setDocumentFormat(FILE_TYPE_JPEG);
                        } else {
                            mScanSettings.setDocumentFormat(FILE_TYPE_PDF);
                        }
                        // Moves the state to SAVING; dealWithScanStateSaving then starts the
                        // background save using the format set just above.
                        requestSaveJobFile();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).create();
        // Removes the list dividers and scrollbar; FileTypeAdapter draws its own divider under
        // every row but the last.
        fileTypeDialog.getListView().setDividerHeight(0);
        fileTypeDialog.getListView().setVerticalScrollBarEnabled(false);
        fileTypeDialog.show();
    }

    /**
     * Appends a page. It clears the selection, makes sure a placeholder slot exists after the last
     * real page, then restarts the same job without the rescan flag.
     */
    private void continueScanJob() {
        mPreviewImageView.setImageResource(com.hihonor.uikit.hnbubble.R.color.magic_card_bg);
        mReScanButton.setEnabled(false);
        for (int i = 0; i < mScannedSize; i++) {
            mScanUriList.get(i).setSelected(false);
        }
        mClickPage = -1;
        // No slot yet: adds one. For example, with 2 pages and 2 entries, a placeholder goes in at
        // index 2, mRecycleItemSize becomes 3 and the counter reads 3 of 3.
        if (mScannedSize == mRecycleItemSize) {
            ScanBean bean = new ScanBean(null, true);
            mScanUriList.add(bean);
            mRecycleItemSize++;
        } else if (mScannedSize == mRecycleItemSize - 1) {
            ScanBean bean = new ScanBean(null, true);
            mScanUriList.set(mScannedSize, bean);
        }
        mAdapter.notifyDataSetChanged();
        mPageNumber.setText(
                getString(R.string.total_scanned_pages, mRecycleItemSize, mRecycleItemSize));
        mRecycleView.scrollToPosition(mRecycleItemSize - 1);
        // reStartScanJob(false) keeps mIsRescanLaunch false, so completion fills the slot at
        // mScannedSize instead of overwriting a page.
        reStartScanJob(false);
    }

    /**
     * Disables all scan buttons only in the idle states NO_JOB, NO_SCAN and RESTORE; while a scan
     * runs, the buttons keep their cancel role.
     */
    private void dealWithPrinterBusy() {
        if (mScanJobState == SCAN_STATE_NO_JOB || mScanJobState == SCAN_STATE_NO_SCAN
                || mScanJobState == SCAN_STATE_RESTORE) {
            mContinueScanButton.setEnabled(false);
            mReScanButton.setEnabled(false);
            mStartScanButton.setEnabled(false);
        }
    }

    /**
     * With no pages, the job is ended and the screen goes back to idle. With pages, the
     * placeholder slot left by the cancelled scan is removed once, the right page is selected, and
     * the state becomes RESTORE with saving allowed.
     */
    private void dealWithScanStateCancelled() {
        mProgressBar.setVisibility(View.GONE);
        mScanError.setVisibility(View.GONE);
        mScanTextView.setVisibility(View.GONE);
        // Nothing was scanned yet, so there is no page to clean up. Ending the job here means
        // startScanJob will create a new one.
        if (mScannedSize == 0) {
            // Rescan in initialized state, click cancel, deal with cancel state
            setAttributeEnable(true);
            if (mScanJobInfo != null) {
                getHnPrintManager().endScanJob(mScanJobInfo.getId());
            }
            updateScanJobState(SCAN_STATE_NO_JOB);
        } else {
            // Printer status updates re-run this handler for the current state, so the flag
            // ensures the empty slot is removed only once per cancel.
            if (!mIsDeleteEmptyPage) {
                HnLog.i(TAG, "cancelled, mRecycleItemSize:" + mRecycleItemSize + ", mScannedSize:" + mScannedSize
                        + ", mIsRescanLaunch:" + mIsRescanLaunch);
                if (mIsRescanLaunch && mRecycleItemSize == mScannedSize) {
                    // If in reScan state, rescan click cancel, and mScannedSize=1, deal with cancel state
                    if (mScannedSize == 1) {
                        resetViewAndData();
                        return;
                    }
                    // Otherwise, reScan click cancel, and mScannedSize>=2
                    int index = mRecycleItemSize - 1;
                    // The placeholder replaced the tapped page rather than the last one. For
                    // example, with 3 pages and page 2 tapped, index 1 is removed, leaving 2 pages
                    // and 2 entries.
                    if (mClickPage != -1) {
                        index = mClickPage - 1;
                        mClickPage = -1;
                    }
                    // The rescan had turned a real page into the placeholder, so the real-page
                    // count falls along with the list.
                    mScannedSize--;
                    // Remove the empty page
                    removeEmptyPage(index);
                    // Set selected page
                    setSelectedPage();
                    mIsRescanLaunch = false;
                } else {
                    // Delete empty page, deal with selected page
                    removeEmptyPage(mRecycleItemSize - 1);
                    // After removing the trailing placeholder, the last real page at mScannedSize
                    // - 1 is selected and shown in the preview.
                    if (mScannedSize <= mRecycleItemSize) {
                        setSelectedPage();
                    }
                }
                mIsDeleteEmptyPage = true;
            }
            // Click cancel to deal with the cancelled state
            mRecycleView.setClickable(true);
            // RESTORE is an idle state for the buttons, and onScanJobStateUpdate ignores a late
            // CANCELED callback while in it, so the page cleanup is not repeated.
            updateScanJobState(SCAN_STATE_RESTORE);
            setSaveEnabled(true);
        }
    }

    /**
     * Shows a cancelling message and puts both action buttons back to their normal labels. Both
     * stay disabled until a CANCELED or idle state enables them through setScanEnabled.
     */
    private void dealWithScanStateCancelling() {
        mProgressBar.setVisibility(View.VISIBLE);
        mScanError.setVisibility(View.GONE);
        mScanTextView.setText(R.string.cancelling_processing);
        mScanTextView.setVisibility(View.VISIBLE);
        // cancelScanJob finished, set button text
        setEmphasizeButton(mStartScanButton);
        mStartScanButton.setText(R.string.start_scan_button);
        mStartScanButton.setEnabled(false);
        setEmphasizeButton(mContinueScanButton);
        mContinueScanButton.setText(R.string.continue_scan);
        mContinueScanButton.setEnabled(false);
    }

    /**
     * Swaps the start layout for the continue/rescan layout. setSaveEnabled(true) only takes
     * effect because onScanJobStateUpdate has already raised mScannedSize.
     */
    private void dealWithScanStateCompleted() {
        setSaveEnabled(true);
        mContinueScanButton.setEnabled(false);
        mReScanButton.setEnabled(false);
        mStartScanButton.setEnabled(false);
        mProgressBar.setVisibility(View.GONE);
        mScanError.setVisibility(View.GONE);
        mScanTextView.setVisibility(View.GONE);
        mAttributeLayout.setVisibility(View.GONE);
        mStartScanButton.setVisibility(View.GONE);
        mStartScanLayout.setVisibility(View.GONE);
        mHandleScanLayout.setVisibility(View.VISIBLE);
        setEmphasizeButton(mContinueScanButton);
        mContinueScanButton.setText(R.string.continue_scan);
        mRecycleView.setClickable(true);
        // Restores the normal button listeners and enables the buttons, provided the printer is
        // ready and the state is not an active one.
        setScanEnabled();
    }

    /**
     * Marks the job for retry and posts NO_SCAN. startScanJob reuses the existing job from that
     * state instead of creating one.
     */
    private void dealWithScanStateError() {
        mIsScanJobRetry = true;
        // The state is posted, so the error views below are set first, and the NO_SCAN handler
        // then hides the progress bar because mIsScanJobRetry is true.
        updateScanJobState(SCAN_STATE_NO_SCAN);
        mScanError.setVisibility(View.VISIBLE);
        mScanTextView.setVisibility(View.VISIBLE);
        mScanTextView.setText(R.string.scan_error_prompt);
        if (mScannedSize > 0) {
            // Scan error, click recycleView
            mContinueScanButton.setText(R.string.continue_scan);
            setEmphasizeButton(mContinueScanButton);
            mContinueScanButton.setEnabled(true);
            mAttributeLayout.setVisibility(View.GONE);
            mRecycleView.setClickable(true);
        } else {
            mStartScanButton.setText(R.string.retry);
            setEmphasizeButton(mStartScanButton);
            mStartScanButton.setEnabled(true);
            setAttributeEnable(true);
        }
    }

    /**
     * Shared by NO_JOB, NO_SCAN and RESTORE. Saving stays enabled only after a cancel that kept
     * pages, which is the case where mIsDeleteEmptyPage was set.
     */
    private void dealWithScanStateNoJob() {
        if (!mIsDeleteEmptyPage) {
            setSaveEnabled(false);
        }
        setScanEnabled();
        if (mIsScanJobRetry) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shown for CREATED, SCANNING and RESTART. It clears the cancel cleanup flag, swaps the action
     * buttons to cancel, and locks the page strip while a scan is running.
     */
    private void dealWithScanStateProcessing() {
        setSaveEnabled(false);
        mIsDeleteEmptyPage = false;
        mProcessingLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mScanError.setVisibility(View.GONE);
        mScanTextView.setText(R.string.scan_wait_processing);
        mScanTextView.setVisibility(View.VISIBLE);
        mPreviewImageView.setImageResource(com.hihonor.uikit.hnbubble.R.color.magic_card_bg);
        mContinueScanButton.setText(R.string.cancel_scan_request);
        setDefaultButton(mContinueScanButton);
        // This replaces Continue's listener with cancel. setScanEnabled puts the continue listener
        // back once the scan ends.
        mContinueScanButton.setOnClickListener(this::cancelScanRequest);
        mReScanButton.setEnabled(false);
        if (mScannedSize > 0) {
            mAttributeLayout.setVisibility(View.GONE);
            mRecycleView.setClickable(false);
            // Only a restart needs a placeholder. A rescan of a tapped page blanks that page's
            // slot; otherwise the last slot is blanked, which is the new slot on continue and the
            // last page on a plain rescan.
            if (mScanJobState == SCAN_STATE_RESTART) {
                if (mClickPage != -1 && mIsRescanLaunch) {
                    mScanUriList.set(mClickPage - 1, new ScanBean(null, true));
                } else {
                    mScanUriList.set(mRecycleItemSize - 1, new ScanBean(null, true));
                }
                mAdapter.notifyDataSetChanged();
            }
        } else {
            setAttributeEnable(false);
            mStartScanButton.setText(R.string.cancel_scan_request);
            setDefaultButton(mStartScanButton);
            // The first scan has no page strip yet, so the Start button itself becomes the cancel
            // button until setScanEnabled rebinds it.
            mStartScanButton.setOnClickListener(this::cancelScanButtonClick);
        }
    }

    /**
     * Decides how to open the saved file from the suffix of its MediaStore path, then ends the
     * job. handleScanJobStateInternal posts NO_JOB right after this.
     */
    private void dealWithScanStateSaved() {
        hideProgressDialog();
        mProgressBar.setVisibility(View.GONE);
        mScanTextView.setVisibility(View.GONE);
        String jobFilePath = getJobFilePath(mSavedJobFileUri);
        // A PDF is opened through the file manager package. If that package is missing, the
        // saved-file dialog offers to install it instead.
        if (jobFilePath.toLowerCase(Locale.ROOT).endsWith("pdf")) {
            if (!Util.checkApkExist(this, FILE_MANAGER_PKG_NAME)) {
                initAndShowFileDialog();
            } else {
                openFile();
            }
        } else {
            openFile();
        }
        // The job id stays in mScanJobInfo. The next startScanJob from NO_JOB calls endScanJob on
        // it again before replacing it.
        if (mScanJobInfo != null) {
            getHnPrintManager().endScanJob(mScanJobInfo.getId());
        }
    }

    /**
     * Starts the save on the shared executor after showing a progress dialog. The save writes
     * JPEGs or a PDF depending on the chosen document format.
     */
    private void dealWithScanStateSaving() {
        // A save is already executing, so a second SAVING dispatch, for example from a printer
        // status update re-running this handler, does not submit it again.
        if (ScannerSavedHelper.hasScannerSavedTask()) {
            return;
        }
        showProgressDialog();
        // The format is read here on the UI thread and passed into the task, so the worker does
        // not read mScanSettings for it.
        boolean convertToPdfSave = FILE_TYPE_PDF.equals(mScanSettings.getDocumentFormat());
        ScannerSavedHelper.SCANNER_GLOBAL_THREAD_POOL_EXECUTOR.submit(
                () -> runSaveJob(convertToPdfSave));
    }

    /**
     * Puts the saved-file dialog's buttons back to their normal look; it does nothing until
     * initDialogButton has found both buttons.
     */
    private void doWhenDialogDismiss() {
        if (mNegativeButton == null || mPositiveButton == null) {
            return;
        }
        mNegativeButton.setVisibility(View.VISIBLE);
        mPositiveButton.setEnabled(true);
        mPositiveButton.setText(R.string.dialog_open_title);
    }

    private void doWhenInstalling() {
        if (mNegativeButton == null || mPositiveButton == null) {
            return;
        }
        mNegativeButton.setVisibility(View.GONE);
        mPositiveButton.setEnabled(false);
        mPositiveButton.setText(R.string.dialog_open_title_pop_up);
    }

    /**
     * Paper recovery path: the toolbar confirm button runs this, the copy happens on the shared
     * save executor, and the activity finishes from the UI thread when the copy is done.
     */
    private void generatePicUrisAndReturn() {
        showProgressDialog();
        // Copy the scanned images to the cache dir and return their uris
        ScannerSavedHelper.SCANNER_GLOBAL_THREAD_POOL_EXECUTOR.submit(this::copyImagesToCache);
    }

    /**
     * Returns "" for a null uri (nothing was saved), non-content uris, a null cursor or an empty
     * result. Callers match on the suffix, so "" selects neither pdf nor jpg.
     */
    private String getJobFilePath(Uri uri) {
        String fileName = "";
        if (uri != null && "content".equals(uri.getScheme())) {
            Cursor cursor = this.getContentResolver().query(uri, new String[] {MediaStore.Images.ImageColumns.DATA},
                    null, null, null);
            if (cursor == null) {
                return "";
            }
            if (cursor.moveToFirst()) {
                int indexColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                if (indexColumn > -1) {
                    fileName = cursor.getString(indexColumn);
                }
            }
            cursor.close();
        }
        return fileName;
    }

    /**
     * Finds the save icon by walking the toolbar. Child 1 must be a LinearLayout with at least 3
     * children, and its child at index 2 must be a LinearLayout whose first ImageView child is
     * taken as the button.
     */
    private void getSaveButtonView() {
        ViewGroup toolbar = mHwToolbar;
        View endContentLayout = toolbar.getChildAt(1);
        if (!(endContentLayout instanceof LinearLayout)) {
            return;
        }
        ViewGroup endContentLayoutLinear = (LinearLayout) endContentLayout;
        if (endContentLayoutLinear.getChildCount() < SAVE_BUTTON_PARENT_CHILD_NUM) {
            return;
        }
        View saveButtonParent = endContentLayoutLinear.getChildAt(SAVE_BUTTON_PARENT_CHILD_INDEX);
        if (saveButtonParent instanceof LinearLayout) {
            ViewGroup saveButtonParentLinear = (LinearLayout) saveButtonParent;
            for (int i = 0; i < saveButtonParentLinear.getChildCount(); i++) {
                View targetView = saveButtonParentLinear.getChildAt(i);
                if (targetView instanceof ImageView) {
                    mSaveButtonView = targetView;
                    return;
                }
            }
        }
        // Any layout mismatch ends here, which turns setSaveEnabled into a no-op.
        mSaveButtonView = null;
    }

    /**
     * Returns the index to pre-check in the choice dialog. A null current item selects 0; color
     * mode tests only against the first label, so any other text maps to 1; resolution searches
     * items for an exact match and falls back to 0.
     */
    private int getSelectPosition(String[] items, String currentItem, int type) {
        int listItemNum = items.length;
        if (currentItem == null) {
            return 0;
        }
        switch (type) {
            case FILE_TYPE_INDEX:
                if (currentItem.equals(mFileTypeArrs[0])) {
                    return 0;
                } else {
                    return 1;
                }
            case COLOR_MODE_INDEX:
                if (currentItem.equals(mColorModeArrs[0])) {
                    return 0;
                } else {
                    return 1;
                }
            case RESOLUTION_INDEX:
                // Example: with items {"150", "300", "600"} and current "300", index 1 is checked.
                for (int index = 0; index < listItemNum; index++) {
                    if (currentItem.equals(items[index])) {
                        return index;
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    private void initAdapter() {
        // The adapter keeps this list reference, so mScanUriList must already hold its final
        // (possibly restored) list when this runs.
        mAdapter = new ScanPdfRecyclerAdapter(mScanUriList, this::selectScanItem);
    }

    /**
     * Builds the saved-file dialog once, shows it, and looks up its buttons only after the first
     * show, because AlertDialog creates its buttons when it is shown.
     */
    private void initAndShowFileDialog() {
        if (mFileSavedDialog == null) {
            mFileSavedDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.fileSaved_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.dialog_open_title, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            doWhenDialogDismiss();
                            resetViewAndData();
                            restoreViews();
                            mFileSavedDialogIsShowing = false;
                        }
                    })
                    .create();
        }

        // An install already started, so the dialog reopens with Open disabled and Cancel hidden.
        if (mIsInstalling) {
            doWhenInstalling();
        }
        mFileSavedDialog.show();
        mFileSavedDialogIsShowing = true;
        // Buttons are looked up only once; later shows reuse the listeners set the first time.
        if (mNegativeButton == null && mPositiveButton == null) {
            initDialogButton();
        }
    }

    /**
     * Replaces the default button handlers, so tapping the positive button starts the install and
     * keeps the dialog open rather than dismissing it. The negative button dismisses it, which
     * runs the reset in the dismiss listener.
     */
    private void initDialogButton() {
        mNegativeButton = mFileSavedDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        mPositiveButton = mFileSavedDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (mNegativeButton == null || mPositiveButton == null) {
            return;
        }

        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installDocumentManager();
                doWhenInstalling();
            }
        });

        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileSavedDialog.dismiss();
            }
        });
    }

    /**
     * The order matters: chooseFileTypeDialog treats row 0 as JPEG and any other row as PDF.
     */
    private void initFileTypeList() {
        ImageBean photo = new ImageBean(mFileTypeArrs[0],
                com.hihonor.uikit.hniconpublicphotos.R.drawable.icsvg_public_photo);
        ImageBean pdf = new ImageBean(mFileTypeArrs[1],
                com.hihonor.uikit.hniconpublicfile.R.drawable.icsvg_public_file);
        mFileTypeList.add(photo);
        mFileTypeList.add(pdf);
    }

    /**
     * Looks up every view, wires the initial button listeners, and builds the adapter and
     * file-type list. The toolbar end icon is then chosen from the intent: a confirm icon for
     * paper recovery, otherwise the save icon.
     */
    private void initLayoutViews() {
        // PreviewImage
        mPreviewImageView = findViewById(R.id.preview_image_view);
        // LoadingProgressBar
        mProgressBar = findViewById(R.id.scan_progress_bar);
        // ScanError
        mScanError = findViewById(R.id.scan_error);
        // ScanText info
        mScanTextView = findViewById(R.id.scan_text);
        // Controller Panel
        mProcessingLayout = findViewById(R.id.processing_layout);
        mAttributeLayout = findViewById(R.id.attribute_layout);
        mColorModeLayout = findViewById(R.id.color_mode_layout);
        mResolutionLayout = findViewById(R.id.resolution_layout);
        mColorModeSummary = mColorModeLayout.findViewById(R.id.attribute_summary);
        mResolutionSummary = mResolutionLayout.findViewById(R.id.attribute_summary);
        mColorModeTitle = mColorModeLayout.findViewById(R.id.attribute_title);
        mResolutionTitle = mResolutionLayout.findViewById(R.id.attribute_title);
        mColorModeTitle.setText(R.string.color_mode_attribute);
        mResolutionTitle.setText(R.string.resolution_attribute);
        // Number of any type of scanning files
        mPageNumber = findViewById(R.id.page_number);
        // Shows 1 of 1 until a page exists.
        mPageNumber.setText(getString(R.string.total_scanned_pages, PAGE_BASE_NUM, PAGE_BASE_NUM));
        mHandleScanLayout = findViewById(R.id.handle_scan_button);
        mStartScanLayout = findViewById(R.id.layout_scan_start);
        mStartScanButton = findViewById(R.id.start_scan_button);
        mReScanButton = findViewById(R.id.rescan_button);
        mContinueScanButton = findViewById(R.id.scan_continue_button);
        // These first bindings start a rescan directly; setScanEnabled later rebinds Rescan to go
        // through the confirmation dialog.
        mStartScanButton.setOnClickListener(this::startScanFromButton);
        mReScanButton.setOnClickListener(this::rescanFromButton);
        mContinueScanButton.setOnClickListener(this::continueScanFromButton);
        mFileTypeArrs = getResources().getStringArray(R.array.files_type_labels);
        mColorModeArrs = getResources().getStringArray(R.array.color_mode_labels);
        mRecycleView = findViewById(R.id.rv_scan_pdf);
        // Horizontal strip of page thumbnails; taps reach selectScanItem through the adapter.
        mRecycleView.setLayoutManager(new ScanLinearLayoutManager(this, HwRecyclerView.HORIZONTAL, false));
        initAdapter();
        initFileTypeList();
        mRecycleView.setAdapter(mAdapter);
        mProgressDialog = new ProgressBarDialog();
        mDisableAlpha = getResources().getFloat(com.hihonor.uikit.hnbubble.R.dimen.magic_disabled_alpha);
        // Scan controls start disabled; applyDefaultScanSettingsInternal and setScanEnabled enable
        // them once capabilities and a ready printer status are known.
        if (mScanUriList.isEmpty()) {
            setAttributeEnable(false);
            mStartScanButton.setEnabled(false);
        }
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Paper recovery mode swaps the save icon for a confirm icon that returns the pages to the
        // caller instead of writing them to MediaStore.
        boolean needForPaperRecovery = intent.getBooleanExtra("need_for_paper_recovery", false);
        if (needForPaperRecovery) {
            mPaperRecoveryMaxNeedPicNum = intent.getIntExtra("max_scan_num", Integer.MAX_VALUE);
            initScanForPaperRecoveryButton();
        } else {
            initSaveButton();
        }
    }

    /**
     * Adds the save icon to the toolbar and locates its view so setSaveEnabled can dim it; it
     * starts disabled because there are no pages yet.
     */
    private void initSaveButton() {
        Drawable drawable = ContextCompat.getDrawable(this.getApplicationContext(),
                com.hihonor.uikit.hniconpublicfile.R.drawable.icsvg_public_save_bold);
        View.OnClickListener clickListener = this::showSaveFormatDialog;
        mHwToolbar.setEndIcon(true, drawable, clickListener);
        getSaveButtonView();
        setSaveEnabled(false);
    }

    /**
     * Same as initSaveButton, but the toolbar icon runs generatePicUrisAndReturn.
     */
    private void initScanForPaperRecoveryButton() {
        Drawable drawable = ContextCompat.getDrawable(this.getApplicationContext(),
                com.hihonor.uikit.hniconpublictoolbar.R.drawable.icsvg_public_toolbar_comfirm);
        View.OnClickListener clickListener = this::generatePicUrisFromButton;
        mHwToolbar.setEndIcon(true, drawable, clickListener);
        getSaveButtonView();
        setSaveEnabled(false);
    }

    private void installDocumentManager() {
        mIsInstalling = true;
        mSingleThreadExecutor.submit(new DocumentManagerInstallTask(this));
    }

    /**
     * Only printer status 1 allows scanning; a null status and every other code give false.
     */
    private Boolean isPrinterStatus(HnPrinterStatus printerStatus) {
        if (printerStatus == null) {
            return false;
        }
        switch (printerStatus.getStatus()) {
            case 1:
                return true;
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                return false;
        }
    }

    private void cancelScanRequest(View view) {
        requestCancelJob();
    }

    private void cancelScanButtonClick(View view) {
        requestCancelJob();
    }

    /**
     * Runs on the save executor. It times the save, picks PDF or JPEG output, and reports the
     * record once the save method returns.
     */
    private void runSaveJob(boolean convertToPdf) {
        SaveFileTaskRecord saveFileTaskRecord = new SaveFileTaskRecord();
        saveFileTaskRecord.setStartTime(System.currentTimeMillis());
        if (convertToPdf) {
            saveFileTaskRecord.setFileType("pdf");
            convertImageToPdf(saveFileTaskRecord);
        } else {
            saveFileTaskRecord.setFileType("jpg");
            saveImages(saveFileTaskRecord);
        }
        saveFileTaskRecord.setEndTime(System.currentTimeMillis());
        HonorPrintReportData.reportSaveFileResult(saveFileTaskRecord);
    }

    /**
     * Puts the cache Uris under the result key, sets RESULT_OK and finishes; it is called from the
     * UI thread after copyImagesToCache.
     */
    private void returnScanUriList(ArrayList<Uri> uriList) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(SCAN_URI_STATE_KEY, uriList);
        setResult(RESULT_OK, intent);
        finish();
        hideProgressDialog();
    }

    /**
     * Copies each page file to a new randomly named JPEG in the cache directory. Every cache file
     * is added to the application's deletion list, and the resulting file Uris go to
     * returnScanUriList on the UI thread.
     */
    private void copyImagesToCache() {
        List<String> picPaths = mScanUriList.stream()
                .map(ScanBean::getUri)
                .collect(Collectors.toList());

        ArrayList<Uri> uris = new ArrayList<>(picPaths.size());
        for (int i = 0; i < picPaths.size(); i++) {
            // A random UUID name means repeated returns never overwrite earlier copies.
            File cacheFile = new File(getCacheDir(), UUID.randomUUID() + ".jpg");
            try (InputStream inStream = new FileInputStream(picPaths.get(i))) {
                try (OutputStream outStream = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len = inStream.read(buffer);
                    while (len != -1) {
                        outStream.write(buffer, 0, len);
                        len = inStream.read(buffer);
                    }
                    outStream.flush();
                }
            } catch (IOException ex) {
                HnLog.e(TAG, ex.toString());
            }
            uris.add(Uri.fromFile(cacheFile));
            // Registered even if the copy failed, so whatever file was created is still queued for
            // deletion.
            HonorPrintApplication.CACHE_FILES_TO_DELETE.add(cacheFile);
        }
        runOnUiThread(() -> returnScanUriList(uris));
    }

    /**
     * Previews the tapped page, marks only that entry selected, and records its one-based number
     * for a later rescan.
     */
    private void selectScanItem(ScanBean scanItem, int position) {
        // Show the clicked page in the preview area
        if (mRecycleView.isClickable()) {
            // Example: position 2 of 5 entries gives mClickPage 3 and the counter reads 3 of 5.
            mClickPage = position + PAGE_BASE_NUM;
            mPageNumber.setText(getString(R.string.total_scanned_pages, mClickPage, mRecycleItemSize));
            Glide.with(mPreviewImageView)
                    .load(scanItem.getUri())
                    .into(mPreviewImageView);
            // Clears every flag first so exactly one entry stays selected.
            for (int index = 0; index < mRecycleItemSize; index++) {
                mScanUriList.get(index).setSelected(false);
            }
            mScanUriList.get(position).setSelected(true);
            mAdapter.notifyDataSetChanged();
            HnLog.i(TAG, "onItemClick mScannedSize=" + mScannedSize + ", mRecycleItemSize=" + mRecycleItemSize);
            mScanError.setVisibility(View.GONE);
            mScanTextView.setVisibility(View.GONE);
        }
    }

    private void startScanFromButton(View view) {
        startScanJob();
    }

    private void rescanFromButton(View view) {
        reStartScanJob(true);
    }

    private void continueScanFromButton(View view) {
        continueScanJob();
    }

    private void showSaveFormatDialog(View view) {
        chooseFileTypeDialog(R.string.save_file_option_title);
    }

    private void generatePicUrisFromButton(View view) {
        generatePicUrisAndReturn();
    }

    private void rescanDialogConfirmed(DialogInterface dialog, int which) {
        reStartScanJob(true);
    }

    private void showColorModeDialog(View view) {
        chooseAttributeDialog(R.string.color_mode_attribute, mColorModeArrs,
                mColorModeSummary.getText().toString(), COLOR_MODE_INDEX);
    }

    private void showResolutionDialog(View view) {
        chooseAttributeDialog(R.string.resolution_attribute, mCapabilities.getSupportedResolutions(),
                mResolutionSummary.getText().toString(), RESOLUTION_INDEX);
    }

    /**
     * Enables all three scan buttons. In paper recovery, Continue is enabled only while the list
     * is shorter than the page limit; for example, a limit of 3 with 3 entries leaves it disabled.
     */
    private void updateScanButtonsEnabledState() {
        mContinueScanButton.setEnabled(mPaperRecoveryMaxNeedPicNum > mScanUriList.size());
        mReScanButton.setEnabled(true);
        mStartScanButton.setEnabled(true);
    }

    /**
     * Entry of DispatchRunnable for the activity: refreshes the scan buttons on the UI thread.
     */
    static void runDeferredUiAction(HonorScannerActivity activity) {
        activity.updateScanButtonsEnabledState();
    }

    // Entries of the shared dispatchers in unnamed/ (listeners and runnables that carry an action code).
    public static void collectScanImagesToCache(HonorScannerActivity activity) {
        activity.copyImagesToCache();
    }

    public static void onScanItemClicked(HonorScannerActivity activity, ScanBean scanItem, int position) {
        activity.selectScanItem(scanItem, position);
    }

    public static void returnScanUris(HonorScannerActivity activity, ArrayList<Uri> uriList) {
        activity.returnScanUriList(uriList);
    }

    public static void saveScanJob(HonorScannerActivity activity, boolean convertToPdf) {
        activity.runSaveJob(convertToPdf);
    }

    public static void onRescanDialogConfirmed(HonorScannerActivity activity, DialogInterface dialog, int which) {
        activity.rescanDialogConfirmed(dialog, which);
    }

    public static void onFirstScanClicked(HonorScannerActivity activity, View view) {
        activity.startScanFromView(view);
    }

    public static void onResolutionLayoutClicked(HonorScannerActivity activity, View view) {
        activity.showResolutionDialogFromLayout(view);
    }

    public static void onCancelScanRequested(HonorScannerActivity activity, View view) {
        activity.cancelScanRequest(view);
    }

    public static void onResolutionSummaryClicked(HonorScannerActivity activity, View view) {
        activity.showResolutionDialog(view);
    }

    private void continueScanFromView(View view) {
        continueScanJob();
    }

    /**
     * Shows the rescan confirmation dialog.
     *
     * @param view View
     */
    private void showRescanConfirmDialog(View view) {
        reScanConfirmDialog();
    }

    private void startScanFromView(View view) {
        startScanJob();
    }

    private void showColorModeDialogFromLayout(View view) {
        chooseAttributeDialog(R.string.color_mode_attribute, mColorModeArrs,
                mColorModeSummary.getText().toString(), COLOR_MODE_INDEX);
    }

    private void showResolutionDialogFromLayout(View view) {
        chooseAttributeDialog(R.string.resolution_attribute, mCapabilities.getSupportedResolutions(),
                mResolutionSummary.getText().toString(), RESOLUTION_INDEX);
    }

    /**
     * Called on the UI thread the first time capabilities arrive without saved settings. It fills
     * mScanSettings from the capability defaults: JPEG output, the default color mode and
     * resolution, and the maximum scan area.
     */
    private void applyDefaultScanSettingsInternal() {
        if (mScanSettings == null) {
            mScanSettings = new HnScanSettings();
        }
        // Set default settings
        mScanSettings.setContentType(mCapabilities.getDefaultContentType());
        mScanSettings.setDocumentFormat(FILE_TYPE_JPEG);
        String colorMode = mCapabilities.getDefaultColorMode();
        mScanSettings.setColorMode(colorMode);
        // RGB24 shows the second color label; any other default shows the first label, which
        // chooseAttributeDialog maps back to Grayscale8.
        if (COLOR_VALUE.equals(colorMode)) {
            mColorModeSummary.setText(mColorModeArrs[COLOR_MODE_INDEX]);
        } else {
            mColorModeSummary.setText(mColorModeArrs[FILE_TYPE_INDEX]);
        }
        mColorModeLayout.setOnClickListener(this::showColorModeDialogFromLayout);
        String resolution = mCapabilities.getDefaultResolution();
        mScanSettings.setResolution(resolution);
        mResolutionSummary.setText(resolution);
        mResolutionLayout.setOnClickListener(this::showResolutionDialogFromLayout);
        mScanSettings.setScanHeight(mCapabilities.getMaxHeight());
        mScanSettings.setScanWidth(mCapabilities.getMaxWidth());
        // Start is enabled only if the last printer status already said this printer can scan.
        if (isCanScan) {
            mStartScanButton.setEnabled(true);
        }
        setAttributeEnable(true);
        HnLog.i(TAG, "getContentType:" + mScanSettings.getContentType()
                + ", getDocumentFormat:" + mScanSettings.getDocumentFormat()
                + ", getColorMode:" + mScanSettings.getColorMode() + ", getResolution:"
                + mScanSettings.getResolution());
        // Re-running the current state lets setScanEnabled enable the buttons now that
        // capabilities exist.
        updatePrinterStatus(mPrinterStatus);
    }

    /**
     * The single dispatcher for state changes; it always runs on the UI thread through
     * updateScanJobState. It stores the state first, because handlers such as
     * dealWithScanStateProcessing read mScanJobState.
     */
    private void handleScanJobStateInternal(int state) {
        HnLog.i(TAG, "updateScanJobState, state = " + state + ", mScannedSize="
                + mScannedSize + ", list.size=" + mScanUriList.size());
        mScanJobState = state;
        switch (state) {
            case SCAN_STATE_CREATED:
            case SCAN_STATE_SCANNING:
            case SCAN_STATE_RESTART:
                dealWithScanStateProcessing();
                break;
            case SCAN_STATE_COMPLETED:
                dealWithScanStateCompleted();
                break;
            case SCAN_STATE_CANCELLING:
                dealWithScanStateCancelling();
                break;
            case SCAN_STATE_CANCELED:
                dealWithScanStateCancelled();
                break;
            case SCAN_STATE_ERROR:
                HonorPrintReportData.reportScanJobResult();
                dealWithScanStateError();
                break;
            case SCAN_STATE_FINISHED:
                // Posted, so NO_JOB is handled in a later pass rather than recursively.
                updateScanJobState(SCAN_STATE_NO_JOB);
                break;
            case SCAN_STATE_SAVING:
                dealWithScanStateSaving();
                break;
            case SCAN_STATE_SAVED:
                dealWithScanStateSaved();
                // SAVED lasts only for its own handler; NO_JOB is posted right after, and
                // onRestart then resets the screen from that state.
                updateScanJobState(SCAN_STATE_NO_JOB);
                break;
            case SCAN_STATE_NO_JOB:
            case SCAN_STATE_NO_SCAN:
            case SCAN_STATE_RESTORE:
                dealWithScanStateNoJob();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the saved result only while the activity is in the foreground. A PDF opens its folder
     * in the file manager; a JPEG opens the last saved image through ACTION_VIEW.
     */
    final void openFile() {
        // isAppOnForeground is set in onResume and cleared in onPause.
        if (!isAppOnForeground) {
            return;
        }
        String jobFilePath = getJobFilePath(mSavedJobFileUri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Suffixes come from getJobFilePath, which returns "" when nothing was saved; that case
        // matches neither branch and is only logged.
        if (jobFilePath.toLowerCase(Locale.ROOT).endsWith("pdf")) {
            intent.setPackage(FILE_MANAGER_PKG_NAME);
            Uri uri = Uri.parse(Environment.getExternalStorageDirectory() + "/" + PDF_SAVED_PATH);
            intent.setDataAndType(uri, TYPE_VIEW_DIRECTORY);
            HnLog.i(TAG, "pkgName:" + FILE_MANAGER_PKG_NAME + ", uri:" + uri);
            int targetSdk = Util.getAppTargetSdkVersion(FILE_MANAGER_PKG_NAME, this);
            // The task flags depend on the file manager's target SDK: at 29 or above the folder
            // opens in an extra task, otherwise in a cleared new task.
            int flag = targetSdk >= BUILD_VERSION_CODES_Q
                    ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            intent.setFlags(flag);
            IntentExEx.addHwFlags(intent, 16);
            startActivity(intent);
        } else if (jobFilePath.toLowerCase(Locale.ROOT).endsWith("jpg") || jobFilePath.toLowerCase(Locale.ROOT).
                endsWith("jpeg")) {
            // mSavedJobFileUri holds the last image inserted by saveImages, so the viewer opens
            // the final page.
            intent.setDataAndType(mSavedJobFileUri, FILE_TYPE_JPEG);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Without the gallery package the view is not started; the screen is reset and a toast
            // shown instead.
            if (Util.checkApkExist(this, DEFAULT_GALLERY_PACKAGE_NAME_NEW)) {
                startActivity(intent);
            } else {
                resetViewAndData();
                restoreViews();
                Toast.makeText(this, R.string.missing_file_manager, Toast.LENGTH_SHORT).show();
            }
        } else {
            HnLog.e(TAG, "The file type is wrong.");
        }
    }

    /**
     * Built once and reused; a second tap while it is showing does not open another copy.
     */
    private void reScanConfirmDialog() {
        if (mRescanDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.rescan_confirm);
            builder.setPositiveButton(R.string.rescan_confirm_dialog_continue, this::rescanDialogConfirmed);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // do nothing
                }
            });
            mRescanDialog = builder.create();
        }
        if (!mRescanDialog.isShowing()) {
            mRescanDialog.show();
        }
    }

    /**
     * The existing job id is reused. A screen recreated from saved state has no job (its job ended
     * with the old screen), so a new one is created with its report record. The state is set to
     * RESTART directly, and updatePrinterStatus then runs the processing handler, which turns the
     * target slot into a placeholder.
     */
    private void reStartScanJob(boolean isRescanLaunch) {
        HnLog.i(TAG, "mPrinterStatus=" + mPrinterStatus);
        if (mCapabilities == null) {
            return;
        }
        mIsRescanLaunch = isRescanLaunch;
        startTime = System.currentTimeMillis();
        mSavedJobFileUri = null;
        if (mScanJobInfo == null) {
            mScanJobInfo = new HnScanJobInfo();
            mScanJobInfo.setId(new HnScanJobId());
            mScanJobInfo.setPrinterId(mPrinterInfo.getId());
            mScanJobInfo.setPrinterName(mPrinterInfo.getName());
            mScanJobInfo.setCreationTime(System.currentTimeMillis());
            mScanJobInfo.setScanSettings(mScanSettings);
            getHnPrintManager().createScanJob(mScanJobInfo, this);
            HonorPrintReportData.setScanJobRecord(new ScanJobRecord());
            HonorPrintReportData.getScanJobRecord().setStartTime(System.currentTimeMillis());
            HonorPrintReportData.getScanJobRecord().setPrinterName(mPrinterInfo.getName());
            HonorPrintReportData.getScanJobRecord().setPrinterType(mPrinterInfo.getPrinterType());
        }
        // scan job state: 10 -> continue scan
        mScanJobState = SCAN_STATE_RESTART;
        mIsScanJobRetry = false;
        updatePrinterStatus(mPrinterStatus);
        getHnPrintManager().startScan(mScanJobInfo.getId());
    }

    /**
     * Removes one entry and shows the real-page count as both current and total. Callers must
     * lower mScannedSize first when the removed slot held a real page.
     */
    private void removeEmptyPage(int emptyPageIndex) {
        mScanUriList.remove(emptyPageIndex);
        mRecycleItemSize--;
        mPageNumber.setText(getString(R.string.total_scanned_pages, mScannedSize, mScannedSize));
    }

    /**
     * Acts only while a scan is active. It shows CANCELLING before asking the manager to cancel,
     * so a COMPLETED callback that arrives in between is treated as cancelled.
     */
    private void requestCancelJob() {
        HnLog.i(TAG, "requestCancelJob");
        if (mScanJobState == SCAN_STATE_CREATED || mScanJobState == SCAN_STATE_SCANNING
                || mScanJobState == SCAN_STATE_RESTART) {
            updateScanJobState(SCAN_STATE_CANCELLING);
            getHnPrintManager().cancelScan(mScanJobInfo.getId());
        }
    }

    private void requestSaveJobFile() {
        HnLog.i(TAG, "requestSaveJobFile");
        updateScanJobState(SCAN_STATE_SAVING);
    }

    /**
     * Returns the screen to its first-scan layout and empties every page and flag. The document
     * format goes back to JPEG, while color mode and resolution stay as set.
     */
    private void resetViewAndData() {
        mProcessingLayout.setVisibility(View.GONE);
        mPageNumber.setText(getString(R.string.total_scanned_pages, PAGE_BASE_NUM, PAGE_BASE_NUM));
        mAttributeLayout.setVisibility(View.VISIBLE);
        setAttributeEnable(true);
        mStartScanLayout.setVisibility(View.VISIBLE);
        mStartScanButton.setVisibility(View.VISIBLE);
        // Start stays disabled here until the posted NO_JOB state runs setScanEnabled with a ready
        // printer.
        mStartScanButton.setEnabled(false);
        setEmphasizeButton(mStartScanButton);
        mRecycleView.setVisibility(View.GONE);
        mHandleScanLayout.setVisibility(View.GONE);
        mPreviewImageView.setImageResource(com.hihonor.uikit.hnbubble.R.color.magic_card_bg);
        mScanUriList.clear();
        mScannedSize = 0;
        mRecycleItemSize = 0;
        mIsScanJobRetry = false;
        // reset mClickPage
        mClickPage = -1;
        mIsRescanLaunch = false;
        // reset mIsDeleteEmptyPage
        mIsDeleteEmptyPage = false;
        mScanSettings.setDocumentFormat(FILE_TYPE_JPEG);
        updateScanJobState(SCAN_STATE_NO_JOB);
    }

    /**
     * Used when no pages exist. It forces NO_JOB when the printer is ready, refreshes the
     * attribute summaries from saved settings, and resets the Start button's look and text.
     */
    private void restoreInitView() {
        if (mPrinterStatus == 1) {
            mScanJobState = SCAN_STATE_NO_JOB;
        }
        HnLog.i(TAG, "mScanJobState = " + mScanJobState);
        if (mScanSettings != null) {
            setAttributeSummary();
        }
        setEmphasizeButton(mStartScanButton);
        mStartScanButton.setText(R.string.start_scan_button);
    }

    /**
     * Rebuilds the page layout after resume or recreation. A rescan of the only page resets
     * everything; otherwise it shows the selected page, or treats an in-flight restart as
     * cancelled.
     */
    private void restoreScannedView() {
        if (mIsRescanLaunch
                && mRecycleItemSize == mScannedSize && mScannedSize == 1) {
            // If in rescan state, clicking rescan button and rescan failed, mScannedSize
            // = 1, deal with cancel
            HnLog.i(TAG, "rescan and resetData");
            if (mScanSettings != null) {
                resetViewAndData();
                setAttributeSummary();
            }
            return;
        }
        // If the recycleItem has picture,restoreViews scanned layout
        mAttributeLayout.setVisibility(View.GONE);
        mStartScanButton.setVisibility(View.GONE);
        mStartScanLayout.setVisibility(View.GONE);
        mHandleScanLayout.setVisibility(View.VISIBLE);
        setEmphasizeButton(mContinueScanButton);
        mContinueScanButton.setText(R.string.continue_scan);
        mRecycleView.setVisibility(View.VISIBLE);
        // With a ready printer and a restart still marked as running, the scan is treated as
        // cancelled and its placeholder is cleaned up, leaving RESTORE.
        if (mPrinterStatus != 1
                || mScanJobState != SCAN_STATE_RESTART) {
            for (int index = 0; index < mRecycleItemSize; index++) {
                ScanBean scanBean = mScanUriList.get(index);
                if (scanBean.isSelected()) {
                    Glide.with(mPreviewImageView)
                            .load(scanBean.getUri())
                            .into(mPreviewImageView);
                    mPageNumber.setText(getString(R.string.total_scanned_pages,
                            index + 1, mRecycleItemSize));
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
            setSaveEnabled(true);
            setScanEnabled();
        } else {
            // Called directly rather than through a state change, so the cleanup runs now and
            // mScanJobState is set to RESTORE afterwards.
            dealWithScanStateCancelled();
            mScanJobState = SCAN_STATE_RESTORE;
        }
        HnLog.i(TAG, "mScanJobState = " + mScanJobState);
    }

    /**
     * Resets the progress views, then picks the page layout or the empty layout from mScannedSize.
     */
    private void restoreViews() {
        HnLog.i(TAG, "restoreViews");
        mProcessingLayout.setVisibility(View.GONE);
        // reset mProgressBar and scanTextView
        mProgressBar.setVisibility(View.GONE);
        mScanTextView.setVisibility(View.GONE);
        if (mScanUriList != null && mScannedSize > 0) {
            restoreScannedView();
        } else {
            restoreInitView();
        }
    }

    /**
     * Writes the pdf document to MediaStore.
     *
     * @param pdfDocument PrintedPdfDocument
     */
    private void saveFilePath(PrintedPdfDocument pdfDocument, SaveFileTaskRecord saveFileTaskRecord) {
        // The file name uses the current time from PrintPreviewUtils. The file size is read back
        // through a read-only descriptor after writing, and the state becomes SAVED whether or not
        // the insert succeeded.
        String saveName = "HonorPrint" + "_" + PrintPreviewUtils.getCurrentTime() + ".pdf";
        HnLog.i(TAG, "pdf file name:" + saveName);
        Uri fileUri = null;
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, saveName);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, PDF_SAVED_PATH);
        Uri external = MediaStore.Files.getContentUri("external");
        ContentResolver contentResolver = this.getApplicationContext().getContentResolver();
        // A null Uri from insert skips the write, and mSavedJobFileUri stays null so openFile
        // finds no suffix.
        fileUri = contentResolver.insert(external, cv);
        mSavedJobFileUri = fileUri;
        if (fileUri != null) {
            try (OutputStream out = contentResolver.openOutputStream(fileUri)) {
                if (out != null) {
                    pdfDocument.writeTo(out);
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                HnLog.e(TAG, e.toString());
                saveFileTaskRecord.setResult(1);
            }
            try (ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(mSavedJobFileUri, "r")) {
                if (pfd != null) {
                    try (FileInputStream input = new FileInputStream(pfd.getFileDescriptor())) {
                        saveFileTaskRecord.setFileSize(input.getChannel().size());
                    }
                }
            } catch (IOException e) {
                saveFileTaskRecord.setFileSize(0L);
            }
            HnLog.i(TAG, "savePdfPath, mSavedJobFileUri: " + mSavedJobFileUri);
            saveFileTaskRecord.setResult(0);
        }
        // Called on the save thread; updateScanJobState moves the SAVED handling onto the UI
        // thread.
        updateScanJobState(SCAN_STATE_SAVED);
    }

    /**
     * Scanned images are saved to MediaStore.
     */
    private void saveImages(SaveFileTaskRecord saveFileTaskRecord) {
        // Writes each real page as its own JPEG under Pictures. The byte count of every copy is
        // summed into the record, an insert failure skips that page, and an IO failure stops the
        // loop with result 1.
        ContentValues cv = new ContentValues();
        String currentTime = PrintPreviewUtils.getCurrentTime();
        saveFileTaskRecord.setResult(0);
        saveFileTaskRecord.setFileNum(mScannedSize);
        long fileSize = 0L;
        for (int i = 0; i < mScannedSize; i++) {
            // Every page of one save shares a timestamp and gets a one-based suffix, such as
            // _1.jpg and _2.jpg.
            String saveName = "HonorPrint" + "_" + currentTime + "_" + (i + 1) + ".jpg";
            String uri = mScanUriList.get(i).getUri();
            HnLog.i(TAG, "The " + i + " image, tempFileName=" + saveName + ", uri=" + uri);
            String saveDirs = Environment.DIRECTORY_PICTURES + "/HonorPrint";
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, saveName);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, saveDirs);
            ContentResolver resolver = this.getApplicationContext().getContentResolver();
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The same ContentValues object is reused; both columns are overwritten on each pass,
            // so no value from the previous page leaks through.
            mSavedJobFileUri = resolver.insert(imageUri, cv);
            if (mSavedJobFileUri == null) {
                continue;
            }
            try (InputStream in = new FileInputStream(uri)) {
                try (OutputStream outputStream = resolver.openOutputStream(mSavedJobFileUri)) {
                    if (outputStream != null) {
                        byte[] buff = new byte[BUFFER_SIZE];
                        int len;
                        while ((len = in.read(buff)) != -1) {
                            outputStream.write(buff, 0, len);
                            fileSize += len;
                        }
                        outputStream.flush();
                    }
                    File file = new File(saveName);
                    file.delete();
                } catch (IOException e) {
                    HnLog.e(TAG, e.toString());
                    saveFileTaskRecord.setResult(1);
                    break;
                }
            } catch (IOException e) {
                HnLog.e(TAG, e.toString());
                saveFileTaskRecord.setResult(1);
                break;
            }
            HnLog.i(TAG, "saveImagePath, mSavedJobFileUri: " + mSavedJobFileUri);
        }
        saveFileTaskRecord.setFileSize(fileSize);
        updateScanJobState(SCAN_STATE_SAVED);
    }

    /**
     * Dims the attribute panel and blocks its taps as one unit; the two layouts' click listeners
     * are set elsewhere.
     */
    private void setAttributeEnable(boolean toEnable) {
        mColorModeLayout.setClickable(toEnable);
        mResolutionLayout.setClickable(toEnable);
        if (toEnable) {
            mAttributeLayout.setAlpha(MAX_ALPHA_VALUE);
        } else {
            mAttributeLayout.setAlpha(mDisableAlpha);
        }
    }

    /**
     * Rebinds the summaries and click listeners from restored settings; it requires a non-null
     * color mode in mScanSettings.
     */
    private void setAttributeSummary() {
        if (mScanSettings.getColorMode().equals(COLOR_VALUE)) {
            mColorModeSummary.setText(mColorModeArrs[COLOR_MODE_INDEX]);
        } else {
            mColorModeSummary.setText(mColorModeArrs[FILE_TYPE_INDEX]);
        }
        mColorModeLayout.setOnClickListener(this::showColorModeDialog);
        mResolutionSummary.setText(mScanSettings.getResolution());
        mResolutionLayout.setOnClickListener(this::showResolutionDialog);
        setAttributeEnable(true);
    }

    private void setDefaultButton(HwButton hwButton) {
        hwButton.setTextColor(this.getColor(com.hihonor.uikit.hnbubble.R.color.hwbutton_selector_text_normal_magic));
        hwButton.setBackground(ContextCompat.getDrawable(this,
                com.hihonor.uikit.hnbubble.R.drawable.hwbutton_default_magic));
    }

    private void setEmphasizeButton(HwButton hwButton) {
        hwButton.setTextColor(
                this.getColor(com.hihonor.uikit.hnbubble.R.color.hwbutton_selector_text_emphasize_magic));
        hwButton.setBackground(ContextCompat.getDrawable(this,
                com.hihonor.uikit.hnbubble.R.drawable.hwbutton_emphasize_magic));
    }

    /**
     * Enables saving only when asked and at least one real page exists; with 0 pages the button
     * stays dimmed even if isEnabled is true.
     */
    private void setSaveEnabled(boolean isEnabled) {
        if (mSaveButtonView == null) {
            return;
        }

        if (isEnabled && (mScannedSize > 0)) {
            mSaveButtonView.setAlpha(MAX_ALPHA_VALUE);
            mSaveButtonView.setEnabled(true);
        } else {
            mSaveButtonView.setAlpha(mDisableAlpha);
            mSaveButtonView.setEnabled(false);
        }
    }

    /**
     * Enables scanning only with capabilities, a printer able to scan and status 1, and never
     * during an active or cancelling scan. It also puts back the normal button listeners that the
     * processing handler replaced with cancel actions.
     */
    private void setScanEnabled() {
        if (mCapabilities == null || !isCanScan || mPrinterStatus != 1) {
            return;
        }
        if (mScanJobState == SCAN_STATE_CREATED || mScanJobState == SCAN_STATE_SCANNING
                || mScanJobState == SCAN_STATE_RESTART || mScanJobState == SCAN_STATE_CANCELLING) {
            return;
        }
        runOnUiThread(this::updateScanButtonsEnabledState);
        mContinueScanButton.setOnClickListener(this::continueScanFromView);
        // From here on, Rescan asks for confirmation before calling reStartScanJob(true).
        mReScanButton.setOnClickListener(this::showRescanConfirmDialog);
        mStartScanButton.setOnClickListener(this::startScanFromView);
    }

    /**
     * Selects the last real page at index mScannedSize - 1 and previews it; it needs at least one
     * page.
     */
    private void setSelectedPage() {
        ScanBean scanBean = mScanUriList.get(mScannedSize - 1);
        scanBean.setSelected(true);
        mScanUriList.set(mScannedSize - 1, scanBean);
        mAdapter.notifyDataSetChanged();
        Glide.with(mPreviewImageView)
                .load(mScanUriList.get(mScannedSize - 1).getUri())
                .into(mPreviewImageView);
    }

    /**
     * Starts a first or retried scan. It runs only with a ready printer and capabilities, and only
     * from NO_JOB or NO_SCAN.
     */
    private void startScanJob() {
        if (mPrinterStatus != 1 || mCapabilities == null) {
            return;
        }
        // Any other state means a job is active or mid-save; a second tap is ignored.
        if (mScanJobState != SCAN_STATE_NO_SCAN && mScanJobState != SCAN_STATE_NO_JOB) {
            return;
        }
        HnLog.i(TAG, "startScanJob");
        startTime = System.currentTimeMillis();
        mSavedJobFileUri = null;
        // From NO_JOB the old job is ended and a fresh job built from the current settings. From
        // NO_SCAN, after an error, the existing job is retried.
        if (mScanJobState == SCAN_STATE_NO_JOB) {
            if (mScanJobInfo != null) {
                getHnPrintManager().endScanJob(mScanJobInfo.getId());
            }
            mScanJobInfo = new HnScanJobInfo();
            mScanJobInfo.setId(new HnScanJobId());
            mScanJobInfo.setPrinterId(mPrinterInfo.getId());
            mScanJobInfo.setPrinterName(mPrinterInfo.getName());
            mScanJobInfo.setCreationTime(System.currentTimeMillis());
            mScanJobInfo.setScanSettings(mScanSettings);
            getHnPrintManager().createScanJob(mScanJobInfo, this);
        }
        HonorPrintReportData.reportFunctionUsage();
        HonorPrintReportData.setScanJobRecord(new ScanJobRecord());
        HonorPrintReportData.getScanJobRecord().setStartTime(System.currentTimeMillis());
        HonorPrintReportData.getScanJobRecord().setPrinterName(mPrinterInfo.getName());
        HonorPrintReportData.getScanJobRecord().setPrinterType(mPrinterInfo.getPrinterType());
        // Set directly, not posted; updatePrinterStatus then dispatches it so the processing
        // layout appears before startScan.
        mScanJobState = SCAN_STATE_CREATED;
        mIsScanJobRetry = false;
        updatePrinterStatus(mPrinterStatus);
        getHnPrintManager().startScan(mScanJobInfo.getId());
    }

    /**
     * Ignores statuses for any printer other than this activity's, including null ids. It records
     * whether scanning is possible, then enables or disables the buttons.
     */
    private void updateButtonStatus(HnPrinterStatus status) {
        PrinterId statusId = status == null ? null : status.getId();
        PrinterId currentId = mPrinterInfo == null ? null : mPrinterInfo.getId();
        if (currentId == null || (!currentId.equals(statusId))) {
            return;
        }
        isCanScan = isPrinterStatus(status);
        if (isCanScan) {
            setScanEnabled();
        } else {
            dealWithPrinterBusy();
        }
    }

    /**
     * Stores the latest capabilities from onResume. Defaults are applied only while no settings
     * exist, so restored or user-chosen settings are kept.
     */
    private void updateCapabilities(HnScannerCapabilitiesInfo capabilities) {
        HnLog.i(TAG, "updateCapabilities");
        mCapabilities = capabilities;
        if (mCapabilities != null && mScanSettings == null) {
            runOnUiThread(this::applyDefaultScanSettingsInternal);
        }
    }

    /**
     * Each status update re-runs the handler for the current state. That is why handlers such as
     * cancel cleanup and saving guard against running twice.
     */
    private void updatePrinterStatus(int status) {
        HnLog.i(TAG, "updatePrinterStatus, status = " + status);
        mPrinterStatus = status;
        updateScanJobState(mScanJobState);
    }

    /**
     * Places a finished page. An empty list gets its first entry; a full list with no placeholder
     * has its last page replaced; otherwise the page fills the placeholder at mScannedSize. For
     * example, with 2 pages and 3 entries, index 2 is set.
     */
    private void updateRecycleItem(ScanBean bean) {
        if (mScanUriList.size() == 0) {
            mScanUriList.add(bean);
            mRecycleItemSize++;
        } else if (mScannedSize == mScanUriList.size()) {
            mScanUriList.set(mScannedSize - 1, bean);
        } else {
            mScanUriList.set(mScannedSize, bean);
        }
    }

    /**
     * Activity.runOnUiThread runs the handler at once on the UI thread and posts it from any other
     * thread.
     */
    private void updateScanJobState(int state) {
        runOnUiThread(() -> handleScanJobStateInternal(state));
    }

    /**
     * Posted to the main handler after the state update. It shows the new page, fills the counter
     * and reveals the strip.
     */
    private void updateViews(String fileUri) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mStartScanButton.setText(R.string.start_scan_button);
                mStartScanButton.setEnabled(false);
                mContinueScanButton.setText(R.string.continue_scan);
                mContinueScanButton.setEnabled(false);
                Glide.with(mPreviewImageView)
                        .load(fileUri)
                        .into(mPreviewImageView);
                // A rescan of a tapped page keeps that page's number, such as 2 of 4; the flag is
                // cleared here once the page is shown.
                if (mClickPage != -1 && mIsRescanLaunch) {
                    mPageNumber.setText(getString(R.string.total_scanned_pages, mClickPage, mRecycleItemSize));
                    mIsRescanLaunch = false;
                } else {
                    mPageNumber.setText(getString(R.string.total_scanned_pages,
                            mRecycleItemSize, mRecycleItemSize));
                }
                mRecycleView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Renders the scanned images into an A4 pdf document and saves it.
     *
     * @param saveFileTaskRecord record of the save task
     */
    public void convertImageToPdf(SaveFileTaskRecord saveFileTaskRecord) {
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE);
        builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        builder.setResolution(new PrintAttributes.Resolution(RESOLUTION_ID, LABEL_300, HORIZONTAL_DPI, VERTICAL_DPI));
        builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
        PrintAttributes attributes = builder.build();
        // With no pages the method returns before creating a document, so saveFilePath and the
        // SAVED state are not reached.
        if (mScannedSize == 0) {
            HnLog.i(TAG, "imageToPdf: there is no image");
            return;
        }
        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(this, attributes);
        saveFileTaskRecord.setFileNum(mScannedSize);
        for (int i = 0; i < mScannedSize; i++) {
            PdfDocument.Page page = pdfDocument.startPage(i + 1);
            Canvas canvas = page.getCanvas();
            if (canvas != null) {
                Rect contentRect = page.getInfo().getContentRect();
                Bitmap bitmap;
                try {
                    // Glide's get() blocks until decoding ends, so this runs on the save thread.
                    // For a content rect 595 wide, Glide is asked for a bitmap 1785 pixels wide.
                    bitmap = Glide.with(this).asBitmap().fitCenter()
                            .load(mScanUriList.get(i).getUri())
                            .submit((int) (contentRect.width() * PIC_SAMPLING_RATE),
                                    (int) (contentRect.height() * PIC_SAMPLING_RATE))
                            .get();
                } catch (ExecutionException | InterruptedException ex) {
                    HnLog.e(TAG, "savePdf: " + ex.getMessage());
                    bitmap = null;
                }
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap,
                            PrintPreviewUtils.getMatrix(1, canvas.getWidth(), canvas.getHeight(), bitmap), null);
                }
            }
            pdfDocument.finishPage(page);
        }
        // Writes the finished document before close releases it.
        saveFilePath(pdfDocument, saveFileTaskRecord);
        pdfDocument.close();
    }

    /**
     * Dismisses with state loss allowed, so it can run after onSaveInstanceState, as in
     * returnScanUriList after finish.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.getDialog() != null) {
            mProgressDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        HnLog.i(TAG, "onBackPressed");
        super.onBackPressed();
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HnLog.i(TAG, "onConfigurationChanged");
    }

    /**
     * Restores saved state before the views are built, so initAdapter binds the restored page
     * list. It starts a background handler thread, then reads the printer from the "extra_printer"
     * extra.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HnLog.i(TAG, "onCreate");
        if (savedInstanceState != null) {
            mCapabilities = savedInstanceState.getParcelable(SCAN_CAPABILITY_KEY);
            mScanSettings = savedInstanceState.getParcelable(SCAN_SETTINGS_KEY);
            mScanJobState = savedInstanceState.getInt(SCAN_JOB_STATE_KEY);
            mScannedSize = savedInstanceState.getInt(SCAN_SIZE_KEY);
            mScanUriList = savedInstanceState.getParcelableArrayList(SCAN_URI_STATE_KEY);
            if (mScanUriList != null) {
                // The entry count is rebuilt from the list, so a restored placeholder slot is
                // counted too.
                mRecycleItemSize = mScanUriList.size();
            }
            mIsRescanLaunch = savedInstanceState.getBoolean(IS_RESCAN_STATE_KEY);
            mClickPage = savedInstanceState.getInt(CLICKED_PAGE_KEY);
        }
        if (getIntent() == null) {
            finish();
        }
        setTitle(R.string.scan_title);
        // Created on the UI thread in onCreate, so runnables posted to it, like updateViews, run
        // there.
        mMainHandler = new Handler();
        mBackgroundHandlerThread = new HandlerThread("scan-background");
        mBackgroundHandlerThread.start();
        Looper looper = mBackgroundHandlerThread.getLooper();
        if (looper != null) {
            mBackgroundHandler = new Handler(looper);
        }
        setContentView(R.layout.activity_honor_scanner);
        initLayoutViews();
        if (getIntent().getExtras() == null) {
            setAttributeEnable(false);
            mStartScanButton.setEnabled(false);
        } else {
            mPrinterInfo = (HnPrinterInfo) getIntent().getExtras().get("extra_printer");
            if (mPrinterInfo == null) {
                setAttributeEnable(false);
                mStartScanButton.setEnabled(false);
            } else if (savedInstanceState == null) {
                mScanJobState = SCAN_STATE_NO_JOB;
                // A fresh start sets a status other than 1, so setScanEnabled keeps scanning off
                // until a real status update arrives.
                updatePrinterStatus(3);
            }
        }
    }

    /**
     * Cancels a running scan, clears both handlers, stops the background thread, ends the job and
     * stops the install executor.
     */
    @Override
    protected void onDestroy() {
        HnLog.i(TAG, "onDestroy");
        super.onDestroy();
        if (mScanJobState == SCAN_STATE_SCANNING || mScanJobState == SCAN_STATE_RESTART) {
            requestCancelJob();
        }
        mMainHandler.removeCallbacksAndMessages(null);
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundHandlerThread.quit();
        mIsDestroyed = true;
        if (mScanJobInfo != null) {
            getHnPrintManager().endScanJob(mScanJobInfo.getId());
        }
        if (mSingleThreadExecutor != null) {
            mSingleThreadExecutor.shutdownNow();
            mSingleThreadExecutor = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    /**
     * Stops status monitoring while the screen is hidden; onResume registers it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        HnLog.i(TAG, "onPause");
        isAppOnForeground = false;
        if (getHnPrintManager() != null) {
            if (mPrinterInfo != null) {
                getHnPrintManager().deleteMonitoringPrinter(mPrinterInfo.getId());
            }
            getHnPrintManager().unRegisterStatusChangeListener(this);
        }
    }

    /**
     * Stores the status, which re-runs the current state, before updateButtonStatus works out
     * whether this printer can scan.
     */
    @Override
    public void onPrinterStatusUpdate(HnPrinterStatus status) {
        if (status != null) {
            updatePrinterStatus(status.getStatus());
            updateButtonStatus(status);
        }
    }

    /**
     * Coming back after saving or with no job empties the page list unless the saved-file dialog
     * is still showing.
     */
    @Override
    protected void onRestart() {
        HnLog.i(TAG, "onRestart");
        super.onRestart();
        mIsDestroyed = false;
        updatePrinterStatus(mPrinterStatus);
        if ((mScanJobState == SCAN_STATE_SAVED || mScanJobState == SCAN_STATE_NO_JOB) && mScanSettings != null
                && !mFileSavedDialogIsShowing) {
            resetViewAndData();
        }
    }

    /**
     * Hides a stale progress dialog only when no save is executing, rebuilds the layout, then
     * loads capabilities and starts monitoring the printer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        HnLog.i(TAG, "onResume");
        isAppOnForeground = true;
        if (!ScannerSavedHelper.hasScannerSavedTask()) {
            hideProgressDialog();
        }
        restoreViews();
        if (mPrinterInfo != null) {
            updateCapabilities(mPrinterInfo.getScannerCapabilities());
            getHnPrintManager().registerStatusChangeListener(this);
            getHnPrintManager().addMonitoringPrinter(mPrinterInfo.getId());
        }
    }

    /**
     * Saves the fields that onCreate reads back; the job info and printer status are not saved, so
     * a recreated screen creates a new job on its next restart.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        HnLog.i(TAG, "onSaveInstanceState");
        outState.putParcelable(SCAN_CAPABILITY_KEY, mCapabilities);
        outState.putParcelable(SCAN_SETTINGS_KEY, mScanSettings);
        outState.putInt(SCAN_JOB_STATE_KEY, mScanJobState);
        outState.putInt(SCAN_SIZE_KEY, mScannedSize);
        outState.putParcelableArrayList(SCAN_URI_STATE_KEY, mScanUriList);
        outState.putBoolean(IS_RESCAN_STATE_KEY, mIsRescanLaunch);
        outState.putInt(CLICKED_PAGE_KEY, mClickPage);
    }

    /**
     * Handles callbacks only for the current job. COMPLETED validates the image and places it as a
     * new or replacement page; ERROR and COMPLETED are ignored or turned into CANCELED while a
     * cancel is pending.
     */
    @Override
    public void onScanJobStateUpdate(HnScanJobId jobId, int state) {
        HnLog.i(TAG, "onScanJobStateUpdate, State = " + state + ", mScanJobState = " + mScanJobState);
        // Callbacks for ended jobs, or those arriving before a job exists, are dropped.
        if (mScanJobInfo == null || !jobId.equals(mScanJobInfo.getId())) {
            HnLog.i(TAG, "onScanJobStateUpdate, jobId not equals, ignore");
            return;
        }
        if (state == SCAN_STATE_COMPLETED) {
            if (mScanJobState == SCAN_STATE_CANCELLING || mScanJobState == SCAN_STATE_CANCELED) {
                updateScanJobState(SCAN_STATE_CANCELED);
                return;
            }
            String scanImagePath = getHnPrintManager().getScanImagePath(mScanJobInfo.getId());
            // An image that BitmapFactory cannot decode is reported as an empty bitmap and treated
            // as a scan error, so no page is added.
            if (BitmapFactory.decodeFile(scanImagePath, new BitmapFactory.Options()) == null) {
                HnLog.i(TAG, "the bitmap is null");
                HonorPrintReportData.getScanJobRecord().setResult(0);
                HonorPrintReportData.getScanJobRecord().setErrorMsg("empty bitmap");
                updateScanJobState(SCAN_STATE_ERROR);
                return;
            }
            HonorPrintReportData.getScanJobRecord().setResult(1);
            HonorPrintReportData.getScanJobRecord().setEndTime(System.currentTimeMillis());
            HonorPrintReportData.reportScanJobResult();
            ScanBean scanBean = new ScanBean(scanImagePath, true);
            // A rescan of a tapped page overwrites that slot; mScannedSize stays the same because
            // a page is replaced, not added.
            if (mClickPage != -1 && mIsRescanLaunch) {
                mScanUriList.set(mClickPage - 1, scanBean);
            } else {
                updateRecycleItem(scanBean);
                mScannedSize = mScanUriList.size();
            }
            // The state is posted after the page is added, so its handler sees the new page count.
            updateScanJobState(state);
            updateViews(scanImagePath);
        } else if (state == SCAN_STATE_ERROR) {
            // A failure that arrives after the user asked to cancel is ignored; the CANCELED path
            // handles the cleanup.
            if (mScanJobState == SCAN_STATE_CANCELLING || mScanJobState == SCAN_STATE_CANCELED) {
                return;
            }
            updateScanJobState(state);
        } else if (state == SCAN_STATE_CANCELED) {
            // The cancel was already handled locally, for example by restoreScannedView, so a late
            // CANCELED must not remove another slot.
            if (mScanJobState == SCAN_STATE_RESTORE) {
                return;
            }
            updateScanJobState(state);
        } else {
            updateScanJobState(state);
        }
    }

    /**
     * Re-runs the current state so the views match any status recorded while stopped.
     */
    @Override
    protected void onStart() {
        HnLog.i(TAG, "onStart");
        super.onStart();
        mIsDestroyed = false;
        updatePrinterStatus(mPrinterStatus);
    }

    @Override
    protected void onStop() {
        HnLog.i(TAG, "onStop");
        super.onStop();
    }

    /**
     * Reuses one ProgressBarDialog fragment: if it is already added, its dialog is shown again,
     * otherwise the fragment is added.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressBarDialog();
        }
        if (mProgressDialog.isAdded()) {
            mProgressDialog.getDialog().show();
        } else {
            mProgressDialog.show(getSupportFragmentManager(), TAG);
        }
    }

    /**
     * Static, so one save or copy queue is shared by every instance of the activity.
     */
    private static class ScannerSavedHelper {
        /**
         * One worker with room for 10 queued tasks. Further submits while it is full are rejected
         * by the executor's default policy.
         */
        public static final ThreadPoolExecutor SCANNER_GLOBAL_THREAD_POOL_EXECUTOR =
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(10));

        /**
         * Counts only tasks currently executing, not queued ones; a finished save makes it false
         * again.
         */
        public static boolean hasScannerSavedTask() {
            return SCANNER_GLOBAL_THREAD_POOL_EXECUTOR.getActiveCount() != 0;
        }
    }

    /**
     * Rows for the file-type dialog, drawn from ImageBean titles and icons.
     */
    class FileTypeAdapter extends BaseAdapter {
        private final List<ImageBean> list;

        FileTypeAdapter(List<ImageBean> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated anew and convertView is not reused, which is enough for the two
            // rows here.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.choose_file_type_text_clone, parent, false);
            String titleStr = list.get(position).getTitle();
            HwTextView title = view.findViewById(R.id.title);
            title.setText(titleStr);
            HwImageView icon = view.findViewById(R.id.icon);
            icon.setImageResource(list.get(position).getDrawableIcon());
            icon.setColorFilter(getResources().getColor(com.hihonor.uikit.hnbubble.R.color.magic_color_secondary));
            View dividerItem = view.findViewById(R.id.divider_item);
            // The last row hides its divider, so dividers only separate rows.
            if (position == getCount() - 1) {
                dividerItem.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }
}
