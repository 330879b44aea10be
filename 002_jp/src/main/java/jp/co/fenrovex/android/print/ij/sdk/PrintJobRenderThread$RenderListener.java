/*
 * Turns renderer callbacks for one PrintJobRenderThread into job updates and handler messages.
 * Each page is recorded on the job, which moves to Preparing and is reported to the callback; a
 * cancelled job stops rendering by returning false. When rendering ends, success posts MSG_PRINT,
 * while failure sets Canceled or Failed_Rendering and posts MSG_PRINT_DONE.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Message;
import android.util.Log;

import java.io.File;

import jp.co.fenrovex.android.print.ij.util.RenderListener;

class PrintJobRenderThread$RenderListener implements RenderListener {
    /**
     * このリスナーを使用しているスレッド
     */
    public final PrintJobRenderThread renderThread;

    /**
     * コンストラクタ
     *
     * @param renderThread このリスナーを使用しているスレッド
     */
    public PrintJobRenderThread$RenderListener(PrintJobRenderThread renderThread) {
        super();
        this.renderThread = renderThread;
    }

    @Override
    public final void onRenderFinished(boolean succeeded) {
        // A failure after cancel() counts as Canceled rather than as a rendering error; both paths
        // hand the job on through MSG_PRINT_DONE.
        if (!succeeded) {

            if (this.renderThread.job.canceled) {
                this.renderThread.job.status = CanonPrintJob.PrintJobStatus.Canceled;
            } else {
                this.renderThread.job.status = CanonPrintJob.PrintJobStatus.Failed_Rendering;
            }
            Log.i("CanonPrintDevice$c", "#message: Render onFinished failed.");

            final Message message = renderThread.handler.obtainMessage(CanonPrintDevice$PrintHandler.MSG_PRINT_DONE,
                    renderThread.job);
            renderThread.handler.sendMessage(message);
            return;
        }

        final Message message = renderThread.handler.obtainMessage(CanonPrintDevice$PrintHandler.MSG_PRINT,
                renderThread.job);
        renderThread.handler.sendMessage(message);

    }


    @Override
    public final boolean onPageRendered(File fullPath, int pageNum, int maxPageNum, boolean isRemoveFile) {
        renderThread.job.deleteRenderedFiles = isRemoveFile;
        renderThread.job.renderedFiles.add(fullPath);

        renderThread.job.pagePerCopy = pageNum;
        // Progress covers only rendering's share, ending at 0.20 on the last page; page 1 of 3
        // gives 0.05 + 0.05 = 0.10.
        renderThread.job.totalPage = maxPageNum;
        //レンダリングに全体の15パーセント使う
        renderThread.job.progress = 0.05f + 0.15f * pageNum / maxPageNum;

        renderThread.job.status = CanonPrintJob.PrintJobStatus.Preparing;
        if (renderThread.handler.callbackRef.get() != null) {
            ((CanonPrintCallback) renderThread.handler.callbackRef.get()).onChangedJobStatus(renderThread.job);
        }

        // The page was already recorded and reported before this check, so after a cancel it still
        // appears in renderedFiles.
        if (renderThread.job.canceled) {
            Log.i("CanonPrintDevice$c", "#message: canceled printing(while rendering).");
            return false;
        }

        return true;
    }


}
