/*
 * Shows the printer device screen as a bottom sheet by setting that flag before the inherited
 * onCreate runs.
 */
package com.hihonor.print.ui.printer;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class PrinterDeviceBottomSheetActivity extends PrinterDeviceActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setShowAsBottomSheet(true);
        super.onCreate(savedInstanceState);
    }
}
