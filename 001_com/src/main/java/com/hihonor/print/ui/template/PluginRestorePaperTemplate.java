/*
 * Opens PrintPreviewActivity with an explicit intent and no extras, the same target the sticker
 * template uses. The shared config adds it only when PrintExaminationPaperActivity can be loaded
 * by class name.
 */
package com.hihonor.print.ui.template;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;

import com.hihonor.print.ui.preview.PrintPreviewActivity;

/**
 * Print assistant-paper test restoration
 */
public class PluginRestorePaperTemplate extends HonorPrintTemplate {
    public PluginRestorePaperTemplate(int templateTag, int templateName, @DrawableRes int iconId, int requestCodeChooseDoc) {
        super(templateTag, templateName, iconId, requestCodeChooseDoc);
    }

    @Override
    public Intent createPrintTemplateIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PrintPreviewActivity.class);
        return intent;
    }
}
