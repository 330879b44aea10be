/*
 * Sends the user straight to PrintPreviewActivity with an explicit intent that carries no extras.
 * The constructor only forwards its arguments to the base template, so this template adds no state
 * of its own.
 */
package com.hihonor.print.ui.template;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;

import com.hihonor.print.ui.preview.PrintPreviewActivity;

/**
 * Sticker print template, opens the print preview screen
 */
public class HonorStickerPrintTemplate extends HonorPrintTemplate {
    public HonorStickerPrintTemplate(int templateTag, int templateName, @DrawableRes int iconId, int requestCodeScan) {
        super(templateTag, templateName, iconId, requestCodeScan);
    }

    @Override
    public Intent createPrintTemplateIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PrintPreviewActivity.class);
        return intent;
    }
}
