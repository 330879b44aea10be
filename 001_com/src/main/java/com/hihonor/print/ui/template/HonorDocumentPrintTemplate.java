/*
 * Builds the intent that lets the user pick a document to print, replacing the base template's
 * null intent. When Util.checkApkExist finds the package in FILE_MANAGER_PKG_NAME, that app's own
 * pick action is used; otherwise the system ACTION_GET_CONTENT chooser is used.
 */
package com.hihonor.print.ui.template;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;

import com.hihonor.print.ui.util.Util;

/**
 * Document print template
 */
public class HonorDocumentPrintTemplate extends HonorPrintTemplate {
    private static final String FILE_MANAGER_PKG_NAME = "com.hihonor.filemanager";
    private static final String KEY_PICK_NUM = "key_pick_num";

    /**
     * Value sent under KEY_PICK_NUM with the file manager's pick action.
     */
    private static final int SUPPORTED_MULTIPLE_FILES = 1;

    public HonorDocumentPrintTemplate(int templateTag, int templateName, @DrawableRes int iconId, int requestCodeChooseDoc) {
        super(templateTag, templateName, iconId, requestCodeChooseDoc);
    }

    @Override
    public Intent createPrintTemplateIntent(Context context) {
        // Only the file manager branch adds the pick-count extra; the fallback sends a bare
        // ACTION_GET_CONTENT request with a type filter.
        if (Util.checkApkExist(context, FILE_MANAGER_PKG_NAME)) {
            Intent intent = new Intent("hidisk.intent.action.PICK");
            intent.putExtra(KEY_PICK_NUM, SUPPORTED_MULTIPLE_FILES);
            return intent;
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any file type may be picked
            intent.setType("*/*");
            return intent;
        }
    }
}
