/*
 * Builds the home screen list as a flat sequence of typed entries: a device header and one printer
 * row, then an optional print-function section and an optional plugin section, each under its own
 * header. initDataList derives that sequence from the default printer and both template lists, and
 * setDefaultPrinterInfo reruns it and refreshes the view. Binding picks a header, printer row or
 * template row by the entry's type. Template clicks go to FuncClickCallback, while the add, more
 * and connect controls start activities with request code 1 or ask the print manager to verify a
 * BLE device.
 */
package com.hihonor.print.ui.printer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.HnPrinterStatus;
import com.hihonor.print.service.ICapabilitiesCallback;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.ui.HonorPrinterInfo;
import com.hihonor.print.ui.template.HonorPrintTemplate;
import com.hihonor.print.ui.template.HonorPrintTemplateView;
import com.hihonor.print.ui.util.PermissionResolveUtils;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.ui.widget.LocalPrinterInfoView;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.hwsubheader.widget.HwSubHeader;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.DeleteModeExitListener;
import unnamed.ExceptionFormatter;

/**
 * 主页的可选打印机列表展示
 */
public class SubHeaderPrinterListAdapter extends HwSubHeader.SubHeaderRecyclerAdapter {
    public static final int BASE_ITEM_COUNT = 3;

    public static final int TYPE_PRINTER_ITEM = 2;

    public static final int TYPE_FUNC_ITEM = 3;

    public static final int TYPE_PRINTER_HEADER = 4;

    public static final int TYPE_FUNC_ITEM_HEADER = 5;

    public static final int TYPE_PLUGIN_ITEM_HEADER = 6;

    public static final int TYPE_PLUGIN_ITEM = 7;

    private static final String TAG = "SubHeaderPrinterListAdapter";

    private static final int PRINTER_ITEM_COUNT = 2;

    private static final int INVALID_POS = -1;

    private static final int ROTATION = 90;

    private static final int MAX_FUNCTION_SHOW_NUM = 4;

    private static final int REQUEST_CODE_SELECT_PRINTER = 1;

    private static final float ALPHA_DEFAULT_VALUE_TRANSLUCENT = 1f;

    private static final float ALPHA_DEFAULT_VALUE = 0.38f;

    private final Context mContext;

    private final LayoutInflater mLayoutInflater;

    /**
     * Limit used by the function header's expand arrow. It starts at Integer.MAX_VALUE and is
     * changed only by that arrow's click, which toggles it between the template count and
     * MAX_FUNCTION_SHOW_NUM.
     */
    private int mMaxFuncShowNum = Integer.MAX_VALUE;

    private List<HonorPrintTemplate> mPrintFuncList = new ArrayList<>();

    /**
     * Row model rebuilt by initDataList. An adapter position is an index into this list, with
     * index 0 the device header and index 1 the printer row.
     */
    private List<AdapterData> mDataList = new ArrayList<>();

    private FuncClickCallback mClickCallback;

    /**
     * Null means there is no default printer. The printer row then shows the add prompt, the
     * device header hides its more link, and scan templates are kept but drawn disabled.
     */
    private HonorPrinterInfo mDefaultPrinterInfo;

    /**
     * Both alphas are re-read from dimension resources on every function row bind, falling back to
     * 0.38 for disabled and 1 for enabled.
     */
    private float mDisabledAlpha;

    private float mEnabledAlpha;

    private List<HonorPrintTemplate> mPluginList = new ArrayList<>();

    /**
     * Starts true, so until setDefaultPrinterInfo passes false, an unconnected default printer is
     * shown as connecting.
     */
    private boolean mConnecting = true;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param info 打印机信息
     * @param printFuncList 打印功能列表
     * @param pluginList 插件列表
     * @param clickCallback 打印功能点击回调
     */
    public SubHeaderPrinterListAdapter(Context context, HonorPrinterInfo info,
            List<HonorPrintTemplate> printFuncList, List<HonorPrintTemplate> pluginList,
            FuncClickCallback clickCallback) {
        mContext = context;
        mDefaultPrinterInfo = info;
        mLayoutInflater = LayoutInflater.from(context);
        mClickCallback = clickCallback;
        // The elements are copied into this adapter's own lists, so later adds or removes on the
        // caller's lists do not change the rows. A null list leaves its section out.
        if (printFuncList != null) {
            mPrintFuncList.addAll(printFuncList);
        }
        if (pluginList != null) {
            mPluginList.addAll(pluginList);
        }
        // Must run after the fields above are set, because the rows depend on the default printer
        // and both lists.
        initDataList();
    }

    public HonorPrinterInfo getDefaultPrinterInfo() {
        return mDefaultPrinterInfo;
    }

    /**
     * 获取SubHeader的View
     *
     * @param position position
     * @param context context
     * @return 始终为null
     */
    @Nullable
    @Override
    public View getHeaderViewAsPos(int position, Context context) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The super call runs first. The holder's class then decides how it is filled, and for
        // headers the view type picks the title set.
        super.onBindViewHolder(holder, position);
        final int type = getItemViewType(position);
        if (holder instanceof HeaderHolder) {
            final HeaderHolder headerHolder = (HeaderHolder) holder;
            headerHolder.mItemView.setBackgroundColor(Color.TRANSPARENT);
            if (type == TYPE_PRINTER_HEADER) {
                setDeviceHeaderData(headerHolder);
            } else if (type == TYPE_FUNC_ITEM_HEADER) {
                setFuncHeaderData(headerHolder);
            } else if (type == TYPE_PLUGIN_ITEM_HEADER) {
                setPluginHeaderData(headerHolder);
            } else {
                HnLog.e(TAG, String
                    .format(Locale.ROOT, "Invalid type %d at position %d", type, position));
            }
        } else if ((holder instanceof PrinterItemHolder)) {
            // The single printer row takes its content from mDefaultPrinterInfo, not from its
            // mDataList entry.
            startActivityByItemHolder((PrinterItemHolder) holder);
        } else if (holder instanceof FuncItemHolder) {
            final FuncItemHolder funcItemHolder = (FuncItemHolder) holder;
            // Function and plugin rows both hold a FuncItem, so this lookup serves both sections.
            // A non-FuncItem entry is logged, and the holder keeps whatever it showed before.
            final AdapterData funcItem = mDataList.get(position);
            final HonorPrintTemplate template =
                    funcItem instanceof FuncItem ? ((FuncItem) funcItem).getTemplate() : null;
            if (template == null) {
                HnLog.e(TAG, "No template at position : " + position);
                return;
            }
            funcItemHolder.mItemView.setTitle(template.getTitleId());
            funcItemHolder.mItemView.setIcon(template.getIconId());
            mDisabledAlpha = Util.getFloatDimenValue(mContext, R.dimen.magic_disabled_alpha,
                    ALPHA_DEFAULT_VALUE);
            mEnabledAlpha = Util.getFloatDimenValue(mContext,
                    R.dimen.magic_primary_content_alpha_translucent,
                    ALPHA_DEFAULT_VALUE_TRANSLUCENT);
            // Scan templates are disabled when there is no default printer, when its status is
            // missing, or when the status code is 4 or 0. Every other template is enabled, and so
            // is every template under any other status code.
            if (mDefaultPrinterInfo != null) {
                HnPrinterStatus hnPrinterStatus = mDefaultPrinterInfo.getHnPrinterStatus();
                if (hnPrinterStatus == null || hnPrinterStatus.getStatus() == 4
                        || hnPrinterStatus.getStatus() == 0){
                    if (template.getPrintTemplateTag() == HonorPrintTemplate.SCAN_TEMPLATE_TAG) {
                        funcItemHolder.mItemView.setEnabled(false);
                        funcItemHolder.mItemView.getTitleView().setAlpha(mDisabledAlpha);
                        funcItemHolder.mItemView.getImageView().setAlpha(mDisabledAlpha);
                    } else {
                        funcItemHolder.mItemView.setEnabled(true);
                        funcItemHolder.mItemView.getTitleView().setAlpha(mEnabledAlpha);
                        funcItemHolder.mItemView.getImageView().setAlpha(mEnabledAlpha);
                    }
                } else {
                    funcItemHolder.mItemView.setEnabled(true);
                    funcItemHolder.mItemView.getTitleView().setAlpha(mEnabledAlpha);
                    funcItemHolder.mItemView.getImageView().setAlpha(mEnabledAlpha);
                }
            } else {
                if (template.getPrintTemplateTag() == HonorPrintTemplate.SCAN_TEMPLATE_TAG) {
                    funcItemHolder.mItemView.setEnabled(false);
                    funcItemHolder.mItemView.getTitleView().setAlpha(mDisabledAlpha);
                    funcItemHolder.mItemView.getImageView().setAlpha(mDisabledAlpha);
                } else {
                    funcItemHolder.mItemView.setEnabled(true);
                    funcItemHolder.mItemView.getTitleView().setAlpha(mEnabledAlpha);
                    funcItemHolder.mItemView.getImageView().setAlpha(mEnabledAlpha);
                }
            }
            // The lambda captures this bind's template, so a recycled holder reports the template
            // it currently shows. With a null callback the click does nothing.
            funcItemHolder.mItemView.setOnClickListener(view -> {
                if (mClickCallback != null) {
                    mClickCallback.onHonorPrintTemplateClicked(template);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header types share the simple_header layout and type 2 gets a LocalPrinterInfoView.
        // Every other type, including the 7 that FuncItem reports for function and plugin rows,
        // gets a HonorPrintTemplateView.
        if (viewType == TYPE_PRINTER_HEADER || viewType == TYPE_FUNC_ITEM_HEADER
                || viewType == TYPE_PLUGIN_ITEM_HEADER) {
            View view = mLayoutInflater.inflate(R.layout.simple_header, parent, false);
            return new HeaderHolder(view);
        } else {
            if (viewType == TYPE_PRINTER_ITEM) {
                LocalPrinterInfoView view = new LocalPrinterInfoView(parent.getContext());
                return new PrinterItemHolder(view);
            } else {
                HonorPrintTemplateView view = new HonorPrintTemplateView(parent.getContext());
                return new FuncItemHolder(view);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public int getItemType(int position) {
        // Throws IndexOutOfBoundsException for a position outside mDataList.
        return mDataList.get(position).getType();
    }

    /**
     * 校验设备是否还在
     *
     * @param holder itemholder
     * @param printerInfo 打印机信息
     */
    public static void verifyBleDevice(SubHeaderPrinterListAdapter adapter,
            PrinterItemHolder holder, HnPrinterInfo printerInfo, View view) {
        // The row shows the connecting text and hides the connect button before any check. If the
        // print manager is null, the row stays like this until it is bound again.
        String connectingText = adapter.mContext.getString(R.string.hn_device_connecting);
        holder.mLocalPrinterInfoView.setSummary(connectingText);
        holder.mLocalPrinterInfoView.setPrinterConnectBtnVisibility(View.GONE);
        // The application context must be a HonorPrintApplication, otherwise this cast throws
        // ClassCastException.
        HonorPrintApplication honorApplication =
                (HonorPrintApplication) adapter.mContext.getApplicationContext();
        HnPrintManager hnPrintManager = honorApplication.getHnPrintManager();
        if (hnPrintManager == null) {
            return;
        }
        // Both callbacks only log and the row is not refreshed from here. Its status text changes
        // only when the adapter rebinds, for example after setDefaultPrinterInfo.
        hnPrintManager.bleVerifyDevice(printerInfo.getId(), new ICapabilitiesCallback.Stub() {
            @Override
            public void onCapabilitieSuc(HnPrinterInfo info) throws RemoteException {
                HnLog.i(TAG, "bleVerifyDevice onCapabilitie success.");
            }

            @Override
            public void onCapabilitieFail(String errorMessage) throws RemoteException {
                HnLog.e(TAG, "bleVerifyDevice onCapabilitie success fail: " + errorMessage);
            }
        });
    }

    /**
     * 添加打印机按钮点击处理
     *
     * @param adapter adapter
     * @param view 被点击的View
     */
    public static void onPrinterAddButtonClick(SubHeaderPrinterListAdapter adapter, View view) {
        // The clicked view is ignored; only the adapter's own context is used.
        adapter.printerAddButtonResolve();
    }

    /**
     * 根据所在的pos获取SubHeaderPos
     *
     * @param pos 所在位置
     * @return SubHeaderPos
     */
    public int getSubPosition(int pos) {
        // Returns -1 for a position outside mDataList and 0 for position 0.
        if (pos >= mDataList.size() || pos < 0) {
            return INVALID_POS;
        }
        if (pos == 0) {
            return 0;
        }
        int res = pos;
        // Walks back to the nearest function or plugin header and returns the offset after it. For
        // example, with [device header, printer, function header, A, B, C], position 4 finds the
        // header at 2 and returns 4 - 2 - 1 = 1. If no such header is found, as for position 1,
        // the position itself is returned.
        for (int i = pos - 1; i >= 0; i--) {
            int type = getItemViewType(i);
            if (type == TYPE_FUNC_ITEM_HEADER || type == TYPE_PLUGIN_ITEM_HEADER) {
                res = pos - i - 1;
                break;
            }
        }
        return res;
    }

    /**
     * 更新数据
     *
     * @param defaultPrinterInfo 打印机信息
     * @param connecting 是否正在连接中
     */
    public void setDefaultPrinterInfo(HonorPrinterInfo defaultPrinterInfo,
            boolean connecting) {
        // Which scan rows exist depends on the new printer's scan support, so the whole list is
        // rebuilt and refreshed rather than only the printer row.
        mDefaultPrinterInfo = defaultPrinterInfo;
        mConnecting = connecting;
        initDataList();
        notifyDataSetChanged();
    }

    /**
     * 初始化数据，根据不同的类型进行划分
     */
    private void initDataList() {
        // The order is fixed: device header and printer row first, then the function section, then
        // the plugin section. getSubPosition and the printer-row binding depend on this layout.
        mDataList.clear();
        mDataList.add(new PrinterHeader());
        mDataList.add(new PrinterItem());
        if (mPrintFuncList != null && !mPrintFuncList.isEmpty()) {
            mDataList.add(new FuncHeader());
            for (HonorPrintTemplate template : mPrintFuncList) {
                // Scan templates are kept only when there is no default printer or when it
                // reports scan support. If every function template is a scan template and skipped, the
                // function header still appears with no rows under it.
                if (template.getPrintTemplateTag() == HonorPrintTemplate.SCAN_TEMPLATE_TAG){
                    // skip when the default printer does not support scan
                    if (mDefaultPrinterInfo == null || (mDefaultPrinterInfo.getPrinterInfo()
                            .getSupportScan())) {
                        mDataList.add(new FuncItem(template));
                    }
                } else {
                    mDataList.add(new FuncItem(template));
                }
            }
        }
        // Plugin templates skip the scan filter and reuse FuncItem, so they bind exactly like
        // function rows.
        if (mPluginList != null && !mPluginList.isEmpty()) {
            mDataList.add(new PluginHeader());
            for (HonorPrintTemplate template : mPluginList) {
                mDataList.add(new FuncItem(template));
            }
        }
    }

    /**
     * 打印机添加按钮处理逻辑
     */
    private void printerAddButtonResolve() {
        HnLog.d(TAG, "setOnPrinterAddButtonClickListener onClick: ");
        // mContext is cast to Activity here without a check, so the adapter must be built with an
        // Activity context even though the launch below tests instanceof.
        if (PermissionResolveUtils.checkLocationPermission((Activity) mContext)) {
            // When location permission is already granted, the jump-to-settings flag is cleared
            // first so the check below does not show the settings dialog.
            PermissionResolveUtils
                    .setIfNeedJumpSettingForLocationPermission((Activity) mContext, false);
        }
        if (PermissionResolveUtils
                .checkIfNeedJumpSettingForLocationPermission((Activity) mContext)) {
            Dialog permissonDialog = PermissionResolveUtils
                    .createJumpSettingForLocationPermission((Activity) mContext, false);
            // The dialog is shown only while the Activity is not destroyed; otherwise the click
            // has no effect.
            if (!((Activity) mContext).isDestroyed()) {
                permissonDialog.show();
            }
        } else {
            // Started for result with request code 1, so the result reaches the host Activity's
            // onActivityResult.
            Intent intent = new Intent(mContext, LocalPrinterAddActivity.class);
            if (mContext instanceof Activity) {
                ((Activity)mContext).startActivityForResult(intent,REQUEST_CODE_SELECT_PRINTER);
            }
        }
    }

    private void setDeviceHeaderData(HeaderHolder holder) {
        holder.mTextViewTitle.setText(R.string.hn_device);
        holder.mTextViewMore.setText(R.string.hn_more);
        // The more link is visible only with a default printer. The listener below is attached
        // either way, but a GONE view receives no clicks.
        if (mDefaultPrinterInfo != null)
        {
            holder.mViewMore.setVisibility(View.VISIBLE);
            holder.mTextViewMore.setVisibility(View.VISIBLE);
        } else {
            holder.mViewMore.setVisibility(View.GONE);
            holder.mTextViewMore.setVisibility(View.GONE);
        }
        holder.mViewMore.setOnClickListener(
                view -> {
                    if (view == null) {
                        return;
                    }
                    Intent intent = new Intent(mContext, PrinterDeviceActivity.class);
                    ((Activity)mContext).startActivityForResult(intent,REQUEST_CODE_SELECT_PRINTER);
                });

    }

    private void setFuncHeaderData(HeaderHolder holder) {
        holder.mTextViewTitle.setText(R.string.hn_print_function);
        holder.mTextViewMore.setVisibility(View.GONE);
        // While mMaxFuncShowNum exceeds the template count, the arrow is hidden and no listener is
        // attached. With the starting value Integer.MAX_VALUE, that holds for any list size.
        final int templateSize = mPrintFuncList.size();
        if (mMaxFuncShowNum > templateSize) {
            holder.mViewMore.setVisibility(View.GONE);
            return;
        }
        // The arrow's rotation marks the state: 0 while there are more templates than
        // mMaxFuncShowNum, 90 otherwise.
        if (mPrintFuncList.size() > mMaxFuncShowNum) {
            holder.mViewMore.setRotation(0);
        } else {
            holder.mViewMore.setRotation(ROTATION);
        }
        holder.mViewMore.setOnClickListener(view -> {
            if (view == null) {
                return;
            }
            // Each click toggles the limit between the full count and 4. With 6 templates and a
            // limit of 4, a click sets 6 and rotation 90, and the next click restores 4 and
            // rotation 0. notifyDataSetChanged then rebinds every row.
            if (mPrintFuncList.size() > mMaxFuncShowNum) {
                mMaxFuncShowNum = mPrintFuncList.size();
                holder.mViewMore.setRotation(ROTATION);
            } else {
                mMaxFuncShowNum = MAX_FUNCTION_SHOW_NUM;
                holder.mViewMore.setRotation(0);
            }
            notifyDataSetChanged();
        });
    }

    private void setPluginHeaderData(HeaderHolder holder) {
        holder.mTextViewTitle.setText(R.string.hn_cloud);
        holder.mTextViewMore.setText(R.string.hn_more);
        holder.mViewMore.setVisibility(View.GONE);// 不展示更多
        holder.mTextViewMore.setVisibility(View.GONE);
    }

    private void startActivityByItemHolder(PrinterItemHolder holder) {
        // With a default printer the row shows its name, status and an optional connect button;
        // otherwise it shows the add-printer prompt. Each branch sets every visibility and
        // listener it uses, because the holder is reused across binds.
        if (mDefaultPrinterInfo != null) {
            final HnPrinterInfo defaultPrinter = mDefaultPrinterInfo.getPrinterInfo();
            holder.mLocalPrinterInfoView.setTitle(defaultPrinter.getName());
            final HnPrinterStatus status = mDefaultPrinterInfo.getHnPrinterStatus();
            String printerStatus = null;
            // While mConnecting is true, any status that Util does not report as connected is
            // replaced by the connecting text.
            if (mConnecting && !Util.isPrinterConnected(status)) {
                printerStatus = mContext.getString(R.string.hn_device_connecting);
            } else {
                printerStatus = Util.getPrinterStatus(mContext, status);
            }
            String inkStatus = Util.getPinterInkStatus(mContext, status);
            // With an ink status, the summary is built by ExceptionFormatter.concat from the
            // status, " | " and the ink status. Only the ink text is colored red, from its first
            // index in the summary to that index plus its length.
            if (!TextUtils.isEmpty(inkStatus)) {
                String summary =
                        ExceptionFormatter.concat(printerStatus, " | ", inkStatus);
                SpannableString spannableString = new SpannableString(summary);
                int start = summary.indexOf(inkStatus);
                spannableString.setSpan(new ForegroundColorSpan(
                        mContext.getColor(R.color.magic_functional_red)), start,
                        start + inkStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mLocalPrinterInfoView.setSummary(spannableString);
            } else {
                holder.mLocalPrinterInfoView.setSummary(printerStatus);
            }
            holder.mLocalPrinterInfoView
                .setPrinterIconState(Util.isPrinterConnected(status));
            holder.mLocalPrinterInfoView.setPrinterAddButtonVisibility(View.GONE);
            holder.mLocalPrinterInfoView.setRadioButtonVisibility(View.GONE);
            holder.mLocalPrinterInfoView.setCheckBoxVisibility(View.GONE);
            // The connect button appears only for printer type 5 whose status text equals the
            // disconnected string. While mConnecting is true and the printer is not connected the
            // text is the connecting string, so the button stays hidden then.
            if (defaultPrinter.getPrinterType() == 5
                    && TextUtils.equals(printerStatus, mContext
                    .getString(R.string.hn_device_disconnected))) {
                holder.mLocalPrinterInfoView.setPrinterConnectBtnVisibility(View.VISIBLE);
                // Action 1 routes a tap on the connect button to verifyBleDevice with this holder
                // and printer.
                holder.mLocalPrinterInfoView
                        .setOnPrinterConnectBtnClickListener(new PrinterActionClickListener(
                                this,holder,defaultPrinter,1));
            } else {
                holder.mLocalPrinterInfoView.setPrinterConnectBtnVisibility(View.GONE);
                holder.mLocalPrinterInfoView.setOnPrinterConnectBtnClickListener(null);
            }
        } else {
            holder.mLocalPrinterInfoView.setTitle(mContext
                    .getString(R.string.hn_add_printer_tips_add));
            holder.mLocalPrinterInfoView.setSummary(mContext
                    .getString(R.string.hn_add_printer_tips_summary));
            holder.mLocalPrinterInfoView
                    .setOnPrinterAddButtonClickListener(new DeleteModeExitListener(
                            3,this));
            holder.mLocalPrinterInfoView.setPrinterIconVisibility(View.GONE);
            holder.mLocalPrinterInfoView.setPrinterAddButtonVisibility(View.VISIBLE);
            holder.mLocalPrinterInfoView.setRadioButtonVisibility(View.GONE);
            holder.mLocalPrinterInfoView.setCheckBoxVisibility(View.GONE);
            // The connect button and its listener are cleared here too, since this holder may last
            // have been bound to a type 5 printer.
            holder.mLocalPrinterInfoView.setPrinterConnectBtnVisibility(View.GONE);
            holder.mLocalPrinterInfoView.setOnPrinterConnectBtnClickListener(null);
        }
    }

    /**
     * 功能回调
     */
    public interface FuncClickCallback {
        /**
         * 功能回调
         *
         * @param template 回调入参
         */
        void onHonorPrintTemplateClicked(HonorPrintTemplate template);
    }

    /**
     * Each row entry only reports a view type; FuncItem additionally carries its template.
     */
    private interface AdapterData {
        /**
         * 获取item类型
         *
         * @return 类型
         */
        int getType();
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private final View mItemView;

        private final HwTextView mTextViewTitle;

        private final HwTextView mTextViewMore;

        private final View mViewMore;

        private HeaderHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mTextViewTitle = itemView.findViewById(com.hihonor.uikit.hwsubheader.R.id.hwsubheader_title_left);
            mTextViewMore = itemView.findViewById(com.hihonor.uikit.hwsubheader.R.id.hwsubheader_more_text);
            mViewMore = itemView.findViewById(com.hihonor.uikit.hwsubheader.R.id.hwsubheader_more_container);
        }
    }

    class PrinterItemHolder extends RecyclerView.ViewHolder {
        private final LocalPrinterInfoView mLocalPrinterInfoView;

        private PrinterItemHolder(LocalPrinterInfoView view) {
            super(view);
            mLocalPrinterInfoView = view;
        }
    }

    private class FuncItemHolder extends RecyclerView.ViewHolder {
        private final HonorPrintTemplateView mItemView;

        private FuncItemHolder(HonorPrintTemplateView itemView) {
            super(itemView);
            mItemView = itemView;
        }
    }

    private class PrinterHeader implements AdapterData {
        @Override
        public int getType() {
            return TYPE_PRINTER_HEADER;
        }
    }

    private class PrinterItem implements AdapterData {
        @Override
        public int getType() {
            return TYPE_PRINTER_ITEM;
        }
    }

    private class FuncHeader implements AdapterData {
        @Override
        public int getType() {
            return TYPE_FUNC_ITEM_HEADER;
        }
    }

    private class FuncItem implements AdapterData {
        private HonorPrintTemplate template;

        private FuncItem(@NonNull HonorPrintTemplate template) {
            this.template = template;
        }

        public HonorPrintTemplate getTemplate() {
            return template;
        }

        /**
         * Function and plugin rows both return TYPE_PLUGIN_ITEM, so which section a row belongs to
         * follows from the header above it, not from this type.
         */
        @Override
        public int getType() {
            return TYPE_PLUGIN_ITEM;
        }
    }

    private class PluginHeader implements AdapterData {
        @Override
        public int getType() {
            return TYPE_PLUGIN_ITEM_HEADER;
        }
    }

    /**
     * Static entry point for the click helpers: the device header's link to the printer list.
     */
    public static void onHeaderItemClick(SubHeaderPrinterListAdapter adapter, View view) {
        // Same launch as the device header's more link but without its null check. It also needs
        // an Activity context for the cast.
        Intent intent = new Intent(adapter.mContext, PrinterDeviceActivity.class);
        ((Activity) adapter.mContext).startActivityForResult(intent, REQUEST_CODE_SELECT_PRINTER);
    }
}
