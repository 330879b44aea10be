/*
 * Builds a pick intent for image printing, limited to image MIME types and bound to a photo app by
 * Util.setPhotoPackageToIntent. The multi-pick extras depend on the limit given at construction. A
 * limit above 1 turns on multi-pick and URI return, and any such limit other than
 * Integer.MAX_VALUE is also sent as the maximum count.
 */
package com.hihonor.print.ui.template;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.hihonor.print.ui.util.Util;

/**
 * Photo content print template, correspond to the image printing scenario on the main layout.
 * A limit of Integer.MAX_VALUE means no maximum selection count is passed to the picker.
 */
public class HonorImagePrintTemplate extends HonorPrintTemplate {
    private static final String IMAGE_MIME_TYPE = "image/*";
    private static final String KEY_SUPPORT_MULTIPICK_ITEMS = "support-multipick-items";
    private static final String KEY_MAX_SELECT_COUNT = "max-select-count";
    private static final String KEY_RETURN_URIS_FOR_MULTIPICK = "return-uris-for-multipick";

    /**
     * Highest number of images the picker may return. The shared config passes 50 for the photo
     * template.
     */
    private int multipleFileNumLimit;

    public HonorImagePrintTemplate(int templateTag, int titleId, @DrawableRes int iconId,
                                   int multipleFileNumLimit, int requestCode) {
        super(templateTag, titleId, iconId, requestCode);
        this.multipleFileNumLimit = multipleFileNumLimit;
    }

    @Nullable
    @Override
    public Intent createPrintTemplateIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(IMAGE_MIME_TYPE);

        // Returns null when no photo package could be set, the same result the base class gives
        // for templates with no intent, so callers must check for null.
        if(!Util.setPhotoPackageToIntent(context, intent)) {
            return null;
        }

        if (getMultipleFileNumLimit() > 1) {
            intent.putExtra(KEY_SUPPORT_MULTIPICK_ITEMS, true);
            // Example: a limit of 50 sends support-multipick-items true, max-select-count 50 and
            // return-uris-for-multipick true. Integer.MAX_VALUE sends the same extras without a
            // count.
            if (getMultipleFileNumLimit() != Integer.MAX_VALUE) {
                intent.putExtra(KEY_MAX_SELECT_COUNT, getMultipleFileNumLimit());
            }
            intent.putExtra(KEY_RETURN_URIS_FOR_MULTIPICK, true);
        } else {
            intent.putExtra(KEY_SUPPORT_MULTIPICK_ITEMS, false);
        }

        // Allow multiple selection
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }

    public int getMultipleFileNumLimit() {
        return multipleFileNumLimit;
    }
}
