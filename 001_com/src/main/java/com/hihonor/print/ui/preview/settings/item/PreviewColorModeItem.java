/*
 * Builds the color mode options from the printer's capability bitmask and preselects the entry
 * matching the current color mode. When an option is clicked, it writes the chosen value to the
 * shared attributes builder. The constructor must store the builder before init runs, and init
 * sets mSelectPosition before handing its lists to the base init.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;
import com.hihonor.print.util.PrintBleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 颜色模式
 */
public class PreviewColorModeItem extends PreviewSettingBaseItem<Integer> {
    private static final int BIT_SHIFT_VALUE = 1;

    /**
     * Builder owned by the caller; onClickInner writes the selected color mode flag into it.
     */
    private HnPrintAttributes.Builder mPrintAttributesBuilder;

    /**
     * 构造函数
     *
     * @param printerInfo             打印机对象
     * @param context                 context
     * @param honorPrintAttributes    属性对象
     * @param printAttributesBuilder  属性对象Builder类
     */
    public PreviewColorModeItem(HnPrinterInfo printerInfo, Context context,
            HonorPrintAttributes honorPrintAttributes, HnPrintAttributes.Builder printAttributesBuilder) {
        mPrintAttributesBuilder = printAttributesBuilder;
        init(printerInfo, context, honorPrintAttributes);
    }

    public void init(HnPrinterInfo printerInfo, Context context, HonorPrintAttributes honorPrintAttributes) {
        List<String> itemNameList = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        String[] itemList = context.getResources().getStringArray(R.array.color_mode_labels);
        int colorMode = printerInfo.getCapabilities().getColorModes();
        int selectedMode = honorPrintAttributes.getHnPrintAttributes().getColorMode();
        int index = 0;
        mSelectPosition = 0;
        // Set bits are removed lowest first, so values are single-bit flags in ascending order and
        // each bit's position indexes the label array; e.g. a mask of 3 gives values 1 then 2 with
        // labels 0 and 1. If no bit equals the current mode, position 0 stays selected.
        while (colorMode != 0) {
            int mode = Integer.numberOfTrailingZeros(colorMode);
            int bit = 1 << mode;
            colorMode &= ~bit;
            values.add(bit);
            itemNameList.add(itemList[mode]);
            if (selectedMode == bit) {
                mSelectPosition = index;
            }
            index++;
        }
        // For the BLE printer the list is replaced by one always-selected option, the second label
        // with value 2, the same label-to-bit pairing the loop uses for bit position 1.
        if (colorMode == 0 && PrintBleUtil.isHyBlePrinter()) {
            itemNameList.clear();
            values.clear();
            itemNameList.add(Arrays.asList(itemList).get(1));
            values.add(2);
            mSelectPosition = 0;
        }
        init(context.getString(R.string.color_mode_default), itemNameList,
                PreviewSettingsAdapter.TYPE_COLOR_MODE, values);
    }

    @Override
    protected void onClickInner() {
        mPrintAttributesBuilder.setColorMode(getCurrentValue());
    }
}
