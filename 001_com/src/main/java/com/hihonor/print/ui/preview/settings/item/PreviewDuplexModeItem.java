/*
 * Builds the duplex options from the printer's duplex capability bitmask and keeps three lists in
 * step. Names and values go to the base item, and an icon and a summary per option are exposed by
 * position through the getters. A click writes the selected flag into the shared attributes
 * builder. init clears the icon and summary lists first, so calling it again rebuilds them instead
 * of appending.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 双面打印
 */
public class PreviewDuplexModeItem extends PreviewSettingBaseItem<Integer> {
    private HnPrintAttributes.Builder mPrintAttributesBuilder;

    /**
     * Parallel to the option values: entry i is the icon and summary of option i.
     */
    private List<Integer> mImgResList = new ArrayList<>();
    private List<String> mSummaryList = new ArrayList<>();

    /**
     * 构造函数
     *
     * @param printerInfo             打印机对象
     * @param context                 context
     * @param honorPrintAttributes    属性对象
     * @param printAttributesBuilder  属性对象Builder类
     */
    public PreviewDuplexModeItem(HnPrinterInfo printerInfo, Context context,
            HonorPrintAttributes honorPrintAttributes, HnPrintAttributes.Builder printAttributesBuilder) {
        mPrintAttributesBuilder = printAttributesBuilder;
        init(printerInfo, context, honorPrintAttributes);
    }

    /**
     * 获取双面类型对应图标
     *
     * @param index 双面类型下标
     * @return int 对应的图标，下标越界时返回-1
     */
    public int getImgRes(int index) {
        return mImgResList.size() > index && index >= 0 ? mImgResList.get(index) : -1;
    }

    /**
     * 获取双面类型的summary
     *
     * @param index 双面类型下标
     * @return String 对应summary，下标越界时返回空串
     */
    public String getSummary(int index) {
        return mSummaryList.size() > index && index >= 0 ? mSummaryList.get(index) : "";
    }

    public void init(HnPrinterInfo printerInfo, Context context, HonorPrintAttributes honorPrintAttributes) {
        List<String> nameList = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        mImgResList.clear();
        mSummaryList.clear();
        // Indexed by bit position 0 to 2 only; the two double-sided bits share one name and differ
        // by summary and icon.
        int[] resId = {R.drawable.single_img, R.drawable.two_sided_portrait_img, R.drawable.two_sided_callback_img};
        mSelectPosition = 0;
        int printerDup = honorPrintAttributes.getHnPrintAttributes().getDuplexMode();
        String[] duplexModes = context.getResources().getStringArray(R.array.duplex_modes);
        String[] duplexTypes = context.getResources().getStringArray(R.array.duplex_type);
        String[] summaryList = {"", duplexTypes[0], duplexTypes[1]};
        String[] nameArray = new String[]{duplexModes[0], duplexModes[1], duplexModes[1]};
        int duplexModesSup = printerInfo.getCapabilities().getDuplexModes();
        int i = 0;
        // Lowest bit first; e.g. a mask of 5 yields values 1 then 4, names duplexModes[0] and
        // duplexModes[1], summaries "" and duplexTypes[1], and icons single_img and
        // two_sided_callback_img. If no bit equals the current duplex mode, position 0 stays
        // selected.
        while (duplexModesSup != 0) {
            int mode = Integer.numberOfTrailingZeros(duplexModesSup);
            int bit = 1 << mode;
            duplexModesSup &= (~bit);
            values.add(bit);
            nameList.add(nameArray[mode]);
            mSummaryList.add(summaryList[mode]);
            mImgResList.add(resId[mode]);
            if (bit == printerDup) {
                mSelectPosition = i;
            }
            i++;
        }
        init(context.getString(R.string.duplex_mode_default), nameList,
                PreviewSettingsAdapter.TYPE_PRINT_MODE, values);
    }

    @Override
    protected void onClickInner() {
        mPrintAttributesBuilder.setDuplexMode(getCurrentValue());
    }
}
