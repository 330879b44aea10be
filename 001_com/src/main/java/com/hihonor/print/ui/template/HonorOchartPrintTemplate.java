package com.hihonor.print.ui.template;

import androidx.annotation.DrawableRes;

/**
 * Ochart print template, uses the default template intent
 */
public class HonorOchartPrintTemplate extends HonorPrintTemplate {

    /**
     * Does not override createPrintTemplateIntent, so it always yields null.
     */
    public HonorOchartPrintTemplate(int templateTag, int templateName, @DrawableRes int iconId, int requestCodeChooseDoc) {
        super(templateTag, templateName, iconId, requestCodeChooseDoc);
    }
}
