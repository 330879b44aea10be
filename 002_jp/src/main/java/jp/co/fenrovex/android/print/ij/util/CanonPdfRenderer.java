package jp.co.fenrovex.android.print.ij.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the state of one rendering run. startRendering and the worker thread's finishRendering both
 * lock this instance around the rendering flag.
 */
public class CanonPdfRenderer {

    public static final int NONE = 0;

    public final Context context;

    /**
     * Filled by the rendering thread. If the run fails, every file listed here is deleted.
     */
    public final ArrayList<File> renderedFiles = new ArrayList<>();
    /**
     * Set by startRendering and cleared by RenderingTask only after onRenderFinished returns.
     */
    public boolean rendering;
    public String fileType;
    public String filePrefix;
    public RenderListener listener;

    public CanonPdfRenderer(final Context context) {
        Log.v("a", "CanonPdfRenderer(): started.");
        this.context = context;
    }

    /**
     * Start rendering
     *
     * @param fileType File type(Pdf or Jpg)
     * @param file the file to print
     * @param sizeId Canon Paper Size ID
     * @param listener RenderListener
     * @return false if rendering is already started
     */
    public final synchronized boolean startRendering(String fileType, File file, int sizeId, RenderListener listener) {

        // Only one run at a time. A call made from inside onRenderFinished still sees true and is
        // refused.
        if (rendering) {
            Log.e("a", "renderFile(): rendering is already started.");
            return false;
        }

        rendering = true;
        this.fileType = fileType;
        this.listener = listener;
        // file must not be null, because its name is read here. Pages are saved as
        // "<name>-<page>.jpg".
        filePrefix = file.getName() + "-";
        // Clearing here means a failed run deletes only files from that run.
        renderedFiles.clear();
        Log.i("a", "renderFile(): start rendering.");

        // Returns at once. The listener is called back on the new thread.
        new RenderingTask(this, file, sizeId).start();

        return true;
    }
}
