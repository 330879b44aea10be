/*
 * Background thread that renders one job's print file with CanonPdfRenderer, passing the job's
 * copy count and a listener that reports back to the handler.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.Context;

import java.io.File;

import jp.co.fenrovex.android.print.ij.util.CanonPdfRenderer;

class PrintJobRenderThread extends Thread {
    public final CanonPrintDevice$PrintHandler handler;
    public final CanonPrintJob job;

    public PrintJobRenderThread(CanonPrintDevice$PrintHandler handler, CanonPrintJob job) {
        this.handler = handler;
        this.job = job;
    }

    @Override
    public final void run() {
        final CanonPdfRenderer renderer = new CanonPdfRenderer((Context) handler.contextRef.get());

        CanonPrintJob printJob = this.job;
        File file = printJob.printFile;
        int cnt = printJob.copies;
        PrintJobRenderThread$RenderListener listener = new PrintJobRenderThread$RenderListener(this);

        // The extension match is case-sensitive: a.pdf renders as PDF, while a.PDF or any other
        // name takes the JPEG path.
        synchronized (renderer) {
            // 拡張子に応じてレンダリングする
            if (file.getAbsolutePath().endsWith(".pdf")) {
                renderer.startRendering(".pdf", file, cnt, listener);
            } else {
                renderer.startRendering(".jpg", file, cnt, listener);
            }
        }
    }
}
