/*
 * Drives one print job through messages on the looper it is given, which print, cleanUp and
 * getStatus set to the main looper. MSG_RENDER prepares the job and starts rendering. MSG_PRINT
 * converts the job's configuration into PrintSettings and starts a PrintTask thread.
 * MSG_PRINT_DONE deletes job files, reports the final status and releases the device's printing
 * lock. Monitoring repeats a local status report every 3 seconds until stopped, while status
 * queries and failed-job clean-up run on worker threads. Context, device, PrintTask and callback
 * are held weakly, so each read may give null.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import jp.co.fenrovex.android.print.ij.printing.PrintTask;
import jp.co.fenrovex.android.print.ij.util.PrintableStatusMapper;
import sellania.printer.canon.job.PrintRequest;
import sellania.printer.canon.job.PrintSession;
import sellania.printer.canon.settings.PrintSettings;
import sellania.printer.canon.core.PrintJobBase;

final class CanonPrintDevice$PrintHandler extends Handler {
	/**
	 * MSG_START_MONITORING, MSG_STOP_MONITORING and MSG_PRINT_DONE are also posted from PrintTask
	 * threads, not only from this class.
	 */
	static final int MSG_START_MONITORING = 1;
	static final int MSG_STOP_MONITORING = 2;
	static final int MSG_GET_STATUS = 3;
	static final int MSG_MONITORING_PRINTER_STATUS = 4;
	static final int MSG_RENDER = 5;
	static final int MSG_PRINT = 6;
	static final int MSG_PRINT_DONE = 7;
	static final int MSG_CLEANUP_FAILED_JOB = 8;

	/**
	 * Set in MSG_PRINT and cleared by cleanUpPrint; ControlCommandThread reads it to cancel the
	 * running job on a reset.
	 */
	public CanonPrintJob currentJob = null;

	public final WeakReference contextRef;
	public final WeakReference deviceRef;
	public final WeakReference printingTaskRef;
	public final WeakReference callbackRef;

	public CanonPrintDevice$PrintHandler(Context context, Looper looper, CanonPrintDevice device, PrintTask printingTask, CanonPrintCallback callback) {
		super(looper);
		contextRef = new WeakReference<Context>(context);
		deviceRef = new WeakReference<CanonPrintDevice>(device);
		printingTaskRef = new WeakReference<PrintTask>(printingTask);
		callbackRef = new WeakReference<CanonPrintCallback>(callback);
	}

	/**
	 * Maps the PrintTask's own status and result into a CanonPrinterStatus without network access,
	 * using the task's message as support text. It returns quietly when the callback or the task
	 * is gone. It runs on the handler's looper for monitoring ticks, and on the PrintTask thread
	 * when called from cleanUpPrint.
	 */
	public void reportStatus(CanonStatusCallback callback) {
		if (callback == null) {
			return;
		}
		PrintTask task = (PrintTask) printingTaskRef.get();
		if (task == null) {
			return;
		}
		int status;
		// status is read under the task's monitor, as PrintTask and its listener also read it.
		synchronized (task) {
			status = task.status;
		}
		int error = task.getResult();
		String message = task.getMessage();
		if (message == null) {
			message = "";
		}

		// Informs current status.
		switch (status) {
		case 1:
		case 3:
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Idle, message));
			break;
		case 2:
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Printing, message));
			break;
		case 4:
		case 5:
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Canceled, message));
			break;
		case 6:
		case 7:
			switch (error) {
			case 1:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Busy, message));
				break;
			case 2:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.PaperEmpty, message));
				break;
			case 3:
  				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.PaperJammed, message));
  				// Besides reporting, a jam marks the task cancelled and cancels its
  				// session. This runs on whichever thread calls reportStatus.
  				if (printingTaskRef.get() != null) {
					PrintTask temp = ((PrintTask) printingTaskRef.get());
					temp.cancelled = true;
					PrintJobBase job = temp.job;
					if (job != null) {
						PrintSession session = ((PrintRequest) job).session;
						if (session != null) {
							session.cancel();
						}
					}
				}
				break;
			case 4:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.CoverOpened, message));
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.GeneralError, message));
				break;
			default:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Unknown, message));
				break;
			}
			break;
		default:
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Unknown, message));
			break;
		}

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START_MONITORING: {
			// Starts the periodic status query.
			removeMessages(MSG_START_MONITORING);
			CanonStatusCallback callback = (CanonStatusCallback) msg.obj;
			// The callback travels in msg.obj of every tick, so all ticks report to the listener
			// given at start.
			sendMessage(obtainMessage(MSG_MONITORING_PRINTER_STATUS, callback));

			Log.i("CanonPrintDevice$c", "#message: started monitoring.");
			break;
		}
		case MSG_STOP_MONITORING: {
			// Deletes all of query messages.
			removeMessages(MSG_GET_STATUS);
			removeMessages(MSG_MONITORING_PRINTER_STATUS);
			removeMessages(MSG_START_MONITORING);

			Log.i("CanonPrintDevice$c", "#message: stopped monitoring.");
			break;
		}
		case MSG_GET_STATUS: {
			// Deletes pre query message and then starts a new query.
			removeMessages(MSG_GET_STATUS);
			CanonStatusCallback callback = (CanonStatusCallback) msg.obj;
			(new CanonPrintDevice$PrintHandler$StatusQueryThread(this, callback)).start();
			break;
		}
		case MSG_MONITORING_PRINTER_STATUS: {
			// Deletes MSG_MONITORING_PRINTER_STATUS.
			removeMessages(MSG_MONITORING_PRINTER_STATUS);
			CanonStatusCallback callback = (CanonStatusCallback) msg.obj;

			reportStatus(callback);

			// The signal and the every 3 seconds send.
			Message nextMsg = obtainMessage(MSG_MONITORING_PRINTER_STATUS, callback);
			// Ticks repeat every 3000 ms until MSG_STOP_MONITORING removes the pending one.
			sendMessageDelayed(nextMsg, 3000L);
			break;
		}
		case MSG_RENDER: {
			Log.i("CanonPrintDevice$c", "#message: started rendering.");
			// Deletes pre message.
			removeMessages(MSG_RENDER);

			CanonPrintJob job = (CanonPrintJob) msg.obj;
			// The reverse side of a manual duplex job is already rendered.
			int flip = job.getPrintConfiguration(CanonPrintJob.Configuration.ManualDuplex);

			// A reverse-side manual duplex job skips the 0.05 progress and the Preparing
			// notification and goes straight to MSG_PRINT.
			if (flip == CanonPrintParams.MANUAL_DUPLEX_SETTING_REVERSE_SIDE) {
				Log.i("CanonPrintDevice$c", "#message: MANUAL_DUPLEX_SETTING_REVERSE_SIDE, skip render.");

				Message printMsg = obtainMessage(MSG_PRINT, job);
				sendMessage(printMsg);

				break;
			}

			// Progress notification.
			job.progress = 0.05f;
			job.status = CanonPrintJob.PrintJobStatus.Preparing;

			// Calls print callback.
			if (callbackRef.get() != null) {
				((CanonPrintCallback) callbackRef.get()).onChangedJobStatus(job);
			}

			// Renders job.
			(new PrintJobRenderThread(this, job)).start();
			break;
		}
		case MSG_PRINT: {
			Log.i("CanonPrintDevice$c", "#message: started printing.");
			// Deletes pending MSG_PRINT messages.
			removeMessages(MSG_PRINT);

			CanonPrintJob job = (CanonPrintJob) msg.obj;
			currentJob = job;
			// Sets the instance of device object.
			job.device = (CanonPrintDevice) deviceRef.get();

			// Progress notification.
			job.status = CanonPrintJob.PrintJobStatus.Printing;

			// Calls print callback.
			if (callbackRef.get() != null) {
				((CanonPrintCallback) callbackRef.get()).onChangedJobStatus(job);
			}

			// Gets the Configuration.
			PrintSettings setting = new PrintSettings();
			int res;
			// paperSize
			int type = job.getPrintConfiguration(CanonPrintJob.Configuration.PaperSize);
			res = 65535;
			Iterator it;
			// Reverse lookup in statusMap, whose keys are printer codes and whose values are job
			// codes. The first key whose value equals the job's paper size wins, and 65535 stays
			// when none matches. isPrintableConfiguration repeats this lookup, so a change here
			// must be made there too.
			for(it = PrintableStatusMapper.statusMap.keySet().iterator(); it.hasNext();)
			{
				Integer printerCode = (Integer)it.next();
				if(PrintableStatusMapper.statusMap.get(printerCode).equals(type)) {
					res = printerCode;
					break;
				}
			}
			setting.paperSizeId = res;
			// Printer code 81 is the size getSupportedValues offers only when the input bin
			// reports custom limits. It carries the custom width and height in extraFlags and
			// extraMask.
			if (setting.paperSizeId == 81) {
				setting.extraFlags = job.getPrintConfiguration(CanonPrintJob.Configuration.CustomWidth);
				setting.extraMask = job.getPrintConfiguration(CanonPrintJob.Configuration.CustomHeight);
			}
			// Material
			type = job.getPrintConfiguration(CanonPrintJob.Configuration.MediaType);
			res = 65535;
			for(it = PrintableStatusMapper.secondaryStatusMap.keySet().iterator(); it.hasNext();)
			{
				Integer printerCode = (Integer)it.next();
				if(PrintableStatusMapper.secondaryStatusMap.get(printerCode).equals(type)) {
					res = printerCode;
					break;
				}
			}
			setting.mediaType = res;

			// Color Mode
			res = job.getPrintConfiguration(CanonPrintJob.Configuration.ColorMode);
			switch (res) {
			case 1:
			case 2:
			case 3:
			case 4:
				break;
			default:
				res = 0xffff;// invalid
				break;
			}
			setting.colorMode = res;

			// Frameless printing
			type = job.getPrintConfiguration(CanonPrintJob.Configuration.Borderless);
			switch (type) {
			case 1:
				res = 1;
				break;
			case 2:
				res = 2;
				break;
			default:
				res = 0xffff;// invalid
				break;
			}
			setting.borderlessPrint = res;

			// Duplex
			type = job.getPrintConfiguration(CanonPrintJob.Configuration.Duplex);
			switch (type) {
			case 1:
				res = 1;
				break;
			case 3:
				res = 3;
				break;
			case 4:
				res = 4;
				break;
			default:
				res = 0xffff;// invalid
				break;
			}
			setting.duplexPrint = res;

			// Number of copies
			setting.copies = job.getPrintConfiguration(
					CanonPrintJob.Configuration.Copies);

			// Quality
			res = job.getPrintConfiguration(CanonPrintJob.Configuration.Quality);
			switch (res) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				break;
			default:
				res = 0xffff;// invalid
				break;
			}
			setting.quality = res;

			// ManualDuplex
			switch (job.getPrintConfiguration(CanonPrintJob.Configuration.ManualDuplex)) {
			case 0:
				res = 0;
				break;
			case 1:
				res = 1;
				break;
			case 2:
				res = 2;
				break;
			default:
				res = 0xffff;// invalid
				break;
			}
			setting.flagsOption = res;

			// Prints job.
			CanonPrintDevice printDevice = (CanonPrintDevice) deviceRef.get();
			if (printDevice == null) {
				Log.i("CanonPrintDevice$c", "#message: device is gone, skip printing.");
				break;
			}
			// deviceInfo of the live device supplies the printer capabilities to the new
			// PrintTask.
			CanonPrintDevice$PrintHandler$PrintTask sdkJob = new CanonPrintDevice$PrintHandler$PrintTask(
					this,
					(CanonPrintCallback) callbackRef.get(),
					job, setting, printDevice.deviceInfo);
			sdkJob.start();
	    	break;
	    }
		case MSG_PRINT_DONE: {
			Log.i("CanonPrintDevice$c", "#message: start finished printing.");
			// Deletes pending MSG_PRINT_DONE messages.
			removeMessages(MSG_PRINT_DONE);

			CanonPrintJob job = (CanonPrintJob) msg.obj;

			// Progress notification.
			if (job.getStatus() == CanonPrintJob.PrintJobStatus.WAIT_FLIP_OVER) {
				job.progress = 0.60f;
			} else {
				job.progress = 1.0f;
			}

			if (job.getStatus() != CanonPrintJob.PrintJobStatus.WAIT_FLIP_OVER) {
				try {
    				if (job.tempFile != null) {
    					job.tempFile.delete();
				    	job.tempFile = null;
    				}
    				if (job.deleteRenderedFiles) {
    					List<File> list = job.renderedFiles;
    					for (File f : list) {
    						f.delete();
    					}
    				}
    			} catch (Exception e) {
    			}
			}

			job.device = null;

			// Calls print callback.
			if (callbackRef.get() != null) {
				((CanonPrintCallback) callbackRef.get()).onChangedJobStatus(job);
			}

			// Unlock.
			CanonPrintDevice doneDevice = (CanonPrintDevice) deviceRef.get();
			// Releasing the lock here lets print() accept another job.
			if (doneDevice != null) {
				doneDevice.unlockForPrinting();
			}
			Log.i("CanonPrintDevice$c", "#message: finished printing.");

			break;
		}
		case MSG_CLEANUP_FAILED_JOB: {
			Log.i("CanonPrintDevice$c", "#message: started cleanUp failed job.");
			// Deletes pending MSG_CLEANUP_FAILED_JOB messages.
			removeMessages(MSG_CLEANUP_FAILED_JOB);
			CanonPrintDevice$CleanUpRequest cleanReq = (CanonPrintDevice$CleanUpRequest) msg.obj;
			(new CanonPrintDevice$PrintHandler$CleanUpThread(this, cleanReq)).start();
		
			break;
		}
		default:
			break;
		}
	}
}
