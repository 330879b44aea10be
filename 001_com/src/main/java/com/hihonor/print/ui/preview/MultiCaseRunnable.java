/*
 * Bundles a target and a value into one Runnable whose kind decides what run does: pass value to a
 * Consumer, show a text toast on an image-area activity, start a print job for a printer, or hand
 * a bitmap list to the sticker adapter. The sticker adapter posts kind 3 to the main executor
 * after composing an empty sticker page.
 */
package com.hihonor.print.ui.preview;

import android.graphics.Bitmap;

import com.hihonor.print.HnPrinterInfo;

import java.util.List;
import java.util.function.Consumer;

public final class MultiCaseRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public MultiCaseRunnable(int kind, Object target, Object value) {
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
            case 1:
                PrintImageAreaActivity.showToast((PrintImageAreaActivity) target, (String) value);
                return;
            case 2:
                PrintPreviewActivity.startPrintJob((PrintPreviewActivity) target, (HnPrinterInfo) value);
                return;
            // Every kind outside 0 to 2 lands here, and the consumer gets only the first list
            // element, so the list must not be empty.
            default:
                StickerPreviewRecyclerAdapter.notifyFirstBitmap((Consumer) target, (List) value);
                return;
        }
    }
}
