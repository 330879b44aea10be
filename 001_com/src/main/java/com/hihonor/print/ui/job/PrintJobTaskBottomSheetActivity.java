package com.hihonor.print.ui.job;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class PrintJobTaskBottomSheetActivity extends PrintJobTaskActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // This must be set before super.onCreate, because that call picks the layout from it.
        setShowAsBottomSheet(true);
        super.onCreate(savedInstanceState);
    }

}
