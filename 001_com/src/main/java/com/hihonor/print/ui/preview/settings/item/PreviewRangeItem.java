/*
 * Holds the current page ranges as a single value with no option names and formats them for
 * display; clicks change nothing here. The displayed text depends on the type set through
 * setPageRangeType. Two types show a fixed label, and every other type describes the actual ranges
 * via PageRangeUtils.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;
import android.print.PageRange;

import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;
import com.hihonor.print.ui.util.PageRangeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印范围
 */
public class PreviewRangeItem extends PreviewSettingBaseItem<PageRange[]> {
    private HonorPrintAttributes mHonorPrintAttributes;
    private Context mContext;
    /**
     * Defaults to 0, which takes the PageRangeUtils description path until setPageRangeType is
     * called.
     */
    private int mPageRangeType;

    /**
     * 构造函数
     *
     * @param context context
     * @param honorPrintAttributes honorPrint属性
     */
    public PreviewRangeItem(Context context, HonorPrintAttributes honorPrintAttributes) {
        mHonorPrintAttributes = honorPrintAttributes;
        mContext = context;
        init(context);
    }

    @Override
    public boolean canClick() {
        return true;
    }

    public void init(Context context) {
        PageRange[] pageRange = mHonorPrintAttributes.getPageRanges();
        List<PageRange[]> values = new ArrayList<>();
        // The only value is the page range array read when init runs.
        values.add(pageRange);
        init(context.getString(R.string.print_info_range), null,
                PreviewSettingsAdapter.TYPE_RANGE, values);
    }

    @Override
    protected void onClickInner() {
    }

    public void setPageRangeType(int rangeType) {
        mPageRangeType = rangeType;
    }

    @Override
    protected String getValueString(PageRange[] value) {
        // Type 3 shows the all-pages string and type 4 the partial-range string; the value itself
        // is not used for these two.
        if (mPageRangeType == 3) {
            return mContext.getString(R.string.all_page_range);
        } else if (mPageRangeType == 4) {
            return mContext.getString(R.string.part_page_range);
        }
        return PageRangeUtils.getPageRangeDescription(mContext, value);
    }
}
