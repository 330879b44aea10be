package jp.co.fenrovex.android.print.ij.util;

import java.io.File;

/**
 * Both methods run on the rendering thread. RenderingTask ignores the value onPageRendered
 * returns.
 */
public interface RenderListener {
    /**
     * Receipt processing result
     * @param file file
     * @param pageNum Page number of target file
     * @param maxPageNum Max page number of target file
     * @param isRemoveFile true if the file was created by rendering
     * @return File rendering result
     */
    boolean onPageRendered(File file, int pageNum, int maxPageNum, boolean isRemoveFile);

    /**
     * Receipt processing result
     * @param result processing result
     */
    void onRenderFinished(boolean result);
}
