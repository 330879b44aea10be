/*
 * Opens the local printer add screen as a bottom sheet by setting the flag before the parent's
 * onCreate runs.
 */
package com.hihonor.print.ui.printer;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class LocalPrinterAddBottomSheetActivity extends LocalPrinterAddActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setShowAsBottomSheet(true);
        super.onCreate(savedInstanceState);
    }
}
