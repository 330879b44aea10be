package com.hihonor.print.scan;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Layout manager of the scanned-page strip of {@link HonorScannerActivity}.
 */
public class ScanLinearLayoutManager extends LinearLayoutManager {
    public ScanLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
