package com.hihonor.print.ui.template;

import android.content.Context;

import androidx.annotation.Nullable;

import com.hihonor.print.R;

import java.util.ArrayList;

/**
 * All honor print templates
 */
public class HonorPrintTemplateConfig {

    /**
     * Document selection request code
     */
    public static final int REQUEST_CODE_CHOOSE_DOC = 16;
    /**
     * Photo selection request code
     */
    public static final int REQUEST_CODE_CHOOSE_PHOTOS = 11;
    /**
     * REQUEST of a normal-sized image
     */
    public static final int REQUEST_CODE_CHOOSE_NORMAL_IMAGE = 12;

    /**
     * REQUEST of large image
     */
    public static final int REQUEST_CODE_CHOOSE_LARGE_IMAGE = 13;

    /**
     * REQUEST  of center print in images.
     */
    public static final int REQUEST_CODE_CHOOSE_AREA_IMAGE = 14;

    /**
     * REQUEST  of spring couplet image selection.
     */
    public static final int REQUEST_CODE_CHOOSE_SPRING_COUPLETS = 17;

    /**
     * The requests code for selecting an image for a custom paper size.
     */
    public static final int REQUEST_CODE_CHOOSE_CUSTOM_PRINT_IMAGE = 18;

    /**
     * REQUEST of sticker image  selection.
     */
    public static final int REQUEST_CODE_CHOOSE_STICKER_IMAGE = 15;

    /**
     * Default request code
     */
    public static final int REQUEST_CODE_DEFAULT = 10;
    /**
     * All templates
     */
    public static final ArrayList<HonorPrintTemplate> HONOR_PRINT_TEMPLATES = new ArrayList<>();
    /**
     * All plugin templates
     */
    public static final ArrayList<HonorPrintTemplate> HONOR_PRINT_PLUGIN_TEMPLATES = new ArrayList<>();

    /**
     * Request codes in this class run from 10 to 20 with no value repeated. A new code must avoid
     * all of them.
     */
    public static final int REQUEST_CODE_CHOOSE_PLUGIN_RESOURCE = 19;

    /**
     * REQUEST The wrong question printed by the print assistant
     */
    public static final String WRONG_TOPIC_EDIT_ACTIVITY = "com.hihonor.print.plugin.ui.topic.WrongTopicEditActivity";
    /**
     * REQUEST A paper restoration from a print assistant
     */
    public static final String PRINT_EXAMINATION_PAPER_ACTIVITY = "com.hihonor.print.plugin.ui.recovery.PrintExaminationPaperActivity";

    /**
     * Both resource plugin templates build a ComponentName from this name and the caller's
     * package.
     */
    public static final String RESOURCE_PLUGIN_ACTIVITY = "com.hihonor.print.plugin.resource.ResourcePluginActivity";


    /**
     * Last of the 10 to 20 request codes.
     */
    public static final int REQUEST_CODE_SHOW_PLUGIN_DEFAIL = 20;

    static {
        // Runs once when the class loads. The order of the adds sets the list order and decides
        // which template wins a title lookup. The image template is capped at 50 selections.
        HONOR_PRINT_TEMPLATES.add(new HonorDocumentPrintTemplate(HonorPrintTemplate.DOC_PRINT_TEMPLATE_TAG, R.string.honor_print_btn_doc, com.hihonor.uikit.hniconpublicfile.R.drawable.icsvg_public_file, HonorPrintTemplateConfig.REQUEST_CODE_CHOOSE_DOC));
        HONOR_PRINT_TEMPLATES.add(new HonorImagePrintTemplate(HonorPrintTemplate.IMAGE_PRINT_TEMPLATE_TAG, R.string.honor_print_btn_photo, com.hihonor.uikit.hniconpublicphotos.R.drawable.icsvg_public_photo, 50, HonorPrintTemplateConfig.REQUEST_CODE_CHOOSE_NORMAL_IMAGE));
        HONOR_PRINT_TEMPLATES.add(new HonorScanPrintTemplate(HonorPrintTemplate.SCAN_TEMPLATE_TAG, R.string.honor_print_btn_scan, com.hihonor.uikit.hniconpublicnotification.R.drawable.icsvg_public_scan, REQUEST_CODE_DEFAULT));

        // Plugin templates are added only if their activity class is on the classpath. This is
        // checked once, at class initialization, so later changes are never seen.
        if (isWrongTopicEditActivityExist()) {
            HONOR_PRINT_PLUGIN_TEMPLATES.add(new PluginPrintWrongTopicTemplate(HonorPrintTemplate.DOC_PRINT_TEMPLATE_TAG, R.string.honor_print_btn_test, com.hihonor.uikit.hniconprintassistant.R.drawable.icsvg_hnprintassistant_print_error_testpaper, HonorPrintTemplateConfig.REQUEST_CODE_DEFAULT));
        }
        if (isPrintExaminationPaperActivityExist()) {
            HONOR_PRINT_PLUGIN_TEMPLATES.add(new PluginRestorePaperTemplate(HonorPrintTemplate.DOC_PRINT_TEMPLATE_TAG, R.string.honor_print_btn_paper, com.hihonor.uikit.hniconprintassistant.R.drawable.icsvg_hnprintassistant_restore_teatpaper, HonorPrintTemplateConfig.REQUEST_CODE_DEFAULT));
        }
    }

    /**
     * Holds only static data, so it is never instantiated.
     */
    private HonorPrintTemplateConfig() {
    }

    /**
     * Find the corresponding template according to its title text
     *
     * @param context context used to resolve the title strings
     * @param title title text to match
     * @return the matching template, or null if none matches
     */
    @Nullable
    public static HonorPrintTemplate getHonorPrintTemplateFromTitleId(Context context, String title) {
        // Searches only HONOR_PRINT_TEMPLATES, never the plugin list. It compares localized titles
        // and returns the first match. A null title throws.
        for (HonorPrintTemplate honorPrintTemplate : HONOR_PRINT_TEMPLATES) {
            if (title.equals(context.getString(honorPrintTemplate.getTitleId()))) {
                return honorPrintTemplate;
            }
        }
        return null;
    }

    /**
     * Class.forName also initializes the class when it is found.
     */
    private static boolean isPrintExaminationPaperActivityExist() {
        try {
            Class.forName(PRINT_EXAMINATION_PAPER_ACTIVITY);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean isWrongTopicEditActivityExist() {
        try {
            Class.forName(WRONG_TOPIC_EDIT_ACTIVITY);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
