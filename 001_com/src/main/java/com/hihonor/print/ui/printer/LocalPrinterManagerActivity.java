/*
 * Runs the local printer home screen: a two-column grid of print templates with the current
 * default printer shown at the top. The default printer comes from LocalDeviceManager and is kept
 * in mDefaultPrinterInfo. Status callbacks and self-found printer results pass through mHandler,
 * and that handler makes every change to the adapter's displayed printer. A template click goes
 * through a storage-permission check, a first-use intro, the education plugin routes and then its
 * own intent. Intents started for a result come back to onActivityResult by request code, which
 * opens a preview screen with the displayed printer. mHandler also runs a 10-second offline timer
 * that marks the printer offline if no status arrives for it.
 */
package com.hihonor.print.ui.printer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrintShareManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.device.DefaultPrinterSuggestion;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.password.util.DimensionUtil;
import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.report.PrintFunctionEnum;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrinterInfo;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.job.PrintJobTaskActivity;
import com.hihonor.print.ui.preview.PrintImageAreaActivity;
import com.hihonor.print.ui.preview.PrintIntroActivity;
import com.hihonor.print.ui.preview.PrintPreviewActivity;
import com.hihonor.print.ui.preview.edit.PrintPreviewEditActivity;
import com.hihonor.print.ui.template.HonorPrintTemplate;
import com.hihonor.print.ui.template.HonorPrintTemplateConfig;
import com.hihonor.print.ui.template.HonorScanPrintTemplate;
import com.hihonor.print.ui.template.HonorStickerPrintTemplate;
import com.hihonor.print.ui.template.PluginHandWrittenPaperTemplate;
import com.hihonor.print.ui.template.PluginOrigamiPrintTemplate;
import com.hihonor.print.ui.template.PluginPrintWrongTopicTemplate;
import com.hihonor.print.ui.template.PluginRestorePaperTemplate;
import com.hihonor.print.ui.util.PermissionResolveUtils;
import com.hihonor.print.ui.util.ShortCutHelper;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.PrinterFuncDecoration;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.phone.hwsubheader.widget.HwSubHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target for three sources: template clicks from the adapter, printer status
 * from HnPrintManager, and self-found printers from HnPrintShareManager. Each source ends by
 * posting to mHandler rather than touching the adapter directly.
 */
public class LocalPrinterManagerActivity extends PrintBaseActivity
        implements SubHeaderPrinterListAdapter.FuncClickCallback,
        HnPrintManager.PrinterStatusCallback, HnPrintShareManager.PrinterSelfFoundCallback {

    private static final String TAG = "LocalPrinterManagerActivity";

    private static final String HONOR_PRINT_SHORTCUT_ID = "honorprint";

    private static final String FLAG_FRAGMENT = "flag_fragment";

    private static final String CHOOSE_URI = "choose_uri";

    /**
     * Extra key for the HnPrinterInfo handed to the preview, area and edit screens.
     */
    private static final String CHOOSE_PRINTER = "choose_printer";

    private static final String KEY_PRINT_MODE = "print_mode";

    private static final String DEFAULT_PRINTER_INFO = "default_printer_info";

    private static final String MODE_KEY = "mode";

    private static final String RESULT_TITLE_ID_KEY = "titleId";

    private static final String INVALID_PICTURE_SCHEME = "Invalid pictureUri scheme: ";

    private static final String CHOOSE_PRINTER_INFO_NULL = "onActivityResult: choose printerInfo is null";

    /**
     * Extra key for the printer given to the scan screen and the education plugin intro; it is a
     * different key from CHOOSE_PRINTER.
     */
    private static final String EXTRA_PRINTER = "extra_printer";

    private static final String RESULT_PIC_URIS_KEY = "uris";

    /* 更新打印机信息 */
    private static final int MESSAGE_UPDATE_PRINTER = 0;

    /**
     * Carries an HnPrinterInfo status for the default printer; handling it also cancels the
     * pending offline timer.
     */
    private static final int MESSAGE_UPDATE_PRINTER_STATUS = 2;

    /* 显示默认打印机离线 */
    private static final int MESSAGE_OFFLINE_PRINTER = 3;

    /* 有打印机在线，取消默认打印机离线状态 */
    private static final int MESSAGE_CANCEL_OFFLINE = 4;

    private static final int MENU_SHORTCUT_INDEX = 2;

    /**
     * The grid has two columns; items of adapter type 3 or 7 take one column, so two of them sit
     * side by side, and every other type spans both.
     */
    private static final int FUNC_LAYOUT_SPAN_COUNT = 2;

    /* 单资源模式-试卷考试恢复打印 */
    private static final int EXAMINATION_PAPER_RECOVERY_TEMPLATE_TAG = 1;

    /* 单资源模式-错题打印 */
    private static final int WRONG_TOPIC_PRINT_TEMPLATE_TAG = 2;

    private static final int PRINTER_TEMPLATE_COLUMN = 2;

    private static final int SHOW_PRINTER_TEMPLATE_MAX_NUM = 4;

    /**
     * Horizontal item spacing in dp, converted to pixels before it is given to
     * PrinterFuncDecoration.
     */
    private static final int PADDING_VALUE = 12;

    /**
     * Print modes are sent to the preview screens under KEY_PRINT_MODE; onActivityResult picks one
     * per request code.
     */
    private static final int PRINT_MODE_NORMAL = 0;

    private static final int PRINT_MODE_LARGE = 1;

    private static final int PRINT_MODE_AREA = 2;

    private static final int PRINT_MODE_STICKER = 3;

    private static final int PRINT_MODE_PHOTOS = 4;

    private static final int PRINT_MODE_SPRING_COUPLETS = 5;

    private static final int PRINT_MODE_CUSTOM_MEDIA_SIZE = 6;

    /**
     * Also compared with a template's request code: templates whose code equals 10 are started
     * directly and never return through onActivityResult.
     */
    private static final int PRINT_MODE_PDF = 10;

    private static final int PRINT_MODE_WORD = 11;

    /* 打印机类型 IPP协议 */
    private static final int TYPE_PRINTER_MOPRIA = 0;

    /* 打印机类型 sdk协议 */
    private static final int TYPE_PRINTER_SDK = 2;

    /* 打印机离线延时10s */
    private static final int OFFLINE_DELAY = 10000;

    /* 从请求打印机页面返回 */
    private static final int REQUEST_CODE_SELECT_PRINTER = 1;

    /* 从打印预览页文件打印页面返回 */
    private static final int FROM_CHOOSE_PRINTER_TAG = 1;

    /**
     * Request code for PrintIntroActivity; its result goes to resolveDataFromIntroPage.
     */
    private static final int PRINT_INTRO_REQUEST_CODE = 20001;

    /**
     * Used both as the toolbar child index of the right-hand control view and as the id later
     * given to the more-menu button.
     */
    private static final int INT_2 = 2;

    private HwSubHeader mLocalPrinterSubHeader;

    private SubHeaderPrinterListAdapter mSubHeaderPrinterListAdapter;

    /**
     * The default printer this activity has adopted from LocalDeviceManager; its id is what gets
     * added to and removed from status monitoring.
     */
    private HnPrinterInfo mDefaultPrinterInfo;

    /**
     * Passed to the adapter with every printer update; it becomes false when the offline timer
     * fires and true again only when the default printer id changes.
     */
    private boolean mConnecting = true;

    private Handler mHandler;

    private int mEnterAppTimes = 0;

    /**
     * True between onResume and onPause, so that a default-printer change registers status
     * monitoring only while the screen is in front.
     */
    private boolean mResumed = false;

    /**
     * Builds the view, the adapter and the handler. mHandler must exist before onStart, because
     * initAfterUserAgreePrivacyNotice and the self-found callbacks post to it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HnLog.i(TAG, "onCreate");
        setContentView(R.layout.act_printer_manager);
        Util.adjustCurvedScreenPadding(this, R.id.container);
        mLocalPrinterSubHeader = findViewById(R.id.local_printer_sub_header);
        // mDefaultPrinterInfo is still null on a fresh create, so the adapter starts with no
        // printer displayed.
        initSubHeaderPrinterList();
        initHandler();
    }

    /**
     * Until the privacy notice is accepted, nothing is loaded and no self-found search starts.
     * onResume still registers the status listener.
     */
    @SuppressLint("UpdateUi")
    @Override
    protected void onStart() {
        super.onStart();
        HnLog.i(TAG, "onStart");
        if (!Util.isAgreePrivacyNotice(this)) {
            return;
        }
        initAfterUserAgreePrivacyNotice();
        checkWifiState(this);
    }

    @SuppressLint("UpdateUi")
    @Override
    protected void onResume() {
        HnLog.i(TAG, "onResume");
        super.onResume();
        // Set before registering, so an updateDefaultPrinterInfo that runs after this point also
        // adds the new printer's id to monitoring.
        mResumed = true;
        registerDefaultPrinterStatusChangeListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.printer_manager_menu, menu);
        return true;
    }

    /**
     * Each time the window gains focus, looks for the more-menu button inside the toolbar's third
     * child and uses it as the anchor for the shortcut bubble.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ViewGroup viewGroup = (ViewGroup) mHwToolbar;
            View view = viewGroup.getChildAt(INT_2);

            // 获取右侧control View对象。
            if (view == null) {
                return;
            }
            View actionBuyButton = view.findViewById(com.hihonor.print.service.R.id.more_menu);
            if (actionBuyButton != null) {
                // After this id change, the more_menu lookup no longer finds this button, so the
                // tip check runs at most once per toolbar view.
                actionBuyButton.setId(INT_2);
                showShortcutTips(actionBuyButton);
            }
        }
    }

    /**
     * The visit counter is stored through Util and only increases while it is below 21. The bubble
     * shows when the new count ends in 1. Trace: a stored 0 becomes 1 and shows, 10 becomes 11 and
     * shows, and 20 becomes 21 and shows; once at 21 nothing changes again.
     */
    private void showShortcutTips(View anchor) {
        // No tips or counting at all once the shortcut already exists.
        if (Util.checkShortcutExist(this)) {
            HnLog.d(TAG, "shortcut has existed");
            return;
        }
        mEnterAppTimes = Util.getEnterAppTimes(this);
        if (mEnterAppTimes < 21) {
            mEnterAppTimes++;
            Util.setEnterAppTimes(this, mEnterAppTimes);
            HnLog.d(TAG, "mEnterAppTimes = " + mEnterAppTimes);
            if (mEnterAppTimes % 10 == 1) {
                HnLog.d(TAG, "Prepare to showBubbleTips");
                showBubbleTips(this, anchor, getString(R.string.shortcut_app_to_desktop));
            }
        }
    }

    /**
     * Opens the print-job list or the settings screen, or requests a pinned home-screen shortcut
     * that reopens this activity.
     */
    @SuppressLint("UpdateUi")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.print_job_task_menu:
                startActivity(new Intent(this, PrintJobTaskActivity.class));
                return true;

            case R.id.settings_menu:
                com.hihonor.print.util.Util.startActivitySafely(this, new Intent(this, PrinterSettingsActivity.class));
                return true;

            case R.id.shortcut__menu:
                // If the icon cannot be decoded, no request is made and a failure toast is shown
                // instead.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.honor_print);
                if (bitmap != null) {
                    Intent targetIntent = new Intent(this, LocalPrinterManagerActivity.class);
                    targetIntent.setAction(Intent.ACTION_VIEW);
                    // The shortcut intent starts a new task, or resets an existing one, so
                    // launching from the home screen lands on this activity.
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    ComponentName component = new ComponentName(this, LocalPrinterManagerActivity.class);

                    String shortCutName = getString(R.string.shortcut_app_display_name);
                    ShortCutHelper.ShortCutCreateRequest request =
                            new ShortCutHelper.ShortCutCreateRequest(HONOR_PRINT_SHORTCUT_ID, shortCutName, bitmap, targetIntent,
                                    component);
                    ShortCutHelper.createPinnedShortcuts(this, request);
                } else {
                    Toast.makeText(this, getString(R.string.shortcut_created_fail), Toast.LENGTH_SHORT).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Mirrors onResume: stops monitoring the default printer's id and removes the status listener
     * while the screen is not in front.
     */
    @Override
    protected void onPause() {
        HnLog.i(TAG, "onPause");
        super.onPause();
        mResumed = false;
        unregisterDefaultPrinterStatusChangeListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        HnLog.i(TAG, "onStop");
        // Drops every pending message, including the offline timer. On the next onStart the timer
        // is restarted only if the default printer id has changed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HnLog.i(TAG, "onDestroy");
        // The self-found listener is registered on each onStart but removed only here.
        unInitSelfFoundPrinter();
        mDefaultPrinterInfo = null;
    }

    /**
     * Gates run in a fixed order and each can end the click: the storage permission dialog, then
     * the first-use intro, then the education plugins, and only then the template's own intent.
     */
    @Override
    public void onHonorPrintTemplateClicked(HonorPrintTemplate printTemplate) {
        // Every template except those with request code 10 needs the storage check; sticker
        // templates are checked even when their code is 10.
        if ((printTemplate.getRequestCode() != PRINT_MODE_PDF || printTemplate instanceof HonorStickerPrintTemplate)
                && PermissionResolveUtils.checkIfNeedJumpSettingForStoragePermission(this)) {
            Dialog mDialog = PermissionResolveUtils.createJumpSettingForStoragePermission(this, false);
            // The dialog shows and the click stops only while the activity is alive; if the
            // activity is destroyed, the click continues down the normal path.
            if (!isDestroyed()) {
                mDialog.show();
                return;
            }
        }
        if (checkIfFirstUsedSpecialPrintMode(printTemplate)) {
            return;
        }

        // 插件功能优先使用插件打印
        if (handlePluginPrintFunction(printTemplate)) {
            return;
        }

        Intent intent = printTemplate.createPrintTemplateIntent(this);
        // A null intent ends the click; only the exam-paper-recovery tag tells the user that the
        // education module is missing.
        if (intent == null) {
            if (printTemplate.getPrintTemplateTag() == EXAMINATION_PAPER_RECOVERY_TEMPLATE_TAG) {
                // 中小学教育模块不可用
                Toast.makeText(this, R.string.plugin_not_installed_education_hint, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        handleOnPrintTemplateClicked(intent, printTemplate);
    }

    @Override
    public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
        // Closes the shortcut bubble so it does not stay over the opened overflow menu.
        dismissBubbleView();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored for every request code, including a cancelled intro page.
        if (resultCode != RESULT_OK) {
            HnLog.e(TAG, "onActivityResult: result error");
            return;
        }
        // Codes 11 to 18 are template request codes returned from the launch in
        // handleOnPrintTemplateClicked. Each one maps to a print mode and a preview screen; codes
        // 17 and 18 set no report function.
        switch (requestCode) {
            case REQUEST_CODE_SELECT_PRINTER:
                // 从请求打印机页面返回
                // 更新设置页面默认打印机列表信息
                updateDefaultPrinterInfo();
                break;
            case 11:
                HonorPrintReportData.setPrintFunction(PrintFunctionEnum.PHOTO_PRINT);
                startPrintImageActivity(data, PRINT_MODE_PHOTOS);
                break;
            case 12:
                HonorPrintReportData.setPrintFunction(PrintFunctionEnum.PICTURE_PRINT);
                startPrintImageActivity(data, PRINT_MODE_NORMAL);
                break;
            case 13:
                HonorPrintReportData.setPrintFunction(PrintFunctionEnum.LARGE_PICTURE_PRINT);
                startPrintLargeImageActivity(data, PRINT_MODE_LARGE);
                break;
            case 14:
                HonorPrintReportData.setPrintFunction(PrintFunctionEnum.SCREENSHOT_PRINT);
                startPrintImageActivity(data, PRINT_MODE_AREA);
                break;
            case 15:
                HonorPrintReportData.setPrintFunction(PrintFunctionEnum.CARTOON_STICKERS_PRINT);
                startPrintImageActivity(data, PRINT_MODE_STICKER);
                break;
            case 16:
                HonorPrintReportData.setPrintFunction(PrintFunctionEnum.DOCUMENT_PRINT);
                startPrintDocActivity(data);
                break;
            case 17:
                startPrintImageActivity(data, PRINT_MODE_SPRING_COUPLETS);
                break;
            case 18:
                startPrintCustomImageActivity(data, PRINT_MODE_CUSTOM_MEDIA_SIZE);
                break;
            case PRINT_INTRO_REQUEST_CODE:
                // 从照片打印、截图打印、贴纸和大图打印介绍界面回来
                resolveDataFromIntroPage(data);
                break;
            default:
                break;
        }
    }

    /**
     * Compares LocalDeviceManager's default with the one already adopted. Example: on the first
     * start mDefaultPrinterInfo is null and the manager returns printer A, so the printer is
     * refreshed and the timer starts; a later start that still finds A does neither.
     */
    @Override
    protected void initAfterUserAgreePrivacyNotice() {
        // 获取默认打印机
        HnPrinterInfo printerInfo = getLocalDeviceManager().getDefaultPrinterInfo();
        // With no default set, updateDefaultPrinterInfo may still clear a previously adopted
        // printer.
        if (printerInfo == null) {
            // 用户没有设置默认打印机
            updateDefaultPrinterInfo();
        } else {
            if (mDefaultPrinterInfo == null || !printerInfo.getId().equals(mDefaultPrinterInfo.getId())) {
                // 显示的设置页面默认打印机id和设置的默认打印机id不一致
                mConnecting = true;
                updateDefaultPrinterInfo();
                // 10s后默认打印机状态还未更新为在线则设置为离线
                mHandler.removeMessages(MESSAGE_OFFLINE_PRINTER);
                mHandler.sendEmptyMessageDelayed(MESSAGE_OFFLINE_PRINTER, OFFLINE_DELAY);
            }
        }
        // Runs on every start after agreement, whether or not the default changed, so online and
        // connected printers can propose a new default.
        initSelfFoundPrinter();
        Util.setPrintAssistantPrintServiceEnable(this, true);
    }

    /**
     * Sets up the adapter with the template lists from HonorPrintTemplateConfig and a two-column
     * grid with spacing between items.
     */
    private void initSubHeaderPrinterList() {
        // The adapter gets its own HonorPrinterInfo wrapper; later updates replace it through
        // setDefaultPrinterInfo.
        HonorPrinterInfo displayPrinterInfo = mDefaultPrinterInfo != null ? new HonorPrinterInfo(mDefaultPrinterInfo) : null;
        ArrayList<HonorPrintTemplate> normalTemplateList = HonorPrintTemplateConfig.HONOR_PRINT_TEMPLATES;
        ArrayList<HonorPrintTemplate> pluginTemplateList = HonorPrintTemplateConfig.HONOR_PRINT_PLUGIN_TEMPLATES;
        mSubHeaderPrinterListAdapter = new SubHeaderPrinterListAdapter(this, displayPrinterInfo, normalTemplateList, pluginTemplateList, this);
        mLocalPrinterSubHeader.setAdapter(mSubHeaderPrinterListAdapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, FUNC_LAYOUT_SPAN_COUNT);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 类型3和7的条目占一列，其余条目占满整行
                int type = mSubHeaderPrinterListAdapter.getItemType(position);
                return (type == 3 || type == 7) ? 1 : FUNC_LAYOUT_SPAN_COUNT;
            }
        });
        mLocalPrinterSubHeader.setLayoutManager(gridLayoutManager);

        // 设置水平、垂直间距，垂直间距取系统尺寸资源
        int horizontalSpacing = DimensionUtil.dpToPx(PADDING_VALUE);
        // The vertical spacing comes from a system dimension resource looked up by id through
        // DimensionUtil.
        int verticalSpacing = DimensionUtil.getSystemDimen(this, 33620315);
        mLocalPrinterSubHeader.getRecyclerView().addItemDecoration(
                new PrinterFuncDecoration(FUNC_LAYOUT_SPAN_COUNT, horizontalSpacing, verticalSpacing));
        mLocalPrinterSubHeader.setVerticalScrollBarEnabled(false);
    }

    /**
     * Bound to the looper of the thread that calls it, which is onCreate's, so every adapter
     * update from callbacks runs there in the order posted.
     */
    private void initHandler() {
        mHandler = new Handler(Looper.myLooper()) {
            @SuppressLint("UpdateUi")
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MESSAGE_UPDATE_PRINTER:
                        // A null obj clears the displayed printer, which happens when the default
                        // printer was removed.
                        HnPrinterInfo hnPrinterInfo = (HnPrinterInfo) msg.obj;
                        HonorPrinterInfo honorPrinterInfo = null;
                        if (hnPrinterInfo != null) {
                            // The new wrapper takes the status of the printer already displayed if
                            // the ids match, so an early offline reading does not overwrite a
                            // search still in progress.
                            honorPrinterInfo = new HonorPrinterInfo(hnPrinterInfo, null);
                            // 更新打印机信息时，可能由于回调顺序的关系，获取到的状态可能是离线，而实际上还未完成搜索，
                            // 此时进行回调更新，保持原有的搜索状态不变
                            HonorPrinterInfo beforeHonorPrinterInfo = mSubHeaderPrinterListAdapter.getDefaultPrinterInfo();
                            updatePrinterInfStatus(honorPrinterInfo, beforeHonorPrinterInfo);
                        }
                        mSubHeaderPrinterListAdapter.setDefaultPrinterInfo(honorPrinterInfo, mConnecting);
                        break;
                    case MESSAGE_UPDATE_PRINTER_STATUS:
                        HnPrinterStatus printerStatus = (HnPrinterStatus) msg.obj;
                        // A real status arrived, so the printer is no longer waiting and the
                        // offline timer is cancelled.
                        updatePrinterStatus(printerStatus);
                        removeMessages(MESSAGE_OFFLINE_PRINTER);
                        break;
                    case MESSAGE_OFFLINE_PRINTER:
                        // Also removes any other queued timer, so a duplicate cannot mark the
                        // printer offline a second time.
                        removeMessages(MESSAGE_OFFLINE_PRINTER);
                        offlineDefaultPrinter();
                        break;
                    case MESSAGE_CANCEL_OFFLINE:
                        removeMessages(MESSAGE_OFFLINE_PRINTER);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The intro page returns the template's title id. The template is looked up again and its
     * intent goes straight to handleOnPrintTemplateClicked, so the permission, intro and plugin
     * gates are not repeated.
     */
    private void resolveDataFromIntroPage(Intent result) {
        if (result != null) {
            String titleId = result.getStringExtra(RESULT_TITLE_ID_KEY);
            HonorPrintTemplate honorPrintTemplate = HonorPrintTemplateConfig.getHonorPrintTemplateFromTitleId(this, titleId);
            Intent targetIntent = honorPrintTemplate != null ? honorPrintTemplate.createPrintTemplateIntent(this) : null;
            if (targetIntent == null) {
                // An unknown title id gives a null template and ends silently; only the
                // exam-paper-recovery tag shows the missing-module toast.
                if (honorPrintTemplate != null && honorPrintTemplate.getPrintTemplateTag() == EXAMINATION_PAPER_RECOVERY_TEMPLATE_TAG) {
                    // 中小学教育模块不可用
                    Toast.makeText(this, R.string.plugin_not_installed_education_hint, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            handleOnPrintTemplateClicked(targetIntent, honorPrintTemplate);
        } else {
            // 打印介绍页面返回信息错误
            HnLog.w(TAG, "print intro activity result is null");
        }
    }

    /**
     * Returns true when it has opened PrintIntroActivity for the template's tag, which ends the
     * click. This method only reads the flags and never writes them.
     */
    private boolean checkIfFirstUsedSpecialPrintMode(HonorPrintTemplate printerTemplate) {
        boolean showSpecialIntro = true;
        SharedPreferences firstEnterFlagSp = getSharedPreferences("first_enter_flag", Context.MODE_PRIVATE);
        int tag = printerTemplate.getPrintTemplateTag();
        // Only the area, sticker, large and custom-size templates have an intro. A missing preference reads as true, so the intro
        // opens until that flag is stored as false. Every other tag goes straight on.
        switch (printerTemplate.getPrintTemplateTag()) {
            case HonorPrintTemplate.AREA_IMAGE_PRINT_TEMPLATE_TAG:
                if (!firstEnterFlagSp.getBoolean("first_enter_area_image_flag", true)) {
                    showSpecialIntro = false;
                }
                break;
            case HonorPrintTemplate.STICKER_IMAGE_PRINT_TEMPLATE_TAG:
                if (!firstEnterFlagSp.getBoolean("first_enter_sticker_image_flag", true)) {
                    showSpecialIntro = false;
                }
                break;
            case HonorPrintTemplate.LARGE_IMAGE_PRINT_TEMPLATE_TAG:
                if (!firstEnterFlagSp.getBoolean("first_enter_large_image_flag", true)) {
                    showSpecialIntro = false;
                }
                break;
            case HonorPrintTemplate.CUSTOM_MEDIA_SIZE_PRINT_TEMPLATE_TAG:
                if (!firstEnterFlagSp.getBoolean("first_enter_custom_size_flag", true)) {
                    showSpecialIntro = false;
                }
                break;
            default:
                showSpecialIntro = false;
                break;
        }
        if (showSpecialIntro) {
            // The tag goes under the "mode" key, and request code 20001 routes the intro's answer
            // to resolveDataFromIntroPage.
            Intent introIntent = new Intent(this, PrintIntroActivity.class);
            introIntent.putExtra(MODE_KEY, tag);
            startActivityForResult(introIntent, PRINT_INTRO_REQUEST_CODE);
            return true;
        }
        return false;
    }

    /**
     * Each of the two education templates opens EducationPrintIntroActivity in this package by
     * class name. The mode is 1 or 2, and the displayed printer, which may be null, is passed
     * along. No result comes back here.
     */
    private boolean handlePluginPrintFunction(HonorPrintTemplate printTemplate) {
        // 插件功能单独处理
        // 中小学卡片试卷答案恢复
        if (printTemplate instanceof PluginRestorePaperTemplate) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this, "com.hihonor.print.plugin.ui.intro.EducationPrintIntroActivity"));
            intent.putExtra(MODE_KEY, EXAMINATION_PAPER_RECOVERY_TEMPLATE_TAG);
            intent.putExtra(EXTRA_PRINTER, getCurrentPrinter());
            startActivity(intent);
            return true;
        }
        if (printTemplate instanceof PluginPrintWrongTopicTemplate) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this, "com.hihonor.print.plugin.ui.intro.EducationPrintIntroActivity"));
            intent.putExtra(MODE_KEY, WRONG_TOPIC_PRINT_TEMPLATE_TAG);
            intent.putExtra(EXTRA_PRINTER, getCurrentPrinter());
            startActivity(intent);
            return true;
        }
        HnLog.i(TAG, "not a education function");
        return false;
    }

    /**
     * Reads the picked images from "select-item-list" and copies them into a new list. Area mode
     * opens PrintImageAreaActivity and other modes open PrintPreviewActivity. Unlike the large and
     * custom paths, a null printer does not stop the launch.
     */
    private void startPrintImageActivity(Intent result, int mode) {
        if (result == null) {
            HnLog.e(TAG, "Invalid parameter: result data is null");
            return;
        }
        ArrayList<Uri> pictureUris = new ArrayList<>();
        ArrayList<Uri> returnList = result.getParcelableArrayListExtra("select-item-list");
        // A null or empty selection ends here without any message to the user.
        if (returnList == null || returnList.size() == 0) {
            return;
        }
        for (int i = 0; i < returnList.size(); i++) {
            pictureUris.add(returnList.get(i));
        }
        if (pictureUris.isEmpty()) {
            return;
        }
        HnPrinterInfo choosePrinter = getCurrentPrinter();
        Intent intent = new Intent();
        if (mode == PRINT_MODE_AREA) {
            intent.setClass(this, PrintImageAreaActivity.class);
        } else {
            intent.setClass(this, PrintPreviewActivity.class);
        }
        intent.putParcelableArrayListExtra(CHOOSE_URI, pictureUris);
        intent.putExtra(CHOOSE_PRINTER, choosePrinter);
        intent.putExtra(KEY_PRINT_MODE, mode);
        startActivity(intent);
    }

    /**
     * Accepts a single document Uri from getData and only with the content scheme; no print mode
     * is sent, so the preview uses its own default.
     */
    private void startPrintDocActivity(Intent data) {
        Uri pictureUri = data.getData();
        if (pictureUri == null) {
            HnLog.e(TAG, "Invalid parameter : pictureUri is null");
            return;
        }
        String scheme = pictureUri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            HnLog.e(TAG, INVALID_PICTURE_SCHEME + scheme);
            return;
        }
        HnPrinterInfo choosePrinter = getCurrentPrinter();
        Intent intent = new Intent(this, PrintPreviewActivity.class);
        intent.putExtra(CHOOSE_URI, pictureUri);
        intent.putExtra(CHOOSE_PRINTER, choosePrinter);
        startActivity(intent);
    }

    /**
     * Needs a displayed printer but does not check the Uri. FLAG_FRAGMENT 1 selects the
     * large-image view of the edit screen, and 0 is used for the custom-size path.
     */
    private void startPrintLargeImageActivity(Intent data, int printMode) {
        if (data == null) {
            HnLog.e(TAG, "Invalid parameter : data is null.");
            return;
        }
        Uri pictureUri = data.getData();
        HnPrinterInfo choosePrinter = getCurrentPrinter();
        if (choosePrinter == null) {
            HnLog.e(TAG, CHOOSE_PRINTER_INFO_NULL);
            return;
        }
        Intent largeImage = new Intent(LocalPrinterManagerActivity.this, PrintPreviewEditActivity.class);
        largeImage.putExtra(FLAG_FRAGMENT, 1);
        largeImage.putExtra(CHOOSE_URI, pictureUri);
        largeImage.putExtra(CHOOSE_PRINTER, choosePrinter);
        largeImage.putExtra(KEY_PRINT_MODE, printMode);
        startActivity(largeImage);
    }

    /**
     * Stricter than the large-image path: it needs a non-null content-scheme Uri and a displayed
     * printer before opening the edit screen with FLAG_FRAGMENT 0.
     */
    private void startPrintCustomImageActivity(Intent data, int printMode) {
        if (data == null) {
            HnLog.e(TAG, "onActivityResult: result data is null");
            return;
        }
        Uri pictureUri = data.getData();
        if (pictureUri == null) {
            HnLog.e(TAG, "Invalid parameter : pictureUri is null");
            return;
        }
        String scheme = pictureUri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            HnLog.e(TAG, INVALID_PICTURE_SCHEME + scheme);
            return;
        }
        HnPrinterInfo choosePrinter = getCurrentPrinter();
        if (choosePrinter == null) {
            HnLog.e(TAG, CHOOSE_PRINTER_INFO_NULL);
            return;
        }
        Intent smallImage = new Intent(this, PrintPreviewEditActivity.class);
        smallImage.putExtra(FLAG_FRAGMENT, 0);
        smallImage.putExtra(CHOOSE_URI, pictureUri);
        smallImage.putExtra(CHOOSE_PRINTER, choosePrinter);
        smallImage.putExtra(KEY_PRINT_MODE, printMode);
        startActivity(smallImage);
    }

    /**
     * Reads the printer the adapter is showing rather than mDefaultPrinterInfo, so the chosen
     * printer matches the screen. Returns null when no printer is displayed.
     */
    @Nullable
    private HnPrinterInfo getCurrentPrinter() {
        HonorPrinterInfo currentDisplayHonorPrinter = mSubHeaderPrinterListAdapter.getDefaultPrinterInfo();
        return currentDisplayHonorPrinter != null ? currentDisplayHonorPrinter.getPrinterInfo() : null;
    }

    /**
     * Request code 10 launches directly with a per-template extra. Any other code uses
     * startActivityForResult with that same code, so the result comes back through the matching
     * case in onActivityResult.
     */
    private void handleOnPrintTemplateClicked(Intent intent, HonorPrintTemplate printTemplate) {
        int printTemplateRequestCode = printTemplate.getRequestCode();
        if (printTemplateRequestCode == PRINT_MODE_PDF) {
            if (printTemplate instanceof HonorScanPrintTemplate) {
                HonorPrintReportData.setPrintFunction(PrintFunctionEnum.SCAN);
                HonorPrinterInfo defaultPrinterInfo = mSubHeaderPrinterListAdapter.getDefaultPrinterInfo();
                if (defaultPrinterInfo != null) {
                    intent.putExtra(EXTRA_PRINTER, defaultPrinterInfo.getPrinterInfo());
                }
                startActivity(intent);
            } else if (printTemplate instanceof HonorStickerPrintTemplate) {
                // 需要选择打印机
                HnPrinterInfo choosePrinter = getCurrentPrinter();
                // Sticker printing stops with only a log line when no printer is displayed; scan,
                // origami and handwritten paper still launch without one.
                if (choosePrinter == null) {
                    HnLog.e(TAG, "There's no available printer when start sticker print.");
                    return;
                }
                intent.putExtra(CHOOSE_PRINTER, choosePrinter);
                intent.putExtra(KEY_PRINT_MODE, PRINT_MODE_STICKER);
                startActivity(intent);
            } else if (printTemplate instanceof PluginOrigamiPrintTemplate || printTemplate instanceof PluginHandWrittenPaperTemplate) {
                // 折纸打印、手写纸打印需要选择打印机
                HnPrinterInfo choosePrinter = getCurrentPrinter();
                if (choosePrinter != null) {
                    intent.putExtra(CHOOSE_PRINTER, choosePrinter);
                }
                startActivity(intent);
            } else {
                startActivity(intent);
            }
        } else {
            startActivityForResult(intent, printTemplate.getRequestCode());
        }
    }

    /**
     * Stops monitoring the adopted printer's id before removing the listener. Nothing happens when
     * getHnPrintManager returns null.
     */
    private void unregisterDefaultPrinterStatusChangeListener() {
        HnLog.i(TAG, "unregisterDefaultPrinterStatusChangeListener");
        if (getHnPrintManager() != null) {
            if (mDefaultPrinterInfo != null) {
                getHnPrintManager().deleteMonitoringPrinter(mDefaultPrinterInfo.getId());
            }
            getHnPrintManager().unRegisterStatusChangeListener(this);
        }
    }

    /**
     * Adds the listener and then monitors the adopted printer's id. With no default printer, only
     * the listener is registered.
     */
    private void registerDefaultPrinterStatusChangeListener() {
        HnLog.i(TAG, "registerDefaultPrinterStatusChangeListener");
        if (getHnPrintManager() != null) {
            getHnPrintManager().registerStatusChangeListener(this);
            if (mDefaultPrinterInfo != null) {
                getHnPrintManager().addMonitoringPrinter(mDefaultPrinterInfo.getId());
            }
        }
    }

    /**
     * 更新默认打印机信息
     */
    private void updateDefaultPrinterInfo() {
        HnPrinterInfo printerInfo = getLocalDeviceManager().getDefaultPrinterInfo();
        boolean mNeedUpdate = true;
        if (mDefaultPrinterInfo == null) {
            if (printerInfo != null) {
                mDefaultPrinterInfo = printerInfo;
            } else {
                mNeedUpdate = false;
            }
        } else {
            if (!mDefaultPrinterInfo.equals(printerInfo)) {
                // 默认打印机变更，需要先移除原打印机的状态监听
                getHnPrintManager().deleteMonitoringPrinter(mDefaultPrinterInfo.getId());
                mDefaultPrinterInfo = printerInfo;
            } else {
                mNeedUpdate = false;
            }
        }
        if (!mNeedUpdate) {
            return;
        }
        // The message may carry null, which clears the displayed printer in the handler.
        Message message = mHandler.obtainMessage(MESSAGE_UPDATE_PRINTER, mDefaultPrinterInfo);
        mHandler.sendMessage(message);
        // 默认打印机发生变更则需要更新打印机状态监听对象
        if (mResumed) {
            registerDefaultPrinterStatusChangeListener();
        }
    }

    /**
     * 更新默认打印机状态
     *
     * @param printerStatus 打印机状态信息
     */
    private void updateDefaultPrinterStatus(HnPrinterStatus printerStatus) {
        if (printerStatus != null && mDefaultPrinterInfo != null) {
            if (mDefaultPrinterInfo.getId().equals(printerStatus.getId())) {
                // 状态更新打印机为默认打印机
                Message message = mHandler.obtainMessage(MESSAGE_UPDATE_PRINTER_STATUS, printerStatus);
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * 默认打印机状态更新
     *
     * @param printerStatus 默认打印机更新
     */
    @Override
    public void onPrinterStatusUpdate(HnPrinterStatus printerStatus) {
        updateDefaultPrinterStatus(printerStatus);
    }

    /**
     * 更新打印机状态
     *
     * @param hnPrinterStatus 打印机状态
     */
    private void updatePrinterStatus(HnPrinterStatus hnPrinterStatus) {
        HonorPrinterInfo currentPrinter = mSubHeaderPrinterListAdapter.getDefaultPrinterInfo();
        if (currentPrinter == null) {
            return;
        }
        currentPrinter.setHnPrinterStatus(hnPrinterStatus);
        mSubHeaderPrinterListAdapter.setDefaultPrinterInfo(currentPrinter, mConnecting);
    }

    /**
     * Registers for later self-found events and makes two one-time queries: the printer connected
     * to the control center, and all online self-found printers. Each answer is turned into a
     * default-printer suggestion and the default is then read again.
     */
    private void initSelfFoundPrinter() {
        getPrintShareServiceManager().registerPrinterSelfFoundListener(this);
        getPrintShareServiceManager().getConnectedToCtrlCenterPrinter(new HnPrintShareManager.RequestSelfFoundPrintersCallback() {
            @Override
            public void onGetConnectedPrinterResult(@Nullable HnPrinterInfo hnPrinterInfo) {
                updateDefaultPrinterWhenConnectedToCtrlCenter(hnPrinterInfo);
            }
        });
        getPrintShareServiceManager().getOnlineSelfFoundPrinters(new HnPrintShareManager.RequestSelfFoundPrintersCallback() {
            @Override
            public void onGetAllOnlineSelfFoundPrintersResult(List<HnPrinterInfo> onlineSelfFoundPrinter) {
                maybeUpdateDefaultPrinterWhenPrinterOnline(onlineSelfFoundPrinter);
            }
        });
    }

    private void unInitSelfFoundPrinter() {
        getPrintShareServiceManager().unregisterPrinterSelfFoundListener(this);
    }

    @Override
    public void onSelfFoundPrinterConnected(HnPrinterInfo printer, boolean isNewPrinter) {
        // isNewPrinter is not used; new and known printers take the same path.
        updateDefaultPrinterWhenConnectedToCtrlCenter(printer);
    }

    /**
     * A single printer coming online is wrapped in a one-item list and follows the same path as
     * the startup query.
     */
    @Override
    public void onSelfFoundPrinterOnline(HnPrinterInfo printer) {
        if (printer == null) {
            return;
        }
        List<HnPrinterInfo> onlineSelfFoundPrinter = new ArrayList<>();
        onlineSelfFoundPrinter.add(printer);
        maybeUpdateDefaultPrinterWhenPrinterOnline(onlineSelfFoundPrinter);
    }

    /**
     * Adds the printer to the local list and sends a suggestion with its id, the
     * self-found-connected source and the current time. Whether the default really changes is
     * decided by LocalDeviceManager, and updateDefaultPrinterInfo then reads the outcome.
     */
    private void updateDefaultPrinterWhenConnectedToCtrlCenter(HnPrinterInfo printer) {
        DefaultPrinterSuggestion suggestion;
        LocalDeviceManager localDeviceManager = getLocalDeviceManager();
        if (printer == null) {
            // With no printer, a self-found connected suggestion with a null id is still sent.
            suggestion =
                    new DefaultPrinterSuggestion.Builder().setPrinterId(null).setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_CONNECTED).build();
        } else {
            HnLog.i(TAG,
                    "updateDefaultPrinterWhenConnectedToCtrlCenter,printer=" + printer.getName() + ",id=" + printer.getId());
            localDeviceManager.addLocalPrinter(printer, false);
            suggestion =
                    new DefaultPrinterSuggestion.Builder().setPrinterId(printer.getId()).setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_CONNECTED)
                            .setTime(System.currentTimeMillis()).build();
        }
        localDeviceManager.sendDefaultPrinterSuggestion(suggestion);
        updateDefaultPrinterInfo();
    }

    /**
     * Example: a list of printers P1 and P2 adds both to the local list and suggests P1 with the
     * current time. updateDefaultPrinterInfo then picks up whatever default results.
     */
    private void maybeUpdateDefaultPrinterWhenPrinterOnline(List<HnPrinterInfo> onlineSelfFoundPrinter) {
        LocalDeviceManager localDeviceManager = getLocalDeviceManager();
        DefaultPrinterSuggestion suggestion;
        if (onlineSelfFoundPrinter == null || onlineSelfFoundPrinter.isEmpty()) {
            // No online printers still sends a self-found online suggestion with a null id.
            suggestion =
                    new DefaultPrinterSuggestion.Builder().setPrinterId(null).setPrinterSource(DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_ONLINE).build();
        } else {
            for (HnPrinterInfo printerInfo : onlineSelfFoundPrinter) {
                localDeviceManager.addLocalPrinter(printerInfo, false);
            }
            // 抽取第一台在线打印机作为默认打印机
            suggestion = new DefaultPrinterSuggestion.Builder().setPrinterId(onlineSelfFoundPrinter.get(0).getId()).setPrinterSource(
                    DefaultPrinterSuggestion.PRINTER_SOURCE_SELF_FOUND_ONLINE).setTime(System.currentTimeMillis()).build();
        }
        localDeviceManager.sendDefaultPrinterSuggestion(suggestion);
        updateDefaultPrinterInfo();
    }

    /**
     * mConnecting is cleared first so that the update below shows an offline printer rather than
     * one still searching.
     */
    private void offlineDefaultPrinter() {
        HnLog.i(TAG, "offlineDefaultPrinter");
        mConnecting = false;
        updatePrinterStatus(null);
    }

    /**
     * Leaves the new wrapper unchanged when either side is null or the ids differ. A matching id
     * copies the displayed status across, so re-reading the same printer does not reset what is
     * shown.
     */
    private void updatePrinterInfStatus(HonorPrinterInfo updateHonorPrinterInfo, HonorPrinterInfo beforeHonorPrinterInfo) {
        if (updateHonorPrinterInfo == null || beforeHonorPrinterInfo == null) {
            return;
        }
        if (updateHonorPrinterInfo.getPrinterId().equals(beforeHonorPrinterInfo.getPrinterId())) {
            updateHonorPrinterInfo.setHnPrinterStatus(beforeHonorPrinterInfo.getHnPrinterStatus());
        }
    }
}
