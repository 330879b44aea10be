/*
 * Shows the current printer as a single clickable option under the printer dialog title; the click
 * itself does nothing here. A virtual printer is shown with the category label instead of its own
 * name.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择打印机
 */
public class PreviewPrinterChooseItem extends PreviewSettingBaseItem<HnPrinterInfo> {
    /**
     * 构造函数
     *
     * @param context     context
     * @param printerInfo 打印机对象
     */
    public PreviewPrinterChooseItem(Context context, HnPrinterInfo printerInfo) {
        init(context, printerInfo);
    }

    @Override
    public boolean canClick() {
        return true;
    }

    public void init(Context context, HnPrinterInfo printerInfo) {
        String printerTitle = context.getString(R.string.printer_dialog_title);
        List<String> printerNameList = new ArrayList<>();
        List<HnPrinterInfo> values = new ArrayList<>();
        if (Util.isVirtualPrinter(printerInfo)) {
            printerNameList.add(context.getString(R.string.category));
        } else {
            printerNameList.add(printerInfo.getName());
        }
        values.add(printerInfo);
        // Passes 0 as the type instead of an adapter constant; the only value is the printer given
        // to init.
        init(printerTitle, printerNameList, 0, values);
    }

    @Override
    protected void onClickInner() {
    }

    @Override
    protected String getValueString(HnPrinterInfo value) {
        // For a virtual printer the shown text is the first entry of mSelectList instead of the
        // printer name.
        return Util.isVirtualPrinter(value) ? mSelectList.get(0) : value.getName();
    }
}
