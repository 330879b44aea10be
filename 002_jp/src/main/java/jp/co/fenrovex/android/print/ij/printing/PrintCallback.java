/*
 * Receives print progress as a fraction, then a notice that the job ended.
 */
package jp.co.fenrovex.android.print.ij.printing;

public interface PrintCallback {
    void onProgress(float progress);

    void onFinished();
}
