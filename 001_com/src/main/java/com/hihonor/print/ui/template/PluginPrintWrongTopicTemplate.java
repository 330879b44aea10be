/*
 * Launches the print assistant's wrong-question screen through an implicit action with no
 * component or extras. The shared config registers this template only when WrongTopicEditActivity
 * loads through Class.forName.
 */
package com.hihonor.print.ui.template;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;

/**
 * REQUEST The wrong question printed by the print assistant
 */
public class PluginPrintWrongTopicTemplate extends HonorPrintTemplate {

    public PluginPrintWrongTopicTemplate(int templateTag, int templateName, @DrawableRes int iconId, int requestCodeChooseDoc) {
        super(templateTag, templateName, iconId, requestCodeChooseDoc);
    }

    @Override
    public Intent createPrintTemplateIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.hihonor.print.plugin.action.Test");

        return intent;
    }
}
