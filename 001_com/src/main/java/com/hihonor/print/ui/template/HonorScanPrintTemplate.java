/*
 * Opens the in-app HonorScannerActivity as this template's target instead of an external picker.
 * The shared config registers it with REQUEST_CODE_DEFAULT, so results are told apart by that
 * code.
 */
package com.hihonor.print.ui.template;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;

import com.hihonor.print.scan.HonorScannerActivity;

/**
 * Use the scanner to identify the photos to be printed
 */
public class HonorScanPrintTemplate extends HonorPrintTemplate {
    public HonorScanPrintTemplate(int templateTag, int templateName, @DrawableRes int iconId, int requestCodeScan) {
        super(templateTag, templateName, iconId, requestCodeScan);
    }

    @Override
    public Intent createPrintTemplateIntent(Context context) {
        return new Intent(context, HonorScannerActivity.class);
    }
}
