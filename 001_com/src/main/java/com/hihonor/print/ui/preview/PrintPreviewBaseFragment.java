/*
 * Builds the print preview screen and lets the user change the print settings before printing. It
 * inflates either a tablet column layout or a bottom-sheet layout, fills a two-column grid of
 * setting items (printer, copies, range, orientation, media size, duplex, color, quality) and
 * opens a dialog for each tapped item. Every item works on the same three objects:
 * mHonorPrintAttributes, mPrintAttributesBuilder and mPrintPageRangeAttributes; after each dialog
 * choice onOptionsSelected rebuilds the final attributes from them. Subclasses supply the preview
 * view and the rendering through the empty hook methods. Three flags (conversion succeeded,
 * printer found, range cleared) decide whether printing is enabled, and they can be reported once
 * to an agent caller. Lifecycle order matters: onAttach sets mActivity, onCreate creates or
 * restores the attributes, onActivityCreated builds the settings list and onResume refreshes the
 * preview.
 */
package com.hihonor.print.ui.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.android.widget.columnsystem.HwColumnSystem;
import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintQuality;
import com.hihonor.print.HnPrinterCapabilitiesInfo;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.password.util.DimensionUtil;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.PrintPageRangeAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;
import com.hihonor.print.ui.preview.settings.PreviewSettingsDecoration;
import com.hihonor.print.ui.preview.settings.item.PreviewColorModeItem;
import com.hihonor.print.ui.preview.settings.item.PreviewCountItem;
import com.hihonor.print.ui.preview.settings.item.PreviewDuplexModeItem;
import com.hihonor.print.ui.preview.settings.item.PreviewFillingModeItem;
import com.hihonor.print.ui.preview.settings.item.PreviewLayoutStyleItem;
import com.hihonor.print.ui.preview.settings.item.PreviewMediaSizeItem;
import com.hihonor.print.ui.preview.settings.item.PreviewOrientationItem;
import com.hihonor.print.ui.preview.settings.item.PreviewPaperTypeItem;
import com.hihonor.print.ui.preview.settings.item.PreviewPrintQualityItem;
import com.hihonor.print.ui.preview.settings.item.PreviewPrinterChooseItem;
import com.hihonor.print.ui.preview.settings.item.PreviewRangeItem;
import com.hihonor.print.ui.preview.settings.item.PreviewSettingBaseItem;
import com.hihonor.print.ui.util.PageRangeUtils;
import com.hihonor.print.ui.util.PaperSetting;
import com.hihonor.print.ui.util.PrintBroadcastUtil;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.PageRangeSettingView;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.PrintBleUtil;
import com.hihonor.uikit.hwbottomsheet.widget.HwBottomSheet;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwradiobutton.widget.HwRadioButton;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ActivityCallbackRunnable;
import unnamed.DetailViewTask;
import unnamed.DialogClickListener;
import unnamed.DialogClickListener2;
import unnamed.TargetDispatchRunnable;

/**
 * 打印预览基类界面,包含可公用的一些方法
 */
public class PrintPreviewBaseFragment extends Fragment
    implements PreviewSettingsAdapter.OnItemClickListener, PreviewLayoutStyleItem.LayoutStyleListener,
    PreviewBaseRecyclerAdapter.PageRangeChangeListener {
    private static final String TAG = PrintPreviewBaseFragment.class.getSimpleName();

    /**
     * Resolved once, when the class loads, under the external storage root.
     */
    protected static final String PDF_SAVED_PATH = Environment.getExternalStorageDirectory()
        + "/Documents/HonorPrint";

    /**
     * State codes for setPreviewState. The three PDF_ values describe preview conversion and the
     * two PRINTER_ values describe printer presence; each one sets a different pair of flags
     * there.
     */
    protected static final int PDF_CONVERTING_STATE = 1;

    protected static final int PDF_CONVERT_SUCCEED = 0;

    protected static final int PDF_CONVERT_FAILED = 2;

    protected static final int PRINTER_BE_FOUND = 3;

    protected static final int PRINTER_REMOVED = 4;

    private static final long CONVERTED_DELAY_TIME = 2000L;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so a recreated fragment gets back
     * the same settings and page range.
     */
    private static final String KEY_HONOR_PRINT_ATTRIBUTES = "key_honor_printer_attributes";

    private static final String KEY_PRINT_PAGE_RANGE_ATTRIBUTES =
        "key_print_page_range_attributes";

    /**
     * onOptionsSelected writes this 300 x 300 dpi resolution into every rebuilt attribute set,
     * replacing any resolution set earlier.
     */
    private static final int HORIZONTAL_DPI = 300;

    private static final int VERTICAL_DPI = 300;

    private static final String LABEL_300 = "300";

    private static final String RESOLUTION_ID = "resolution-300-dpi";

    /**
     * Orientation mode compared against in onOptionsSelected; any other value is treated as
     * landscape there.
     */
    private static final int ORIENTATION_PORTRAIT = 0;

    private static final int DEFAULT_PRINT_COPIES = 1;

    /**
     * Returned by getSelectPosition when an item has no selection; each dialog then checks row 0.
     */
    private static final int INVALID_POSITION = -1;

    /**
     * When the settings list has this many items or fewer, initBottomSheet hides the drag handle
     * and the expand/collapse layout.
     */
    private static final int SHOW_COLLAPSE_HANDLE = 3;

    /**
     * Value in dp, halved per side: dpToPx(12) / 2 gives the start and end padding of each grid
     * cell.
     */
    private static final int PADDING_VALUE = 12;

    /**
     * Grid width in spans; the span lookup lets an item fill 1 or 2 of them.
     */
    private static final int COLUMN_NUM = 2;

    private static final int SPAN_COUNT = 2;

    // 预览window中布局展开的临界值
    private static final int EXPAND_MIN_NUM = 3;

    private RelativeLayout mPreviewFailedView;

    private PreviewSettingsAdapter mPreviewSettingsAdapter;

    private LinearLayout mPreviewContainerLayout;

    private HwRecyclerView mSettingRecyclerView;

    /**
     * The same list instance is handed to the settings adapter, so clearing and refilling it
     * through the update*Dates methods changes what the grid shows once setItemList is called.
     */
    private final List<PreviewSettingBaseItem> mPreviewSettingList = new ArrayList<>();

    protected PrintPreviewActivity mActivity;

    private HwBottomSheet mBottomSheet;

    /**
     * Remembers which sheet already has the slide listener, so repeated initBottomSheet calls
     * (layout refresh, configuration change) do not stack listeners.
     */
    private HwBottomSheet mSlideListenerSheet;

    private LinearLayout mPreviewloyout;

    private View mRootView;

    private View mExpandCollapseLayout;

    private RelativeLayout mPreviewRenderView;

    /**
     * Read by the print button, the save-PDF check, the settings cover and the agent report; set
     * only through setPreviewState.
     */
    protected boolean isPdtConvertSucceed = false;

    private boolean isDefaultPrinterFound = false;

    private boolean isPrintRangeCleared = false;

    /**
     * Holds the page setting type (0 for all pages, 1 for a custom range, as set in
     * onCustomPageRangeChanged), the custom ranges and the max page count; the range dialog edits
     * a view loaded from it.
     */
    protected PrintPageRangeAttributes mPrintPageRangeAttributes;

    /**
     * Job-level settings object passed into most setting items; onOptionsSelected stores the built
     * print attributes and page ranges in it.
     */
    private HonorPrintAttributes mHonorPrintAttributes;

    protected HwButton mPrintBtn;

    private View mPreviewContainer;

    /**
     * Bottom padding in px given to the preview container when the sheet is fully expanded; the
     * slide listener interpolates between this and the collapsed height.
     */
    private int mSheetExpandHeight;

    private int mSheetCollapseHeight;

    /**
     * Collects media size, color, duplex, resolution and margins from the defaults and the setting
     * items; built again on every option change.
     */
    private HnPrintAttributes.Builder mPrintAttributesBuilder;

    // 记录打印预览PDF的总页数
    private int maxPageRange;

    private View mPreviewView;

    // 是否传递预览状态给agent标识
    private boolean mIsPrinterChange = false;

    /**
     * True after a conversion result (success or failure), false while converting; reportToAgent
     * sends nothing unless this or the printer flag is set.
     */
    private boolean mIsPdfConvertChange = false;

    /**
     * Cleared once a status has been broadcast, so the agent gets at most one report per fragment
     * instance.
     */
    private boolean isReportAgent = true;

    /**
     * Built by checkIfImageUriAvailable on the calling thread and read later by the posted toast
     * task.
     */
    private String mPreviewFailedMessage = null;

    private GridLayoutManager mGridLayoutManager;

    /**
     * Kept so page range callbacks can update the range item directly; null until updateRangeDates
     * runs.
     */
    private PreviewRangeItem mPreviewRangeItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the parceled settings are reused as they were saved; otherwise defaults
        // come from the current printer, which needs mActivity, set in onAttach before onCreate.
        if (savedInstanceState != null) {
            mHonorPrintAttributes = savedInstanceState.getParcelable(KEY_HONOR_PRINT_ATTRIBUTES);
            mPrintPageRangeAttributes = savedInstanceState.getParcelable(
                KEY_PRINT_PAGE_RANGE_ATTRIBUTES);
        } else {
            // When a printer exists this path already created the page range object, so the next
            // call only resets its type to all pages; without a printer the next call creates it.
            mHonorPrintAttributes = getHonorPrintAttributes();
            createDefaultPrintPageRangeAttributes();
        }
        // The builder is always new, even after a restore, so its media size, color and duplex
        // stay unset until a subclass or initDefaultOrigamiAttr fills them.
        mPrintAttributesBuilder = new HnPrintAttributes.Builder();
        mPrintAttributesBuilder.setBorderless(getPrintBorderless());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        // Inflating through a clone with the overlay theme gives the setting views the overlay
        // styles without changing the activity theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mActivity,
            R.style.settingThemeOverlay);
        // Tablet landscape without bottom-sheet mode uses the column layout; the same test is
        // repeated below and in updateBottomSheet to keep the two layouts apart.
        if (Util.isTabletLandscape(mActivity) && !mActivity.getShowAsBottomSheet()) {
            mRootView = inflater.cloneInContext(contextThemeWrapper)
                .inflate(R.layout.hihonor_print_print_preview_fragment_base_padcolumn, container,
                    false);
        } else {
            mRootView = inflater.cloneInContext(contextThemeWrapper)
                .inflate(R.layout.hihonor_print_print_preview_fragment_base, container, false);
        }
        mPreviewloyout = mRootView.findViewById(R.id.preview_layout);
        if (Util.isTabletLandscape(mActivity) && !mActivity.getShowAsBottomSheet()) {
            // Width and side margins come from this column spec; the -1 height is MATCH_PARENT.
            HwColumnSystem columnSystem = new HwColumnSystem(mActivity,
                "c4m24g12t4-c8m24g24t6-c12m24g24t12");
            LinearLayout.LayoutParams previewloyoutLayoutParams =
                new LinearLayout.LayoutParams(columnSystem.getSuggestWidth(), -1);
            previewloyoutLayoutParams.setMargins(columnSystem.getMargin(), 0,
                columnSystem.getMargin(), 0);
            mRootView.setLayoutParams(previewloyoutLayoutParams);
        }
        mExpandCollapseLayout = mRootView.findViewById(R.id.expand_collapse_layout);
        mPreviewRenderView = mRootView.findViewById(R.id.preview_render_view);
        mPreviewFailedView = mRootView.findViewById(R.id.preview_failed_view);
        mPreviewContainer = mRootView.findViewById(R.id.preview_container);
        mBottomSheet = mRootView.findViewById(R.id.bottom_sheet);
        mPrintBtn = mRootView.findViewById(R.id.preview_button);
        // The print button only forwards to the activity; it is enabled or disabled by
        // runUpdatePrintButtonEnable.
        mPrintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.startPrint();
            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subclasses override getPreviewView to supply the preview; it is added once per view
        // creation.
        mPreviewContainerLayout = mRootView.findViewById(R.id.preview_container_layout);
        mPreviewView = getPreviewView(mPreviewContainerLayout);
        mPreviewContainerLayout.addView(mPreviewView);
        // The list is filled before the recycler view exists, so the adapter is built with a
        // populated list; updatePreviewSettingItem inside does nothing yet because the adapter is
        // still null.
        updatePrintButtonEnable();
        initPreviewSetting();
        initSettingRecyclerView();
        initBottomSheet();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onActivityCreated, so the settings adapter exists; refreshes the printer item
        // and asks the subclass to render again on every resume.
        updatePreview(mActivity.getPrinterInfo());
    }

    /**
     * load preview setting data
     *
     * @param printerInfo printer info
     */
    public void updatePreviewSettingData(HnPrinterInfo printerInfo) {
        // Appends items in display order without clearing, so callers must call
        // clearPreviewSettingList first or items repeat. Media size is skipped for one BLE printer
        // type and quality when the printer lists none; layout style, filling mode and paper type
        // are not added here.
        updatePrinterChooseDates(printerInfo);
        updateCountDates();
        updateRangeDates();
        updateOrientationDates();
        updateMediaSizeDates(printerInfo);
        updateDuplexModeDates(printerInfo);
        updateColorModeDates(printerInfo);
        updatePrintQualityDates(printerInfo);
        updatePreviewSettingItem();
    }

    private void initPreviewSetting() {
        HnPrinterInfo printerInfo = mActivity.getPrinterInfo();
        clearPreviewSettingList();
        // Must come before the items are built, because updateMediaSizeDates checks isHyBlePrinter
        // for the printer recorded here.
        PrintBleUtil.setPrinterInfo(printerInfo);
        updatePreviewSettingData(printerInfo);
    }

    private void initSettingRecyclerView() {
        mSettingRecyclerView = mRootView.findViewById(R.id.setting_recycler_view);
        mPreviewSettingsAdapter = new PreviewSettingsAdapter(mActivity, mPreviewSettingList, this);
        mSettingRecyclerView.setAdapter(mPreviewSettingsAdapter);
        mGridLayoutManager = new GridLayoutManager(mActivity, COLUMN_NUM, RecyclerView.VERTICAL,
            false) {
            // Always allows vertical scrolling, so the grid scrolls inside the sheet whatever its
            // item count.
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Span width per position from the adapter, 1 before the adapter exists; with two
                // columns a size of 2 gives the item a full row.
                if (mPreviewSettingsAdapter != null) {
                    return mPreviewSettingsAdapter.getItemSize(position);
                }
                return 1;
            }
        });
        mSettingRecyclerView.setLayoutManager(mGridLayoutManager);
        // Both sides get half the gap, so two neighbouring cells add up to the full 12dp between
        // them.
        int startPaddingPx = DimensionUtil.dpToPx(PADDING_VALUE) / 2;
        int endPaddingPx = DimensionUtil.dpToPx(PADDING_VALUE) / 2;
        mSettingRecyclerView.addItemDecoration(new PreviewSettingsDecoration(COLUMN_NUM,
            startPaddingPx, endPaddingPx, false, 0));
    }

    private void initBottomSheet() {
        // 布局完成后更新底部sheet高度
        mBottomSheet.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateBottomSheet();
                    mBottomSheet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        // Adds the slide listener only when the sheet instance differs from the one already hooked
        // up.
        if (mSlideListenerSheet != mBottomSheet) {
            setSheetSlideListener();
            mSlideListenerSheet = mBottomSheet;
        }
        // 默认不显示handle图标与打印选项展开布局
        if (mPreviewSettingList.size() <= SHOW_COLLAPSE_HANDLE) {
            setIndicateViewVisibility(false);
            if (mExpandCollapseLayout != null) {
                mExpandCollapseLayout.setVisibility(View.INVISIBLE);
            }
        }
        // Keyboard listening is off and the cover alpha color is 0 for the preview sheet.
        mBottomSheet.setEnableKeyboardListen(false);
        mBottomSheet.setCoverAlphaColor(0);
    }

    /**
     * clear old preview setting data
     */
    protected void clearPreviewSettingList() {
        if (mPreviewSettingList.size() != 0) {
            mPreviewSettingList.clear();
        }
    }

    /**
     * 获取打印设置项配置类
     *
     * @return 打印设置项配置类
     */
    @Nullable
    public HonorPrintAttributes getHonorPrintAttributes() {
        // Returns the cached object if there is one; otherwise the defaults are built but not
        // stored here, so callers such as onCreate must assign them. Null when there is no current
        // printer.
        if (mHonorPrintAttributes != null) {
            return mHonorPrintAttributes;
        }
        HnPrinterInfo printerInfo = mActivity.getPrinterInfo();
        if (printerInfo != null) {
            return createDefaultPrintAttributes(printerInfo);
        }
        return null;
    }

    /**
     * 创建默认打印设置项配置类
     *
     * @param printerInfo 打印机配置项
     * @return 默认打印设置项配置类
     */
    public HonorPrintAttributes createDefaultPrintAttributes(HnPrinterInfo printerInfo) {
        HnPrintAttributes printAttributes;
        // In AOSP print mode the attributes come from the system print job; otherwise they are
        // built from the printer capabilities.
        if (mActivity.isAospPrintMode()) {
            printAttributes = new HnPrintAttributes();
            printAttributes.copyFrom(mActivity.getAospPrintJobInfo().getAttributes());
        } else {
            HnPrinterCapabilitiesInfo capabilities = printerInfo.getCapabilities();
            HnPrintAttributes.Builder builder = new HnPrintAttributes.Builder();

            builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

            // Prefers A4 when the printer lists it, otherwise uses the printer's default media
            // size.
            if (capabilities.getMediaSizes().contains(PrintAttributes.MediaSize.ISO_A4)) {
                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            } else {
                builder.setMediaSize(capabilities.getDefaults().getMediaSize());
            }

            builder.setResolution(capabilities.getDefaults().getResolution());

            // Color is chosen when the COLOR bit is set in the mask: a printer reporting
            // MONOCHROME | COLOR (1 | 2 = 3) gives 3 & 2 == 2, so color; a mask of 1 gives
            // monochrome.
            if ((capabilities.getColorModes() & PrintAttributes.COLOR_MODE_COLOR)
                == PrintAttributes.COLOR_MODE_COLOR) {
                builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
            } else {
                builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
            }

            builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE).setBorderless(PrintPreviewUtils.BORDERLESS_OFF)
                .setPrintQuality(HnPrintQuality.PRINT_QUALITY_NORMAL);
            printAttributes = builder.build();
        }
        HonorPrintAttributes honorPrintAttributes = new HonorPrintAttributes();
        honorPrintAttributes.setCopies(DEFAULT_PRINT_COPIES);
        // Orientation follows the chosen media size: portrait A4 gives 0, a landscape size gives
        // the landscape constant.
        if (printAttributes.getPrintAttributes().getMediaSize().isPortrait()) {
            honorPrintAttributes.setOrientationMode(ORIENTATION_PORTRAIT);
        } else {
            // 横屏场景暂时取值为1
            honorPrintAttributes.setOrientationMode(PreviewOrientationItem.ORIENTATION_LANDSCAPE);
        }
        // Default filling mode 1, paper type 0 and one copy of all pages.
        honorPrintAttributes.setFillingMode(1);
        honorPrintAttributes.setPaperType(0);
        honorPrintAttributes.setHnPrintAttributes(printAttributes);
        honorPrintAttributes.setPageRanges(new PageRange[] {PageRange.ALL_PAGES});
        // Also resets the page range state to all pages, so new defaults never keep an old custom
        // range type.
        createDefaultPrintPageRangeAttributes();
        return honorPrintAttributes;
    }

    private void createDefaultPrintPageRangeAttributes() {
        // Keeps the existing custom ranges and max page count and only switches the type back to
        // 0.
        if (mPrintPageRangeAttributes != null) {
            // 已存在时重置为全部页
            mPrintPageRangeAttributes.setPageSettingType(0);
            return;
        }
        PageRange[] pageRanges = {PageRange.ALL_PAGES};
        // The custom range starts as page index 0 to 0, the first page only, and the max page
        // count stays Integer.MAX_VALUE until setMaxPageRange gives the real count.
        PageRange[] customPageRanges = {new PageRange(0, 0)};
        mPrintPageRangeAttributes = new PrintPageRangeAttributes(pageRanges, customPageRanges, 0,
            Integer.MAX_VALUE);
    }

    /**
     * 预览视图，需要子类重写
     *
     * @param parent 根布局
     * @return 预览视图
     */
    @Nullable
    public View getPreviewView(ViewGroup parent) {
        // Default has no preview; subclasses return the view that onActivityCreated adds to the
        // container.
        return null;
    }

    /**
     * 设置默认纸张大小
     *
     * @param mediaSize 默认纸张大小
     */
    public void setDefaultMediaSize(PrintAttributes.MediaSize mediaSize) {
        mPrintAttributesBuilder.setMediaSize(mediaSize);
    }

    /**
     * 设置自定义的纸张大小
     *
     * @param mediaSize 自定义的纸张大小
     */
    public void setCustomMediaSize(PrintAttributes.MediaSize mediaSize) {
        // onOptionsSelected runs first so the stored attributes already carry the new size when
        // the preview renders again.
        mPrintAttributesBuilder.setMediaSize(mediaSize);
        onOptionsSelected();
        // The paper size type makes the preview re-render for the new media size.
        updatePreviewWhenPrintAttrChanged(PreviewSettingsAdapter.TYPE_PAPER_SIZE);
    }

    /**
     * 设置黑白或者彩色打印
     *
     * @param defaultColorMode 彩色/黑白
     */
    public void setDefaultColorMode(int defaultColorMode) {
        mPrintAttributesBuilder.setColorMode(defaultColorMode);
    }

    /**
     * 获取打印纸张类型
     *
     * @return 打印类型
     */
    public int getPrintPageType() {
        // 取照片打印HonorPrintAttributes中的PrintPageType
        return mHonorPrintAttributes.getPaperType();
    }

    /**
     * 打印无边距类型
     *
     * @return 无边距打印
     */
    public int getPrintBorderless() {
        // Subclasses override this to print borderless; onCreate puts the value into the builder.
        return PrintPreviewUtils.BORDERLESS_OFF;
    }

    /**
     * 获取图片数量
     *
     * @return 图片数量
     */
    public int getPicturePageSize() {
        // Counts the URIs currently held by the activity, which checkIfImageUriAvailable may have
        // reduced.
        return mActivity.getUris().size();
    }

    /**
     * 设置默认排版样式
     *
     * @param defaultOrientation 排版样式
     */
    public void setDefaultOrientation(int defaultOrientation) {
        // Orientation lives in the settings object, not the builder; onOptionsSelected later turns
        // the built attributes to match it.
        mHonorPrintAttributes.setOrientationMode(defaultOrientation);
    }

    /**
     * 设置默认双面打印
     *
     * @param defaultDuplexMode 是否单双面打印
     */
    public void setDefaultDuplexMode(int defaultDuplexMode) {
        mPrintAttributesBuilder.setDuplexMode(defaultDuplexMode);
    }

    /**
     * 初始化默认打印属性
     *
     * @param printerInfo 打印机信息
     */
    protected void initDefaultOrigamiAttr(HnPrinterInfo printerInfo) {
        // Applies the same A4, resolution, color and duplex defaults as
        // createDefaultPrintAttributes, but into the shared builder and without setting quality or
        // borderless.
        HnPrinterCapabilitiesInfo capabilities = printerInfo.getCapabilities();
        mPrintAttributesBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        // settings the default media size
        if (capabilities.getMediaSizes().contains(PrintAttributes.MediaSize.ISO_A4)) {
            mPrintAttributesBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        } else {
            // In case it is not supported use the default one
            mPrintAttributesBuilder.setMediaSize(capabilities.getDefaults().getMediaSize());
        }

        // setting Default resolution
        mPrintAttributesBuilder.setResolution(capabilities.getDefaults().getResolution());

        // settings the default color mode
        if ((capabilities.getColorModes() & PrintAttributes.COLOR_MODE_COLOR)
            == PrintAttributes.COLOR_MODE_COLOR) {
            mPrintAttributesBuilder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        } else {
            mPrintAttributesBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        }

        // settings the default Double side mode
        mPrintAttributesBuilder.setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE);
    }

    /**
     * 打印机选项框
     *
     * @param printerInfo 打印机选项类
     */
    protected void updatePrinterChooseDates(HnPrinterInfo printerInfo) {
        // The printer item is always the first one added, so it heads the grid.
        PreviewPrinterChooseItem previewPrinterChooseItem = new PreviewPrinterChooseItem(mActivity,
            printerInfo);
        mPreviewSettingList.add(previewPrinterChooseItem);
    }

    /**
     * 打印份数选项框
     */
    protected void updateCountDates() {
        // The count item reads and updates the copy count in the shared settings object.
        PreviewCountItem previewCountItem = new PreviewCountItem(mActivity, mHonorPrintAttributes);
        mPreviewSettingList.add(previewCountItem);
    }

    /**
     * 打印范围选项框
     */
    protected void updateRangeDates() {
        // The item is kept in mPreviewRangeItem and starts with the type stored in the page range
        // state (all or custom).
        mPreviewRangeItem = new PreviewRangeItem(mActivity, mHonorPrintAttributes);
        if (mPrintPageRangeAttributes != null) {
            mPreviewRangeItem.setPageRangeType(mPrintPageRangeAttributes.getPageSettingType());
        }
        mPreviewSettingList.add(mPreviewRangeItem);
    }

    /**
     * 排版方式
     */
    protected void updateOrientationDates() {
        // The orientation item works on the shared settings object that onOptionsSelected reads.
        PreviewOrientationItem previewOrientationItem = new PreviewOrientationItem(mActivity,
            mHonorPrintAttributes);
        mPreviewSettingList.add(previewOrientationItem);
    }

    /**
     * 布局方式
     */
    protected void updateLayoutStyleDates() {
        // The fragment is passed as the layout style listener, so selections arrive in
        // onLayoutStyleSelect.
        PreviewLayoutStyleItem previewLayoutStyleItem = new PreviewLayoutStyleItem(mActivity, this);
        mPreviewSettingList.add(previewLayoutStyleItem);
    }

    /**
     * 填充方式
     */
    protected void updateFillingModeDates() {
        // Filling mode starts at the default of 1 set in createDefaultPrintAttributes.
        PreviewFillingModeItem previewFillingModeItem = new PreviewFillingModeItem(mActivity,
            mHonorPrintAttributes);
        mPreviewSettingList.add(previewFillingModeItem);
    }

    /**
     * 纸张类型
     */
    protected void updateMediaTypeDates() {
        // Paper type changes are in the no-render group of updatePreviewWhenPrintAttrChanged.
        PreviewPaperTypeItem previewPaperTypeItem = new PreviewPaperTypeItem(mActivity,
            mHonorPrintAttributes);
        mPreviewSettingList.add(previewPaperTypeItem);
    }

    /**
     * 纸张大小
     *
     * @param printerInfo 获取纸张尺寸相应数据需要打印机信息
     */
    protected void updateMediaSizeDates(HnPrinterInfo printerInfo) {
        // The item is created in every case but added to the list only when the recorded printer
        // is not the HY BLE kind.
        PreviewMediaSizeItem previewMediaSizeItem = new PreviewMediaSizeItem(printerInfo, mActivity,
            mHonorPrintAttributes, mPrintAttributesBuilder);
        if (!PrintBleUtil.isHyBlePrinter()) {
            mPreviewSettingList.add(previewMediaSizeItem);
        }
    }

    /**
     * 双面打印方式
     *
     * @param printerInfo 获取双面打印方式相应数据需要打印机信息
     */
    protected void updateDuplexModeDates(HnPrinterInfo printerInfo) {
        // The duplex item receives the shared builder as well as the settings object; its dialog
        // uses DuplexSettingsListAdapter.
        PreviewDuplexModeItem previewDuplexModeItem = new PreviewDuplexModeItem(printerInfo,
            mActivity, mHonorPrintAttributes, mPrintAttributesBuilder);
        mPreviewSettingList.add(previewDuplexModeItem);
    }

    /**
     * 颜色模式
     *
     * @param printerInfo 获取颜色模式相应数据需要打印机信息
     */
    protected void updateColorModeDates(HnPrinterInfo printerInfo) {
        // The color item receives the shared builder as well as the settings object.
        PreviewColorModeItem previewColorModeItem = new PreviewColorModeItem(printerInfo, mActivity,
            mHonorPrintAttributes, mPrintAttributesBuilder);
        mPreviewSettingList.add(previewColorModeItem);
    }

    /**
     * 打印质量
     *
     * @param printerInfo 获取打印质量相应数据需要打印机信息
     */
    protected void updatePrintQualityDates(HnPrinterInfo printerInfo) {
        // The quality item is added only when the printer reports at least one supported quality.
        if (!printerInfo.getCapabilities().getSupportPrintQualitys().isEmpty()) {
            PreviewPrintQualityItem previewPrintQualityItem = new PreviewPrintQualityItem(
                printerInfo, mActivity, mHonorPrintAttributes, mPrintAttributesBuilder);
            mPreviewSettingList.add(previewPrintQualityItem);
        }
    }

    /**
     * 重新刷新预览设置项
     */
    protected void updatePreviewSettingItem() {
        // Does nothing before the adapter exists; afterwards the sheet is set up again because the
        // new item count can cross the expand threshold.
        if (mPreviewSettingsAdapter != null) {
            mPreviewSettingsAdapter.setItemList(mPreviewSettingList);
            initBottomSheet();
            updateBottomSheet();
        }
    }

    /**
     * 转换后的pdf文件描述符，默认返回null
     *
     * @return FD
     */
    @Nullable
    public ParcelFileDescriptor getPdfParcelFileDescriptor() {
        // Default has no converted PDF; subclasses that convert return its descriptor.
        return null;
    }

    /**
     * 更新打印预览状态
     *
     * @param state 当前状态
     */
    public void setPreviewState(int state) {
        // Flags are changed on the calling thread; only the view updates are posted. Example:
        // PDF_CONVERTING_STATE clears both conversion flags, so a report waits for a result.
        switch (state) {
            case PRINTER_BE_FOUND:
                isDefaultPrinterFound = true;
                mIsPrinterChange = true;
                break;
            case PRINTER_REMOVED:
                isDefaultPrinterFound = false;
                mIsPrinterChange = true;
                break;
            case PDF_CONVERT_SUCCEED:
                isPdtConvertSucceed = true;
                mIsPdfConvertChange = true;
                break;
            case PDF_CONVERTING_STATE:
                isPdtConvertSucceed = false;
                mIsPdfConvertChange = false;
                break;
            case PDF_CONVERT_FAILED:
                isPdtConvertSucceed = false;
                mIsPdfConvertChange = true;
                break;
            default:
                break;
        }
        // With no activity the flags are still stored, but nothing is redrawn or reported until a
        // later call.
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new DetailViewTask(this, state, 4));
    }

    public static void runSetPreviewState(PrintPreviewBaseFragment printPreviewBaseFragment,
        int state) {
        // Converting shows the render view, failure shows the failed view, success hides both; the
        // printer states only log here and then run the common updates below.
        if (state == PDF_CONVERTING_STATE) {
            printPreviewBaseFragment.mPreviewRenderView.setVisibility(View.VISIBLE);
            printPreviewBaseFragment.mPreviewFailedView.setVisibility(View.GONE);
        } else if (state == PDF_CONVERT_FAILED) {
            printPreviewBaseFragment.mPreviewRenderView.setVisibility(View.GONE);
            printPreviewBaseFragment.mPreviewFailedView.setVisibility(View.VISIBLE);
        } else if (state == PDF_CONVERT_SUCCEED) {
            printPreviewBaseFragment.mPreviewRenderView.setVisibility(View.GONE);
            printPreviewBaseFragment.mPreviewFailedView.setVisibility(View.GONE);
        } else {
            HnLog.d(TAG, "setPreviewState: state = " + state);
        }
        // The preview, the print button and the settings cover all follow isPdtConvertSucceed; the
        // cover stays over the settings until conversion succeeds.
        if (printPreviewBaseFragment.mPreviewView != null) {
            printPreviewBaseFragment.mPreviewView.setVisibility(
                printPreviewBaseFragment.isPdtConvertSucceed ? View.VISIBLE : View.GONE);
        }
        printPreviewBaseFragment.updatePrintButtonEnable();
        if (printPreviewBaseFragment.mPreviewSettingsAdapter != null) {
            printPreviewBaseFragment.mPreviewSettingsAdapter.setShowCover(
                !printPreviewBaseFragment.isPdtConvertSucceed);
        }
        HnLog.i(TAG, "setPreviewState: isPdtConvertSucceed = "
            + printPreviewBaseFragment.isPdtConvertSucceed
            + ", isPrinterFound = " + printPreviewBaseFragment.isDefaultPrinterFound
            + ", state = " + state + ", isReportAgent = "
            + printPreviewBaseFragment.isReportAgent);
        // Reports only until the first broadcast has been sent.
        if (printPreviewBaseFragment.isReportAgent) {
            printPreviewBaseFragment.reportToAgent(state);
        }
    }

    /**
     * 绘制pdf页面，需要子类重写
     */
    public void onPdfPageDraw(Canvas pdfRenderer, Rect pageIndex, int bitmap, boolean isDignsis) {
        // empty for subClass overwrite
    }

    /**
     * 更新预览
     */
    public void startUpdatePreview() {
        // empty for subClass overwrite
    }

    /**
     * 重新开始转换pdf文件
     */
    public void reStartConvertPdf() {
        // empty for subClass overwrite
    }

    @Override
    public void onLayoutStyleSelect(PaperSetting paperSetting) {
        // empty for subClass overwrite
    }

    /**
     * Layout style selections from PreviewLayoutStyleItem arrive here; subclasses that add that
     * item handle them.
     */
    @Override
    public void onItemClick(PreviewSettingBaseItem item) {
        // Every other type uses the generic single-choice list. Each cast relies on the item class
        // matching its type.
        switch (item.getSettingType()) {
            // Printer selection opens the activity's printer chooser instead of a dialog.
            case PreviewSettingsAdapter.TYPE_PRINTER_SELECT:
                mActivity.startChoosePrinter();
                break;
            case PreviewSettingsAdapter.TYPE_COUNTS:
                showPrintCountSelectDialog((PreviewCountItem) item);
                break;
            case PreviewSettingsAdapter.TYPE_RANGE:
                showPageRangeSelectDialog((PreviewRangeItem) item);
                break;
            case PreviewSettingsAdapter.TYPE_PRINT_MODE:
                showDuplexDialog((PreviewDuplexModeItem) item);
                break;
            case PreviewSettingsAdapter.TYPE_PRINT_QUALITY_MODE:
                showPrintQualityDialog((PreviewPrintQualityItem) item);
                break;
            default:
                showSettingDialog(item);
                break;
        }
    }

    private void showSettingDialog(PreviewSettingBaseItem previewSettingBaseItem) {
        if (previewSettingBaseItem == null) {
            return;
        }
        // Rows shown in the dialog match the item's select list, and a missing selection
        // highlights row 0.
        int currentItemIndex = previewSettingBaseItem.getSelectPosition();
        if (currentItemIndex == INVALID_POSITION) {
            currentItemIndex = 0;
        }
        List<?> selectList = previewSettingBaseItem.getSelectList();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The select list must hold Strings, since toArray into a String array fails for other
        // element types.
        String[] items = selectList.toArray(new String[0]);
        builder.setTitle(previewSettingBaseItem.getTitle())
            .setSingleChoiceItems(items, currentItemIndex,
                (dialogInterface, which) -> {
                    // Order: store the choice, refresh the grid cell, let the item apply the
                    // value, rebuild the attributes, then render again if the type needs it.
                    previewSettingBaseItem.setSelectPosition(which);
                    mPreviewSettingsAdapter.onPreviewSettingChanged(previewSettingBaseItem);
                    previewSettingBaseItem.onClick(which);
                    onOptionsSelected();
                    updatePreviewWhenPrintAttrChanged(previewSettingBaseItem.getSettingType());
                    dialogInterface.dismiss();
                })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 隐藏对话框
                    dialog.dismiss();
                }
            }).create().show();
    }

    private void showDuplexDialog(PreviewDuplexModeItem previewDuplexModeItem) {
        if (previewDuplexModeItem == null) {
            return;
        }
        int currentItemIndex = previewDuplexModeItem.getSelectPosition();
        if (currentItemIndex == INVALID_POSITION) {
            currentItemIndex = 0;
        }
        // Uses its own adapter so each row can show an icon and summary; the click listener passed
        // here is null and is replaced below on the list view.
        DuplexSettingsListAdapter duplexSettingsListAdapter = new DuplexSettingsListAdapter(
            mActivity, previewDuplexModeItem);
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
            .setTitle(previewDuplexModeItem.getTitle())
            .setSingleChoiceItems(duplexSettingsListAdapter, currentItemIndex, null)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 取消按钮点击事件
                        dialog.dismiss(); // 隐藏对话框
                    }
                }).create();
        // The list view exists only after create(), so the listener is installed here and runs the
        // same steps as the generic dialog.
        dialog.getListView().setOnItemClickListener(
            (parent, view, position, id) -> {
                previewDuplexModeItem.setSelectPosition(position);
                mPreviewSettingsAdapter.onPreviewSettingChanged(previewDuplexModeItem);
                previewDuplexModeItem.onClick(position);
                onOptionsSelected();
                updatePreviewWhenPrintAttrChanged(previewDuplexModeItem.getSettingType());
                dialog.dismiss();
            });
        dialog.show();
    }

    private void showPrintQualityDialog(PreviewPrintQualityItem previewPrintQualityItem) {
        if (previewPrintQualityItem == null) {
            return;
        }
        int currentItemIndex = previewPrintQualityItem.getSelectPosition();
        if (currentItemIndex == INVALID_POSITION) {
            currentItemIndex = 0;
        }
        // Rows are built by QualitySettingsListAdapter, which adds a summary for each known
        // quality level.
        QualitySettingsListAdapter qualitySettingsListAdapter = new QualitySettingsListAdapter(
            mActivity, previewPrintQualityItem);
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
            .setTitle(previewPrintQualityItem.getTitle())
            .setSingleChoiceItems(qualitySettingsListAdapter, currentItemIndex, null)
            .setNegativeButton(android.R.string.cancel, new DialogClickListener2(0)).create();
        // Same sequence as the generic dialog; quality is in the no-render group, so no new
        // preview starts.
        dialog.getListView().setOnItemClickListener(
            (parent, view, position, id) -> {
                previewPrintQualityItem.setSelectPosition(position);
                mPreviewSettingsAdapter.onPreviewSettingChanged(previewPrintQualityItem);
                previewPrintQualityItem.onClick(position);
                onOptionsSelected();
                updatePreviewWhenPrintAttrChanged(previewPrintQualityItem.getSettingType());
                dialog.dismiss();
            });
        dialog.show();
    }

    /**
     * 显示选取打印页码对话框
     */
    private void showPageRangeSelectDialog(PreviewRangeItem previewRangeItem) {
        if (previewRangeItem == null) {
            return;
        }
        // The dialog edits the range in its own view; the shared state changes only when OK copies
        // the view's result in, so Cancel leaves it as it was.
        PageRangeSettingView pageRangeSettingView = new PageRangeSettingView(mActivity);
        pageRangeSettingView.setPrintPageRangeAttributes(mPrintPageRangeAttributes);
        new AlertDialog.Builder(mActivity).setTitle(previewRangeItem.getTitle())
            .setView(pageRangeSettingView)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (mPrintPageRangeAttributes != null) {
                    mPrintPageRangeAttributes.copyFrom(
                        pageRangeSettingView.getPrintPageRangeAttributes());
                }
                // true asks for a new render, because a range picked in the dialog changes which
                // pages are previewed.
                onPageRangeConfirmed(true);
                dialog.dismiss();
            })
            .setNegativeButton(android.R.string.cancel, new DialogClickListener(1)).create()
            .show();
    }

    /**
     * 显示选取打印份数对话框
     */
    private void showPrintCountSelectDialog(PreviewCountItem previewCountItem) {
        if (previewCountItem == null) {
            return;
        }
        View numberPickerView = View.inflate(this.mActivity,
            R.layout.hihonor_print_print_preview_setting_count_select, null);
        NumberPicker numberPicker =
            (com.hihonor.android.widget.NumberPicker) numberPickerView.findViewById(R.id.number_picker);
        // Copies are limited to 1..99, and with wrapping off the wheel cannot jump from 99 back to
        // 1.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(99);
        // 设置是否循环显示
        numberPicker.setWrapSelectorWheel(false);
        Integer nullableDefault = previewCountItem.getCurrentValue();
        // A null current value becomes 0; NumberPicker clamps values outside the range when
        // wrapping is off, so 0 shows as 1.
        int defaultValue = nullableDefault != null ? nullableDefault : 0;
        numberPicker.setValue(defaultValue);

        // A one-element array lets the lambda record the latest wheel value; if the wheel is never
        // moved, OK applies the starting value.
        int[] pickerValue = new int[] {previewCountItem.getCurrentValue()};
        numberPicker.setOnValueChangedListener(
            (picker, oldVal, newVal) -> pickerValue[0] = newVal);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        builder.setTitle(previewCountItem.getTitle())
            .setView(numberPickerView)
            .setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    // Only the item and its grid cell change; copies do not rebuild attributes or
                    // render again.
                    previewCountItem.onClick(pickerValue[0]);
                    mPreviewSettingsAdapter.onPreviewSettingChanged(previewCountItem);
                    dialog.dismiss();
                })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 隐藏对话框
                    dialog.dismiss();
                }
            }).create().show();
    }

    /**
     * 通过填充数据来传递打印参数
     */
    private void onOptionsSelected() {
        // Needs both the page range state and the settings object to be non-null; the page ranges
        // are read before the attributes are rebuilt.
        PageRange[] pageRanges = mPrintPageRangeAttributes.getPageRanges();
        PrintAttributes.Resolution lastResolution = new PrintAttributes.Resolution(RESOLUTION_ID,
            LABEL_300, HORIZONTAL_DPI, VERTICAL_DPI);
        PrintAttributes.Margins margins = new PrintAttributes.Margins(0, 0, 0, 0);
        // This first build only finishes the chained call and its result is discarded; the next
        // build produces the attributes that are used.
        mPrintAttributesBuilder.setResolution(lastResolution).setMinMargins(margins).build();
        HnPrintAttributes builtAttributes = mPrintAttributesBuilder.build();
        // Turns the built media size to match the chosen orientation. Example: A4 portrait built
        // but landscape chosen, so isLastPortrait is true, isNeedPortrait is false, and the
        // landscape form is copied in.
        boolean isLastPortrait = builtAttributes.isPortrait();
        boolean isNeedPortrait =
            mHonorPrintAttributes.getOrientationMode() == ORIENTATION_PORTRAIT;
        if (isLastPortrait != isNeedPortrait) {
            if (isNeedPortrait) {
                builtAttributes.copyFrom(builtAttributes.asPortrait());
            } else {
                builtAttributes.copyFrom(builtAttributes.asLandscape());
            }
        }

        mHonorPrintAttributes.setHnPrintAttributes(builtAttributes);
        mHonorPrintAttributes.setPageRanges(pageRanges);
    }

    @Override
    public void onCustomPageRangeChanged(PageRange[] pageRanges, int startIndex, int endIndex) {
        // Called from the preview adapter; the type becomes 0 when isAllPages says the ranges
        // cover maxPageRange pages, otherwise 1.
        if (mPrintPageRangeAttributes != null && mPreviewRangeItem != null) {
            mPrintPageRangeAttributes.setCustomPageRanges(pageRanges);
            if (PageRangeUtils.isAllPages(pageRanges, maxPageRange)) {
                mPrintPageRangeAttributes.setPageSettingType(0);
            } else {
                mPrintPageRangeAttributes.setPageSettingType(1);
            }
            // false skips another render, since this change came from the preview itself.
            onPageRangeConfirmed(false);
        }
        // Runs even when the range state or range item is missing, so the settings object always
        // gets the latest ranges.
        mHonorPrintAttributes.setPageRanges(pageRanges);
    }

    private void onPageRangeConfirmed(boolean isUpDate) {
        // The range item gets one value entry, the current page ranges, plus the current type, so
        // its cell shows the new range.
        List<PageRange[]> previewRangeValueList = new ArrayList<>();
        PageRange[] pageRanges = mPrintPageRangeAttributes.getPageRanges();
        previewRangeValueList.add(pageRanges);
        mPreviewRangeItem.setValueList(previewRangeValueList);
        int pageSettingType = mPrintPageRangeAttributes.getPageSettingType();
        mPreviewRangeItem.setPageRangeType(pageSettingType);
        mPreviewSettingsAdapter.onPreviewSettingChanged(mPreviewRangeItem);
        mPreviewRangeItem.onClick(0);
        onOptionsSelected();
        if (isUpDate) {
            updatePreviewWhenPrintAttrChanged(mPreviewRangeItem.getSettingType());
        }
        // A range with no pages disables the print button and the save-PDF menu through
        // isPrintRangeCleared.
        isPrintRangeCleared = PageRangeUtils.isPageCountZero(pageRanges);
        updatePrintButtonEnable();
    }

    private void updatePreview(HnPrinterInfo printerInfo) {
        // The printer item is refreshed before the subclass renders, so both use the same printer.
        mPreviewSettingsAdapter.onPrinterSelect(printerInfo);
        startUpdatePreview();
    }

    /**
     * 打印属性改变时更新预览
     *
     * @param settingType 打印属性类型
     */
    private void updatePreviewWhenPrintAttrChanged(int settingType) {
        switch (settingType) {
            // Copies, print quality and duplex do not change the rendered pages, so
            // no re-render is started. Every other type, including the paper size passed for a custom media
            // size, triggers startUpdatePreview.
            case PreviewSettingsAdapter.TYPE_COUNTS:
            case PreviewSettingsAdapter.TYPE_PRINT_QUALITY_MODE:
            case PreviewSettingsAdapter.TYPE_PRINT_MODE:
            case PreviewSettingsAdapter.TYPE_PAPER_TYPE:
                // 以上设置项类型无需刷新预览
                break;
            default:
                startUpdatePreview();
                break;
        }
    }

    /**
     * 打印机更新后更新预览
     *
     * @param printerInfo 打印机信息
     */
    public void updatePreviewWhenPrinterChanged(HnPrinterInfo printerInfo) {
        // Public entry for the activity after a printer change; same steps as the refresh on
        // resume.
        updatePreview(printerInfo);
    }

    private void setSheetSlideListener() {
        mBottomSheet.addSheetSlideListener(new HwBottomSheet.SheetSlideListener() {
            @Override
            public void onSheetSlide(@NonNull View sheet, float slideOffset) {
                // Interpolates the container's bottom padding with the slide. Example: collapsed
                // 300px, expanded 700px, offset 0.5 gives round(400 * 0.5) = 200, so padding 500.
                int cellOffset = Math.round((mSheetExpandHeight - mSheetCollapseHeight)
                    * slideOffset);
                int bottomPadding = mSheetCollapseHeight + cellOffset;
                mPreviewContainer.setPaddingRelative(0, 0, 0, bottomPadding);
            }

            @Override
            public void onSheetStateChanged(@NonNull View sheet,
                @NonNull HwBottomSheet.SheetState oldState,
                @NonNull HwBottomSheet.SheetState newState) {
            }
        });
    }

    private void updateBottomSheet() {
        // Returns early when the layout has no expand/collapse view.
        if (mExpandCollapseLayout == null) {
            return;
        }
        // In the tablet column layout both heights are set to the same value, so sliding cannot
        // change the padding and the handle stays hidden.
        if (Util.isTabletLandscape(mActivity) && !mActivity.getShowAsBottomSheet()) {
            mExpandCollapseLayout.setVisibility(View.GONE);
            setIndicateViewVisibility(false);
            mSheetCollapseHeight = mPreviewSettingsAdapter.getTableCollapseMaxHeight();
            mSheetExpandHeight = mPreviewSettingsAdapter.getTableCollapseMaxHeight();
            ViewGroup.LayoutParams recyclerLayoutParams = mSettingRecyclerView.getLayoutParams();
            recyclerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mSettingRecyclerView.setLayoutParams(recyclerLayoutParams);
        } else {
            // The sheet can be dragged only with more than three items: with four items the
            // handle, expand layout and dragging are enabled, with three they are off.
            boolean isExpandMode = mPreviewSettingsAdapter.getItemCount() > EXPAND_MIN_NUM;
            setIndicateViewVisibility(isExpandMode);
            mExpandCollapseLayout.setVisibility(
                isExpandMode ? View.VISIBLE : View.GONE);
            // 设置拖动sheet图标是否可用
            mBottomSheet.setIndicateEnable(isExpandMode);
            // 设置底部sheet是否可拖动
            mBottomSheet.setTouchEnabled(isExpandMode);
            // 根据不同的属性状态设置保存不同的SheetCollapseHeight以及mSheetExpandHeight
            int maxHeight = mPreviewSettingsAdapter.getCollapseHeight();
            // Each height adds the measured expand layout height, which is 0 before the first
            // layout; that is why initBottomSheet waits for a layout pass.
            mSheetCollapseHeight = mExpandCollapseLayout.getMeasuredHeight() + maxHeight;
            int expandHeight = mPreviewSettingsAdapter.getExpandHeight();
            mSheetExpandHeight = mExpandCollapseLayout.getMeasuredHeight() + expandHeight;
            ViewGroup.LayoutParams recyclerLayoutParams = mSettingRecyclerView.getLayoutParams();
            recyclerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mSettingRecyclerView.setLayoutParams(recyclerLayoutParams);
            // The padding is set at once to match the current sheet state, since the slide
            // listener only runs while the sheet moves.
            if (mBottomSheet.getSheetState() == HwBottomSheet.SheetState.EXPANDED) {
                mPreviewContainer.setPaddingRelative(0, 0, 0, mSheetExpandHeight);
            } else {
                mPreviewContainer.setPaddingRelative(0, 0, 0, mSheetCollapseHeight);
            }
        }
    }

    private void setIndicateViewVisibility(boolean visibility) {
        // Some sheets have no indicator view, so the null check is needed.
        if (mBottomSheet.getIndicateView() != null) {
            mBottomSheet.getIndicateView().setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Static dismiss helper with the same signature as a dialog click callback.
     */
    public static void dismissPrintQualityDialog(DialogInterface dialog, int which) {
        // 取消按钮点击事件
        // 隐藏对话框
        dialog.dismiss();
    }

    /**
     * Static dismiss helper with the same signature as a dialog click callback.
     */
    public static void dismissPageRangeDialog(DialogInterface dialog, int which) {
        // 隐藏对话框
        dialog.dismiss();
    }

    /**
     * 处理AOSP打印文档更新
     *
     * @param printAttributes 打印属性
     * @param uri 文件
     */
    public void handleAospDocumentUpdate(@NonNull HnPrintAttributes printAttributes,
        @NonNull Uri uri) {
        // empty for subClass overwrite
    }

    /**
     * 更新打印按钮状态
     */
    public void updatePrintButtonEnable() {
        // The enabled state is applied through a task posted to the UI thread, so it can be
        // requested from worker threads such as conversion callbacks.
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(
            new TargetDispatchRunnable(13, this));
    }

    /**
     * Static form that takes the fragment explicitly and reads its flags.
     */
    public static void runUpdatePrintButtonEnable(
        PrintPreviewBaseFragment printPreviewBaseFragment) {
        if (printPreviewBaseFragment.mPrintBtn != null) {
            HnLog.i(TAG, "updatePrintButtonEnable: isPrintRangeCleared = "
                + printPreviewBaseFragment.isPrintRangeCleared + ", isPdtConSucceed = "
                + printPreviewBaseFragment.isPdtConvertSucceed + ", isPrinterFound = "
                + printPreviewBaseFragment.isDefaultPrinterFound);
            // Printing is enabled only when the range is not empty, conversion succeeded and a
            // default printer was found; any one false disables it.
            printPreviewBaseFragment.mPrintBtn.setEnabled(!printPreviewBaseFragment.isPrintRangeCleared
                && printPreviewBaseFragment.isPdtConvertSucceed
                && printPreviewBaseFragment.isDefaultPrinterFound);
        }
    }

    /**
     * 打印预览不支持的图片显示提示toast
     */
    public ArrayList<Uri> checkIfImageUriAvailable() {
        // Returns the usable URIs and, when any fail, prepares a toast naming the first failed
        // file.
        ArrayList<Uri> errorUris = new ArrayList<>();
        // 原始输入图片
        ArrayList<Uri> uris = mActivity.getUris();
        // 非图片的uri
        errorUris.clear();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Bounds-only decoding reads just the image header, so a MIME type can be found without
        // loading pixels; a null type marks the URI as not an image.
        opt.inJustDecodeBounds = true;

        for (Uri uri : uris) {
            try (InputStream inputStream = mActivity.getContentResolver()
                .openInputStream(uri);) {
                BitmapFactory.decodeStream(inputStream, null, opt);
                if (opt.outMimeType == null) {
                    errorUris.add(uri);
                }
            } catch (IOException e) {
                HnLog.e(TAG, "checkIfImageUriAvailable, IOException");
                // A URI that cannot be opened or read is also counted as unsupported.
                errorUris.add(uri);
            }
        }
        int failedCount = errorUris.size();
        if (failedCount == 0) {
            return uris;
        }
        // The failed URIs are removed from the list taken from the activity before it is returned.
        uris.removeAll(errorUris);
        String fileName = Util.getFileRealNameFromUri(mActivity, errorUris.get(0));
        // One failure uses the single string with the file name; more use the plural string
        // formatted with the first name and the count, e.g. three failures give the name of the
        // first and 3.
        if (failedCount == 1) {
            mPreviewFailedMessage = mActivity.getString(R.string.unsupported_image_toast, fileName);
        } else {
            String singleImageRes = getResources().getQuantityString(
                R.plurals.unsupported_image_toast_plurals, failedCount);
            mPreviewFailedMessage = String.format(Locale.ROOT, singleImageRes, fileName,
                failedCount);
        }
        if (!TextUtils.isEmpty(mPreviewFailedMessage)) {
            // The toast is posted to the UI thread because this method may run off it.
            mActivity.runOnUiThread(
                new ActivityCallbackRunnable(14, this));
        }
        return uris;
    }

    /**
     * Static form that shows the message stored by checkIfImageUriAvailable.
     */
    public static void runShowPreviewFailedToast(
        PrintPreviewBaseFragment printPreviewBaseFragment) {
        printPreviewBaseFragment.showPreviewFailedToast(
            printPreviewBaseFragment.mPreviewFailedMessage);
    }

    private void showPreviewFailedToast(String message) {
        // Long toast on the host activity.
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a PrintPreviewActivity; when the given context is not, the fragment's
        // activity is cast instead.
        if (context instanceof PrintPreviewActivity) {
            mActivity = (PrintPreviewActivity) context;
        } else {
            mActivity = (PrintPreviewActivity) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only non-null state is saved; onCreate reads the same keys and may then get null for a
        // missing one.
        if (mHonorPrintAttributes != null) {
            savedInstanceState.putParcelable(KEY_HONOR_PRINT_ATTRIBUTES, mHonorPrintAttributes);
        }
        if (mPrintPageRangeAttributes != null) {
            savedInstanceState.putParcelable(
                KEY_PRINT_PAGE_RANGE_ATTRIBUTES, mPrintPageRangeAttributes);
        }
    }

    public void setMaxPageRange(int pageRange) {
        maxPageRange = pageRange;
        // A count of 0 or less ends the preview: -1 shows the PDF protection error, any other such
        // value the bad image error, and the activity finishes.
        if (maxPageRange <= 0) {
            HnLog.e(TAG, "maxPageRange cannot be less than zero, max page range:" + maxPageRange);
            int messageRes = maxPageRange == -1
                ? R.string.pdf_protection_error
                : R.string.error_bad_image;
            Toast.makeText(mActivity, messageRes, Toast.LENGTH_LONG).show();
            mActivity.finish();
        } else {
            // A valid count becomes the upper bound for page range editing and for isAllPages
            // checks.
            mPrintPageRangeAttributes.setMaxPageNum(maxPageRange);
        }
    }

    public void setDefaultPrinterFound(boolean printerFound) {
        // Only stores the flag; the button changes on the next updatePrintButtonEnable.
        isDefaultPrinterFound = printerFound;
    }

    public void setHonorPrintAttributes(HonorPrintAttributes printAttributes) {
        // Replaces the shared settings object; items built earlier still hold the previous one
        // until the list is rebuilt.
        mHonorPrintAttributes = printAttributes;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout sizes change with the configuration, so the sheet setup and heights are computed
        // again; the slide listener is not added twice.
        initBottomSheet();
        updateBottomSheet();
    }

    private void reportToAgent(int state) {
        // Reports only when the activity was started with the AGENT_PRINT call type.
        if (mActivity == null || !TextUtils.equals(mActivity.getCallType(), "AGENT_PRINT")) {
            return;
        }
        // 判断是否需要传递转换和打印机变化状态
        if (!mIsPdfConvertChange && !mIsPrinterChange) {
            HnLog.e(TAG, "reportToAgent, convert and printer not change return.");
            return;
        }
        boolean hasDefaultPrinter =
            mActivity.getLocalDeviceManager() != null ? mActivity.getLocalDeviceManager()
                .hasDefaultPrinter() : false;
        HnLog.i(TAG, "reportToAgent, state: " + state + ", hasDefaultPrinter: " + hasDefaultPrinter);
        // Sends when a conversion result is known and it failed, there is no default printer, or
        // the printer changed. Example: conversion succeeded, a default printer exists and no
        // printer event yet, so nothing is sent until a PRINTER_ state arrives.
        boolean isSendChange = mIsPdfConvertChange && (!isPdtConvertSucceed || !hasDefaultPrinter
            || mIsPrinterChange);
        if (isSendChange) {
            // Cleared before sending so later state changes no longer report.
            isReportAgent = false;
            PrintBroadcastUtil.LinkStatus linkStatus = PrintBroadcastUtil.LinkStatus.PRINTER_CONVERT_FAIL;
            // Failed conversion reports PRINTER_CONVERT_FAIL; success reports PRINTER_FOUND or
            // PRINTER_NOT_FOUND from isDefaultPrinterFound.
            if (isPdtConvertSucceed) {
                linkStatus = isDefaultPrinterFound ? PrintBroadcastUtil.LinkStatus.PRINTER_FOUND
                    : PrintBroadcastUtil.LinkStatus.PRINTER_NOT_FOUND;
            }
            HnLog.i(TAG, "reportToAgent: isPrintRangeCleared = " + isPrintRangeCleared
                + ", isPdtConSucceed = " + isPdtConvertSucceed + ", isPrinterFound = "
                + isDefaultPrinterFound + ", type = " + linkStatus.value());
            PrintBroadcastUtil.sendPrintStatus(mActivity, linkStatus.value(), linkStatus.name());
        }
    }

    /**
     * is print button available
     *
     * @return true if it is
     */
    public boolean isPrintBtnClickable() {
        // False before the view is created as well as when the button is disabled.
        return mPrintBtn != null && mPrintBtn.isEnabled();
    }

    /**
     * 检查是否启用保存Pdf文件的操作
     *
     * @return 是否启用
     */
    public boolean shouldEnableSavePdfMenu() {
        // Same range and conversion conditions as the print button, without needing a printer, and
        // never for the HY BLE printer.
        return !isPrintRangeCleared && isPdtConvertSucceed && !PrintBleUtil.isHyBlePrinter();
    }

    /**
     * Row 0 uses the single-text layout; every other row uses the layout with a summary line,
     * shown only when the summary is not empty.
     */
    class DuplexSettingsListAdapter extends BaseAdapter {
        private static final int TYPE_SINGLE_TEXT_ITEM = 0;

        private static final int TYPE_DOUBLE_TEXT_ITEM = 1;

        private final Context mContext;

        private final PreviewDuplexModeItem previewDuplexModeItem;

        DuplexSettingsListAdapter(Context context,
            PreviewDuplexModeItem previewDuplexModeItem) {
            mContext = context;
            this.previewDuplexModeItem = previewDuplexModeItem;
        }

        @Override
        public int getCount() {
            return previewDuplexModeItem.getSelectList().size();
        }

        @Override
        public @Nullable Object getItem(int position) {
            return previewDuplexModeItem != null
                ? previewDuplexModeItem.getSelectList().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_SINGLE_TEXT_ITEM;
            }
            return TYPE_DOUBLE_TEXT_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The checked row is worked out on every call, so it follows the item's current
            // selection.
            int currentItemIndex = previewDuplexModeItem.getSelectPosition();
            if (currentItemIndex == INVALID_POSITION) {
                currentItemIndex = 0;
            }
            int viewType = getItemViewType(position);
            View itemView = LayoutInflater.from(mContext).inflate(
                viewType == TYPE_SINGLE_TEXT_ITEM
                    ? R.layout.single_select_dialog_single_list_item_item
                    : R.layout.hihonor_print_print_preview_single_list_settings_item, parent,
                false);
            TextView title = itemView.findViewById(androidx.loader.R.id.title);
            HwRadioButton radioButton = itemView.findViewById(R.id.radio);
            // The radio button neither takes focus nor handles clicks, so taps reach the list's
            // item listener set in showDuplexDialog.
            radioButton.setFocusable(false);
            radioButton.setClickable(false);
            String textName = previewDuplexModeItem.getSelectList().get(position);
            String textSummary = previewDuplexModeItem.getSummary(position);
            title.setText(textName);
            HwImageView hwImageView = itemView.findViewById(androidx.loader.R.id.icon);
            // Each row shows the item's icon for that position.
            hwImageView.setImageResource(previewDuplexModeItem.getImgRes(position));
            if (viewType == TYPE_DOUBLE_TEXT_ITEM) {
                HwTextView textSummaryView = itemView.findViewById(R.id.single_list_item_sub_title);
                textSummaryView.setText(textSummary);
                if (TextUtils.isEmpty(textSummary)) {
                    textSummaryView.setVisibility(View.GONE);
                }
            }
            radioButton.setChecked(position == currentItemIndex);
            return itemView;
        }
    }

    /**
     * Quality rows pick a summary from the quality code in the item's value list: draft, normal
     * and high each have a string, and any other code leaves the summary empty.
     */
    class QualitySettingsListAdapter extends BaseAdapter {
        private final Context mContext;

        private final PreviewPrintQualityItem previewPrintQualityItem;

        QualitySettingsListAdapter(Context context,
            PreviewPrintQualityItem previewPrintQualityItem) {
            mContext = context;
            this.previewPrintQualityItem = previewPrintQualityItem;
        }

        @Override
        public int getCount() {
            return previewPrintQualityItem.getSelectList().size();
        }

        @Override
        public @Nullable Object getItem(int position) {
            return previewPrintQualityItem != null ? previewPrintQualityItem.getSelectList()
                .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int currentItemIndex = previewPrintQualityItem.getSelectPosition();
            if (currentItemIndex == INVALID_POSITION) {
                currentItemIndex = 0;
            }
            View itemView = LayoutInflater.from(mContext).inflate(
                R.layout.hihonor_print_print_preview_single_list_item, parent,
                false);
            HwTextView title = itemView.findViewById(androidx.loader.R.id.title);
            HwRadioButton radioButton = itemView.findViewById(R.id.radio);
            // As in the duplex rows, the radio button ignores clicks so the list item listener
            // gets the tap.
            radioButton.setFocusable(false);
            radioButton.setClickable(false);
            String textName = previewPrintQualityItem.getSelectList().get(position);
            // The value list is indexed alongside the select list; a value that is not an
            // HnPrintQuality leaves an empty summary.
            Object value = previewPrintQualityItem.getValueList().get(position);

            String textSummary = "";
            if (value instanceof HnPrintQuality) {
                HnPrintQuality hnPrintQuality = (HnPrintQuality) value;
                if (hnPrintQuality.getPrintQualityCode() == HnPrintQuality.PRINT_QUALITY_DRAFT) {
                    textSummary = mActivity.getString(R.string.print_quality_draft_summary);
                } else if (hnPrintQuality.getPrintQualityCode() == HnPrintQuality.PRINT_QUALITY_NORMAL) {
                    textSummary = mActivity.getString(R.string.print_quality_normal_summary);
                } else if (hnPrintQuality.getPrintQualityCode() == HnPrintQuality.PRINT_QUALITY_HIGH) {
                    textSummary = mActivity.getString(R.string.print_quality_high_summary);
                }
            }
            title.setText(textName);
            HwTextView textSummaryView = itemView.findViewById(R.id.single_list_item_sub_title);
            textSummaryView.setText(textSummary);
            // The row for the current selection (row 0 if none) is checked.
            radioButton.setChecked(position == currentItemIndex);
            return itemView;
        }
    }
}
