/*
 * Receives progress and completion from the handler's PrintTask for one job. onProgress turns the
 * task's page counter into printed pages and copies, maps progress into the job's 0.2–1.0 span and
 * throttles job-status callbacks. onFinished turns the task's status and result into a final job
 * status, then hands over to cleanUpPrint.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.util.Log;

import jp.co.fenrovex.android.print.ij.printing.PrintTask;
import jp.co.fenrovex.android.print.ij.printing.PrintCallback;

class CanonPrintDevice$PrintHandler$PrintTask$PrintProgressListener implements PrintCallback {

	public final CanonPrintDevice$PrintHandler$PrintTask task;
	public long lastTime;
	public float lastProgress;

	public CanonPrintDevice$PrintHandler$PrintTask$PrintProgressListener(CanonPrintDevice$PrintHandler$PrintTask task) {
		this.task = task;
		lastTime = System.currentTimeMillis();
		lastProgress = 0.0f;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProgress(float prog) {
		// Updating the page print.
		PrintTask prtTask;
		if ((prtTask = ((PrintTask) task.handler.printingTaskRef.get())) != null) {
			// Simplex (duplexPrint 1 or 0xffff) counts one page per unit of the task's progress,
			// and any duplex mode counts two. Progress 3 with duplex 3 gives 6 pages, and with
			// getPagePerCopy 4 that is 1 full copy.
			int pagePrinted = prtTask.progress * ((task.settings.duplexPrint == 1 || task.settings.duplexPrint == 0xffff) ? 1 : 2);
			int copyPrinted =  pagePrinted / task.job.getPagePerCopy();
			task.job.totalPrintedPage = pagePrinted;
			task.job.totalPrintedCopy = copyPrinted;
			// prog 0.5 maps to 0.8 × 0.5 + 0.2 = 0.6, and prog 0 to 0.2.
			task.job.progress = 0.80f * prog + 0.20f;

			// Notifies at most once a second unless the progress moved more than 10%.
			if (task.handler.callbackRef.get() != null) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastTime > 1000 || prog - lastProgress > 0.1f) {
					((CanonPrintCallback) task.handler.callbackRef.get()).onChangedJobStatus(task.job);
					lastTime = curTime;
					lastProgress = prog;
				}
			}
		}
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFinished() {
		PrintTask prtTask = (PrintTask) task.handler.printingTaskRef.get();
		int status;
		synchronized (prtTask) {
			status = prtTask.status;
		}
		int errorCode = ((PrintTask) task.handler.printingTaskRef.get()).getResult();
		Log.i("CanonPrintDevice$c",  "status = " + status + ", errorCode = " + errorCode);
		// Result code 5 wins over any status, and any status not listed counts as Succeeded.
		// cleanUpPrint may still change this to Failed_PaperJam.
		if (errorCode == 5) {
			task.job.status = CanonPrintJob.PrintJobStatus.Failed_InvalidConfig;
		} else if (status == 7) {
			task.job.status = CanonPrintJob.PrintJobStatus.Failed;
		} else if (status == 5) {
			task.job.status = CanonPrintJob.PrintJobStatus.Canceled;
		} else if (status == 8) {
			task.job.status = CanonPrintJob.PrintJobStatus.WAIT_FLIP_OVER;
		} else {
			task.job.status = CanonPrintJob.PrintJobStatus.Succeeded;
		}
		// Print job cleanup.
		task.cleanUpPrint();
		return;
	}
}
