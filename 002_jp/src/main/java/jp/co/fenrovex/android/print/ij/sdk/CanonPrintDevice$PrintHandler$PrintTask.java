/*
 * Sends one rendered job to the printer on its own thread. run starts status monitoring through
 * the handler, picks which rendered files to send and sets the job's page counts. It then calls
 * startPrint on the handler's PrintTask with a PrintProgressListener; a refused or empty start
 * sets a failure status and calls cleanUpPrint directly. cleanUpPrint, which the listener's
 * onFinished also calls, stops monitoring, records printed pages, sends a last status report and
 * posts MSG_PRINT_DONE.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.android.print.ij.printing.PrintTask;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.settings.PrintSettings;

class CanonPrintDevice$PrintHandler$PrintTask extends Thread {

	public final CanonPrintDevice$PrintHandler handler;
	public final CanonPrintCallback callback;
	public final CanonPrintJob job;
	public final PrintSettings settings;
	public final PrinterCapabilities printer;
	public final CanonStatusCallback statusListener;

	public CanonPrintDevice$PrintHandler$PrintTask(CanonPrintDevice$PrintHandler handler,
										CanonPrintCallback callback,
										CanonPrintJob job, 
										PrintSettings settings,
										PrinterCapabilities printer) {
		statusListener = new CanonPrintDevice$PrintHandler$PrintTask$StatusChangeListener(this);
		this.handler = handler;
		this.callback = callback;
		this.job = job;
		this.settings = settings;
		this.printer = printer;

	}

	public void cleanUpPrint() {
		Log.i("CanonPrintDevice$c", "#message: start cleanup.");
		Message msg;
		PrintTask task;
		// Status monitoring stop.
		msg = handler.obtainMessage(CanonPrintDevice$PrintHandler.MSG_STOP_MONITORING);
		handler.sendMessage(msg);
		// Updating page and number of copies.
		if ((task = ((PrintTask) handler.printingTaskRef.get())) != null) {
			int pagePrinted = task.progress * ((settings.duplexPrint == 1 || settings.duplexPrint == 0xffff) ? 1 : 2);
			// A pagePerCopy of 0, as after an empty file list, gives 0 copies instead of dividing
			// by zero.
			int copyPrinted =  (job.getPagePerCopy() == 0) ? 0 : pagePrinted / job.getPagePerCopy();
			job.totalPrintedPage = pagePrinted;
			job.totalPrintedCopy = copyPrinted;
			int deviceStatus;
			synchronized (task) {
				deviceStatus = task.result;
			}
			// A task result of 3 makes the job Failed_PaperJam, whatever status was set before.
			if (deviceStatus == 3) {
				job.status = CanonPrintJob.PrintJobStatus.Failed_PaperJam;
			}
			handler.reportStatus(statusListener);
		}
		// PrintDone
		msg = handler.obtainMessage(CanonPrintDevice$PrintHandler.MSG_PRINT_DONE, job);
		handler.sendMessage(msg);
		handler.currentJob = null;
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// Starts print status monitoring.
		Message msg = handler.obtainMessage(CanonPrintDevice$PrintHandler.MSG_START_MONITORING, statusListener);
		handler.sendMessage(msg);
		// Gets the configuration.
		int manualDuplex = settings.flagsOption;
		ArrayList<String> fl = new ArrayList<String>();
		List<File> finishFiles = (List<File>) job.renderedFiles.clone();
		// flagsOption 1 or 2 selects a manual duplex pass; 0 and the 0xffff fallback send every
		// file.
		if (manualDuplex != 0 && manualDuplex != 0xffff) {
			// A single page is printed without manual duplex.
			if (finishFiles.size() <= 1) {
				for (File file : finishFiles) {
	    			fl.add(file.getAbsolutePath());
	    		}
				settings.flagsOption = 0;
				settings.duplexPrint = 1;
				job.pagePerCopy = fl.size();
				job.totalPage = (settings.copies * fl.size());
			} else {
				for (int i = 0; i < finishFiles.size(); ++i) {
					// Print odd page.
					if (manualDuplex == 1) {
						if (i % 2 == 0) {
							fl.add(finishFiles.get(i).getAbsolutePath());
						}
					}
					// Print even page.
					if (manualDuplex == 2) {
						if (i % 2 == 1) {
							fl.add(finishFiles.get(i).getAbsolutePath());
						}
					}
				}
				// Pass 1 rounds the page count up to even, so 5 files give pagePerCopy 6 and, with
				// 2 copies, totalPage 12. Pass 2 leaves both values as they were.
				if (manualDuplex == 1) {
					int shtsz = (finishFiles.size() + 1) / 2;
					shtsz *= 2;
					job.pagePerCopy = shtsz;
					job.totalPage = (settings.copies * shtsz);
				}
			}
		} else {
			for (File file : finishFiles) {
    			fl.add(file.getAbsolutePath());
    		}
			// Duplex rounds up to whole sheets: 5 files give 6, while simplex keeps 5.
			int shtsz = ((settings.duplexPrint == 1
						|| settings.duplexPrint == 0xffff) ? 1 : 2);
			if (shtsz == 2) {
				shtsz = (fl.size() + 1) / 2;
				shtsz *= 2;
			} else {
				shtsz = fl.size();
			}
			job.pagePerCopy = shtsz;
			job.totalPage = (settings.copies * shtsz);
		}
		// A job cancelled during rendering ends here through MSG_PRINT_DONE, without startPrint or
		// cleanUpPrint.
		if (job.canceled) {
			Log.i("CanonPrintDevice$c", "#message: canceled printing(before sending data).");
			// Progress notification.
			job.status = CanonPrintJob.PrintJobStatus.Canceled;
			handler.sendMessage(handler.obtainMessage(CanonPrintDevice$PrintHandler.MSG_PRINT_DONE, job));
			return;
		}
		// Calls print callback.
		((CanonPrintCallback) handler.callbackRef.get()).onChangedJobStatus(job);
		//  Starts printing task.
		if (fl.isEmpty() || ((PrintTask) handler.printingTaskRef.get()).startPrint(
				printer,
				settings,
				fl,
				job.getPagePerCopy(), job.getTotalPage(),
				job.getManualDuplexPrintedPage(), new CanonPrintDevice$PrintHandler$PrintTask$PrintProgressListener(this)) != 0) {
			// No pages or a non-zero return is treated as a failed start. The status is chosen here,
			// and job.canceled overrides it.
			int status;
			synchronized (((PrintTask) handler.printingTaskRef.get())) {
				status = ((PrintTask) handler.printingTaskRef.get()).status;
			}
			// Task status 4, or getStatus 5, makes the job Canceled before the result code is
			// looked at.
			if (status == 4 || ((PrintTask) handler.printingTaskRef.get()).getStatus() == 5) {
				// Status to Canceled if already canceled.
				job.status = CanonPrintJob.PrintJobStatus.Canceled;
			} else if (((PrintTask) handler.printingTaskRef.get()).getResult() == 5) {
				// Invalid print parameters.
				job.status = CanonPrintJob.PrintJobStatus.Failed_InvalidConfig;
			} else {
				job.status = CanonPrintJob.PrintJobStatus.Failed;
			}
			if (job.canceled) {
				job.status = CanonPrintJob.PrintJobStatus.Canceled;
			}
			Log.i("CanonPrintDevice$c", "#message: CanonIJPrintingTask#startPrint() finished error, start cleanUp.");
			cleanUpPrint();
			return;
		}
	}
}
