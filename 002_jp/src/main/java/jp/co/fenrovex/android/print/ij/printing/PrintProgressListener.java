/*
 * Bridges job events to a PrintTask and its PrintCallback. Progress values are shifted by a fixed
 * offset, stored on the task and reported as a fraction of the total. Status changes refresh the
 * task's status, result and job name under the task's lock.
 */
package jp.co.fenrovex.android.print.ij.printing;

import sellania.printer.canon.job.PrintRequest;
import sellania.printer.canon.core.JobListener;

class PrintProgressListener implements JobListener {
    public final PrintTask owner;
    public final PrintCallback callback;
    public final int offset;
    public final int total;

    public PrintProgressListener(PrintTask owner, PrintCallback callback, int progressOffset, int progressTotal) {
        this.owner = owner;
        this.callback = callback;
        this.offset = progressOffset;
        this.total = progressTotal;
    }
    @Override
    public final void onProgress(int progressValue) {
        // Example: offset 100, value 50 and total 400 store 150 and report 0.375; a total of zero
        // makes the float division give Infinity or NaN.
        this.owner.progress = this.offset + progressValue;
        this.callback.onProgress((float) this.owner.progress / this.total);
    }
    @Override
    public final void onStatusChanged(int status) {
        synchronized (this.owner) {
            this.owner.status = status;
            this.owner.result = this.owner.job.getProgress();
            this.owner.message = ((PrintRequest) this.owner.job).session != null
                    ? ((PrintRequest) this.owner.job).session.getJobName()
                    : null;
            // Statuses 3, 5, 7 and 8 count as the end of the job and trigger onFinished.
            if (this.owner.status == 3 || this.owner.status == 5 || this.owner.status == 7
                    || this.owner.status == 8) {
                this.callback.onFinished();
            }
        }
    }
}
