/*
 * Two-way Runnable: kind 0 passes value to target as a Consumer, and any other kind saves a
 * converted PDF result on a document preview fragment.
 */
package com.hihonor.print.ui.preview;

import android.graphics.Bitmap;

import com.hihonor.print.ui.convert.pdf.ConvertPdfHelper;

import java.util.function.Consumer;

public final class PreviewTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public PreviewTaskRunnable(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Consumer) target).accept(value);
                return;
            // Every non-zero kind casts both fields, so target must be a PrintDocPreviewFragment
            // and value a ResultBean.
            default:
                PrintDocPreviewFragment.saveConvertedPdf((PrintDocPreviewFragment) target,
                        (ConvertPdfHelper.ResultBean) value);
                return;
        }
    }
}
