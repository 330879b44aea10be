/*
 * Shows a print preview for a shared document. It first converts the document to PDF through one
 * of two external office apps, then renders the PDF pages in a horizontal recycler list. onCreate
 * registers a receiver for the office app's export broadcasts, and onActivityCreated picks a
 * route: convert at once, check support and consent, or offer install or store dialogs.
 * prepareFile either restores saved results or turns the received Uris or text into a readable
 * content Uri on the activity's executor, then posts a start message. Results come back through
 * onActivityResult or a broadcast, the PDF is copied on wpsRecordHandler's thread, and mHandler
 * updates the preview state on the main thread.
 */
package com.hihonor.print.ui.preview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hihonor.android.app.PackageManagerEx;
import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.report.WpsTaskRecord;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.convert.pdf.ConvertPdfHelper;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwdialogpattern.R;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Doc preview
 */
public class PrintDocPreviewFragment extends PrintPreviewBaseFragment {
    /**
     * Buffer size for file copies
     */
    private static final int BUFFER_SIZE = 1024;

    private static final int DEFAULT_SDK_INT = 24;

    /**
     * HN Office intent action: exportpdf
     */
    private static final String ACTION_EXPORT_PDF = "com.hihonor.hnoffice.exportpdf";

    /**
     * HN Office intent action: transformhtml
     */
    private static final String ACTION_TRANS_FROM_HTML = "com.hihonor.hnoffice.transformhtml";

    /**
     * HN Office intent KEY: the result of exporting pdf
     */
    private static final String HONOR_EXPORT_PDF_RES = "ExportPdfResult";

    /**
     * HN Office intent KEY: whether all pages were saved to the pdf
     */
    private static final String HONOR_SAVE_PDF = "IsAllPageSaveToPdf";

    /**
     * HN Office intent KEY: the number of exported pdf pages
     */
    private static final String HONOR_EXPORT_PDF_PAGE = "ExportPdfPageCount";

    /**
     * HN Office intent KEY: the Uri of exported pdf
     */
    private static final String HONOR_EXPORT_PDF_URI = "ExportPdfUri";

    /**
     * HN Office convert file normal window mode
     */
    private static final String HONOR_NORMAL_WINDOW_MODE = "NormalWindowMode";

    /**
     * Action used by the Handler to update the preview view
     */
    private static final int MSG_UPDATE_PREVIEW = 0;

    /**
     * Action used by the Handler to converted to pdf finished
     */
    private static final int MSG_CONVERTED_TO_PDF_FINISHED = 1;

    /**
     * Action used by the Handler to converted to pdf failed
     */
    private static final int MSG_CONVERTED_TO_PDF_FAILED = 2;

    /**
     * Action used by the Handler to start converted to pdf
     */
    private static final int MSG_CONVERTED_TO_PDF_STARTING = 3;

    /**
     * Action used by the Handler to start HN Office converted to pdf
     */
    private static final int MSG_CONVERTED_TO_PDF_STARTING_YOZO = 4;

    /**
     * HN Office activity that performs the conversion
     */
    private static final String HONOR_YOZO_ACTIVITY = "com.yozo.DispatchActivity";

    /**
     * HN Office package
     */
    private static final String HN_OFFICE_PACKAGE = "com.hihonor.hnoffice";

    /**
     * Intent key of the update result
     */
    private static final String KEY_UPDATE_RESULT = "update_result";

    /**
     * Update result: cancelled
     */
    private static final int UPDATE_CANCEL = 0;

    /**
     * Update result: download started
     */
    private static final int UPDATE_START_DOWNLOAD = 1;

    /**
     * Update result: installation started
     */
    private static final int UPDATE_START_INSTALL = 2;

    /**
     * Default value of the update result
     */
    private static final int UPDATE_DEFAULT = -1;

    /**
     * Path of the converted Pdf file.
     */
    private String mOutputPdf;

    /**
     * Input File Uri
     */
    private Uri convertFileUri;

    /**
     * Output File Uri.
     */
    private Uri convertedPdfUri;

    /**
     * Renders the converted PDF pages; this fragment feeds it the pdf Uri, the page count and the
     * print attributes.
     */
    private DocPreviewRecyclerAdapter mRecyclerAdapter;

    private LinearLayoutManager mLinearLayoutManager;

    private View mDocumentPreviewView;

    /**
     * Main-thread handler created in onCreate. Every MSG_* code is handled there, so background
     * steps post to it rather than changing the preview state themselves.
     */
    private Handler mHandler;

    private HwRecyclerView mRecyclerView;

    /**
     * Store prompt shown when the other converter is absent; kept only as the last instance built.
     */
    private Dialog gotoMarketDialog = null;

    private Dialog gotoMarketUpdateDialog = null;

    /**
     * Set when a store dialog sends the user to the market; onResume reads and clears it to
     * re-check the converter on return.
     */
    private boolean isGotoMarket = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; it receives export results and update
     * outcomes from the office app.
     */
    private HonorReceiver honorReceiver;

    /**
     * Collects version, source type, timings, sizes and result code for one conversion so they can
     * be reported; created once per instance in onCreate.
     */
    private WpsTaskRecord wpsTaskRecord;

    /**
     * Random UUID giving each instance its own output path, e.g.
     * <filesDir>/<uuid>_Converted_PDF.pdf, so the output paths of separate instances differ.
     */
    private String tempFileName;

    /**
     * Runs file copies and reporting on handlerThread; it stays null until onCreateView has
     * started that thread.
     */
    private Handler wpsRecordHandler;

    private HandlerThread handlerThread;

    /**
     * Saved-state key of the converted pdf uri
     */
    private static final String KEY_CONVERTED_PDF_URI = "converted_pdf_uri";

    private static final String KEY_OUT_PUT_PDF_PATH = "out_put_pdf_path";

    /**
     * Page count of the converted pdf file
     */
    private int mPageCount;

    /**
     * Saved-state key of the input file uri
     */
    private static final String KEY_CONVERT_FILE_URI = "convert_file_uri";

    /**
     * Saved-state key of the page count
     */
    private static final String KEY_ITEM_COUNT = "item_count";

    private static final String TEXT_PRINT_TEMP_FILE = "savedTemp.txt";

    private static final String KEY_CALLING_ACTIVITY = "CallingActivity";

    /**
     * True from the install click until InstallHonorOfficeTask finishes. It is written on the
     * executor thread and read when the dialog is shown again.
     */
    boolean mIsInstalling;

    private Button mPositiveButton;

    private Button mNegativeButton;

    private static final String HONOR_OFFICE_APP_URI = "/product_h/region_comm/china/app/HnOffice";

    private static final String HONOR_PRINT = "/HonorPrint";

    private static final String HONOR_EXPORT_TIME = "ExportTime";

    private static final String HONOR_EXPORT_PDF = "ExportPdf";

    private static final String HONOR_EXPORT_PDF_DIRECTORY = "ExportPdfDirectory";

    private static final int READ_TO_END = -1;

    private static final String TAG = "PrintDocPreviewFragment";

    /**
     * One worker with an unbounded queue, so install tasks run one at a time in submit order;
     * onDestroy shuts it down and nulls it.
     */
    private ExecutorService mSingleThreadExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());

    /**
     * Non-null only while waiting for the office app to be installed after an update prompt.
     * onExportPdfFinish and onDestroy each unregister and clear it.
     */
    private PackageAddedReceiver mPackageAddedReceiver;

    private static final int MILS_PER_INCH = 1000;

    private File cacheFile;

    /**
     * Install prompt that is built lazily once and then reused. InstallHonorOfficeTask and the
     * dismiss listener both read it.
     */
    AlertDialog mOfficeSavedDialog;

    /**
     * Lets InstallHonorOfficeTask dismiss the dialog only when it is actually open; the dismiss
     * listener resets it.
     */
    boolean mOfficeSavedDialogIsShowing = false;

    /**
     * True when the launching intent's CallingActivity extra matches the caller checked in
     * onCreate; then any update broadcast finishes the activity.
     */
    private boolean mFromDockBar = false;

    /**
     * Page limit quoted in the failure dialog shown when an export reports code -2.
     */
    private static final int EXPORT_PDF_MAX_PAGES = 200;

    /**
     * Listens for the installation of HN Office
     */
    private class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                HnLog.e(TAG, "PackageAddedReceiver onReceive intent null");
                return;
            }
            String action = intent.getAction();
            // Package-added broadcasts carry package:<name> as their data, so the scheme-specific
            // part is the bare package name that is compared with HN_OFFICE_PACKAGE.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Uri data = intent.getData();

                if (data != null) {
                    String name = data.getSchemeSpecificPart();
                    if (HN_OFFICE_PACKAGE.equals(name)) {
                        // Conversion starts through mHandler so the convert activity is launched
                        // and the state is changed on the main thread.
                        mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_STARTING_YOZO);
                    }
                }
            }
        }
    }

    /**
     * Receives the office app's broadcasts: ACTION_EXPORT_PDF carries the conversion outcome, and
     * ACTION_TRANS_FROM_HTML carries the result of an update prompt.
     */
    public class HonorReceiver extends BroadcastReceiver {
        /**
         * Export result code: 1 means success and -2 means too many pages. Any other value means
         * failure, including the default 0 when the extra is missing.
         */
        private int exportPdfResult;

        private boolean isAllPageSaveToPdf;

        private Uri exportPdfUri;

        private int exportPdfPageCount;

        /**
         * Handles one export result. It stops listening for installs and reads the extras. On
         * success it copies the PDF on the background thread; otherwise it marks the record failed
         * and switches the preview to the failed state. The temp text file is removed in every
         * case.
         */
        private void onExportPdfFinish(Intent intent) {
            if (mPackageAddedReceiver != null) {
                mActivity.unregisterReceiver(mPackageAddedReceiver);
                mPackageAddedReceiver = null;
            }

            exportPdfResult = intent.getIntExtra(HONOR_EXPORT_PDF_RES, 0);
            isAllPageSaveToPdf = intent.getBooleanExtra(HONOR_SAVE_PDF, false);
            exportPdfPageCount = intent.getIntExtra(HONOR_EXPORT_PDF_PAGE, 0);
            // The Uri is taken only when the extra really is a Uri, so a missing extra or one of
            // another type leaves exportPdfUri unchanged.
            if (intent.getExtras() != null && intent.getExtras().get(HONOR_EXPORT_PDF_URI) instanceof Uri) {
                exportPdfUri = (Uri)intent.getExtras().get(HONOR_EXPORT_PDF_URI);
            }
            if (exportPdfResult == 1) {
                wpsTaskRecord.setEndTime(System.currentTimeMillis());
                if (exportPdfUri != null) {
                    // The copy reads a content stream, so it runs on wpsRecordHandler's thread. A
                    // success result that carries no Uri leads to nothing further here.
                    wpsRecordHandler.post(() -> saveExportedPdf());
                }
            } else if (exportPdfResult == -2) {
                showWpsConvertPagesFailedDialog();
                // In the record, result 1 marks failure and 0 (set in savePdfFile) marks success.
                wpsTaskRecord.setResult(1);
                setPreviewState(PDF_CONVERT_FAILED);
            } else {
                wpsTaskRecord.setResult(1);
                setPreviewState(PDF_CONVERT_FAILED);
            }
            deleteTempTxtFile();
        }

        /**
         * Save converted file
         */
        private void saveExportedPdf() {
            // Runs on wpsRecordHandler's thread. It copies the exported PDF into app storage and
            // then tells mHandler whether the preview can be shown.
            if (savePdfFile(exportPdfUri)) {
                convertedPdfUri = exportPdfUri;
                mRecyclerAdapter.setPdfUri(convertedPdfUri);
                mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FINISHED);
            } else {
                mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                HnLog.e(TAG, "onReceive intent null");
                return;
            }
            String action = intent.getAction();
            if (ACTION_EXPORT_PDF.equals(action)) {
                onExportPdfFinish(intent);
            } else if (ACTION_TRANS_FROM_HTML.equals(action)) {
                // UPDATE_DEFAULT (-1) is used when the extra is missing. It matches neither branch
                // below unless the launch came from the dock bar.
                int updateResult = intent.getIntExtra(KEY_UPDATE_RESULT, UPDATE_DEFAULT);
                // A dock bar launch or a cancelled update ends the activity outright and drops the
                // temp text file.
                if (mFromDockBar || (updateResult == UPDATE_CANCEL)) {
                    mActivity.finish();
                    deleteTempTxtFile();
                } else if (updateResult == UPDATE_START_INSTALL) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    filter.addDataScheme("package");
                    mPackageAddedReceiver = new PackageAddedReceiver();
                    mActivity.registerReceiver(mPackageAddedReceiver, filter, Context.RECEIVER_EXPORTED);
                }
            }
        }
    }

    /**
     * Removes the text file that grantConvertFileUriInternal writes for plain-text shares; does
     * nothing when the file is absent.
     */
    private void deleteTempTxtFile() {
        String filePath = mActivity.getFilesDir() + File.separator;
        String fileName = filePath + TEXT_PRINT_TEMP_FILE;
        File file = new File(fileName);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Restores the install dialog buttons to their idle look; this is a no-op until
     * initDialogButton has captured the buttons.
     */
    private void doWhenDialogDismiss() {
        if (mNegativeButton != null && mPositiveButton != null) {
            mNegativeButton.setVisibility(View.VISIBLE);
            mPositiveButton.setEnabled(true);
            mPositiveButton.setText(R.string.file_manager_not_installed_dialog_recover);
        }
    }

    /**
     * Hides cancel and disables install while the install runs, so a second install cannot be
     * started from the dialog.
     */
    private void doWhenInstalling() {
        if (mNegativeButton != null && mPositiveButton != null) {
            mNegativeButton.setVisibility(View.GONE);
            mPositiveButton.setEnabled(false);
            mPositiveButton.setText(R.string.installing);
        }
    }

    /**
     * Tests installation by asking PackageManager for any activity in the package. A package with
     * no matching activities, or one not visible to this app, counts as absent.
     */
    public static boolean isPackageExist(Context context, String packageName) {
        Intent intent = new Intent();
        PackageManager pm = context.getPackageManager();
        intent.setPackage(packageName);
        List<ResolveInfo> info = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        if (info != null && info.size() >= 1) {
            return true;
        }

        return false;
    }

    public static void goToMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        if (isPackageExist(context, "com.hihonor.appmarket")) {
            goToMarket.setClassName("com.hihonor.appmarket",
                    "com.hihonor.appmarket.service.externalapi.view.ThirdApiActivity");
        } else {
            HnLog.d(TAG,"go to default market");
        }

        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            HnLog.d(TAG,"goToMarket: " + e.getLocalizedMessage());
        }
    }

    /**
     * Maps the converter's result code. Cancel fails quietly, success uses the first result bean,
     * and any other code fails and shows a dialog.
     */
    private void handleConvertedToPdfState(int resultCode, Intent data) {
        switch (resultCode) {
            case ConvertPdfHelper.ConvertPdfCode.CANCEL:
                wpsTaskRecord.setResult(1);
                setPreviewState(PDF_CONVERT_FAILED);
                break;
            case ConvertPdfHelper.ConvertPdfCode.SUCCESS:
                List<ConvertPdfHelper.ResultBean> results = ConvertPdfHelper.getResult(data);
                if (results != null) {
                    // Only the first bean is used because startWpsConvertActivity sends a single
                    // input.
                    handleFinishedConvertedToPdf(results.get(0));
                } else {
                    wpsTaskRecord.setResult(1);
                    setPreviewState(PDF_CONVERT_FAILED);
                }
                break;
            default:
                // Show failure dialog box
                wpsTaskRecord.setResult(1);
                setPreviewState(PDF_CONVERT_FAILED);
                showWpsConvertFailedDialog();
                break;
        }
    }

    private void handleFinishedConvertedToPdf(ConvertPdfHelper.ResultBean bean) {
        // Posted to wpsRecordHandler's thread because the copy reads the converter's output
        // stream.
        wpsRecordHandler.post(() -> saveConvertedPdfResult(bean));
    }

    /**
     * Checks whether the office app's system image path is in the scan-install list.
     * onActivityCreated uses this to choose the local install dialog over the store dialog.
     */
    private boolean hasHonorOffice() {
        boolean has = false;
        List<String> packageList = PackageManagerEx.getScanInstallList();
        if (packageList != null) {
            for (String packageName : packageList) {
                if (HONOR_OFFICE_APP_URI.equals(packageName)) {
                    has = true;
                }
            }
        }
        return has;
    }

    /**
     * Restores after recreation. With a converted Uri and an output path it shows the preview at
     * once; with only an input Uri it restarts conversion. It returns false when neither was kept,
     * so prepareFile rebuilds the input Uri.
     */
    private boolean hasSavedData() {
        if (convertedPdfUri != null && !TextUtils.isEmpty(mOutputPdf)) {
            mRecyclerAdapter.setPdfUri(convertedPdfUri);

            startUpdatePreview();
            // A stored count of 0 means unknown, so the adapter's own item count is taken instead.
            if (mPageCount != 0) {
                mRecyclerAdapter.setPageCount(mPageCount);
            } else {
                mPageCount = mRecyclerAdapter.getItemCount();
            }

            setMaxPageRange(mPageCount);

            setPreviewState(PDF_CONVERT_SUCCEED);

            return true;
        }

        if (convertFileUri != null) {
            setPreviewState(PDF_CONVERTING_STATE);
            // Same route choice as elsewhere: HN_OFFICE_PACKAGE when it is installed, otherwise
            // the other converter.
            if (isPackageExist(mActivity, HN_OFFICE_PACKAGE)) {
                startHonorConvertActivity();
            } else {
                startWpsConvertActivity();
            }

            return true;
        }

        return false;
    }

    /**
     * Shows the install prompt, building it on first use. The buttons are fetched after show()
     * because AlertDialog creates them only when it is shown.
     */
    private void initAndShowOfficeDialog() {
        if (mOfficeSavedDialog == null) {
            mOfficeSavedDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.dialog_to_install_honor_docs)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.install, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            doWhenDialogDismiss();
                            mOfficeSavedDialogIsShowing = false;
                        }
                    })
                    .create();
        }
        // Reopening the dialog during an install shows the installing look again.
        if (mIsInstalling) {
            doWhenInstalling();
        }

        mOfficeSavedDialog.show();
        mOfficeSavedDialogIsShowing = true;
        // Buttons are looked up once; the same dialog instance is reused, so they stay valid.
        if (mNegativeButton == null && mPositiveButton == null) {
            initDialogButton();
        }
    }

    /**
     * If either button is still null, no listeners are set and both fields may stay null, so the
     * next show tries again.
     */
    private void initDialogButton() {
        mNegativeButton = mOfficeSavedDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        mPositiveButton = mOfficeSavedDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (mNegativeButton == null || mPositiveButton == null) {
            return;
        }

        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installHonorOffice();
                doWhenInstalling();
            }
        });
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOfficeSavedDialog.dismiss();
            }
        });
    }

    private void installHonorOffice() {
        // Set before submitting so the dialog shows the installing state even before the task
        // starts running.
        mIsInstalling = true;
        mSingleThreadExecutor.submit(new InstallHonorOfficeTask(this));
    }

    /**
     * Record the size of the input file and report the conversion result
     */
    private void reportConvertFileSizeInternal() {
        // The size comes from the channel of the opened descriptor. An IOException records 0, and
        // the report is sent either way.
        try (ParcelFileDescriptor pfd = mActivity.getContentResolver()
                .openFileDescriptor(convertFileUri, "r")) {
            if (pfd != null) {
                try (FileInputStream fin = new FileInputStream(pfd.getFileDescriptor())) {
                    wpsTaskRecord.setFileSize(fin.getChannel().size());
                }
            }
        } catch (IOException e) {
            HnLog.d(TAG, "onActivityResult: " + e.getLocalizedMessage());
            wpsTaskRecord.setFileSize(0L);
        }
        HonorPrintReportData.reportWpsConvertResult(wpsTaskRecord);
    }

    /**
     * Build a shareable uri for the received content, grant read access and start the conversion
     */
    private void grantConvertFileUriInternal() {
        Uri activityUri;
        ArrayList<Uri> uris = mActivity.getUris();
        String receivedText = mActivity.getReceivedText();
        // Text is used only when no Uri came in; for example, a plain-text share with no
        // attachments becomes savedTemp.txt in filesDir.
        if (uris.isEmpty() && !TextUtils.isEmpty(receivedText)) {
            String path = mActivity.getFilesDir() + File.separator + TEXT_PRINT_TEMP_FILE;

            if (PrintPreviewUtils.saveTextToFile(path, receivedText)) {
                File file = new File(path);
                activityUri = FileProvider.getUriForFile(mActivity,
                        mActivity.getApplication().getPackageName() + ".fileprovider", file);
            } else {
                activityUri = null;
            }
        } else {
            // Only the first received Uri is converted.
            activityUri = uris.get(0);
            String scheme = activityUri.getScheme();

            if ("file".equals(scheme)) {
                String uriPath = activityUri.getPath();
                // A file Uri with no path leaves convertFileUri null, so the start step that
                // follows posts a failure.
                if (TextUtils.isEmpty(uriPath)) {
                    convertFileUri = null;
                    if (isPackageExist(mActivity, HN_OFFICE_PACKAGE)) {
                        mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_STARTING_YOZO);
                    } else {
                        mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_STARTING);
                    }
                    return;
                }

                File file = new File(uriPath);
                try {
                    activityUri = FileProvider.getUriForFile(mActivity,
                            mActivity.getApplication().getPackageName() + ".fileprovider", file);
                } catch (IllegalArgumentException e) {
                    // The file is outside the FileProvider roots, so share a copy from the cache
                    cacheFile = saveFileToCache(file);
                    if (cacheFile == null) {
                        convertFileUri = null;
                        mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
                        return;
                    }
                    activityUri = FileProvider.getUriForFile(mActivity,
                            mActivity.getApplication().getPackageName() + ".fileprovider",
                            cacheFile);
                }
            }
        }

        // Read access is granted to the other converter's package. startHonorConvertActivity
        // grants HN_OFFICE_PACKAGE its own access.
        mActivity.grantUriPermission("cn.wps.moffice_eng", activityUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        convertFileUri = activityUri;
        if (isPackageExist(mActivity, HN_OFFICE_PACKAGE)) {
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_STARTING_YOZO);
        } else {
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_STARTING);
        }
    }

    /**
     * Common entry to conversion from dialogs, restarts and the install task. It reuses saved
     * results when present; otherwise it prepares the input Uri off the main thread.
     */
    final void prepareFile() {
        if (hasSavedData()) {
            return;
        }
        mActivity.getSingleThreadExecutor()
                .submit(() -> grantConvertFileUriInternal());
    }

    /**
     * Save the file obtained by MainActivity to the application cache directory
     *
     * @param source the file to copy
     * @return the copy in the cache directory, or null on failure
     */
    @Nullable
    private File saveFileToCache(File source) {
        FileOutputStream fOutputStream = null;
        try (InputStream fInputStream = new FileInputStream(source)) {
            // The copy keeps the source file name, so an existing cache file with that name is
            // overwritten.
            File printFile = new File(mActivity.getCacheDir(), source.getName());

            // Returns null only when the target is absent and cannot be created; an existing file
            // is reused.
            if (!printFile.exists() && !printFile.createNewFile()) {
                return null;
            }
            fOutputStream = new FileOutputStream(printFile);

            byte[] buffer = new byte[BUFFER_SIZE];
            int length = fInputStream.read(buffer);
            while (length != -1) {
                fOutputStream.write(buffer, 0, length);
                length = fInputStream.read(buffer);
            }
            fOutputStream.flush();
            return printFile;
        } catch (IOException e) {
            HnLog.d(TAG, "saveFileToCache: " + e.getLocalizedMessage());
            return null;
        } finally {
            if (fOutputStream != null) {
                try {
                    fOutputStream.close();
                } catch (IOException e) {
                    HnLog.d(TAG, "saveFileToCache: " + e.getLocalizedMessage());
                }
            }
        }
    }

    private void saveConvertedPdfResult(ConvertPdfHelper.ResultBean bean) {
        // Runs on wpsRecordHandler's thread. On a successful copy it hands the Uri to the adapter
        // and posts FINISHED; otherwise it posts FAILED.
        if (savePdfFile(bean.outputUri)) {
            convertedPdfUri = bean.outputUri;
            mRecyclerAdapter.setPdfUri(convertedPdfUri);
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FINISHED);
        } else {
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
        }
    }

    /**
     * Copies contentUri into <filesDir>/<tempFileName>_Converted_PDF.pdf in 1024-byte chunks and
     * records the byte total; e.g. a 2500-byte PDF is read as 1024+1024+452 and recorded as 2500.
     * It returns false with no activity attached or on IOException.
     */
    private boolean savePdfFile(Uri contentUri) {
        File outputFile;
        int bufferLength;
        long fileSize = 0;
        boolean result = false;
        try {
            if (mActivity == null) {
                return false;
            }

            String outputDir = mActivity.getFilesDir() + File.separator;
            // mOutputPdf is set before copying, so it names this path even if the copy fails.
            mOutputPdf = outputDir + tempFileName + "_Converted_PDF.pdf";
            outputFile = new File(mOutputPdf);

            // A file left by an earlier attempt is truncated and rewritten by the output stream.
            if (outputFile.exists() || outputFile.createNewFile()) {
                try (InputStream inputStream = mActivity.getContentResolver().openInputStream(
                        contentUri);
                     FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    bufferLength = inputStream.read(buffer);
                    while (bufferLength != READ_TO_END) {
                        outputStream.write(buffer, 0, bufferLength);
                        fileSize = fileSize + bufferLength;
                        bufferLength = inputStream.read(buffer);
                    }
                    outputStream.flush();
                    wpsTaskRecord.setResult(0);
                    wpsTaskRecord.setConvertFileSize(fileSize);
                    result = true;
                }
            }
        } catch (IOException e) {
            HnLog.d(TAG, "savePdfFile: " + e.getLocalizedMessage());
            wpsTaskRecord.setResult(1);
            result = false;
        }
        return result;
    }


    private void showGotoMarketBottomDialog() {
        // Offers to download the other converter from the store. Download flags isGotoMarket so
        // onResume re-checks on return; cancel marks the conversion failed.
        gotoMarketDialog = new AlertDialog.Builder(mActivity)
                .setMessage(getString(R.string.wps_convert_google_print_install_en))
                .setPositiveButton(getString(R.string.dialog_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isGotoMarket = true;
                                goToMarket(mActivity, "cn.wps.moffice_eng");
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setPreviewState(PDF_CONVERT_FAILED);
                            }
                        }).create();
        gotoMarketDialog.show();
    }

    private void showGotoMarketUpdateBottomDialog() {
        // Same flow as the download prompt, but with the message for a converter that is present
        // and too old.
        gotoMarketUpdateDialog = new AlertDialog.Builder(mActivity)
                .setMessage(getString(R.string.wps_convert_google_print_update_en))
                .setPositiveButton(getString(R.string.dialog_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isGotoMarket = true;
                                goToMarket(mActivity, "cn.wps.moffice_eng");
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setPreviewState(PDF_CONVERT_FAILED);
                            }
                        }).create();
        gotoMarketUpdateDialog.show();
    }

    private void showPreviewFailDialogByNoAuthorized() {
        // Shown when the user earlier chose not to be asked again. Retry stores consent (state 1)
        // and reruns prepareFile; cancel marks failure.
        String message = getString(R.string.dialog_wps_convert_file_failed_retry_message,
                mActivity.getFileName());
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_wps_convert_failed_retry_risk),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConvertPdfHelper.setAllowWpsConvertAuthorizeState(mActivity, 1);
                                dialog.dismiss();
                                prepareFile();
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setPreviewState(PDF_CONVERT_FAILED);
                            }
                        }).create().show();
    }

    @Override
    public ParcelFileDescriptor getPdfParcelFileDescriptor() {
        // Opens the converted copy at mOutputPdf for the base class to read.
        return Util.openFileFromPath(mActivity, mOutputPdf);
    }

    @Override
    public View getPreviewView(ViewGroup container) {
        // Builds a horizontal list of page previews. The adapter starts without a Uri and receives
        // one after conversion.
        mDocumentPreviewView = getLayoutInflater()
                .inflate(R.layout.print_doc_preview, container, false);
        mRecyclerView = (HwRecyclerView) mDocumentPreviewView
                .findViewById(com.hihonor.uikit.hwsubheader.R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerAdapter = new DocPreviewRecyclerAdapter(mActivity, null,
                getHonorPrintAttributes(), this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.addItemDecoration(new PrintPreviewImgDecoration(mActivity));

        // The converting state is shown up front only when the other converter is both present and
        // recent enough.
        boolean isOfficeSupport = ConvertPdfHelper.isSupport(mActivity) &&
                ConvertPdfHelper.isSupportWithVersion(mActivity);
        if (isOfficeSupport) {
            setPreviewState(PDF_CONVERTING_STATE);
        }
        return mDocumentPreviewView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Start-up route: with HN_OFFICE_PACKAGE installed, convert at once. Otherwise a supported
        // converter goes through version and consent checks; failing that, offer the system image
        // install if available, or else the store.
        if (isPackageExist(mActivity, HN_OFFICE_PACKAGE)) {
            prepareFile();
        } else if (ConvertPdfHelper.isSupport(mActivity)) {
            if (ConvertPdfHelper.isSupportWithVersion(mActivity)) {
                checkWpsConvertAuthorize();
            } else {
                showGotoMarketUpdateBottomDialog();
            }
        } else {
            if (hasHonorOffice()) {
                initAndShowOfficeDialog();
            } else {
                showGotoMarketBottomDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the converter's request code is handled. Each outcome stamps the end time, removes
        // the temp text file and reports the input size on the background thread.
        if (requestCode == ConvertPdfHelper.ConvertPdfConstant.REQUEST_CODE) {
            wpsTaskRecord.setEndTime(System.currentTimeMillis());
            if (resultCode == ConvertPdfHelper.ConvertPdfConstant.RESULT_CODE) {
                int convertResult = ConvertPdfHelper.getConvertResult(data);
                handleConvertedToPdfState(convertResult, data);
            } else {
                wpsTaskRecord.setResult(1);
                setPreviewState(PDF_CONVERT_FAILED);
            }
            deleteTempTxtFile();
            wpsRecordHandler.post(() -> reportConvertFileSizeInternal());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (mRecyclerAdapter != null) {
            // Rescales page previews to the width that PrintPreviewUtils computes for the new
            // configuration.
            mRecyclerAdapter.updatePreviewWidth(PrintPreviewUtils.getPreviewWidth(mActivity));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        // Restores conversion state, creates mHandler, assigns a fresh temp name and record,
        // registers the broadcast receiver and notes whether the launch came from the dock bar.
        super.onCreate(savedInstance);
        if (savedInstance != null) {
            convertFileUri = savedInstance.getParcelable(KEY_CONVERT_FILE_URI);
            convertedPdfUri = savedInstance.getParcelable(KEY_CONVERTED_PDF_URI);
            mOutputPdf = savedInstance.getString(KEY_OUT_PUT_PDF_PATH, "");
            mPageCount = savedInstance.getInt(KEY_ITEM_COUNT);
        }

        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_CONVERTED_TO_PDF_FINISHED:
                        startUpdatePreview();
                        // A count of 0 means unknown, so the adapter's count is used and kept for
                        // saving and for the page range.
                        if (mPageCount != 0) {
                            mRecyclerAdapter.setPageCount(mPageCount);
                            setMaxPageRange(mPageCount);
                        } else {
                            mPageCount = mRecyclerAdapter.getItemCount();
                            setMaxPageRange(mPageCount);
                        }
                        setPreviewState(PDF_CONVERT_SUCCEED);
                        break;
                    case MSG_CONVERTED_TO_PDF_FAILED:
                        setPreviewState(PDF_CONVERT_FAILED);
                        break;
                    case MSG_UPDATE_PREVIEW:
                        // With custom page ranges only those pages are refreshed; otherwise all of
                        // them. The state stays converting until the PDF file exists.
                        if (mPrintPageRangeAttributes != null) {
                            mRecyclerAdapter
                                    .notifyPageRangeChanged(mPrintPageRangeAttributes
                                    .getCustomPageRanges());
                        } else {
                            mRecyclerAdapter.notifyDataSetChanged();
                        }

                        File file = new File(mOutputPdf);
                        if (!file.exists()) {
                            setPreviewState(PDF_CONVERTING_STATE);
                        } else {
                            setPreviewState(PDF_CONVERT_SUCCEED);
                        }
                        break;
                    case MSG_CONVERTED_TO_PDF_STARTING_YOZO:
                        // Both start messages set the converting state before launching, so each
                        // launch and state change happens on the main thread.
                        setPreviewState(PDF_CONVERTING_STATE);
                        startHonorConvertActivity();
                        break;
                    case MSG_CONVERTED_TO_PDF_STARTING:
                        setPreviewState(PDF_CONVERTING_STATE);
                        startWpsConvertActivity();
                        break;
                    default:
                        break;
                }
            }
        };

        // The input Uri restored above is discarded here, so hasSavedData can only reuse a
        // converted result; otherwise the input is rebuilt from the activity.
        convertFileUri = null;
        cacheFile = null;

        // A new name is made on every creation, so a restored mOutputPdf may name a file built
        // under the previous instance's name.
        tempFileName = UUID.randomUUID().toString();
        wpsTaskRecord = new WpsTaskRecord();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_EXPORT_PDF);
        filter.addAction(ACTION_TRANS_FROM_HTML);
        honorReceiver = new HonorReceiver();
        // Registered as exported so that broadcasts from the office app, another package, can
        // reach this receiver.
        mActivity.registerReceiver(honorReceiver, filter, Context.RECEIVER_EXPORTED);

        Intent intent = mActivity.getIntent();
        if (intent != null) {
            mFromDockBar = "com.hihonor.hnmagicportal".equals(
                    intent.getStringExtra(KEY_CALLING_ACTIVITY));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Background thread for reporting the WPS conversion results
        handlerThread = new HandlerThread("report-wps-result");
        handlerThread.start();
        // getLooper returns null if the thread is no longer alive; in that case wpsRecordHandler
        // is not set.
        Looper looper = handlerThread.getLooper();
        if (looper != null) {
            wpsRecordHandler = new Handler(looper);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When no copy ever set mOutputPdf, the expected path is rebuilt from tempFileName.
        if (mOutputPdf == null) {
            mOutputPdf = mActivity.getFilesDir() + File.separator + tempFileName + "_Converted_PDF.pdf";
        }
        File file = new File(mOutputPdf);
        if (file.exists()) {
            HonorPrintApplication.CACHE_FILES_TO_DELETE.add(file);
        }

        if (cacheFile != null) {
            // Deleting files in the cache
            if (cacheFile.isFile() && cacheFile.exists()) {
                cacheFile.delete();
            }
            cacheFile = null;
        }

        if (convertFileUri != null) {
            convertFileUri = null;
        }
        if (tempFileName != null) {
            tempFileName = null;
        }

        if (honorReceiver != null) {
            mActivity.unregisterReceiver(honorReceiver);
        }
        // Unregister the package-added receiver
        if (mPackageAddedReceiver != null) {
            mActivity.unregisterReceiver(mPackageAddedReceiver);
            mPackageAddedReceiver = null;
        }

        deleteTempTxtFile();
        if (mSingleThreadExecutor != null) {
            // shutdownNow interrupts a running install task and drops any queued ones.
            mSingleThreadExecutor.shutdownNow();
            mSingleThreadExecutor = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending copy and report posts are dropped first, then the background looper is told to
        // stop.
        wpsRecordHandler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
    }

    @Override
    public void onResume() {
        // On return from the store, conversion goes ahead only if HN_OFFICE_PACKAGE is still
        // absent and the other converter is now present and recent enough; otherwise the preview
        // is marked failed.
        super.onResume();
        if (isGotoMarket) {
            isGotoMarket = false;
            if (!isPackageExist(mActivity, HN_OFFICE_PACKAGE) &&
                    ConvertPdfHelper.isSupport(mActivity)
                    && ConvertPdfHelper.isSupportWithVersion(mActivity)) {
                checkWpsConvertAuthorize();
            } else {
                setPreviewState(PDF_CONVERT_FAILED);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only values that are set get saved; onCreate reads missing ones back as null, an empty
        // path or page count 0.
        super.onSaveInstanceState(outState);

        if (convertFileUri != null) {
            outState.putParcelable(KEY_CONVERT_FILE_URI, convertFileUri);
        }

        if (convertedPdfUri != null) {
            outState.putParcelable(KEY_CONVERTED_PDF_URI, convertedPdfUri);
        }

        if (!TextUtils.isEmpty(mOutputPdf)) {
            outState.putString(KEY_OUT_PUT_PDF_PATH, mOutputPdf);
        }

        if (mPageCount != 0) {
            outState.putInt(KEY_ITEM_COUNT, mPageCount);
        }
    }

    private void checkWpsConvertAuthorize() {
        // Consent state 1 means allowed. Otherwise a stored never-show choice leads to the retry
        // dialog, and the default is the consent dialog.
        if (isPackageExist(mActivity, HN_OFFICE_PACKAGE)) {
            prepareFile();
        } else {
            int state = ConvertPdfHelper.getAllowWpsConvertAuthorizeState(mActivity);
            if (state == 1) {
                prepareFile();
            } else {
                if (ConvertPdfHelper.isNeverShowAuthorizeDialog(mActivity)) {
                    showPreviewFailDialogByNoAuthorized();
                } else {
                    showWpsConvertAuthorizeDialog();
                }
            }
        }
    }

    @Override
    public void reStartConvertPdf() {
        super.reStartConvertPdf();

        int state = ConvertPdfHelper.getAllowWpsConvertAuthorizeState(mActivity);
        if (isPackageExist(mActivity, HN_OFFICE_PACKAGE)) {
            if (!isPdtConvertSucceed) {
                prepareFile();
            }
        } else if (state == 1 && !isPdtConvertSucceed) {
            prepareFile();
        }
    }

    private void showWpsConvertAuthorizeDialog() {
        // Both buttons store the checkbox choice and the consent state (1 allow, 0 deny) before
        // acting. The dialog cannot be cancelled, so one button must be pressed.
        View view = View.inflate(mActivity, R.layout.print_wps_authorize_dialog, null);
        HwTextView message = (HwTextView)view.findViewById(R.id.message);
        message.setText(R.string.dialog_wps_convert_authorize_message);
        HwCheckBox checkBox = (HwCheckBox)view.findViewById(R.id.hwdialogpattern_checkbox);
        checkBox.setText(R.string.dialog_wps_convert_authorize_not_alert_again);

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setView(view)
                .setPositiveButton(R.string.dialog_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConvertPdfHelper.setNeverShowAuthorize(mActivity, checkBox.isChecked());
                        ConvertPdfHelper.setAllowWpsConvertAuthorizeState(mActivity, 1);
                        dialog.dismiss();
                        prepareFile();
                    }
                })
                .setNegativeButton(R.string.not_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConvertPdfHelper.setNeverShowAuthorize(mActivity, checkBox.isChecked());
                        ConvertPdfHelper.setAllowWpsConvertAuthorizeState(mActivity, 0);
                        dialog.dismiss();
                        setPreviewState(PDF_CONVERT_FAILED);
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void startUpdatePreview() {
        mRecyclerAdapter.notifyPrintAttrChanged(getHonorPrintAttributes());
    }

    private void showWpsConvertFailedDialog() {
        String message = getString(R.string.dialog_wps_convert_file_failed_internal,
                mActivity.getFileName());
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(getString(R.string.default_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    private void showWpsConvertPagesFailedDialog() {
        // Fills the message with EXPORT_PDF_MAX_PAGES, 200.
        String message = getString(R.string.dialog_wps_convert_pages_failed,
                EXPORT_PDF_MAX_PAGES);
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(getString(R.string.default_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Launches the other converter for a single input. A null Uri, empty type or missing bundle
     * posts FAILED. Otherwise the record is stamped and the result comes back through
     * onActivityResult under REQUEST_CODE.
     */
    private void startWpsConvertActivity() {
        if (convertFileUri == null) {
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
            return;
        }

        String mimeType = getMimeType(convertFileUri, mActivity);
        if (TextUtils.isEmpty(mimeType)) {
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
            return;
        }

        Bundle input = ConvertPdfHelper.createBundle(convertFileUri,
                mimeType);
        if (input == null) {
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
            return;
        }

        ArrayList<Bundle> inputList = new ArrayList<>();
        inputList.add(input);

        Intent intent = new Intent();
        intent.setPackage("cn.wps.moffice_eng");
        intent.setClassName("cn.wps.moffice_eng",
                "cn.wps.moffice.service.lite.work.exportpdf.ConvertPdfMainActivity");
        intent.setAction("cn.wps.moffice.service.lite.work.exportpdf.action");
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty("convert_pdf_worker")) {
            bundle.putString("worker_type",
                "convert_pdf_worker");
        }

        if (inputList.size() > 0) {
            bundle.putParcelableArrayList("input_list", inputList);
        }
        intent.putExtras(bundle);
        // Version, source type and start time are recorded just before the launch, so the timing
        // starts with the conversion request.
        wpsTaskRecord.setWpsVersion(ConvertPdfHelper.getWpsOfficeVersion(mActivity));
        wpsTaskRecord.setSourceType(mimeType);
        wpsTaskRecord.setStartTime(System.currentTimeMillis());
        try {
            startActivityForResult(intent, ConvertPdfHelper.ConvertPdfConstant.REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            HnLog.e(TAG, "WpsConvertActivity not found!");
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
        }
    }

    /**
     * Launches the HN_OFFICE_PACKAGE dispatch activity with extras asking for a PDF export into
     * the HONOR_PRINT folder under external Documents. Its result arrives later as an
     * ACTION_EXPORT_PDF broadcast, not through onActivityResult.
     */
    private void startHonorConvertActivity() {
        if (convertFileUri == null) {
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
            return;
        }

        String mimeType = getMimeType(convertFileUri, mActivity);
        if (TextUtils.isEmpty(mimeType)) {
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(HN_OFFICE_PACKAGE, HONOR_YOZO_ACTIVITY);
        intent.putExtra(HONOR_EXPORT_PDF, true);
        intent.putExtra(HONOR_EXPORT_PDF_DIRECTORY, Environment.getExternalStorageDirectory() +
                "/" + Environment.DIRECTORY_DOCUMENTS + HONOR_PRINT);
        intent.putExtra(HONOR_EXPORT_TIME, System.currentTimeMillis());
        intent.putExtra(HONOR_NORMAL_WINDOW_MODE, true);
        if (convertFileUri != null) {
            Context context = getContext();

            if (context == null) {
                HnLog.e(TAG, "startHonorConvertActivity context null");
                mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
                return;
            }

            // Read permission is granted to HN_OFFICE_PACKAGE before the Uri is set as the intent
            // data.
            context.grantUriPermission(HN_OFFICE_PACKAGE, convertFileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(convertFileUri);
        }
        wpsTaskRecord.setWpsVersion(ConvertPdfHelper.getWpsOfficeVersion(mActivity));
        wpsTaskRecord.setSourceType(mimeType);
        wpsTaskRecord.setStartTime(System.currentTimeMillis());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            HnLog.e(TAG, "OfficeConvertActivity not found!");
            mHandler.sendEmptyMessage(MSG_CONVERTED_TO_PDF_FAILED);
        }
    }

    @Nullable
    public String getMimeType(@NonNull Uri uri,@NonNull  Context context) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            mimeType = MimeTypeMap.getFileExtensionFromUrl(path);
        } else {
            HnLog.d(TAG, "mimeType is not corrected");
        }
        return mimeType;
    }

    /**
     * Static entry points let the runnable helpers reach private members of this fragment.
     */
    public static void saveConvertedPdf(PrintDocPreviewFragment fragment, ConvertPdfHelper.ResultBean bean) {
        fragment.saveConvertedPdfResult(bean);
    }

    /**
     * Same pattern as saveConvertedPdf, giving outside callers the size report.
     */
    public static void reportConvertFileSize(PrintDocPreviewFragment fragment) {
        fragment.reportConvertFileSizeInternal();
    }
}
