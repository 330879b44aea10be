/*
 * Runnable that captures everything needed to save a print preview result and hands it to one of
 * three PrintPreviewActivity save methods chosen by mode. The first constructor takes
 * HnPrintAttributes and an explicit mode for the document and PDF paths. The second takes plain
 * PrintAttributes and fixes mode 2 for the picture path. The attributes are kept as a Parcelable
 * and cast back in run.
 */
package unnamed;

import android.os.Parcelable;
import android.print.PageRange;
import android.print.PrintAttributes;

import com.hihonor.print.HnPrintAttributes;
import com.hihonor.print.report.SaveFileTaskRecord;
import com.hihonor.print.ui.preview.PrintPreviewActivity;

import java.io.File;

/**
 * print preview task
 */
public final class PrintPreviewTask implements Runnable {
    public final int mode;
    public final PrintPreviewActivity activity;
    /**
     * Modes 0 and 1 cast this to HnPrintAttributes and every other mode to PrintAttributes, so the
     * stored object must fit the cast of the chosen mode, or run throws ClassCastException.
     */
    public final Parcelable attributes;
    public final SaveFileTaskRecord record;
    public final PageRange[] ranges;
    public final File file;

    public PrintPreviewTask(PrintPreviewActivity printPreviewActivity, File file, HnPrintAttributes attributes, PageRange[] pageRanges, SaveFileTaskRecord record, int mode) {
        this.mode = mode;
        this.activity = printPreviewActivity;
        this.file = file;
        this.attributes = attributes;
        this.ranges = pageRanges;
        this.record = record;
    }

    public PrintPreviewTask(PrintPreviewActivity printPreviewActivity, PrintAttributes attributes, SaveFileTaskRecord record, PageRange[] pageRanges, File file) {
        // Fixed at 2 so run takes the default branch; any mode other than 0 or 1 would behave the
        // same.
        this.mode = 2;
        this.activity = printPreviewActivity;
        this.attributes = attributes;
        this.record = record;
        this.ranges = pageRanges;
        this.file = file;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        File file = this.file;
        PrintPreviewActivity activity = this.activity;
        SaveFileTaskRecord record = this.record;
        PageRange[] ranges = this.ranges;
        Parcelable attributes = this.attributes;
        // The mode picks the call. savePictureToFileManager takes record before ranges and the file last,
        // unlike the other two.
        switch (mode) {
            case 0:
                PrintPreviewActivity.saveDocumentToFileManager(activity, file, (HnPrintAttributes) attributes, ranges, record);
                return;
            case 1:
                PrintPreviewActivity.savePdfDocumentToLocal(activity, file, (HnPrintAttributes) attributes, ranges, record);
                return;
            default:
                PrintPreviewActivity.savePictureToFileManager(activity, (PrintAttributes) attributes, record, ranges, file);
                return;
        }
    }
}
