/*
 * Runs the print preview as a bottom sheet; the flag is set before super.onCreate so it is already
 * in place while the parent's creation runs.
 */
package com.hihonor.print.ui.preview;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Print preview activity embedded in bottomSheet
 */
public class PrintPreviewBottomSheetActivity extends PrintPreviewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setShowAsBottomSheet(true);
        super.onCreate(savedInstanceState);
    }
}
