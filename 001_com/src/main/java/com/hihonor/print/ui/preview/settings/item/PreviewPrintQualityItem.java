/*
 * Lists the printer's supported print qualities, highest code first, and preselects the one
 * matching the current quality code. On click it stores the chosen code in the shared attributes
 * builder. Options are HnPrintQuality objects, so the displayed value comes from each one's name.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.HnPrintQuality;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 打印质量
 */
public class PreviewPrintQualityItem extends PreviewSettingBaseItem<HnPrintQuality> {
    private final HnPrintAttributes.Builder mHnPrintAttributesBuilder;

    public PreviewPrintQualityItem(HnPrinterInfo printerInfo, Context context,
            HonorPrintAttributes honorPrintAttributes, HnPrintAttributes.Builder hnPrintAttributesBuilder) {
        mHnPrintAttributesBuilder = hnPrintAttributesBuilder;
        init(printerInfo, context, honorPrintAttributes);
    }

    public void init(HnPrinterInfo printerInfo, Context context, HonorPrintAttributes honorPrintAttributes) {
        List<HnPrintQuality> qualityList = printerInfo.getCapabilities().getSupportPrintQualitys();
        // Orders the list returned by the capabilities by descending quality code; e.g. codes 3,
        // 5, 4 end up as 5, 4, 3. Collections.sort is stable, so equal codes keep their relative
        // order.
        Collections.sort(qualityList, new Comparator<HnPrintQuality>() {
            @Override
            public int compare(HnPrintQuality t1, HnPrintQuality t2) {
                int first = t1.getPrintQualityCode();
                int second = t2.getPrintQualityCode();
                if (first > second) {
                    return -1;
                } else if (first < second) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        final HnPrintAttributes hnPrintAttributes = honorPrintAttributes.getHnPrintAttributes();
        // Without current attributes it returns before the base init, so no title, names or values
        // are set.
        if (hnPrintAttributes == null) {
            return;
        }
        final int currentQuality = hnPrintAttributes.getPrintQuality();
        List<String> nameList = new ArrayList<>();
        List<HnPrintQuality> values = new ArrayList<>();
        mSelectPosition = 0;
        // Names and values stay index-aligned with the sorted list; the last code match wins, and
        // with none, position 0, the highest code, stays selected.
        for (int i = 0; i < qualityList.size(); i++) {
            HnPrintQuality qualityItem = qualityList.get(i);
            nameList.add(qualityItem.getPrintQualityName());
            values.add(qualityItem);
            if (qualityItem.getPrintQualityCode() == currentQuality) {
                mSelectPosition = i;
            }
        }
        init(context.getString(R.string.print_info_quality), nameList,
                PreviewSettingsAdapter.TYPE_PRINT_QUALITY_MODE, values);
    }

    @Override
    protected void onClickInner() {
        Object value = getCurrentValue();
        // A null current value fails the instanceof check, and the builder is then left unchanged.
        HnPrintQuality qualityItem =  value instanceof HnPrintQuality ? (HnPrintQuality) value : null;
        if (qualityItem == null) {
            return;
        }
        mHnPrintAttributesBuilder.setPrintQuality(qualityItem.getPrintQualityCode());
    }

    @Override
    protected String getValueString(HnPrintQuality value) {
        return value.getPrintQualityName();
    }
}
