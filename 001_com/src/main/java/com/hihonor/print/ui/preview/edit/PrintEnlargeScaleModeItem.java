/*
 * Setting item that offers enlargement values from 1 up to a given maximum, each labelled with a
 * plural pages string, and reports the chosen value to a callback when the item is clicked.
 */
package com.hihonor.print.ui.preview.edit;

import android.content.Context;

import com.hihonor.print.ui.preview.settings.PreviewSettingsAdapter;
import com.hihonor.print.ui.preview.settings.item.PreviewSettingBaseItem;
import com.hihonor.printassistant.R;

import java.util.ArrayList;

public class PrintEnlargeScaleModeItem extends PreviewSettingBaseItem<Integer> {

    private final int mEnlargeScaleMaxNum;

    private EnlargeScaleChangedCallback mCallback;

    public PrintEnlargeScaleModeItem(Context context, int maxNum) {
        // The maximum must be stored before init runs, because the loop reads it to build the
        // entries.
        mEnlargeScaleMaxNum = maxNum;
        init(context);
    }


    public void init(Context context) {
        ArrayList<String> entries = new ArrayList<>();
        ArrayList<Integer> entryValues = new ArrayList<>();
        // For a maximum of 3 this builds values 1, 2 and 3 with matching labels; zero or a
        // negative maximum leaves both lists empty.
        for (int i = 0; i < mEnlargeScaleMaxNum; i++) {
            entries.add(context.getResources().getQuantityString(R.plurals.enlarge_scale_pages,
                    i + 1, (i + 1)));
            entryValues.add(i + 1);
        }
        // Position 0 selects the first value, 1.
        mSelectPosition = 0;
        init(context.getString(R.string.enlarge_title), entries, PreviewSettingsAdapter.TYPE_ENLARGE_SCALE_MODE, entryValues);
    }

    public void setEnlargeScaleChangedCallback(EnlargeScaleChangedCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onClickInner() {
        // Clicks before a callback is registered are ignored.
        if (mCallback != null) {
            mCallback.onEnlargeScaleChanged(getCurrentValue());
        }
    }

    public interface EnlargeScaleChangedCallback {
        void onEnlargeScaleChanged(int which);
    }
}
