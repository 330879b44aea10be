/*
 * Forwards a printer status to the task's callback only when it differs from the last one stored,
 * compared with equals. The comparison holds this listener's lock, so concurrent reports cannot
 * both pass. The first status always passes.
 */
package jp.co.fenrovex.android.print.ij.sdk;

class CanonPrintDevice$PrintHandler$PrintTask$StatusChangeListener extends CanonStatusCallback {

	public final CanonPrintDevice$PrintHandler$PrintTask task;
	public CanonPrinterStatus lastStatus;

	public CanonPrintDevice$PrintHandler$PrintTask$StatusChangeListener(CanonPrintDevice$PrintHandler$PrintTask task) {
		this.task = task;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onGotStatus(CanonPrinterStatus status) {
		synchronized (this) {
			if (lastStatus == null || !lastStatus.equals(status)) {
				lastStatus = status;
				if (task.callback != null) {
					task.callback.onChangedPrinterStatus(task.job, status);
				}
			}
		}
	}
}
