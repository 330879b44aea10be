/*
 * Opens the hotspot add screen as a bottom sheet, setting the flag before super.onCreate reads it
 * to pick the layout.
 */
package com.hihonor.print.ui.printer;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class HotspotPrinterAddBottomSheetActivity extends HotspotPrinterAddActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setShowAsBottomSheet(true);
        super.onCreate(savedInstanceState);
    }
}
