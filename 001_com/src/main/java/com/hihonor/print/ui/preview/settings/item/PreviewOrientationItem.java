/*
 * Offers portrait and landscape from the orientation label array and preselects the current
 * orientation mode. On click it writes the chosen constant back to the print attributes.
 */
package com.hihonor.print.ui.preview.settings.item;

import android.content.Context;

import com.hihonor.print.service.R;
import com.hihonor.print.ui.HonorPrintAttributes;
import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 纸张方向设置项
 */
public class PreviewOrientationItem extends PreviewSettingBaseItem<Integer> {
    /**
     * 纵向方向
     */
    public static final int ORIENTATION_PORTRAIT = 0;

    /**
     * 横向方向
     */
    public static final int ORIENTATION_LANDSCAPE = 1;

    private HonorPrintAttributes mHonorPrintAttributes;

    public PreviewOrientationItem(Context context, HonorPrintAttributes honorPrintAttributes) {
        mHonorPrintAttributes = honorPrintAttributes;
        init(context);
    }

    public void init(Context context) {
        String[] oriStrArray = context.getResources().getStringArray(R.array.orientation_labels);
        // Labels are used in resource order and must line up with the values below, portrait
        // first.
        List<String> nameList = new ArrayList<>(Arrays.asList(oriStrArray));
        List<Integer> values = new ArrayList<>();
        values.add(ORIENTATION_PORTRAIT);
        values.add(ORIENTATION_LANDSCAPE);
        // Works because each value equals its own position: mode 0 selects portrait at 0 and mode
        // 1 selects landscape at 1; any other mode gives a position with no option.
        mSelectPosition = mHonorPrintAttributes.getOrientationMode();
        init(context.getString(R.string.orientation_default), nameList,
                PreviewSettingsAdapter.TYPE_PAPER_ORIENTATION, values);
    }

    @Override
    protected void onClickInner() {
        mHonorPrintAttributes.setOrientationMode(getCurrentValue());
    }
}
