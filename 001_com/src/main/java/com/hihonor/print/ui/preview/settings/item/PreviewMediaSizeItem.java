/*
 * Lists the paper sizes the printer supports, labelled through Util.getMediaSizeLabel, and
 * preselects the one whose id equals the current media size's id. On click it writes the chosen
 * MediaSize to the shared attributes builder. The context is kept so the displayed value uses the
 * same label as the list.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;
import android.print.PrintAttributes.MediaSize;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;
import com.hihonor.print.ui.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 纸张规格
 */
public class PreviewMediaSizeItem extends PreviewSettingBaseItem<MediaSize> {
    /**
     * Kept from the constructor so getValueString can build labels after init.
     */
    private Context mContext;
    private HnPrintAttributes.Builder mPrintAttributesBuilder;

    /**
     * 构造函数
     *
     * @param printerInfo             打印机对象
     * @param context                 context
     * @param honorPrintAttributes    属性对象
     * @param printAttributesBuilder      属性对象Builder类
     */
    public PreviewMediaSizeItem(HnPrinterInfo printerInfo, Context context,
            HonorPrintAttributes honorPrintAttributes, HnPrintAttributes.Builder printAttributesBuilder) {
        mPrintAttributesBuilder = printAttributesBuilder;
        mContext = context;
        init(printerInfo, context, honorPrintAttributes);
    }

    public void init(HnPrinterInfo printerInfo, Context context, HonorPrintAttributes honorPrintAttributes) {
        List<MediaSize> mediaSizeList = printerInfo.getCapabilities().getMediaSizes();
        MediaSize currentMediaSize = honorPrintAttributes.getHnPrintAttributes().getMediaSize();
        List<String> nameList = new ArrayList<>();
        List<MediaSize> values = new ArrayList<>();
        mSelectPosition = 0;
        // Labels and values are added in capability order, so index i in both lists is entry i of
        // mediaSizeList.
        for (int i = 0; i < mediaSizeList.size(); i++) {
            MediaSize mediaSize = mediaSizeList.get(i);
            nameList.add(Util.getMediaSizeLabel(context, mediaSize));
            values.add(mediaSize);
            // Ids are compared rather than object identity; if several sizes share the id the last
            // one wins, and with no match position 0 stays selected.
            if (mediaSize.getId().equals(currentMediaSize.getId())) {
                mSelectPosition = i;
            }
        }
        init(context.getString(R.string.print_setting_pager_category), nameList,
                PreviewSettingsAdapter.TYPE_PAPER_SIZE, values);
    }

    @Override
    protected void onClickInner() {
        mPrintAttributesBuilder.setMediaSize(getCurrentValue());
    }

    @Override
    protected String getValueString(MediaSize mediaSize) {
        return Util.getMediaSizeLabel(mContext, mediaSize);
    }
}
