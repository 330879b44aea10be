/*
 * Offers two filling choices, fill with value 1 and original with value 2, and preselects from the
 * current filling mode. On click it writes the chosen value back to the print attributes.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;

import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 适应内容设置项
 */
public class PreviewFillingModeItem extends PreviewSettingBaseItem<Integer> {
    /**
     * Read for the initial choice and updated on click.
     */
    private final HonorPrintAttributes mHonorPrintAttributes;

    /**
     * 适应内容设置项构造函数
     *
     * @param context              上下文对象
     * @param honorPrintAttributes 打印属性
     */
    public PreviewFillingModeItem(Context context, HonorPrintAttributes honorPrintAttributes) {
        mHonorPrintAttributes = honorPrintAttributes;
        init(context);
    }

    public void init(Context context) {
        List<String> nameList = new ArrayList<>();
        nameList.add(context.getString(R.string.filling_mode_fill));
        nameList.add(context.getString(R.string.filling_mode_original));
        List<Integer> values = new ArrayList<>();
        values.add(1);
        values.add(2);
        // Only a filling mode of exactly 1 selects the fill entry; any other value, including 0,
        // selects position 1 with value 2.
        mSelectPosition = mHonorPrintAttributes.getFillingMode() == 1 ? 0 : 1;
        init(context.getString(R.string.filling_mode_fill_content),
                nameList, PreviewSettingsAdapter.TYPE_FILLING_MODE, values);
    }

    @Override
    protected void onClickInner() {
        mHonorPrintAttributes.setFillingMode(getCurrentValue());
    }
}
