package com.hihonor.print.ui.preview;

import android.content.Intent;
import android.print.PrintAttributes;

import com.hihonor.printassistant.R;

/**
 * print substance fragment for a picture on a custom media size (print mode 6): the edit screen
 * passes the size in mils as the "custom_media_size_width" and "custom_media_size_height" extras;
 * on each resume, after the settings took the printer's defaults, that size replaces the default one.
 */
public class PrintImageCustomSizeFragment extends PrintImageNormalFragment {
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = mActivity.getIntent();
        int widthMils = intent.getIntExtra("custom_media_size_width", 0);
        int heightMils = intent.getIntExtra("custom_media_size_height", 0);
        if (widthMils > 0 && heightMils > 0) {
            setCustomMediaSize(new PrintAttributes.MediaSize("Custom", getString(R.string.custom_media_size),
                    widthMils, heightMils));
        }
    }
}
