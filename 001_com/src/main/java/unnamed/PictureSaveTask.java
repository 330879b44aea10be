/*
 * Wraps one save of the print preview's pictures as a Runnable, so the save can be handed to a
 * thread or executor. The constructor captures the activity, the print attributes, the task
 * record, the page ranges and the temp file. run passes all five unchanged to one of
 * PrintPreviewActivity's two static save methods, and nothing is returned or reported here.
 */
package unnamed;

import android.print.PageRange;
import android.print.PrintAttributes;

import com.hihonor.print.report.SaveFileTaskRecord;
import com.hihonor.print.ui.preview.PrintPreviewActivity;

import java.io.File;

/**
 * Saves the previewed pictures as a PDF off the main thread: kind 0 through the file manager,
 * any other kind to the local documents folder.
 */
public final class PictureSaveTask implements Runnable {
    public final PrintPreviewActivity activity;
    public final PrintAttributes printAttributes;
    public final SaveFileTaskRecord fileTaskRecord;
    public final PageRange[] pageRanges;
    /**
     * Passed to either save method as is; this class neither creates, reads nor deletes the file.
     */
    public final File tempFile;
    public final int kind;

    public PictureSaveTask(PrintPreviewActivity activity, PrintAttributes printAttributes,
            SaveFileTaskRecord fileTaskRecord, PageRange[] pageRanges, File tempFile, int kind) {
        this.activity = activity;
        this.printAttributes = printAttributes;
        this.fileTaskRecord = fileTaskRecord;
        this.pageRanges = pageRanges;
        this.tempFile = tempFile;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Negative values also take the default branch, so no kind is rejected; for example kind 3
        // saves through savePictureToLocal.
        switch (kind) {
            case 0:
                PrintPreviewActivity.savePictureToFileManager(activity, printAttributes, fileTaskRecord,
                        pageRanges, tempFile);
                return;
            default:
                PrintPreviewActivity.savePictureToLocal(activity, printAttributes, fileTaskRecord,
                        pageRanges, tempFile);
                return;
        }
    }
}
