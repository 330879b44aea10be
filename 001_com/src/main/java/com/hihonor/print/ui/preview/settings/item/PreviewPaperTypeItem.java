/*
 * Builds the paper type options from the label array, narrowed to a single option for the BLE
 * printer. On click it writes the chosen type value back to the print attributes.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;

import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;
import com.hihonor.print.util.PrintBleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreviewPaperTypeItem extends PreviewSettingBaseItem<Integer> {
    private HonorPrintAttributes mHonorPrintAttributes;

    public PreviewPaperTypeItem(Context context, HonorPrintAttributes honorPrintAttributes) {
        mHonorPrintAttributes = honorPrintAttributes;
        init(context);
    }

    public void init(Context context) {
        String[] paperTypeArray = context.getResources().getStringArray(R.array.paper_type_labels);
        List<String> nameList = new ArrayList<>(Arrays.asList(paperTypeArray));
        List<Integer> values = new ArrayList<>();

        // BLE printer: the first label is dropped and only value 1 remains, so the lone option
        // pairs the second label with value 1 and is always selected.
        if (PrintBleUtil.isHyBlePrinter()) {
            values.add(1);
            nameList.remove(0);
            mSelectPosition = 0;
        } else {
            // Otherwise both labels map to values 0 and 1 in order, and any paper type other than
            // 0 selects position 1.
            values.add(0);
            values.add(1);
            mSelectPosition = mHonorPrintAttributes.getPaperType() == 0 ? 0 : 1;
        }
        init(context.getString(R.string.paper_type_default), nameList,
                PreviewSettingsAdapter.TYPE_MEDIA_TYPE_MODE, values);
    }

    /**
     * 触发事件，需要重写的父类
     */
    @Override
    protected void onClickInner() {
        mHonorPrintAttributes.setPaperType(getCurrentValue());
    }
}
