package com.hihonor.print.ui.template;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

/**
 * All honor print templates
 */
public class HonorPrintTemplate {

    /**
     * Document content printing
     */
    public static final int DOC_PRINT_TEMPLATE_TAG = 0;

    /**
     * Photo content printing
     */
    public static final int IMAGE_PRINT_TEMPLATE_TAG = 1;

    /**
     * Photo print
     */
    public static final int PHOTO_PRINT_TEMPLATE_TAG = 2;

    /**
     * Scan print
     */
    public static final int SCAN_TEMPLATE_TAG = 3;

    /**
     * Print in area
     */
    public static final int AREA_IMAGE_PRINT_TEMPLATE_TAG = 4;

    /**
     * Sticker print
     */
    public static final int STICKER_IMAGE_PRINT_TEMPLATE_TAG = 5;

    /**
     * Large format printing
     */
    public static final int LARGE_IMAGE_PRINT_TEMPLATE_TAG = 6;

    /**
     * ID card printing
     */
    public static final int ID_CARD_PRINT_TEMPLATE_TAG = 7;

    /**
     * Custom paper size printing
     */
    public static final int CUSTOM_MEDIA_SIZE_PRINT_TEMPLATE_TAG = 9;

    public static final int UNKNOW_RES_ID = -1;
    /**
     * The name of the preferences file on the device to store the tip mark
     */
    private static final String HINT_MARK_PREF_NAME = "hint_mark";
    /**
     * Template identification
     */
    private int printTemplateTag = 0;
    /**
     * Preference key under which the hint mark is stored
     */
    private String keyOfHintMark;
    /**
     * Icon shown for the template
     */
    @DrawableRes
    private int iconId;
    /**
     * request code At runtime, it is used to distinguish which template the caller comes from
     */
    private int requestCode;
    /**
     * String resource of the template title
     */
    private int titleId;

    private int hintDescriptionRes;
    private int hintAnimationRes;

    /**
     * Argument order is tag, title, icon, request code. Every subclass passes its arguments
     * through in this order.
     */
    public HonorPrintTemplate(int templateTag, int titleId, @DrawableRes int iconId, int requestCode) {
        this.printTemplateTag = templateTag;
        this.titleId = titleId;
        this.requestCode = requestCode;
        this.iconId = iconId;
    }

    /**
     * According to this template identity, create an intention to jump to the processing template service screen.
     * ,eg: Document printing requires a file manager,
     * Photo printing requires a photo album program,
     * Scan printing starts the scanner screen, etc.
     *
     * @param context context used to build the intent
     * @return the intent, or null if the template has none
     */
    @Nullable
    public Intent createPrintTemplateIntent(Context context) {
        // Subclasses without an override get null here, so callers must check before starting an
        // activity.
        return null;
    }

    /**
     * Get hint animation resource
     *
     * @return hintAnimationRes
     */
    public int getHintAnimationRes() {
        return hintAnimationRes;
    }


    /**
     * Get hint description resource
     *
     * @return hintDescriptionRes
     */
    public int getHintDescriptionRes() {
        return hintDescriptionRes;
    }

    /**
     * @return iconId
     */
    public int getIconId() {
        return iconId;
    }

    /**
     * A tag to identify whether the template has been used.
     *
     * @return keyOfHintMark
     */
    public String getKeyOfHintMark() {
        return keyOfHintMark;
    }

    /**
     * @return printTemplateTag
     */
    public int getPrintTemplateTag() {
        // The tag is not unique. Both plugin templates in the config reuse DOC_PRINT_TEMPLATE_TAG,
        // so the tag alone cannot tell them apart from the document template.
        return printTemplateTag;
    }

    /**
     * @return requestCode
     */
    public int getRequestCode() {
        // The request code is not unique either. The scan template and both plugin templates share
        // REQUEST_CODE_DEFAULT (10).
        return requestCode;
    }

    /**
     * @return titleId
     */
    public int getTitleId() {
        return titleId;
    }

    /**
     * Stores the flag in the private "hint_mark" preferences file under keyOfHintMark.
     */
    public void saveHintMarkValue(Context context, boolean camUsedTempValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(HINT_MARK_PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(keyOfHintMark, camUsedTempValue);
        // commit() writes synchronously, so this call blocks the calling thread until the write
        // finishes.
        editor.commit();
    }

    /**
     * @param iconId
     */
    public void setIconId(@DrawableRes int iconId) {
        this.iconId = iconId;
    }

    /**
     * @param printTemplateTag
     */
    public void setPrintTemplateTag(int printTemplateTag) {
        // Changing the tag after construction affects only what getPrintTemplateTag reports. The
        // request code and title stay as they were.
        this.printTemplateTag = printTemplateTag;
    }

}
