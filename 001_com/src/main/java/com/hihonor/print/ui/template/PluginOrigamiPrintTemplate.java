/*
 * Opens the resource plugin activity with plugin_type 1. The handwritten paper template targets
 * the same RESOURCE_PLUGIN_ACTIVITY with type 2, so this extra is the only value telling the two
 * apart.
 */
package com.hihonor.print.ui.template;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;

/**
 * Print origami and other resources through the resource plugin
 */
public class PluginOrigamiPrintTemplate extends HonorPrintTemplate {
    private static final int PLUGIN_TYPE = 1;

    public PluginOrigamiPrintTemplate(int templateTag, int templateName, @DrawableRes int iconId, int requestCodeChooseDoc) {
        super(templateTag, templateName, iconId, requestCodeChooseDoc);
    }

    @Override
    public Intent createPrintTemplateIntent(Context context) {
        Intent intent = new Intent();
        // A ComponentName built from a context takes that context's package, so the class name is
        // looked up inside this app.
        intent.setComponent(new ComponentName(context, HonorPrintTemplateConfig.RESOURCE_PLUGIN_ACTIVITY));
        intent.putExtra("plugin_type", PLUGIN_TYPE);
        return intent;
    }
}
