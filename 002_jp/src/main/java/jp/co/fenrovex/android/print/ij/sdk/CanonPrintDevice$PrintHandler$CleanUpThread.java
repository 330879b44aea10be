/*
 * Runs clean-up for a failed job off the handler's looper. It deletes the job's temp file and,
 * when deleteRenderedFiles is set, its rendered files, swallowing errors. It then releases the
 * device's printing lock and tells the request's callback whether the device is free. The unlock
 * and callback still run when the job is null or has no rendered files.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.util.Log;

import java.io.File;
import java.util.List;

class CanonPrintDevice$PrintHandler$CleanUpThread extends Thread {
	public final CanonPrintDevice$PrintHandler handler;
	public final CanonPrintDevice$CleanUpRequest request;

	public CanonPrintDevice$PrintHandler$CleanUpThread(CanonPrintDevice$PrintHandler handler, CanonPrintDevice$CleanUpRequest request) {
		this.handler = handler;
		this.request = request;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		CanonPrintJob job = request.job;
		// Removes cache files and unlock.
		if (job != null
			&& ((List<File>) job.renderedFiles.clone()).size() != 0) {
			Log.i("CanonPrintDevice$c", "#message: cleanupRenderedFile.");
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
		// Unlock.
		CanonPrintDevice device = (CanonPrintDevice) handler.deviceRef.get();
		if (device != null) {
			device.unlockForPrinting();
		}
		// Gets the print status.
		boolean isPrinting = device != null && device.isPrinting;
		// isPrinting was just cleared, so this passes true unless another print claimed the lock
		// in between; a collected device also gives true.
		request.callback.onCleanUp(!isPrinting);
	}
}
