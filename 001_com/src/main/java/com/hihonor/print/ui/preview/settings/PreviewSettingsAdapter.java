/*
 * RecyclerView adapter for the print preview settings grid, where each setting item's setting type
 * is its view type. Types 0 and 1 use the single-item layout. Type 0 counts as two width units and
 * every other type as one. The height helpers turn those units into rows of two units, so the host
 * can size a collapsed or expanded panel. While the cover is shown, rows are disabled and ignore
 * taps. setShowCover and setItemList rebind every row, while onPreviewSettingChanged and
 * onPrinterSelect refresh only the matching one.
 */
package com.hihonor.print.ui.preview.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.R;
import com.hihonor.print.password.util.DimensionUtil;
import com.hihonor.print.ui.preview.settings.item.PreviewPrinterChooseItem;
import com.hihonor.print.ui.preview.settings.item.PreviewSettingBaseItem;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.List;

public class PreviewSettingsAdapter extends RecyclerView.Adapter<PreviewSettingsAdapter.MyViewHolder> {
    /**
     * Row cap for the table's collapsed height; the half row lets part of a third row show.
     */
    private static final float TABLE_COLLAPSE_MAX_LINE = 2.5f;

    /**
     * Total width units from which the collapsed height is capped at two rows.
     */
    private static final int COLLAPSE_SHOW_SIZE = 4;

    public static final int TYPE_PRINTER_SELECT = 0;

    public static final int TYPE_COUNTS = 1;

    public static final int TYPE_RANGE = 2;

    public static final int TYPE_PAPER_TYPE = 3;

    public static final int TYPE_PAPER_SIZE = 4;

    public static final int TYPE_PRINT_MODE = 5;

    public static final int TYPE_COLOR_MODE = 6;

    public static final int TYPE_STICKER_MODE = 7;

    public static final int TYPE_PAPER_ORIENTATION = 8;

    public static final int TYPE_ENLARGE_SCALE_MODE = 9;

    public static final int TYPE_PRINT_QUALITY_MODE = 10;

    public static final int TYPE_MEDIA_TYPE_MODE = 11;

    public static final int TYPE_FILLING_MODE = 12;

    private LayoutInflater mInflater;

    private OnItemClickListener mListener;

    private List<PreviewSettingBaseItem> mItemList = new ArrayList<>();

    private boolean mShowCover = false;

    private Context mContext;

    /**
     * Half of a system dimension, counted above and below each cell in every height sum.
     */
    private int mPadding;

    public PreviewSettingsAdapter(Context context, List<PreviewSettingBaseItem> itemList,
                                  OnItemClickListener listener) {
        mItemList.clear();
        mItemList.addAll(itemList);
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        this.mContext = context;
        // 系统尺寸资源id
        mPadding = DimensionUtil.getSystemDimen(context, 33620185) / 2;
    }

    /**
     * Example: one half-width item gives 1 unit and (1 + 1) / 2 = 1 row; 3 units give 2 rows; 4 or
     * more units always give 2 rows.
     */
    private int getCollapseLine() {
        int size = 0;
        for (int i = 0; i < mItemList.size(); i++) {
            size = size + getItemSize(i);
        }
        if (size >= COLLAPSE_SHOW_SIZE) {
            return 2;
        } else {
            return (size + 1) / 2;
        }
    }

    /**
     * Rounds width units up to rows of two, with no cap; e.g. the printer entry (2) plus five
     * others (5) gives 7 units and 4 rows.
     */
    private int getExpandLine() {
        int size = 0;
        for (int i = 0; i < mItemList.size(); i++) {
            size = size + getItemSize(i);
        }
        return (size + 1) / 2;
    }

    @Nullable
    private PreviewSettingBaseItem getItemByType(int type) {
        for (PreviewSettingBaseItem mPreviewSettingBaseItem : mItemList) {
            if (mPreviewSettingBaseItem.getSettingType() == type) {
                return mPreviewSettingBaseItem;
            }
        }
        return null;
    }

    /**
     * A row's height is the cell dimension plus the padding above and below it.
     */
    private int getSingleItemHeight() {
        int singleCellHeight = (int) mContext.getResources().getDimension(R.dimen.preview_setting_height);
        return singleCellHeight + 2 * mPadding;
    }

    /**
     * Drops the bottom padding of the last row; e.g. cell 100 and padding 8 give rows of 116, and
     * 2 rows give 232 - 8 = 224.
     */
    public int getCollapseHeight() {
        return getSingleItemHeight() * getCollapseLine() - mPadding;
    }

    /**
     * Adds a 24dp strip and drops both edge paddings; e.g. 4 rows of 116, a strip of 72 px at 3x
     * density and padding 8 give 464 + 72 - 16 = 520.
     */
    public int getExpandHeight() {
        int baseHeight = getSingleItemHeight() * getExpandLine();
        int coverHeight = DimensionUtil.dpToPx(24);
        return baseHeight + coverHeight - 2 * mPadding;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * 获取该item占用的宽度单元数，大宽度为2，半宽度为1
     *
     * @param pos item位置
     * @return 2 大宽度，1 半宽度
     */
    public int getItemSize(int pos) {
        return getItemViewType(pos) != 0 ? 1 : 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (mItemList != null && mItemList.get(position) != null) {
            return mItemList.get(position).getSettingType();
        }
        return super.getItemViewType(position);
    }

    /**
     * Counts entries rather than width units, so the printer entry counts as one; e.g. 7 entries
     * give 4 rows, capped at 2.5, so 2.5 * 116 = 290, minus 8 = 282.
     */
    public int getTableCollapseMaxHeight() {
        int line = (mItemList.size() + 1) / 2;
        float result = Math.min(line, TABLE_COLLAPSE_MAX_LINE) * getSingleItemHeight();
        return Math.round(result) - mPadding;
    }

    public boolean isShowCover() {
        return mShowCover;
    }

    /**
     * Settings are matched by type, not by identity, and only the first matching row is refreshed.
     */
    public void onPreviewSettingChanged(PreviewSettingBaseItem item) {
        for (int i = 0; i < mItemList.size(); i++) {
            if (mItemList.get(i).getSettingType() == item.getSettingType()) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * 接收打印机选择的结果，刷新列表
     *
     * @param info 选取的打印机
     */
    public void onPrinterSelect(HnPrinterInfo info) {
        // The type-0 entry must be a PreviewPrinterChooseItem or this cast fails; if no such entry
        // exists, nothing changes. The chosen printer becomes the item's one-element value list.
        PreviewPrinterChooseItem item = (PreviewPrinterChooseItem) getItemByType(TYPE_PRINTER_SELECT);
        ArrayList list = new ArrayList<>();
        list.add(info);
        if (item != null) {
            item.setValueList(list);
            onPreviewSettingChanged(item);
        }
    }


    public void setItemList(List<PreviewSettingBaseItem> itemList) {
        // The adapter keeps its own list and replaces its contents, so the caller's list is never
        // held.
        mItemList.clear();
        mItemList.addAll(itemList);
        notifyDataSetChanged();
    }

    public void setOnItemClickListenerW(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Rebinds every row so each row's enabled state picks up the new flag.
     */
    public void setShowCover(boolean showCover) {
        this.mShowCover = showCover;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        if (mItemList == null || mItemList.get(position) == null) {
            return;
        }
        final PreviewSettingBaseItem previewSetting = mItemList.get(position);
        holder.mTitleView.setText(previewSetting.getTitle());
        holder.mSummaryView.setText(previewSetting.getSummary());
        // The arrow shows only for clickable settings, and the cover image is hidden on every
        // bind.
        holder.mArrowIcon.setVisibility(previewSetting.canClick() ? View.VISIBLE : View.GONE);
        holder.mCoverView.setVisibility(View.GONE);
        holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run at tap time, so a non-clickable setting or a cover shown after
                // binding still blocks the listener.
                if (!previewSetting.canClick()) {
                    return;
                }
                if (mShowCover) {
                    return;
                }
                if (mListener != null) {
                    mListener.onItemClick(previewSetting);
                }
            }
        });
        holder.mRootLayout.setEnabled(!mShowCover);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only these two types get the single-item layout; of them, only type 0 also spans two
        // width units in getItemSize.
        boolean isSingleItem = viewType == TYPE_PRINTER_SELECT || viewType == TYPE_COUNTS;
        View view = mInflater.inflate(isSingleItem ? R.layout.preview_settings_single_item :
                R.layout.preview_settings_item, parent, false);
        return new MyViewHolder(view);
    }

    public interface OnItemClickListener {

        void onItemClick(PreviewSettingBaseItem previewSettingBaseItem);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        View mRootLayout;
        HwTextView mTitleView;

        HwTextView mSummaryView;

        HwImageView mArrowIcon;

        HwImageView mCoverView;

        MyViewHolder(View itemView) {
            super(itemView);
            mRootLayout = itemView;
            mTitleView = itemView.findViewById(R.id.preview_settings_title);
            mSummaryView = itemView.findViewById(R.id.preview_settings_summary);
            mArrowIcon = itemView.findViewById(R.id.preview_settings_arrow_right_icon);
            mCoverView = itemView.findViewById(R.id.preview_settings_cover);
        }
    }


}
