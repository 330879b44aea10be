/*
 * Offers copy counts 1 through 99 as options and preselects the current copy count. On click it
 * writes the chosen count back to the print attributes, and the displayed value is the plain
 * number.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;

import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印份数
 */
public class PreviewCountItem extends PreviewSettingBaseItem<Integer> {
    /**
     * 最小打印份数
     */
    public static final int MIN_PRINT_COUNT = 1;

    /**
     * 最大打印份数
     */
    public static final int MAX_PRINT_COUNT = 99;

    /**
     * Source of the initial copy count and target of the chosen one.
     */
    private HonorPrintAttributes mHonorPrintAttributes;

    /**
     * 构造函数
     *
     * @param context              context
     * @param honorPrintAttributes 打印属性
     */
    public PreviewCountItem(Context context, HonorPrintAttributes honorPrintAttributes) {
        mHonorPrintAttributes = honorPrintAttributes;
        init(context);
    }

    @Override
    public boolean canClick() {
        return true;
    }

    public void init(Context context) {
        List<String> nameList = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        // Position i - 1 holds value i, so the list index is always the count minus one.
        for (int i = MIN_PRINT_COUNT; i <= MAX_PRINT_COUNT; i++) {
            nameList.add(String.valueOf(i));
            values.add(i);
        }
        // Follows from that pairing: 3 copies selects position 2, whose value is 3; the position
        // stays in range only while copies lies between 1 and 99.
        mSelectPosition = mHonorPrintAttributes.getCopies() - 1;
        init(context.getString(R.string.print_setting_pager_print_num), nameList,
                PreviewSettingsAdapter.TYPE_COUNTS, values);
    }

    @Override
    protected void onClickInner() {
        mHonorPrintAttributes.setCopies(getCurrentValue());
    }

    @Override
    protected String getValueString(Integer value) {
        return String.valueOf(value);
    }
}
