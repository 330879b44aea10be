/*
 * Runs the print preview screen. It reads the files or shared text from the launching intent or
 * from saved state, picks a print mode from an explicit extra or from the content's MIME type, and
 * installs the preview fragment for that mode. It tracks the current printer, falling back to a
 * locally built virtual printer, and swaps it when the stored default changes, when self-found
 * printers connect or come online, or when the user picks one. Non-AOSP printing and all PDF
 * saving are submitted to a shared single-thread pool. Their results come back through the
 * PdfSavedStateListener callbacks implemented here, and a main-thread Handler turns them into
 * dialogs, snackbars and toasts.
 */
package com.hihonor.print.ui.preview;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;
import android.print.pdf.PrintedPdfDocument;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.ArraySet;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.hihonor.android.app.PackageManagerEx;
import com.hihonor.hwddmp.arkmiddlesdk.R;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrintQuality;
import com.hihonor.print.HnPrintShareManager;
import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.PrinterId;
import com.hihonor.print.device.DefaultPrinterSuggestion;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.report.PrintFunctionEnum;
import com.hihonor.print.report.PrintJobRecord;
import com.hihonor.print.report.SaveFileTaskRecord;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.convert.pdf.DocumentConvertAuthorizeActivity;
import com.hihonor.print.ui.job.ImagePrintingActivity;
import com.hihonor.print.ui.job.PrintJobTaskActivity;
import com.hihonor.print.ui.printer.LocalPrinterAddActivity;
import com.hihonor.print.ui.printer.LocalPrinterAddBottomSheetActivity;
import com.hihonor.print.ui.printer.LocalPrinterManagerActivity;
import com.hihonor.print.ui.printer.PrinterDeviceActivity;
import com.hihonor.print.ui.printer.PrinterDeviceBottomSheetActivity;
import com.hihonor.print.ui.util.PrintBroadcastUtil;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.widget.ProgressBarDialog;
import com.hihonor.print.util.CommonUtils;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.PrintBleUtil;
import com.hihonor.print.util.Util;
import com.hihonor.uikit.hnsnackbar.widget.HnSnackBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.ActivityCallbackRunnable;
import unnamed.ActivityTaskRunnable;
import unnamed.CommonHelpers;
import unnamed.DialogClickListener;
import unnamed.MultiCallRunnable;
import unnamed.PictureSaveTask;
import unnamed.PrintPreviewAction;
import unnamed.PrintPreviewTask;

/**
 * Activity for print preview.
 */
public class PrintPreviewActivity extends PrintBaseActivity implements PdfSavedStateListener, HnPrintManager
        .PrinterStatusCallback, HnPrintShareManager.PrinterSelfFoundCallback {
    /**
     * Message codes sent to mHandler. The handler built in onCreate switches on them: it hides the
     * progress dialog, then shows a snackbar, a file-manager restore dialog or a toast.
     */
    private static final int MSG_PDF_SAVE_FINISHED = 1;
    private static final int MSG_FILE_MGR_NOT_FOUND = 2;
    private static final int MSG_PDF_SAVE_RESULT = 3;
    private static final String TAG = "PrintPreviewActivity";
    private static final String TAG_ADD_FRAGMENT = "PrintPreviewFragment";
    /**
     * Target folder used when the preset file manager is absent; createSavedPdfFileAtDocuments
     * creates it on demand under external storage.
     */
    private static final String PDF_SAVED_PATH = Environment.getExternalStorageDirectory()
            + "/Documents/HonorPrint";
    private static final String KEY_SAVED_PRINTER = "key_saved_printer";
    /**
     * Request codes matched in onActivityResult: the first reloads the default printer, the second
     * restarts the fragment's PDF conversion.
     */
    private static final int REQUEST_CODE_SELECT_PRINTER = 1;
    private static final int REQUEST_CODE_WPS_AUTHORIZE = 2;
    /**
     * Print modes. Values 0 to 6 and 10 to 17 can arrive in the "print_mode" extra, and
     * calculatePrintMode can only derive 0, 10, 11 or 12 from content. createTargetPdfFile and
     * savePdf split them into picture modes, which are drawn into a PDF, and document modes, whose
     * pages are copied from the fragment's PDF.
     */
    private static final int PRINT_MODE_NORMAL = 0;
    private static final int PRINT_MODE_LARGE = 1;
    private static final int PRINT_MODE_AREA = 2;
    private static final int PRINT_MODE_STICKER = 3;
    private static final int PRINT_MODE_PHOTO = 4;
    private static final int PRINT_MODE_SPRING_COUPLETS = 5;
    private static final int PRINT_MODE_CUSTOM = 6;
    private static final int PRINT_MODE_PDF = 10;
    private static final int PRINT_MODE_WORD = 11;
    private static final int PRINT_MODE_TXT = 12;
    private static final int PRINT_MODE_EXAMINATION_PAPER_RECOVERY = 13;
    private static final int PRINT_MODE_WRONG_TOPIC = 14;
    private static final int PRINT_MODE_ORIGAMI = 15;
    private static final int PRINT_MODE_HANDWRITTEN_NEWSPAPER = 16;
    private static final int PRINT_MODE_AOSP = 17;
    private static final int PRINT_MODE_UNKNOWN = -1;
    private static final int MENU_RECOMMEND_INDEX = 1;
    /**
     * Used both as the saved-state key for the URI list and as the bundle key for a single URI
     * string in MSG_FILE_MGR_NOT_FOUND messages.
     */
    private static final String KEY_URI_LIST = "key_uri_list";
    private static final String KEY_RECEIVED_TEXT = "key_received_text";
    private static final String KEY_FILE_NAME = "name";
    private static final String KEY_PATH = "path";
    /**
     * Boolean extra on atomic-capability launches; true routes the intent to the send-multiple
     * branch of getUriFromIntent, false to the single send branch.
     */
    private static final String SHARE_MULTI_SEND_TYPE = "is_multiple_file";
    private static final int SHARE_TYPE_MULTI_SEND = 2;
    private static final int SHARE_TYPE_SEND = 1;
    private static final int SHARE_TYPE_UNKOWN = 0;
    private static final String ACTION_ATOMIC_CAPABILITY =
            "com.hihonor.android.intent.action.ATOMIC_CAPABILITY";
    /**
     * Checked in onTargetPdfCreated: a rendered job of 1001 pages is not sent to the printer, one
     * of exactly 1000 pages is.
     */
    private static final int SUPPORT_MAX_PAGES = 1000;
    private static final String DEVICE_ID = "device_id";
    /**
     * Single resolution offered by the virtual printer, marked as its default.
     */
    private static final String RESOLUTION_ID = "resolution-300-dpi";
    private static final String LABEL_300 = "300";
    private static final int HORIZONTAL_DPI = 300;
    private static final int VERTICAL_DPI = 300;
    /**
     * Created in initFragmentAndView with one thread and a bounded queue of ten, exposed through
     * getSingleThreadExecutor and shut down in onDestroy. Under the pool's default rejection
     * policy, a submission made while one task runs and ten wait is rejected with
     * RejectedExecutionException.
     */
    private ExecutorService mSingleThreadExecutor;
    private String mReceivedText;
    private String mFileName;
    /**
     * Local id from the "device_id" extra on file-circulation launches. While set,
     * connected-printer queries are skipped, and an online printer whose local id matches becomes
     * the user-selected default.
     */
    private String mFileCirculationPrinterDeviceID;
    private int mOrientationMode;
    private MenuItem mSavePdfMenu;
    private MenuItem mWpsAuthorizeMenu;
    private Handler mHandler;
    private boolean hasInitFragmentSucceed = false;
    private ArrayList<Uri> mUris = new ArrayList<>();
    /**
     * Overwritten by the "print_mode" extra in parseParamsFromIntent. calculatePrintMode infers a
     * mode from content only while this is still -1.
     */
    private int mPrintMode = PRINT_MODE_UNKNOWN;
    private ProgressBarDialog mProgressBarDialog;
    private PrintPreviewBaseFragment mCurrentFragment;
    /**
     * Volatile so a printer written on one thread is seen on others. getPrinterInfo fills it
     * lazily under the activity's monitor; refreshDefaultPrinterInternal and onActivityResult
     * replace it.
     */
    private volatile HnPrinterInfo mPrinterInfo;
    /**
     * Its listener is this activity from onCreate until onDestroy. After unregistering, the print
     * and save paths find a null listener and only log or skip the callback.
     */
    private PdfSavedHelper mPdfHelper = null;
    /**
     * Selection rectangles from the "extra_area" extra, handed to the area fragment before it is
     * attached.
     */
    private ArrayList<Rect> mRectList;
    private AospCmdsListener mAospCmdsListener; // for AOSP print
    /**
     * Taken from "call_type" on single shares or restored from saved state. The value
     * "AGENT_PRINT" makes registerAgentBroadcast listen for the remote print command.
     */
    private String mCallType = null;
    /**
     * Set in onPause and cleared in onResume. While true, launchImagePrintingInternal does not
     * open the printing screen and onTargetPdfCreated skips its foreground-only UI callback.
     */
    private boolean isOnBackStage = false;
    private AgentPrintReceiver mAgentReceiver;
    /**
     * System print job wrapped from the intent extra and replaced in
     * updateAospInfoAfterPdfWriteFinish. notifyAospPrintPreviewActivityFinish reports its final
     * state.
     */
    private HnPrintJobInfo mAospPrintJobInfo;
    /**
     * Last value of the persisted preview counter read and bumped by recommendPrinter.
     */
    private int mCallerTimes = 0;

    /**
     * Ensures the Documents target folder exists, then names a PDF from a fixed prefix plus the
     * current time. Returns null when the folder cannot be made, createNewFile fails or throws. A
     * file that already has that name is returned as it is, without being recreated.
     */
    @Nullable
    private static File createSavedPdfFileAtDocuments() {
        File dir = new File(PDF_SAVED_PATH);
        if (!dir.exists() && (!dir.mkdirs())) {
            return null;
        }
        String fileName = "HonorPrint_" + PrintPreviewUtils.getCurrentTime() + ".pdf";
        File pdfFile = new File(PDF_SAVED_PATH, fileName);
        try {
            if (!pdfFile.exists() && (!pdfFile.createNewFile())) {
                return null;
            }
        } catch (IOException e) {
            HnLog.e(TAG, e.getMessage());
            return null;
        }
        return pdfFile;
    }

    /**
     * Builds a queued job for the current printer from the fragment's attributes. Copies, print
     * attributes and page ranges all come from the same HonorPrintAttributes, and the document
     * info carries the file name and the content type passed by the caller. mPrinterInfo and
     * mCurrentFragment must be set. The job gets a fresh HnPrintJobId and the current time as its
     * creation time.
     */
    private HnPrintJobInfo createPrintJobInfo(String fileName, int printFileType) {
        HnPrintJobInfo jobInfo = new HnPrintJobInfo();
        jobInfo.setLabel(fileName);
        jobInfo.setId(new HnPrintJobId());
        jobInfo.setState(PrintJobInfo.STATE_QUEUED);
        jobInfo.setPrinterId(mPrinterInfo.getId());
        jobInfo.setCreationTime(System.currentTimeMillis());
        HonorPrintAttributes hnPrintAttr = mCurrentFragment.getHonorPrintAttributes();
        jobInfo.setCopies(hnPrintAttr.getCopies());
        jobInfo.setAttributes(hnPrintAttr.getHnPrintAttributes());
        PrintDocumentInfo documentInfo = (new PrintDocumentInfo.Builder(fileName))
                .setContentType(printFileType)
                .build();
        jobInfo.setDocumentInfo(documentInfo);
        jobInfo.setPages(hnPrintAttr.getPageRanges());
        return jobInfo;
    }

    /**
     * A single range whose end minus start equals Integer.MAX_VALUE means all pages, as
     * PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE; that case is counted by getPageByMode.
     * Otherwise ranges are inclusive, so [0-2] and [5-5] give 3 + 1 = 4 pages. An empty array
     * gives 0.
     */
    private int calculatePrintJobPageNum(PageRange[] pageRanges) {
        int pageNum = 0;
        if (pageRanges.length == 1
                && pageRanges[0].getEnd() - pageRanges[0].getStart() == Integer.MAX_VALUE) {
            pageNum = getPageByMode();
        } else {
            for (PageRange pageRange : pageRanges) {
                pageNum = pageNum + (pageRange.getEnd() - pageRange.getStart() + 1);
            }
        }
        return pageNum;
    }

    /**
     * Document-style fragments (doc, PDF and AOSP) report their maximum page number. Every other
     * fragment counts one page per URI, so three shared images give 3.
     */
    private int getPageByMode() {
        if (!(mCurrentFragment instanceof PrintDocPreviewFragment)
                && !(mCurrentFragment instanceof PrintPdfPreviewFragment)
                && !(mCurrentFragment instanceof PrintAospPreviewFragment)) {
            return mUris.size();
        }
        return mCurrentFragment.mPrintPageRangeAttributes.getMaxPageNum();
    }

    /**
     * Renders the job's content into a per-job file from PrintPreviewUtils and points the job at
     * that file. Picture modes draw the fragment's images into a PrintedPdfDocument, always in
     * colour here. Document modes copy the selected pages out of the fragment's PDF descriptor.
     * The returned path is empty when no job file can be made, and for a mode outside both groups
     * it also stays empty.
     */
    private String createTargetPdfFile(int printMode, HnPrintJobInfo printJobInfo) {
        PrintedPdfDocument doc;
        HonorPrintAttributes printAttributes = mCurrentFragment.getHonorPrintAttributes();
        PageRange[] pageRanges = printAttributes.getPageRanges();
        HnPrintAttributes hnPrintAttributes = printJobInfo.getAttributes();
        String filePath = "";
        // The document is opened before the file check, so it must be closed on the early return
        // as well as after conversion.
        doc = new PrintedPdfDocument(this, hnPrintAttributes.getPrintAttributes());
        File generateFile = PrintPreviewUtils.generateFileForPrintJob(this, printJobInfo.getId());
        if (generateFile == null) {
            doc.close();
            return filePath;
        }
        switch (printMode) {
            case PRINT_MODE_NORMAL:
            case PRINT_MODE_LARGE:
            case PRINT_MODE_AREA:
            case PRINT_MODE_PHOTO:
            case PRINT_MODE_SPRING_COUPLETS:
            case PRINT_MODE_CUSTOM:
            case PRINT_MODE_STICKER:
            case PRINT_MODE_ORIGAMI:
            case PRINT_MODE_HANDWRITTEN_NEWSPAPER:
                filePath = PrintPreviewUtils.convertPictureToPdf(doc, pageRanges, mCurrentFragment,
                        generateFile, true);
                break;
            case PRINT_MODE_PDF:
            case PRINT_MODE_WORD:
            case PRINT_MODE_TXT:
            case PRINT_MODE_AOSP:
            case PRINT_MODE_EXAMINATION_PAPER_RECOVERY:
            case PRINT_MODE_WRONG_TOPIC:
                filePath = PrintPreviewUtils.saveDocumentToPdf(mCurrentFragment
                                .getPdfParcelFileDescriptor(), generateFile,
                        hnPrintAttributes, pageRanges);
                break;
            default:
                break;
        }
        doc.close();
        // The job's URI list and file type 0 are set whatever the conversion returned; callers get
        // the outcome from the returned path.
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(generateFile));
        printJobInfo.setPrintFileUris(uris);
        printJobInfo.setPrintFileType(0);
        return filePath;
    }

    /**
     * Builds a placeholder printer whose id and name are both "virtual printer". startPrint
     * recognises it by that name and asks the user to pick a printer instead of printing. It is
     * the fallback in getPrinterInfo, refreshDefaultPrinterInternal and onActivityResult.
     */
    private HnPrinterInfo createVirtualPrinter() {
        PrinterId id = new PrinterId("virtual printer");
        HnPrinterCapabilitiesInfo capabilities = createVirtualPrinterCapabilitiesInfo(id);
        Icon icon = Icon.createWithResource(this, R.mipmap.ic_loading);
        return new HnPrinterInfo.Builder(id, "virtual printer",
                    icon, "virtual printer")
                .setPrinterType(0)
                .setSupportScan(false)
                .setScannerCapabilities(null)
                .setCapabilities(capabilities)
                .build();
    }

    /**
     * Offers every predefined media size with ISO A4 as the default, no duplex, zero minimum
     * margins and one 300 by 300 dpi resolution. It also offers draft, normal and high quality,
     * and sets -1 for each minimum and maximum size limit.
     */
    private HnPrinterCapabilitiesInfo createVirtualPrinterCapabilitiesInfo(PrinterId printerId) {
        HnPrinterCapabilitiesInfo.Builder builder = new HnPrinterCapabilitiesInfo.Builder(printerId);
        ArraySet<PrintAttributes.MediaSize> mediaSizes =
                HnPrintAttributes.HnMediaSize.getAllPredefinedSizes();
        PrintAttributes.MediaSize defaultMediaSize = PrintAttributes.MediaSize.ISO_A4;
        int mediaSizeCount = mediaSizes.size();
        // ArraySet is indexed by position with valueAt, so sizes are added in the set's internal
        // order; only the one equal to A4 is flagged as default.
        for (int i = 0; i < mediaSizeCount; i++) {
            PrintAttributes.MediaSize mediaSize = mediaSizes.valueAt(i);
            builder.addMediaSize(mediaSize, mediaSize.equals(defaultMediaSize));
        }
        builder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
        builder.setColorModes(PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR);
        builder.setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE, PrintAttributes.DUPLEX_MODE_NONE);
        builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
        PrintAttributes.Resolution resolution =
                new PrintAttributes.Resolution(RESOLUTION_ID, LABEL_300, HORIZONTAL_DPI, VERTICAL_DPI);
        builder.addResolution(resolution, true);
        builder.setSupportMinWidth(-1);
        builder.setSupportMinHeight(-1);
        builder.setSupportMaxWidth(-1);
        builder.setSupportMaxHeight(-1);
        builder.addHnPrintQuality(
                new HnPrintQuality(getString(R.string.print_quality_draft), HnPrintQuality.PRINT_QUALITY_DRAFT));
        builder.addHnPrintQuality(
                new HnPrintQuality(getString(R.string.print_quality_normal), HnPrintQuality.PRINT_QUALITY_NORMAL));
        builder.addHnPrintQuality(
                new HnPrintQuality(getString(R.string.print_quality_high), HnPrintQuality.PRINT_QUALITY_HIGH));
        return builder.build();
    }

    /**
     * Clears mUris and refills it from the launching intent. Send and atomic single shares read
     * EXTRA_STREAM, and plain-text shares also read EXTRA_TEXT. VIEW uses the data URI, and
     * multiple shares read the stream list. The preview-2 action resolves file-circulation paths,
     * and any other action reads "choose_uri" both as one URI and as a list. A single URI wins
     * over a list; with neither, mUris stays empty and only an error is logged.
     */
    private void getUriFromIntent(Intent intent) {
        String action = intent.getAction();
        int shareType = SHARE_TYPE_UNKOWN;
        // 文件流转
        if (com.hihonor.print.ui.util.Util.isEnterByFileCirculation(intent)) {
            mFileCirculationPrinterDeviceID = intent.getStringExtra(DEVICE_ID);
        }
        // Atomic-capability launches carry no send action of their own, so the multi-file flag
        // maps them onto the send or send-multiple branch below.
        if (ACTION_ATOMIC_CAPABILITY.equals(action)) {
            boolean isMultiShare = intent.getBooleanExtra(SHARE_MULTI_SEND_TYPE, false);
            shareType = isMultiShare ? SHARE_TYPE_MULTI_SEND : SHARE_TYPE_SEND;
        }
        Uri uri = null;
        List<Uri> uris = null;
        if (Intent.ACTION_SEND.equals(action) || shareType == SHARE_TYPE_SEND) {
            if ("text/plain".equals(intent.getType())) {
                mReceivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The call type is read only on this branch, so agent printing is recognised only for
            // single shares or from saved state.
            mCallType = intent.getStringExtra("call_type");
            HnLog.i(TAG, "getUriFromIntent: mCallType = " + mCallType);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) || shareType == SHARE_TYPE_MULTI_SEND) {
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else if ("com.hihonor.print.acton.PREVIEW2".equals(action)) {
            uris = getFileCirculationUris(intent);
        } else {
            uri = intent.getParcelableExtra("choose_uri");
            uris = intent.getParcelableArrayListExtra("choose_uri");
        }
        mUris.clear();
        if (uri != null) {
            mUris.add(uri);
        } else if (uris != null) {
            mUris.addAll(uris);
        } else {
            HnLog.e(TAG, "getUriFromIntent: no uri");
        }
    }

    /**
     * Reuses a preview fragment that the FragmentManager restored under TAG_ADD_FRAGMENT, for
     * example after recreation, so a duplicate is not built. Otherwise a fragment is created for
     * the mode. The title is set from the mode in both cases.
     */
    private void initCurrentFragment(int printMode) {
        HnLog.d(TAG, "initCurrentFragment: printMode = " + printMode);
        setTitleByPrintMode(printMode);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_ADD_FRAGMENT);
        if (fragment instanceof PrintPreviewBaseFragment) {
            mCurrentFragment = (PrintPreviewBaseFragment) fragment;
            return;
        }
        initFragmentByPrintMode(printMode);
    }

    /**
     * Inflates the bottom-sheet or full layout, ensures a printer, then validates in order. URIs
     * or text are required except in sticker and AOSP modes, a file name must resolve, the mode
     * must be known, and AOSP mode needs a wrapped job. parseFileName runs before
     * calculatePrintMode because office-type detection reads mFileName. Returns false on any
     * failed check, and true only when a fragment is set.
     */
    private boolean initFragmentAndView() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (mShowAsBottomSheet) {
            setContentView(R.layout.print_preview_activity_bottom_sheet);
            initBottomSheet(0.2F, true);
        } else {
            setContentView(R.layout.print_preview_activity);
        }
        // getPrinterInfo never returns null here: with no printer yet it creates the virtual one.
        mPrinterInfo = getPrinterInfo();
        if ((mUris.isEmpty() && TextUtils.isEmpty(mReceivedText))
                && mPrintMode != PRINT_MODE_STICKER && mPrintMode != PRINT_MODE_AOSP) {
            HnLog.e(TAG, "uris and receivedText are empty");
            return false;
        }
        mFileName = parseFileName();
        if (TextUtils.isEmpty(mFileName)) {
            HnLog.e(TAG, "print file name can not be null");
            return false;
        }
        // With no mode from the extra, this infers one from the content. An unsupported type shows
        // a toast and fails init, and both init callers then finish the activity.
        mPrintMode = calculatePrintMode();
        if (mPrintMode == PRINT_MODE_UNKNOWN) {
            Toast.makeText(this, com.hihonor.print.service.R.string.error_unsupport_file,
                    Toast.LENGTH_LONG).show();
            return false;
        }
        if (mPrintMode == PRINT_MODE_AOSP && mAospPrintJobInfo == null) {
            HnLog.e(TAG, "aosp mode print job cant be null");
            return false;
        }
        initCurrentFragment(mPrintMode);
        // Created once and kept across repeated init attempts from onResume and
        // initAfterUserAgreePrivacyNotice.
        if (mSingleThreadExecutor == null) {
            mSingleThreadExecutor = new ThreadPoolExecutor(1, 1,
                    0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(10));
        }
        if (mCurrentFragment == null) {
            return false;
        }
        return true;
    }

    /**
     * Maps each mode to its fragment class. Some modes share a class: origami and handwritten
     * newspaper; paper recovery, wrong topic and PDF; text and word. For the unknown mode it only
     * logs and leaves mCurrentFragment as it was, which for a first init means null and a failed
     * initFragmentAndView.
     */
    private void initFragmentByPrintMode(int printMode) {
        switch (printMode) {
            case PRINT_MODE_NORMAL:
                mCurrentFragment = new PrintImageNormalFragment();
                break;
            case PRINT_MODE_LARGE:
                mCurrentFragment = new PrintImageLargeFragment();
                break;
            case PRINT_MODE_STICKER:
                mCurrentFragment = new PrintImageStickerFragment();
                break;
            case PRINT_MODE_AREA:
                PrintImageAreaFragment fragment = new PrintImageAreaFragment();
                // The area fragment needs the rectangles before it is attached, so they are set on
                // construction.
                fragment.setRectList(mRectList);
                mCurrentFragment = fragment;
                break;
            case PRINT_MODE_PHOTO:
                mCurrentFragment = new PrintImagePhotoFragment();
                break;
            case PRINT_MODE_CUSTOM:
                mCurrentFragment = new PrintImageCustomSizeFragment();
                break;
            case PRINT_MODE_ORIGAMI:
            case PRINT_MODE_HANDWRITTEN_NEWSPAPER:
                mCurrentFragment = new PrintOrigamiFragment();
                break;
            case PRINT_MODE_EXAMINATION_PAPER_RECOVERY:
            case PRINT_MODE_WRONG_TOPIC:
            case PRINT_MODE_PDF:
                mCurrentFragment = new PrintPdfPreviewFragment();
                break;
            case PRINT_MODE_AOSP:
                mCurrentFragment = new PrintAospPreviewFragment();
                break;
            case PRINT_MODE_TXT:
            case PRINT_MODE_WORD:
                mCurrentFragment = new PrintDocPreviewFragment();
                break;
            case PRINT_MODE_UNKNOWN:
                HnLog.e(TAG, "initCurrentFragment: print type error");
                break;
            default:
                break;
        }
    }

    /**
     * Extension-only check for the six classic office formats, used when the MIME type itself does
     * not name the application.
     */
    private boolean isOfficeMimeType(String fileExtension) {
        return "doc".equals(fileExtension) || "docx".equals(fileExtension) || "xls".equals(fileExtension) ||
                "xlsx".equals(fileExtension) || "ppt".equals(fileExtension) || "pptx".equals(fileExtension);
    }

    /**
     * Recognises office-suite files that arrive with a generic binary MIME type. The type must be
     * application/octet-stream, the extension mapped from it must be "bin", and the text after the
     * last dot of filePath must be one of the listed extensions. For "report.et" the tail is "et".
     * A path with no dot is compared whole, because lastIndexOf returns -1 and substring starts at
     * 0.
     */
    private boolean isWpsType(String mimeType, String fileExtension, String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        int dotIndex = filePath.lastIndexOf(".");
        String ext = filePath.substring(dotIndex + 1);
        List<String> list = Arrays.asList("wps", "wpt", "ett", "et", "dpt", "dps", "xla", "dbf");
        if ("application/octet-stream".equals(mimeType)
                && "bin".equals(fileExtension)
                && list.contains(ext)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps an explicit mode. Otherwise text without URIs is a text job, several URIs are a normal
     * picture job, and one URI is classified by its MIME type. Content URIs ask the
     * ContentResolver for the type and map it to an extension. File URIs go the other way, from
     * the URL's extension to a type. Other schemes leave an empty type, which ends as unknown.
     */
    private int calculatePrintMode() {
        if (mPrintMode != PRINT_MODE_UNKNOWN) {
            return mPrintMode;
        }
        int uriCount = mUris.size();
        String mimeType;
        if (uriCount == 0 && !TextUtils.isEmpty(mReceivedText)) {
            return PRINT_MODE_TXT;
        }
        if (uriCount <= 1) {
            Uri uri = mUris.get(0);
            String fileExtension = "";
            String scheme = uri.getScheme();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                ContentResolver cr = getContentResolver();
                mimeType = cr.getType(uri);
                fileExtension = mimeTypeMap.getExtensionFromMimeType(cr.getType(uri));
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
            } else {
                mimeType = "";
                HnLog.i(TAG, "calculatePrintMode, scheme not support");
            }
            // The report function defaults to document print here and is switched to picture print
            // only on the image branch.
            HonorPrintReportData.setPrintFunction(PrintFunctionEnum.DOCUMENT_PRINT);
            if ("application/pdf".equals(mimeType)) {
                return PRINT_MODE_PDF;
            } else if (mimeType != null && (mimeType.contains("word") || mimeType.contains("excel")
                    || mimeType.contains("point") || isOfficeMimeType(fileExtension)
                    || isWpsType(mimeType, fileExtension, mFileName))) {
                return PRINT_MODE_WORD;
            } else if ("text/plain".equals(mimeType)) {
                return PRINT_MODE_TXT;
            } else if (mimeType != null && mimeType.contains("image")) {
                HonorPrintReportData.setPrintFunction(PrintFunctionEnum.PICTURE_PRINT);
                return PRINT_MODE_NORMAL;
            } else {
                return PRINT_MODE_UNKNOWN;
            }
        } else {
            return PRINT_MODE_NORMAL;
        }
    }

    /**
     * Fixed names come first: sticker and long-picture modes use string resources, origami-style
     * modes take "print_file_name", and AOSP jobs get "print_job_" plus the flattened job id and
     * ".pdf". Otherwise it tries the first URI's real name, then the "print_file_name" extra, then
     * for normal picture mode an SMS image name or the short-picture title. Text-only input takes
     * the save-PDF title. An empty result makes initFragmentAndView fail.
     */
    private String parseFileName() {
        String fileName = null;
        if (mPrintMode == PRINT_MODE_STICKER) {
            fileName = getString(R.string.sticker_print_job_name);
        } else if (mPrintMode == PRINT_MODE_LARGE) {
            fileName = getString(R.string.title_long_pic_print);
        } else if (mPrintMode == PRINT_MODE_ORIGAMI || mPrintMode == PRINT_MODE_HANDWRITTEN_NEWSPAPER) {
            fileName = getIntent().getStringExtra("print_file_name");
        } else if (mPrintMode == PRINT_MODE_AOSP && mAospPrintJobInfo != null) {
            fileName = "print_job_" + mAospPrintJobInfo.getId().flattenToString() + ".pdf";
        }
        if (TextUtils.isEmpty(fileName)) {
            if (!mUris.isEmpty()) {
                fileName = com.hihonor.print.ui.util.Util.getFileRealNameFromUri(this, mUris.get(0));
                if (TextUtils.isEmpty(fileName)) {
                    fileName = getIntent().getStringExtra("print_file_name");
                }
                if (TextUtils.isEmpty(fileName) && mPrintMode == PRINT_MODE_NORMAL) {
                    if (com.hihonor.print.ui.util.Util.isUriFromSms(mUris.get(0))) {
                        fileName = com.hihonor.print.ui.util.Util.getSmsMessageImageName(this, mUris.get(0));
                    }
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = getString(R.string.title_short_pic_print);
                    }
                }
            } else if (!TextUtils.isEmpty(mReceivedText)) {
                fileName = getString(R.string.title_check_save_pdf);
            }
        }
        HnLog.d(TAG, "initFragmentAndView: fileName = " + fileName);
        return fileName;
    }

    /**
     * URIs are read only when neither restored state nor an earlier call produced content, so a
     * recreated activity keeps its saved list. Mode, orientation and area rectangles always come
     * from the current intent.
     */
    private void parseParamsFromIntent() {
        Intent intent = getIntent();
        if (mUris.isEmpty() && TextUtils.isEmpty(mReceivedText)) {
            getUriFromIntent(intent);
        }
        mPrintMode = intent.getIntExtra("print_mode", PRINT_MODE_UNKNOWN);
        mOrientationMode = intent.getIntExtra("orientation_mode", 0);
        mRectList = intent.getParcelableArrayListExtra("extra_area");
        // An NFC payload counts only when it parses to a non-empty map with a non-empty "mac". Its
        // "name" becomes the application mode used by later reports, and the mac is logged only
        // through getSecureDeviceID.
        if (intent.hasExtra("nfc_printer_info")) {
            String nfcCardInfo = intent.getStringExtra("nfc_printer_info");
            HashMap<String, String> cardInfoMap = PrintBleUtil.parseNfcJson(nfcCardInfo);
            if (!cardInfoMap.isEmpty() && !TextUtils.isEmpty(cardInfoMap.get("mac"))) {
                HonorPrintApplication.setMode(cardInfoMap.get("name"));
                HonorPrintReportData.reportEnterNfc(HonorPrintApplication.getMode());
                HnLog.i(TAG, "nfc card info: mac = " + CommonUtils.getSecureDeviceID(
                        cardInfoMap.get("mac"))
                        + ", name =" + cardInfoMap.get("name"));
            }
        }

        // A system print job in the standard framework extra switches the screen to AOSP handling;
        // it is wrapped into HnPrintJobInfo using the package manager.
        PrintJobInfo aospPrintJob = intent.getParcelableExtra("android.print.intent.extra.EXTRA_PRINT_JOB");
        if (aospPrintJob != null) {
            mAospPrintJobInfo = new HnPrintJobInfo(aospPrintJob, getPackageManager());
        }
    }

    /**
     * Shows the recommendation bubble for launches from other apps while no shortcut exists. The
     * persisted counter grows by one per qualifying call until it reaches 21, and the bubble
     * appears when the new value modulo 10 is 1. Stored 0 becomes 1 (shown), 10 becomes 11
     * (shown), 20 becomes 21 (shown); from 21 on nothing changes, so it appears at most three
     * times. Referrers containing this package are not counted.
     */
    private void recommendPrinter(View moreIcon) {
        boolean isShortCut = com.hihonor.print.ui.util.Util.checkShortcutExist(this);
        Uri reference = getReferrer();
        if (reference != null && !isShortCut) {
            String callerPkgName = reference.toString();
            HnLog.d(TAG, "callerPkgName = " + callerPkgName);
            if (!callerPkgName.contains(getPackageName())) {
                mCallerTimes = com.hihonor.print.ui.util.Util.getPreviewTimes(this);
                if (mCallerTimes < 21) {
                    mCallerTimes = mCallerTimes + 1;
                    com.hihonor.print.ui.util.Util.setPreviewTimes(this, mCallerTimes);
                    HnLog.d(TAG, "mCallerTimes = " + mCallerTimes);
                    if (mCallerTimes % 10 == 1) {
                        HnLog.d(TAG, "Prepare to showBubbleTips");
                        String content = getString(R.string.bubble_popups_tips);
                        showBubbleTips(this, moreIcon, content);
                    }
                }
            }
        } else {
            HnLog.d(TAG, "shortcut has existed or reference == null");
        }
    }

    /**
     * Acts only in AOSP mode while the activity is finishing. A job still in the created state was
     * never queued by startPrintAospDocument, so it is marked cancelled before the manager is
     * told. A queued job is reported with its state unchanged, and other states are not reported.
     */
    private void notifyAospPrintPreviewActivityFinish() {
        if (mPrintMode == PRINT_MODE_AOSP && isFinishing()) {
            HnPrintManager hnPrintManager = getHnPrintManager();
            if (hnPrintManager == null) {
                HnLog.i(TAG, "notifyAospPrintPreviewActivityFinish print manager null");
                return;
            }
            if (mAospPrintJobInfo.getState() == PrintJobInfo.STATE_CREATED) {
                mAospPrintJobInfo.setState(PrintJobInfo.STATE_CANCELED);
                hnPrintManager.notifyAospJobStateChange(mAospPrintJobInfo);
            } else if (mAospPrintJobInfo.getState() == PrintJobInfo.STATE_QUEUED) {
                hnPrintManager.notifyAospJobStateChange(mAospPrintJobInfo);
            }
        }
    }

    /**
     * Accepts paths only when the referrer equals the fixed share-service package; otherwise it
     * returns an empty list, which leaves mUris empty. Paths already in media-store URI form are
     * parsed directly, others are resolved through Util.getUriByFileManager, and paths that
     * resolve to null are dropped.
     */
    private List<Uri> getFileCirculationUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        String referer = Util.reflectGetReferrer(this);
        if (!TextUtils.equals(referer, "com.hihonor.android.instantshare")) {
            return uris;
        }
        List<String> paths = intent.getStringArrayListExtra("filePathList");
        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                Uri uri;
                if (path.startsWith(MediaStore.AUTHORITY_URI.toString())) {
                    uri = Uri.parse(path);
                } else {
                    uri = Util.getUriByFileManager(path, this);
                }
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        return uris;
    }

    /**
     * Copies the user's copies, pages and attributes onto the system job, marks it queued on the
     * current printer and records it for reporting. It then renders the target PDF and hands it to
     * onTargetPdfCreated through the helper's listener. This runs on the calling thread, while the
     * other print path is submitted to the shared pool.
     */
    private void startPrintAospDocument() {
        HonorPrintAttributes printAttributes = mCurrentFragment.getHonorPrintAttributes();
        mAospPrintJobInfo.setCopies(printAttributes.getCopies());
        mAospPrintJobInfo.setPages(printAttributes.getPageRanges());
        mAospPrintJobInfo.setAttributes(printAttributes.getHnPrintAttributes());

        String aospDocLabel = mAospPrintJobInfo.getDocumentInfo().getName();
        if (!TextUtils.isEmpty(aospDocLabel)) {
            // Keeps only the last path segment: "/a/b/doc.pdf" gives index 5 and the label
            // "doc.pdf". A name without a slash gives index 0 and is kept whole, and an empty name
            // falls back to the fixed label.
            int docNameIndex = aospDocLabel.lastIndexOf("/") + 1;
            aospDocLabel = aospDocLabel.substring(docNameIndex);
        } else {
            aospDocLabel = "honor print";
        }
        mAospPrintJobInfo.setLabel(aospDocLabel);

        // Moving to queued means notifyAospPrintPreviewActivityFinish later reports the job as it
        // is instead of cancelling it.
        mAospPrintJobInfo.setState(PrintJobInfo.STATE_QUEUED);
        mAospPrintJobInfo.setPrinterId(mPrinterInfo.getId());
        mAospPrintJobInfo.setPrinterName(mPrinterInfo.getName());
        PrintJobRecord.addNewPrintJobRecord(mAospPrintJobInfo, mPrinterInfo.getName(), mPrinterInfo.getPrinterType());
        PrintJobRecord.setOriginalFileType(mAospPrintJobInfo.getId(), mFileName);
        // Pages come from the ranges just copied from the fragment, so an all-pages selection is
        // counted through getPageByMode.
        int pageNum = calculatePrintJobPageNum(mAospPrintJobInfo.getPages());
        PrintJobRecord.setPageNum(mAospPrintJobInfo.getId(), pageNum);
        PrintJobRecord.setStartTime(mAospPrintJobInfo.getId(), mAospPrintJobInfo.getCreationTime());

        // create the job: convert the uncheck pdf to the job pdf file
        String filePath = createTargetPdfFile(mPrintMode, mAospPrintJobInfo);
        PdfSavedStateListener pdfSavedStateListener = mPdfHelper.getPdfSavedStateListener();
        if (pdfSavedStateListener != null) {
            pdfSavedStateListener.onTargetPdfCreated(filePath, mAospPrintJobInfo);
        } else {
            HnLog.e(TAG, "startPrint error, pdfSavedStateListener is null!");
        }
    }

    /**
     * Posts an ActivityTaskRunnable with code 0 to the main-thread handler, so the work runs on
     * the UI thread after the current callback returns.
     */
    private void updateIfDefaultPrinterChange() {
        mHandler.post(new ActivityTaskRunnable(this, 0));
    }

    /**
     * A connected printer is added to the local list and suggested as default with the current
     * time. Null, as sent on disconnect, gives a suggestion with no printer id for the same
     * source. The refresh is scheduled only after the suggestion is sent, so it reads the
     * manager's updated default.
     */
    private void maybeUpdateDefaultPrinterWhenPrinterConnected(final HnPrinterInfo printerInfo) {
        LocalDeviceManager lm = getLocalDeviceManager();
        DefaultPrinterSuggestion suggestion = null;
        if (printerInfo == null) {
            suggestion = new DefaultPrinterSuggestion.Builder()
                    .setPrinterId(null)
                    .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_CONNECTED)
                    .build();
        } else {
            lm.addLocalPrinter(printerInfo, false);
            suggestion = new DefaultPrinterSuggestion.Builder()
                    .setPrinterId(printerInfo.getId())
                    .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_CONNECTED)
                    .setTime(System.currentTimeMillis())
                    .build();
        }
        lm.sendDefaultPrinterSuggestion(suggestion);
        updateIfDefaultPrinterChange();
    }

    /**
     * Adds every online printer locally and suggests one as default. If printers A and B arrive
     * and B's local id equals the file-circulation id, B is suggested with the user-select source.
     * With no match, A is suggested with the online source. An empty or null list sends a
     * suggestion with no printer id.
     */
    private void maybeUpdateDefaultPrinterWhenPrintersOnline(List<HnPrinterInfo> printers) {
        LocalDeviceManager lm = getLocalDeviceManager();
        DefaultPrinterSuggestion suggestion = null;
        if (printers == null || printers.isEmpty()) {
            suggestion = new DefaultPrinterSuggestion.Builder()
                    .setPrinterId(null)
                    .setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_ONLINE)
                    .build();
        } else {
            int printerSource = DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_ONLINE;
            PrinterId defaultPrinterId = null;
            for (HnPrinterInfo printerInfo : printers) {
                lm.addLocalPrinter(printerInfo ,false);
                // When several printers match the id, the last match wins, because the loop keeps
                // overwriting.
                if (TextUtils.equals(printerInfo.getId().getLocalId(), mFileCirculationPrinterDeviceID)) {
                    printerSource = DefaultPrinterSuggestion.PRINTER_SOURCE_USER_SELECT;
                    defaultPrinterId = printerInfo.getId();
                }
            }
            defaultPrinterId = (defaultPrinterId != null) ? defaultPrinterId : printers.get(0).getId();
            suggestion = new DefaultPrinterSuggestion.Builder()
                    .setPrinterId(defaultPrinterId)
                    .setPrinterSource(printerSource)
                    .setTime(System.currentTimeMillis())
                    .build();
        }
        lm.sendDefaultPrinterSuggestion(suggestion);
        updateIfDefaultPrinterChange();
    }

    /**
     * The connected-printer query is skipped when file circulation named a printer, so it cannot
     * override that choice. The online query always runs and can resolve the named printer.
     */
    private void obtainSelfFoundPrinter() {
        if (TextUtils.isEmpty(mFileCirculationPrinterDeviceID)) {
            getPrintShareServiceManager().getConnectedToCtrlCenterPrinter(
                    new HnPrintShareManager.RequestSelfFoundPrintersCallback() {
                        @Override
                        public void onGetConnectedPrinterResult(@Nullable HnPrinterInfo printerInfo) {
                            maybeUpdateDefaultPrinterWhenPrinterConnected(printerInfo);
                        }
                    });
        }
        getPrintShareServiceManager().getOnlineSelfFoundPrinters(
                new HnPrintShareManager.RequestSelfFoundPrintersCallback() {
                    @Override
                    public void onGetAllOnlineSelfFoundPrintersResult(List<HnPrinterInfo> printers) {
                        maybeUpdateDefaultPrinterWhenPrintersOnline(printers);
                    }
                });
    }

    /**
     * Schedules a refresh only when a stored default exists; with none, the virtual printer stays.
     */
    private void loadDefaultPrinter() {
        HnPrinterInfo defaultPrinterInfo = getLocalDeviceManager().getDefaultPrinterInfo();
        if (defaultPrinterInfo == null) {
            return;
        }
        updateIfDefaultPrinterChange();
    }

    /**
     * Called after init and on every onResume. It attaches the fragment if it is not added yet. A
     * virtual printer triggers a check for a stored default; a real printer gets status
     * monitoring, which onPause undoes. The progress dialog returns while a task is still active
     * in the shared pool, since onPause hid it.
     */
    private void onPrinterInfoLoaded() {
        if (mCurrentFragment != null && !mCurrentFragment.isAdded()) {
            replaceFragment();
        }
        if (com.hihonor.print.ui.util.Util.isVirtualPrinter(mPrinterInfo)) {
            loadDefaultPrinter();
        } else {
            getHnPrintManager().registerStatusChangeListener(this);
            if (mPrinterInfo != null) {
                getHnPrintManager().addMonitoringPrinter(mPrinterInfo.getId());
            }
        }
        checkWifiState(this);
        if (PdfSavedHelper.hasPdfSavedTask()) {
            showGlobalProgressDialog();
        }
    }

    /**
     * executePendingTransactions applies the commit at once, so the fragment is attached before
     * the caller continues. Nothing happens once the manager is destroyed.
     */
    private void replaceFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isDestroyed()) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.preview_layout,
                mCurrentFragment, TAG_ADD_FRAGMENT);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * The receiver is created once and registered only for agent-print calls; onDestroy
     * unregisters it when it exists.
     */
    private void registerAgentBroadcast() {
        if (TextUtils.equals(mCallType, "AGENT_PRINT")) {
            if (mAgentReceiver == null) {
                mAgentReceiver = new AgentPrintReceiver();
            }
            PrintBroadcastUtil.registerAgentBroadCast(this, mAgentReceiver);
        }
    }

    /**
     * Only statuses for the current printer matter. Status code 4 puts the preview in the
     * printer-removed state, and any other code in the found state.
     */
    @Override
    public void onPrinterStatusUpdate(HnPrinterStatus status) {
        PrinterId currentPrinterId = mPrinterInfo.getId();
        if (status.getId().equals(currentPrinterId)) {
            if (status.getStatus() == 4) {
                if (mCurrentFragment != null) {
                    mCurrentFragment.setPreviewState(PrintPreviewBaseFragment.PRINTER_REMOVED);
                }
            } else {
                if (mCurrentFragment != null) {
                    mCurrentFragment.setPreviewState(PrintPreviewBaseFragment.PRINTER_BE_FOUND);
                }
            }
        }
    }

    /**
     * Shows the progress dialog first, then submits an ActivityTaskRunnable with code 1 to the
     * shared pool.
     */
    private void startPrintImage() {
        showGlobalProgressDialog();
        PdfSavedHelper.GLOBAL_THREAD_POOL_EXECUTOR.submit(new ActivityTaskRunnable(this, 1));
    }

    private void runStartPrintImageOnUiThread() {
        runOnUiThread(new PrintPreviewAction(this, 1));
    }

    /**
     * Opens the image printing screen with the URIs filtered to the chosen page ranges, the full
     * attributes and the first URI. When the activity is in the background, shown as a bottom
     * sheet or has no fragment, it only hides the dialog. In multi-window mode or tablet landscape
     * it starts plainly; otherwise it uses a 500 ms CustomSlide exit transition. A report follows,
     * and an ActivityTaskRunnable with code 3 is posted 500 ms later.
     */
    private void launchImagePrintingInternal() {
        hideGlobalProgressDialog();
        if (isOnBackStage || mShowAsBottomSheet) {
            return;
        }
        if (mCurrentFragment == null) {
            return;
        }
        Intent intent = new Intent(this, ImagePrintingActivity.class);
        HonorPrintAttributes printAttributes = mCurrentFragment.getHonorPrintAttributes();
        intent.putParcelableArrayListExtra("uri_list",
                PrintPreviewUtils.getCheckedUriList(getUris(), printAttributes.getPageRanges()));
        intent.putExtra("HonorPrintAttributes", printAttributes);
        intent.putExtra(Intent.EXTRA_STREAM, getUris().get(0));
        // NEW_TASK with CLEAR_TASK starts the printing screen in a fresh task, replacing the task
        // it lands in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (com.hihonor.print.ui.util.Util.isInMultiWindowMode(this)
                || (com.hihonor.print.ui.util.Util.isTabletLandscape(this) && !getShowAsBottomSheet())) {
            Util.startActivitySafely(this, intent);
        } else {
            Transition transition = new CustomSlide();
            transition.setDuration(500);
            getWindow().setExitTransition(transition);
            ActivityOptions options =
                    ActivityOptions.makeSceneTransitionAnimation(this);
            startActivity(intent, options.toBundle());
        }
        if (mPrinterInfo != null) {
            HonorPrintApplication.setMode(mPrinterInfo.getName());
        }
        HonorPrintReportData.reportStartPrint(HonorPrintApplication.getMode(),
                HonorPrintApplication.getEnterType(), mUris.size());
        new Handler().postDelayed(new ActivityTaskRunnable(this, 3), 500);
    }

    /**
     * Falls back to the virtual printer when no default is stored, and returns early when the
     * candidate equals the current printer. Otherwise it stops monitoring the old real printer and
     * swaps in the new one. It starts monitoring only when the fragment is attached and the new
     * printer is real, then refreshes the fragment.
     */
    private void refreshDefaultPrinterInternal() {
        HnPrinterInfo newDefaultPrinter = getLocalDeviceManager().getDefaultPrinterInfo();
        // Keep the virtual printer
        if (newDefaultPrinter == null) {
            newDefaultPrinter = createVirtualPrinter();
        }
        if (Objects.equals(newDefaultPrinter, mPrinterInfo)) {
            return;
        }
        if (mPrinterInfo != null && !com.hihonor.print.ui.util.Util.isVirtualPrinter(mPrinterInfo)) {
            getHnPrintManager().deleteMonitoringPrinter(mPrinterInfo.getId());
        }
        mPrinterInfo = newDefaultPrinter;
        if (mCurrentFragment != null && !mCurrentFragment.isDetached()
                && !com.hihonor.print.ui.util.Util.isVirtualPrinter(mPrinterInfo)) {
            getHnPrintManager().registerStatusChangeListener(this);
            getHnPrintManager().addMonitoringPrinter(newDefaultPrinter.getId());
        }
        updateCurrentFragment();
    }

    /**
     * The order matters. Attributes are rebuilt from the printer's defaults before the settings
     * list is cleared and refilled. The BLE helper learns the printer before the menu is
     * invalidated. Preview and print button are updated last so they see the new settings. It does
     * nothing without an attached fragment.
     */
    private void updateCurrentFragment() {
        if (mCurrentFragment == null || mCurrentFragment.isDetached()) {
            return;
        }
        // Reset dataList from default value or new default printer value
        mCurrentFragment.setHonorPrintAttributes(mCurrentFragment.createDefaultPrintAttributes(mPrinterInfo));
        mCurrentFragment.clearPreviewSettingList();
        PrintBleUtil.setPrinterInfo(mPrinterInfo);
        // Invalidating makes onPrepareOptionsMenu run again, so the save-PDF item follows the new
        // fragment state.
        invalidateOptionsMenu();
        mCurrentFragment.updatePreviewSettingData(mPrinterInfo);
        mCurrentFragment.updatePreviewWhenPrinterChanged(mPrinterInfo);
        mCurrentFragment.updatePrintButtonEnable();
    }

    /**
     * Each known mode gets its title. Unknown mode logs and falls through to an empty title, as
     * does any mode without a case.
     */
    private void setTitleByPrintMode(int printMode) {
        switch (printMode) {
            case PRINT_MODE_NORMAL:
                setTitle(R.string.title_short_pic_print);
                break;
            case PRINT_MODE_LARGE:
                setTitle(R.string.large_mode_title);
                break;
            case PRINT_MODE_AREA:
                setTitle(R.string.title_area_print);
                break;
            case PRINT_MODE_STICKER:
                setTitle(R.string.sticker_print_job_name);
                break;
            case PRINT_MODE_PHOTO:
                setTitle(R.string.title_photo_print);
                break;
            case PRINT_MODE_ORIGAMI:
                setTitle(R.string.title_origami_print);
                break;
            case PRINT_MODE_HANDWRITTEN_NEWSPAPER:
                setTitle(R.string.print_template_handwritten_paper);
                break;
            case PRINT_MODE_EXAMINATION_PAPER_RECOVERY:
                setTitle(R.string.title_restore_test_paper);
                break;
            case PRINT_MODE_WRONG_TOPIC:
                setTitle(R.string.title_check_wrong_collect);
                break;
            case PRINT_MODE_PDF:
            case PRINT_MODE_AOSP:
                setTitle(R.string.title_check_save_pdf);
                break;
            case PRINT_MODE_TXT:
            case PRINT_MODE_WORD:
                setTitle(R.string.title_check_save_pdf);
                break;
            case PRINT_MODE_UNKNOWN:
                HnLog.e(TAG, "initCurrentFragment: print type error");
                // FALL-THROUGH
            default:
                setTitle("");
                break;
        }
    }

    /**
     * Asks the user to restore the file manager app, then saves the uri through it.
     *
     * @param path path of the file manager app to restore
     * @param uri for restore data
     */
    private void restoreFileManager(String path, Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrintPreviewActivity.this);
        builder.setMessage(R.string.cloud_file_mgr_tips);
        builder.setNegativeButton(com.hihonor.print.service.R.string.cancel, new DialogClickListener(0));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (TextUtils.isEmpty(path)) {
                HnLog.w(TAG, "restore app path is invalid");
                return;
            }
            // The save is retried on the shared pool with the same URI only after the package
            // install succeeds. A failed install closes the dialog and saves nothing.
            if (PackageManagerEx.scanInstallApk(path)) {
                showGlobalProgressDialog();
                PdfSavedHelper.GLOBAL_THREAD_POOL_EXECUTOR.submit(new MultiCallRunnable(15, this, uri));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * An empty name means the save failed and gives a short toast. Otherwise a snackbar offers to
     * open the file manager at the saved path.
     */
    private void showSavedPdfResult(String fileName, String path) {
        if (TextUtils.isEmpty(fileName)) {
            Toast.makeText(this, getString(R.string.doc_is_null), Toast.LENGTH_SHORT).show();
        } else {
            String buttonString = getString(R.string.print_view);
            String message = getString(R.string.save_file_success);
            HnSnackBar hnSnackBar = HnSnackBar.make(findViewById(android.R.id.content),
                    message, -1);
            hnSnackBar.setFirstAction(buttonString, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    com.hihonor.print.ui.util.Util.jumpToFileManager(PrintPreviewActivity.this, path);
                }
            });
            hnSnackBar.show();
        }
    }

    /**
     * Chooses the save route by content kind and by whether the preset file manager is present.
     * Without it, the PDF goes straight into the Documents folder and a toast reports the path.
     * With it, a cache file is written, handed to the file manager through a FileProvider URI, and
     * a snackbar reports the result. It does nothing when the fragment is missing or detached.
     */
    private void savePdf(HonorPrintAttributes printAttributes, SaveFileTaskRecord fileTaskRecord) {
        if (mCurrentFragment == null || mCurrentFragment.isDetached()) {
            return;
        }
        switch (mPrintMode) {
            case PRINT_MODE_NORMAL:
            case PRINT_MODE_LARGE:
            case PRINT_MODE_AREA:
            case PRINT_MODE_PHOTO:
            case PRINT_MODE_STICKER:
            case PRINT_MODE_SPRING_COUPLETS:
            case PRINT_MODE_CUSTOM:
            case PRINT_MODE_ORIGAMI:
            case PRINT_MODE_HANDWRITTEN_NEWSPAPER:
                if (!com.hihonor.print.ui.util.Util.checkHnFileManagerPreset(this)) {
                    savePdfFromPictureWithoutFileManager(printAttributes, fileTaskRecord);
                    break;
                } else {
                    savePdfFromPicture(printAttributes, fileTaskRecord);
                    break;
                }
            case PRINT_MODE_PDF:
            case PRINT_MODE_WORD:
            case PRINT_MODE_EXAMINATION_PAPER_RECOVERY:
            case PRINT_MODE_WRONG_TOPIC:
            case PRINT_MODE_TXT:
            case PRINT_MODE_AOSP:
                if (!com.hihonor.print.ui.util.Util.checkHnFileManagerPreset(this)) {
                    savePdfFromDocumentWithoutFileManager(printAttributes, fileTaskRecord);
                    break;
                } else {
                    savePdfFromDocument(printAttributes, fileTaskRecord);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Picture route through the file manager. If no cache file can be made, the dialog is closed
     * and the failure shown at once. Otherwise a PrintPreviewTask carries the attributes, ranges
     * and file to the shared pool.
     */
    private void savePdfFromPicture(HonorPrintAttributes printAttributes,
                                    SaveFileTaskRecord fileTaskRecord) {
        PrintAttributes hnPrintAttributesAttributes = printAttributes
                .getHnPrintAttributes().getPrintAttributes();
        PageRange[] pageRanges = printAttributes.getPageRanges();
        showGlobalProgressDialog();
        File tempFile = com.hihonor.print.ui.util.Util.generateCacheFileForPrintJob(this);
        if (tempFile == null) {
            hideGlobalProgressDialog();
            showSavedPdfResult(null, null);
            return;
        }
        PdfSavedHelper.GLOBAL_THREAD_POOL_EXECUTOR.submit(new PrintPreviewTask(
                this, hnPrintAttributesAttributes, fileTaskRecord,pageRanges, tempFile));
    }

    /**
     * Document route through the file manager: the same cache-file check, then a PrintPreviewTask
     * built with code 0.
     */
    private void savePdfFromDocument(HonorPrintAttributes printAttributes,
                                     SaveFileTaskRecord fileTaskRecord) {
        HnPrintAttributes hnPrintAttributes = printAttributes.getHnPrintAttributes();
        PageRange[] pageRanges = printAttributes.getPageRanges();
        showGlobalProgressDialog();
        File tempFile = com.hihonor.print.ui.util.Util.generateCacheFileForPrintJob(this);
        if (tempFile == null) {
            hideGlobalProgressDialog();
            showSavedPdfResult(null, null);
            return;
        }
        PdfSavedHelper.GLOBAL_THREAD_POOL_EXECUTOR.submit(new PrintPreviewTask(
                this, tempFile, hnPrintAttributes,
                pageRanges, fileTaskRecord, 0));
    }

    /**
     * Picture route without the file manager writes into the Documents file. A failure to create
     * it shows the empty-path toast; otherwise a PictureSaveTask with code 1 is submitted.
     */
    private void savePdfFromPictureWithoutFileManager(HonorPrintAttributes printAttributes,
                                                      SaveFileTaskRecord fileTaskRecord) {
        PrintAttributes hnPrintAttributesAttributes = printAttributes
                .getHnPrintAttributes().getPrintAttributes();
        PageRange[] pageRanges = printAttributes.getPageRanges();
        showGlobalProgressDialog();
        File tempFile = createSavedPdfFileAtDocuments();
        if (tempFile == null) {
            hideGlobalProgressDialog();
            showSavedPdfResultToast("");
            return;
        }
        PdfSavedHelper.GLOBAL_THREAD_POOL_EXECUTOR.submit(new PictureSaveTask(
                this, hnPrintAttributesAttributes, fileTaskRecord,
                pageRanges, tempFile, 1));
    }

    /**
     * Document route without the file manager: a Documents file, then a PrintPreviewTask built
     * with code 1.
     */
    private void savePdfFromDocumentWithoutFileManager(HonorPrintAttributes printAttributes,
                                                       SaveFileTaskRecord fileTaskRecord) {
        HnPrintAttributes hnPrintAttributesAttributes = printAttributes.getHnPrintAttributes();
        PageRange[] pageRanges = printAttributes.getPageRanges();
        showGlobalProgressDialog();
        File tempFile = createSavedPdfFileAtDocuments();
        if (tempFile == null) {
            hideGlobalProgressDialog();
            showSavedPdfResultToast("");
            return;
        }
        PdfSavedHelper.GLOBAL_THREAD_POOL_EXECUTOR.submit(new PrintPreviewTask(
                this, tempFile, hnPrintAttributesAttributes,
                pageRanges,fileTaskRecord, 1));
    }

    /**
     * Result 1 marks a failure: an empty name, or a size that cannot be read. Result 0 marks
     * success and stores the byte size read through the file channel. The end time is stamped just
     * before reporting in both cases.
     */
    private void reportSaveFileResult(String fileName, File tempFile,
                                      SaveFileTaskRecord fileTaskRecord) {
        if (TextUtils.isEmpty(fileName)) {
            fileTaskRecord.setResult(1);
            fileTaskRecord.setEndTime(System.currentTimeMillis());
            HonorPrintReportData.reportSaveFileResult(fileTaskRecord);
        } else {
            fileTaskRecord.setResult(0);
            long fileSize = 0L;
            try (FileInputStream fileInputStream = new FileInputStream(tempFile)) {
                fileSize = fileInputStream.getChannel().size();
                fileTaskRecord.setFileSize(fileSize);
            } catch (IOException e) {
                HnLog.d(TAG, "reportSaveFileResult: " + e.getMessage());
                fileTaskRecord.setResult(1);
                fileTaskRecord.setFileSize(fileSize);
            }
            fileTaskRecord.setEndTime(System.currentTimeMillis());
            HonorPrintReportData.reportSaveFileResult(fileTaskRecord);
        }
    }

    /**
     * Registered only for agent-print calls. It acts only on intents addressed to this package
     * with the agent print action, and only while the fragment's print button is clickable, so
     * remote commands pass the same gate as the button.
     */
    private class AgentPrintReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HnLog.i(TAG, "AgentPrintReceiver onReceive.");
            if (context == null || intent == null) {
                return;
            }
            String targetPackage = intent.getPackage();
            if (!TextUtils.equals(PrintPreviewActivity.this.getPackageName(), targetPackage)) {
                HnLog.w(TAG, "AgentPrintReceiver Untrusted package: " + targetPackage);
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.hihonor.printassistant.ACTION_AGENT_TO_PRINT")) {
                HnLog.i(TAG, "AgentPrintReceiver onReceive: startPrint.");
                if (mCurrentFragment != null && !mCurrentFragment.isPrintBtnClickable()) {
                    HnLog.e(TAG, "AgentPrintReceiver onReceive: no match print btn state.");
                    return;
                }
                PrintPreviewActivity.this.startPrint();
            }
        }
    }

    /**
     * The pool is static, so one single-thread queue of ten serves printing and saving across
     * activity instances; that is how hasPdfSavedTask can see work started before a recreation.
     */
    private static class PdfSavedHelper {
        public static final ThreadPoolExecutor GLOBAL_THREAD_POOL_EXECUTOR =
                new ThreadPoolExecutor(1, 1,
                        0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(10));
        private PdfSavedStateListener mPdfSavedStateListener;

        /**
         * getActiveCount counts running tasks only and is approximate, so tasks that are queued
         * but not started report false.
         */
        public static boolean hasPdfSavedTask() {
            return GLOBAL_THREAD_POOL_EXECUTOR.getActiveCount() != 0;
        }

        public PdfSavedStateListener getPdfSavedStateListener() {
            return mPdfSavedStateListener;
        }

        public void registerPdfSavedStateListener(PdfSavedStateListener pdfSavedStateListener) {
            mPdfSavedStateListener = pdfSavedStateListener;
        }

        public void unRegisterPdfSavedStateListener() {
            mPdfSavedStateListener = null;
        }
    }

    /**
     * Ignores updates outside AOSP mode, with no job id, or for a job other than the one wrapped
     * here. When the update cannot be applied, it finishes the activity.
     */
    private class AospCmdsListener implements HnPrintManager.AospCommandsListener {
        @Override
        public void onUpdatePrintDocumentUri(PrintJobInfo jobInfo, Uri pdfUri) {
            if (mPrintMode != PRINT_MODE_AOSP) {
                HnLog.w(TAG, "onUpdatePrintDocumentUri but not AOSP mode(" + mPrintMode + ")");
                return;
            }
            if (jobInfo == null || jobInfo.getId() == null) {
                HnLog.w(TAG, "onUpdatePrintDocumentUri jobInfo null");
                return;
            }

            HnPrintJobId hnPrintJobId = new HnPrintJobId(jobInfo.getId());
            if (!hnPrintJobId.equals(mAospPrintJobInfo.getId())) {
                return;
            }

            if (!updateAospInfoAfterPdfWriteFinish(jobInfo, pdfUri)) {
                finish();
            }
        }
    }

    /**
     * Replaces the wrapped job with the system's latest state, which must carry document info. The
     * written PDF becomes the only entry of mUris, which is also set as the job's print file list.
     * The fragment gets the new attributes and URI, then a PrintPreviewAction with code 0 is
     * posted. A false result makes the listener finish the activity.
     */
    private boolean updateAospInfoAfterPdfWriteFinish(PrintJobInfo jobInfo, Uri pdfUri) {
        mAospPrintJobInfo = new HnPrintJobInfo(jobInfo, getPackageManager());
        if (mAospPrintJobInfo.getDocumentInfo() == null) {
            HnLog.e(TAG, "DocumentInfo from AOSP is null");
            return false;
        }
        HnLog.i(TAG, "updateAospInfoAfterPdfWriteFinish,jobId=" + jobInfo.getId());
        mUris.clear();
        mUris.add(pdfUri);
        mAospPrintJobInfo.setPrintFileUris(mUris);
        if (mCurrentFragment != null) {
            mCurrentFragment.handleAospDocumentUpdate(mAospPrintJobInfo.getAttributes(), pdfUri);
            mHandler.post(new PrintPreviewAction(this, 0));
        }
        return true;
    }

    /*
     * API section
     */

    public String getCallType() {
        return mCallType;
    }

    /**
     * Get file name of print job
     */
    public String getFileName() {
        return mFileName;
    }

    public String getReceivedText() {
        return mReceivedText;
    }

    /**
     * Get file uri list of print job
     */
    public ArrayList<Uri> getUris() {
        // Returns the activity's own list, so callers see and make changes on the same list.
        return mUris;
    }

    /**
     * Get orientation mode of print job
     */
    public int getOrientationMode() {
        return mOrientationMode;
    }

    /**
     * Get current printer information, creating a virtual printer if none is set.
     */
    public synchronized HnPrinterInfo getPrinterInfo() {
        // The lock means concurrent first calls build only one virtual printer.
        if (mPrinterInfo == null) {
            mPrinterInfo = createVirtualPrinter();
        }
        return mPrinterInfo;
    }

    /**
     * Does nothing when no dialog exists or it is detached. Many completion paths call it, as does
     * onPause.
     */
    public void hideGlobalProgressDialog() {
        if (mProgressBarDialog != null && !mProgressBarDialog.isDetached()) {
            mProgressBarDialog.dismiss();
        }
    }

    @Override
    protected boolean isNeedCheckWifiState() {
        return false;
    }

    /**
     * Start activity to choose printer.
     * If default printer already exists, start device choosing
     * activity. Otherwise, start printer adding activity.
     */
    public void startChoosePrinter() {
        // Either screen reports back under REQUEST_CODE_SELECT_PRINTER, where onActivityResult
        // reloads the default printer. The bottom-sheet variants are used when this screen is
        // shown as a bottom sheet.
        LocalDeviceManager manager = getLocalDeviceManager();
        Intent intent;
        if (manager.hasDefaultPrinter()) {
            if (mShowAsBottomSheet) {
                intent = new Intent(this, PrinterDeviceBottomSheetActivity.class);
            } else {
                intent = new Intent(this, PrinterDeviceActivity.class);
            }
        } else {
            if (mShowAsBottomSheet) {
                intent = new Intent(this, LocalPrinterAddBottomSheetActivity.class);
            } else {
                intent = new Intent(this, LocalPrinterAddActivity.class);
            }
        }
        startActivityForResult(intent, REQUEST_CODE_SELECT_PRINTER);
    }

    /**
     * One dialog fragment is reused. Once added, only its inner dialog is shown again; otherwise
     * it is shown through the fragment manager under this class's tag.
     */
    public void showGlobalProgressDialog() {
        if (mProgressBarDialog == null) {
            mProgressBarDialog = new ProgressBarDialog();
        }
        if (mProgressBarDialog.isAdded()) {
            mProgressBarDialog.getDialog().show();
        } else {
            mProgressBarDialog.show(getSupportFragmentManager(), TAG);
        }
    }

    public void startPrint() {
        // The BLE printer kind reported by isHyBlePrinter prints only from the normal image
        // fragment; every other fragment gets a toast and stops here.
        if (!(mCurrentFragment instanceof PrintImageNormalFragment) && PrintBleUtil.isHyBlePrinter()) {
            Toast.makeText(this, getString(R.string.can_print_one_page_in_normal_mode), Toast.LENGTH_LONG).show();
            return;
        }
        HonorPrintReportData.reportFunctionUsage();
        HnPrinterInfo printerInfo = mPrinterInfo;
        // The virtual printer is recognised by its name, so this method never creates a job for
        // it.
        if (printerInfo == null || TextUtils.equals("virtual printer", printerInfo.getName())) {
            Toast.makeText(this, R.string.select_printers, Toast.LENGTH_LONG).show();
        } else {
            if (PrintBleUtil.isHyBlePrinter()) {
                startPrintImage();
            } else {
                // Add printer to trust circle
                getPrintShareServiceManager().addPrinterToTrustCircle(printerInfo.getId());
                if (mPrintMode == PRINT_MODE_AOSP) {
                    startPrintAospDocument();
                } else {
                    // The dialog goes up before the MultiCaseRunnable with code 2 and the chosen
                    // printer is queued on the shared pool.
                    showGlobalProgressDialog();
                    PdfSavedHelper.GLOBAL_THREAD_POOL_EXECUTOR.submit(new MultiCaseRunnable(
                            2, this, printerInfo));
                }
            }
        }
    }

    private void startWpsAuthorizeActivity() {
        Intent intent = new Intent(this, DocumentConvertAuthorizeActivity.class);
        startActivityForResult(intent, REQUEST_CODE_WPS_AUTHORIZE);
    }

    /**
     * Clearing the task and finishing leaves the printer manager as the only screen.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, LocalPrinterManagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * When the preset file-manager package is missing, it posts MSG_FILE_MGR_NOT_FOUND with the
     * app path and the URI string, and returns null. The handler then offers to restore the app.
     * Otherwise Util.saveFileToFileManager gives a path and a name. A non-null name is
     * media-scanned and reported through the listener, whose onPdfSaveFinished posts
     * MSG_PDF_SAVE_FINISHED.
     */
    @Nullable
    private String saveToFileManager(Uri uri) {
        String fileName = null;
        if (!com.hihonor.print.ui.util.Util.checkApkExist(this, "com.hihonor.filemanager")) {
            Message message = mHandler.obtainMessage(MSG_FILE_MGR_NOT_FOUND);
            Bundle bundle = new Bundle();
            message.obj = com.hihonor.print.ui.util.Util.getFileManagerAppPath();
            bundle.putString(KEY_PATH, com.hihonor.print.ui.util.Util.getFileManagerAppPath());
            bundle.putString(KEY_URI_LIST, uri.toString());
            message.setData(bundle);
            mHandler.sendMessage(message);
            return fileName;
        }
        Pair<String, String> pathNamePair = com.hihonor.print.ui.util.Util.saveFileToFileManager(this,uri);
        String path = pathNamePair.first;
        fileName = pathNamePair.second;
        if (fileName != null) {
            MediaScannerConnection.scanFile(this, new String[]{fileName}, null, null);
            PdfSavedStateListener pdfSavedStateListener = mPdfHelper.getPdfSavedStateListener();
            if (pdfSavedStateListener != null) {
                pdfSavedStateListener.onPdfSaveFinished(fileName, path);
            }
        }
        return fileName;
    }

    /**
     * Reports only successful saves, as one PDF file; a null or empty name ends with a warning.
     */
    private void saveUriToFileManagerInternal(Uri uri) {
        String fileName = saveToFileManager(uri);
        if (TextUtils.isEmpty(fileName)) {
            HnLog.w(TAG, "save file failed");
            return;
        }
        SaveFileTaskRecord fileTaskRecord = new SaveFileTaskRecord();
        fileTaskRecord.setStartTime(System.currentTimeMillis());
        fileTaskRecord.setFileNum(1);
        fileTaskRecord.setFileType("pdf");
        File file = new File(fileName);
        reportSaveFileResult(fileName, file, fileTaskRecord);
    }

    /**
     * Copies the chosen pages into the cache PDF, hands its FileProvider URI to saveToFileManager
     * and reports. When the copy yields no path, it only logs and returns, with no report.
     */
    private void saveDocumentToFileManagerInternal(File pdfFile, HnPrintAttributes hnPrintAttributes,
                                                   PageRange[] pageRanges, SaveFileTaskRecord fileTaskRecord) {
        String filePath = PrintPreviewUtils.saveDocumentToPdf(mCurrentFragment.getPdfParcelFileDescriptor(),
                pdfFile, hnPrintAttributes, pageRanges);
        if (filePath == null) {
            HnLog.e(TAG,"Failed to save to temp pdf file");
            return;
        }
        // The FileProvider authority is the application package plus ".fileprovider"; the cache
        // file must lie under a path that provider exposes.
        String fileName = saveToFileManager(FileProvider.getUriForFile(this,
                getApplication().getPackageName() + ".fileprovider", pdfFile));
        reportSaveFileResult(fileName, pdfFile, fileTaskRecord);
    }

    /**
     * Writes directly into the Documents file and asks the media scanner to index it. It then
     * reports and posts MSG_PDF_SAVE_RESULT, so the UI shows the path, or the failure text when
     * the path is empty.
     */
    private void savePdfDocumentToLocalInternal(File pdfFile, final HnPrintAttributes hnPrintAttributes,
                                                PageRange[] pageRanges, SaveFileTaskRecord fileTaskRecord) {
        String filePath = PrintPreviewUtils.saveDocumentToPdf(mCurrentFragment.getPdfParcelFileDescriptor(),
                pdfFile, hnPrintAttributes, pageRanges);
        MediaScannerConnection.scanFile(PrintPreviewActivity.this,
                new String[] {filePath}, null, null);
        reportSaveFileResult(filePath, pdfFile, fileTaskRecord);
        sendPdfSaveResultMessage(filePath);
    }

    /**
     * Hops the result to the main-thread handler, which hides the dialog and shows the toast.
     */
    private void sendPdfSaveResultMessage(String filePath) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PATH, filePath);
        Message message = mHandler.obtainMessage(MSG_PDF_SAVE_RESULT);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * The recorded file count is the page count from calculatePrintJobPageNum. Colour follows the
     * attributes' colour mode, whereas createTargetPdfFile always renders in colour. The
     * PrintedPdfDocument is closed on both the failure and the success path.
     */
    private void savePictureToFileManagerInternal(PrintAttributes printAttributes,
                                                  SaveFileTaskRecord fileTaskRecord,
                                                  PageRange[] pageRanges, File tempFile) {
        PrintedPdfDocument printedPdfDocument = new PrintedPdfDocument(
                PrintPreviewActivity.this, printAttributes);
        int pageNum = calculatePrintJobPageNum(pageRanges);
        fileTaskRecord.setFileNum(pageNum);
        boolean isColorMode = printAttributes.getColorMode() == PrintAttributes.COLOR_MODE_COLOR;
        String filePath = PrintPreviewUtils.convertPictureToPdf(printedPdfDocument, pageRanges,
                mCurrentFragment, tempFile, isColorMode);
        if (filePath == null) {
            HnLog.e(TAG, "Failed to save to temp pdf file");
            printedPdfDocument.close();
            return;
        }
        String fileName = saveToFileManager(FileProvider.getUriForFile(PrintPreviewActivity.this,
                getApplication().getPackageName() + ".fileprovider", tempFile));
        reportSaveFileResult(fileName, tempFile, fileTaskRecord);
        printedPdfDocument.close();
    }

    /**
     * Same rendering as the file-manager variant, but the result stays in the Documents file and
     * is announced through MSG_PDF_SAVE_RESULT.
     */
    private void savePictureToLocalInternal(PrintAttributes printAttributes,
                                            SaveFileTaskRecord fileTaskRecord,
                                            PageRange[] pageRanges, File tempFile) {
        PrintedPdfDocument printedPdfDocument = new PrintedPdfDocument(
                PrintPreviewActivity.this, printAttributes);
        int pageNum = calculatePrintJobPageNum(pageRanges);
        fileTaskRecord.setFileNum(pageNum);
        boolean isColorMode = printAttributes.getColorMode() == PrintAttributes.COLOR_MODE_COLOR;
        String filePath = PrintPreviewUtils.convertPictureToPdf(printedPdfDocument, pageRanges,
                mCurrentFragment, tempFile, isColorMode);
        MediaScannerConnection.scanFile(PrintPreviewActivity.this, new String[] {filePath}, null, null);
        reportSaveFileResult(filePath, tempFile, fileTaskRecord);
        sendPdfSaveResultMessage(filePath);
        printedPdfDocument.close();
    }
    /*
     * Callback section
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.print_menu, menu);
        return true;
    }

    /**
     * Window features are requested before super.onCreate and before any content view. Saved URIs,
     * text and call type are restored before parseParamsFromIntent, so the intent is not read
     * again over them. Services and fragment setup start only once the privacy notice is agreed.
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        HnLog.i(TAG, "on create");
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<Uri> uris = savedInstanceState.getParcelableArrayList(KEY_URI_LIST);
            if (uris != null) {
                mUris = savedInstanceState.getParcelableArrayList(KEY_URI_LIST);
            } else {
                getUriFromIntent(getIntent());
            }
            mReceivedText = savedInstanceState.getString(KEY_RECEIVED_TEXT);
            mCallType = savedInstanceState.getString("call_type");
        }
        parseParamsFromIntent();
        mPdfHelper = new PdfSavedHelper();
        mPdfHelper.registerPdfSavedStateListener(this);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so messages sent from pool tasks are handled on the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_PDF_SAVE_FINISHED:
                        Bundle bundle = msg.getData();
                        String fileName = bundle.getString(KEY_FILE_NAME);
                        String filePath = bundle.getString(KEY_PATH);
                        hideGlobalProgressDialog();
                        showSavedPdfResult(fileName, filePath);
                        break;
                    case MSG_FILE_MGR_NOT_FOUND:
                        hideGlobalProgressDialog();
                        Bundle data = msg.getData();
                        String appPath = data.getString(KEY_PATH);
                        String uriString = data.getString(KEY_URI_LIST);
                        // The URI travelled as a string in the bundle and is parsed back here for
                        // the retry after the restore.
                        restoreFileManager(appPath, Uri.parse(uriString));
                        break;
                    case MSG_PDF_SAVE_RESULT:
                        String path = msg.getData().getString(KEY_PATH);
                        hideGlobalProgressDialog();
                        showSavedPdfResultToast(path);
                        break;
                    default:
                        break;
                }
            }
        };
        mAospCmdsListener = new AospCmdsListener();
        setTitle("");
        getPrintShareServiceManager().registerPrinterSelfFoundListener(this);

        if (!com.hihonor.print.ui.util.Util.isAgreePrivacyNotice(this)) {
            return;
        }
        initAfterUserAgreePrivacyNotice();
        hasInitFragmentSucceed = initFragmentAndView();
        // In multi-window mode back is routed to onBackPressedCallback, which moves the task to
        // the back instead of closing it.
        if (com.hihonor.print.ui.util.Util.isInMultiWindowMode(this)) {
            registerOnBackPressed();
        }
        registerAgentBroadcast();
    }

    /**
     * Registers the system-print command listener, starts the self-found printer queries and
     * enables the print service, then initialises the fragment if that has not succeeded yet. A
     * failed init or a missing printer finishes the activity.
     */
    @Override
    protected void initAfterUserAgreePrivacyNotice() {
        getHnPrintManager().registerAospCommandsListener(mAospCmdsListener);
        obtainSelfFoundPrinter();
        com.hihonor.print.ui.util.Util.setPrintAssistantPrintServiceEnable(this, true);
        if (!hasInitFragmentSucceed) {
            hasInitFragmentSucceed = initFragmentAndView();
        }
        if (hasInitFragmentSucceed && mPrinterInfo != null) {
            onPrinterInfoLoaded();
        } else {
            HnLog.e(TAG, "init fragment failed or printerInfo null");
            finish();
        }
    }

    /**
     * Shuts down the per-activity executor; the shared static pool keeps running. It clears the
     * listener so late results are only logged, then undoes the registrations from onCreate and
     * registerAgentBroadcast.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        HnLog.i(TAG, "on destroy");
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isTerminated()) {
            mSingleThreadExecutor.shutdownNow();
            mSingleThreadExecutor = null;
        }
        mPdfHelper.unRegisterPdfSavedStateListener();
        if (getHnPrintManager() != null) {
            getHnPrintManager().unregisterAospCommandsListener(mAospCmdsListener);
        }
        if (getPrintShareServiceManager() != null) {
            getPrintShareServiceManager().unregisterPrinterSelfFoundListener(this);
        }
        if (mAgentReceiver != null) {
            PrintBroadcastUtil.unregisterBroadCast(this, mAgentReceiver);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
        dismissBubbleView();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation moves the task to the back in multi-window mode and acts like back
            // everywhere else.
            case android.R.id.home:
                if (com.hihonor.print.ui.util.Util.isInMultiWindowMode(this)) {
                    moveTaskToBack(true);
                } else {
                    onBackPressed();
                }
                return true;
            case R.id.save_local_file:
                // The record starts as one PDF file; picture saves later replace the count with
                // the page count.
                SaveFileTaskRecord fileTaskRecord = new SaveFileTaskRecord();
                fileTaskRecord.setStartTime(System.currentTimeMillis());
                fileTaskRecord.setFileNum(1);
                fileTaskRecord.setFileType("pdf");
                savePdf(mCurrentFragment.getHonorPrintAttributes(), fileTaskRecord);
                return true;
            case R.id.main_more_device_manager:
                startMainActivity();
                return true;
            case R.id.authorize:
                startWpsAuthorizeActivity();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with onResume and onPrinterInfoLoaded: monitoring of a real printer stops here and is
     * restored on return. The dialog is hidden, and an AOSP job is reported when the activity is
     * finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isOnBackStage = true;
        hideGlobalProgressDialog();
        if (mPrinterInfo != null && !com.hihonor.print.ui.util.Util.isVirtualPrinter(mPrinterInfo)) {
            getHnPrintManager().deleteMonitoringPrinter(mPrinterInfo.getId());
            getHnPrintManager().unRegisterStatusChangeListener(this);
        }
        notifyAospPrintPreviewActivityFinish();
    }

    /**
     * Posts the saved pdf's name and path to the UI thread, which hides
     * the progress dialog and shows the save result.
     */
    @Override
    public void onPdfSaveFinished(String fileName, String filePath) {
        Bundle bundle = CommonHelpers.makeStringBundle(KEY_FILE_NAME, fileName,
                KEY_PATH, filePath);
        Message message = mHandler.obtainMessage(MSG_PDF_SAVE_FINISHED);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Runs again after each invalidateOptionsMenu. The authorize item is hidden when the office
     * package is installed, and save-PDF is enabled only as the fragment allows, or disabled
     * without a fragment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mSavePdfMenu = menu.findItem(R.id.save_local_file);
        mWpsAuthorizeMenu = menu.findItem(R.id.authorize);
        if (com.hihonor.print.ui.util.Util.checkApkExist(this, "com.hihonor.hnoffice")) {
            mWpsAuthorizeMenu.setVisible(false);
        } else {
            mWpsAuthorizeMenu.setVisible(true);
        }
        if (mCurrentFragment != null) {
            mSavePdfMenu.setEnabled(mCurrentFragment.shouldEnableSavePdfMenu());
        } else {
            mSavePdfMenu.setEnabled(false);
        }
        return true;
    }

    /**
     * Clears the background flag, retries init if needed and finishes when there is still no
     * fragment or printer. Otherwise it re-registers the printer state that onPause removed.
     */
    @Override
    protected void onResume() {
        HnLog.i(TAG, "on resume");
        super.onResume();
        if (!com.hihonor.print.ui.util.Util.isAgreePrivacyNotice(this)) {
            return;
        }
        isOnBackStage = false;
        if (!hasInitFragmentSucceed) {
            hasInitFragmentSucceed = initFragmentAndView();
        }
        if (!hasInitFragmentSucceed || mPrinterInfo == null) {
            HnLog.e(TAG, "onResume: PrinterInfo can not be null");
            finish();
            return;
        }
        onPrinterInfoLoaded();
    }

    /**
     * Stores only non-empty values, so onCreate falls back to the intent when the URI list is
     * absent.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUris != null && !mUris.isEmpty()) {
            outState.putParcelableArrayList(KEY_URI_LIST, mUris);
        }
        if (!TextUtils.isEmpty(mReceivedText)) {
            outState.putString(KEY_RECEIVED_TEXT, mReceivedText);
        }
        if (!TextUtils.isEmpty(mCallType)) {
            outState.putString("call_type", mCallType);
        }
    }

    /**
     * While a file-circulation printer is pending, only connections flagged as instant via the
     * control path replace the default; otherwise every connection is suggested.
     */
    @Override
    public void onSelfFoundPrinterConnected(HnPrinterInfo printerInfo, boolean isInstantViaCtrl) {
        if (!TextUtils.isEmpty(mFileCirculationPrinterDeviceID) && !isInstantViaCtrl) {
            // We may receive new connected to find printer,
            // we should not replace the default printer.
            HnLog.i(TAG, "onSelfFoundPrinterConnected printer not now");
            return;
        }

        maybeUpdateDefaultPrinterWhenPrinterConnected(printerInfo);
    }

    @Override
    public void onSelfFoundPrinterDisconnected(HnPrinterInfo printerInfo) {
        maybeUpdateDefaultPrinterWhenPrinterConnected(null);
    }

    @Override
    public void onSelfFoundPrinterOnline(HnPrinterInfo printerInfo) {
        if (printerInfo == null) {
            // unexpected, ignore it
            return;
        }

        // Wraps the single printer so it follows the same matching and suggestion rules as the
        // online query's results.
        List<HnPrinterInfo> printers = new ArrayList<>();
        printers.add(printerInfo);
        maybeUpdateDefaultPrinterWhenPrintersOnline(printers);
    }

    @Override
    protected void onStop() {
        super.onStop();
        HnLog.i(TAG, "on stop");
    }

    /**
     * Counts the pages of the rendered job PDF before sending. Above SUPPORT_MAX_PAGES, an
     * ActivityTaskRunnable with code 2 runs on the UI thread and no job is started. Otherwise the
     * job starts, one callback runs only in the foreground, and an ActivityActionRunnable with
     * code 2 always follows. runOnUiThread lets any thread call this.
     */
    @Override
    public void onTargetPdfCreated(String filePath, HnPrintJobInfo printJobInfo) {
        int pdfPageCount = PrintPreviewUtils.getPdfPageCount(this, filePath);
        if (pdfPageCount > SUPPORT_MAX_PAGES) {
            runOnUiThread(new ActivityTaskRunnable(this, 2));
            return;
        }
        getHnPrintManager().startPrintJob(printJobInfo);
        if (!isOnBackStage) {
            runOnUiThread(new ActivityCallbackRunnable(13, this));
        }
        runOnUiThread(new ActivityActionRunnable(2, this));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // get more indicator
        if (hasFocus) {
            // Takes the toolbar's third child as the action menu view. Its overflow icon gets id
            // MENU_RECOMMEND_INDEX, value 1, and anchors the bubble. This runs on every focus
            // gain, so each gain may count toward recommendPrinter's counter.
            ViewGroup viewGroup = (ViewGroup) mHwToolbar;
            View actionMenuView = viewGroup.getChildAt(2);
            if (actionMenuView != null) {
                View moreIcon = actionMenuView.findViewById(
                        com.hihonor.android.R.id.hnsubtab_icon_view);
                if (moreIcon != null) {
                    moreIcon.setId(MENU_RECOMMEND_INDEX);
                    recommendPrinter(moreIcon);
                }
            }
        }
    }

    /**
     * An empty path is shown as a failure; otherwise the long toast includes the saved path.
     */
    private void showSavedPdfResultToast(String path) {
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, getString(R.string.doc_is_null), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.print_pdf_file_saved_path, path),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onBackPressedCallback() {
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result code, the stored default is reloaded; no default means the virtual
        // printer.
        if (requestCode == REQUEST_CODE_SELECT_PRINTER) {
            HnPrinterInfo printerInfo = getLocalDeviceManager().getDefaultPrinterInfo();
            if (printerInfo != null) {
                // The same printer id returns early and keeps the fragment's current settings
                // untouched.
                if (printerInfo.getId().equals(mPrinterInfo.getId())) {
                    return;
                }
                mPrinterInfo = printerInfo;
            } else {
                mPrinterInfo = createVirtualPrinter();
            }
            // A newly chosen printer starts as not found before the fragment is rebuilt for it.
            setCurrentPrinterIsFound(false);
            updateCurrentFragment();
        } else if (requestCode == REQUEST_CODE_WPS_AUTHORIZE) {
            // Returning from authorization restarts the fragment's PDF conversion, whether or not
            // authorization was granted.
            if (mCurrentFragment != null && !mCurrentFragment.isDetached()) {
                mCurrentFragment.reStartConvertPdf();
            }
        }
    }

    private void setCurrentPrinterIsFound(boolean isFound) {
        if (mCurrentFragment == null || mCurrentFragment.isDetached()) {
            return;
        }
        mCurrentFragment.setDefaultPrinterFound(isFound);
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
        // ignore this click.
    }

    public static void showPageLimitExceeded(PrintPreviewActivity activity) {
        activity.showPageLimitMessage();
    }

    private void showPageLimitMessage() {
        hideGlobalProgressDialog();
        Toast.makeText(this, getString(R.string.support_up_to_n_pages, SUPPORT_MAX_PAGES),
                Toast.LENGTH_LONG).show();
    }

    public ExecutorService getSingleThreadExecutor() {
        return mSingleThreadExecutor;
    }

    public HnPrintJobInfo getAospPrintJobInfo() {
        return mAospPrintJobInfo;
    }

    public boolean isAospPrintMode() {
        return mPrintMode == PRINT_MODE_AOSP;
    }

    /**
     * A bottom sheet skips the job list screen, but the activity finishes in both cases.
     */
    private static void openPrintJobTaskInternal(PrintPreviewActivity activity) {
        if (!activity.mShowAsBottomSheet) {
            Intent intent = new Intent(activity, PrintJobTaskActivity.class);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    private static void closeActivityInternal(PrintPreviewActivity activity) {
        activity.finish();
    }

    /**
     * Body of the non-AOSP print path. It builds the job with the fragment's page type and records
     * it with the page count and start time. It then renders the target PDF and passes it on
     * through the helper's listener. The passed printer is used for the record, while the job
     * itself takes mPrinterInfo's id.
     */
    private static void startPrintJobInternal(PrintPreviewActivity activity, HnPrinterInfo printerInfo) {
        HnPrintJobInfo printJobInfo = activity.createPrintJobInfo(activity.mFileName,
                activity.mCurrentFragment.getPrintPageType());
        // report print record to cloud
        PrintJobRecord.addNewPrintJobRecord(printJobInfo, printerInfo.getName(),
                printerInfo.getPrinterType());
        PrintJobRecord.setOriginalFileType(printJobInfo.getId(), activity.mFileName);
        int pageNum = activity.calculatePrintJobPageNum(printJobInfo.getPages());
        PrintJobRecord.setPageNum(printJobInfo.getId(), pageNum);
        PrintJobRecord.setStartTime(printJobInfo.getId(), System.currentTimeMillis());
        // create the job: convert the uncheck pdf to the job pdf file
        String filePath = activity.createTargetPdfFile(activity.mPrintMode, printJobInfo);
        PdfSavedStateListener pdfSavedStateListener = activity.mPdfHelper.getPdfSavedStateListener();
        if (pdfSavedStateListener != null) {
            pdfSavedStateListener.onTargetPdfCreated(filePath, printJobInfo);
        } else {
            HnLog.e(TAG, "startPrint error, pdfSavedStateListener is null!");
        }
    }

    /**
     * Callback action for subclass
     */
    public static void closeActivity(PrintPreviewActivity activity) {
        closeActivityInternal(activity);
    }

    public static void dismissProgressAfterPdfCreated(PrintPreviewActivity activity) {
        activity.dismissProgressInternal();
    }

    private void dismissProgressInternal() {
        hideGlobalProgressDialog();
    }

    public static void ignoreDialfrerActivityCallback(DialogInterface dialog, int which) {
        PrintPreviewActivity.ignoreDialogClick(dialog, which);
    }

    public static void openPrintJobTask(PrintPreviewActivity activity) {
        PrintPreviewActivity.openPrintJobTaskInternal(activity);
    }

    public static void refreshCurrentFragment(PrintPreviewActivity activity) {
        activity.updateCurrentFragment();
    }

    public static void refreshDefaultPrinter(PrintPreviewActivity activity) {
        activity.refreshDefaultPrinterInternal();
    }

    /**
     * Static bridges: each forwards to the matching private method, so task objects holding the
     * activity can run these save and print steps.
     */
    public static void saveDocumentToFileManager(PrintPreviewActivity activity, File pdfFile,
                                                 HnPrintAttributes hnPrintAttributes,
                                                 PageRange[] pageRanges, SaveFileTaskRecord fileTaskRecord) {
        activity.saveDocumentToFileManagerInternal(pdfFile, hnPrintAttributes, pageRanges, fileTaskRecord);
    }

    public static void savePdfDocumentToLocal(PrintPreviewActivity activity, File pdfFile,
                                              final HnPrintAttributes hnPrintAttributes,
                                              PageRange[] pageRanges, SaveFileTaskRecord fileTaskRecord) {
        activity.savePdfDocumentToLocalInternal(pdfFile, hnPrintAttributes, pageRanges, fileTaskRecord);
    }

    public static void savePictureToFileManager(PrintPreviewActivity activity,
                                                PrintAttributes printAttributes,
                                                SaveFileTaskRecord fileTaskRecord,
                                                PageRange[] pageRanges, File tempFile) {
        activity.savePictureToFileManagerInternal(printAttributes, fileTaskRecord, pageRanges, tempFile);
    }

    public static void savePictureToLocal(PrintPreviewActivity activity,
                                                PrintAttributes printAttributes,
                                                SaveFileTaskRecord fileTaskRecord,
                                                PageRange[] pageRanges, File tempFile) {
        activity.savePictureToLocalInternal(printAttributes, fileTaskRecord, pageRanges, tempFile);
    }

    public static void saveUriToFileManager(PrintPreviewActivity activity, Uri uri) {
        activity.saveUriToFileManagerInternal(uri);
    }

    public static void startPrintJob(PrintPreviewActivity activity, HnPrinterInfo printerInfo) {
        startPrintJobInternal(activity, printerInfo);
    }

    public static void runStartPrintImageOnUi(PrintPreviewActivity activity) {
        activity.runStartPrintImageOnUiThread();
    }

    public static void launchImagePrinting(PrintPreviewActivity activity) {
        activity.launchImagePrintingInternal();
    }
}
