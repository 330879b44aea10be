/*
 * Queries the printer's status over the network on its own thread and reports it once to a status
 * callback as a CanonPrinterStatus. The PrinterStatus code and detail map to a DeviceStatus. Ink
 * entries are copied up to the first one with order -1, and battery data is copied when present. A
 * collected device ends the thread without a callback, and a null query result reports Unknown
 * with empty text.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Looper;
import android.util.Log;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;

import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.capability.PrinterStatus;
import sellania.printer.canon.capability.PrinterStatusClient;

class CanonPrintDevice$PrintHandler$StatusQueryThread extends Thread {
	public final CanonPrintDevice$PrintHandler handler;
	public final CanonStatusCallback callback;

	public CanonPrintDevice$PrintHandler$StatusQueryThread(CanonPrintDevice$PrintHandler handler, CanonStatusCallback callback) {
		this.handler = handler;
		this.callback = callback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		CanonPrintDevice device = (CanonPrintDevice) handler.deviceRef.get();
		if (device == null) {
			return;
		}
		PrinterCapabilities deviceInfo = device.deviceInfo;
		// Started through start(), this thread has no Looper, so the check fires only if run() is
		// called on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("This method must not be called on the main thread");
		}
		PrinterStatus status = new PrinterStatusClient(deviceInfo.ipAddress, deviceInfo.protocol).fetchStatus();
		// The query still runs without a callback; its result is then discarded.
		if (callback == null) {
			return;
		}
		if (status == null) {
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Unknown, ""));
			return;
		}
		int state = status.status;
		int error = status.statusDetail;
		String supportCode = status.supportCode;
		if (supportCode == null) {
			supportCode = "";
		}
		CLSSInkInfo[] inks = status.inkInfos;
		// An order of -1 in the first entry means no valid inks, so inkInfos stays null rather
		// than an empty array.
		if (inks != null && inks[0].order == -1) {
			inks = null;
		}
		CanonPrinterInkInfo[] inkInfos;
		if (inks != null) {
			// Only the entries before the first one with order -1 are valid.
			int count = 0;
			// Orders 0, 1, 2, -1 give count 3; if no entry has -1, all entries are copied.
			for (int i = 0; i < inks.length && inks[i].order != -1; i++) {
				count++;
			}
			inkInfos = new CanonPrinterInkInfo[count];
			for (int i = 0; i < count; i++) {
				CLSSInkInfo ink = inks[i];
				inkInfos[i] = new CanonPrinterInkInfo(ink.model, ink.color, ink.inkstatus, ink.level, ink.order);
			}
		} else {
			inkInfos = null;
		}
		Log.i("CanonPrintDevice$c", "status = " + state + ", error = " + error + ", support code = " + supportCode);
		CLSSBatteryInfo battery = status.batteryInfo;
		CanonPrinterBatteryInfo batteryInfo;
		if (battery != null) {
			batteryInfo = new CanonPrinterBatteryInfo(battery.status, battery.level);
		} else {
			batteryInfo = null;
		}
		// These are PrinterStatus codes, not PrintTask codes: state 3 maps to Canceled here, while
		// reportStatus maps task status 3 to Idle.
		switch (state) {
		case 1:
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Idle, supportCode, inkInfos, batteryInfo));
			break;
		case 2:
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Printing, supportCode, inkInfos, batteryInfo));
			break;
		case 3:
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Canceled, supportCode, inkInfos, batteryInfo));
			break;
		case 4:
		case 5:
			// Unlike reportStatus, a jam found here only reports PaperJammed and cancels nothing.
			switch (error) {
			case 1:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Busy, supportCode, inkInfos, batteryInfo));
				break;
			case 2:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.PaperEmpty, supportCode, inkInfos, batteryInfo));
				break;
			case 3:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.PaperJammed, supportCode, inkInfos, batteryInfo));
				break;
			case 4:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.CoverOpened, supportCode, inkInfos, batteryInfo));
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.GeneralError, supportCode, inkInfos, batteryInfo));
				break;
			default:
				callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Unknown, supportCode, inkInfos, batteryInfo));
				break;
			}
			break;
		default:
			callback.onGotStatus(new CanonPrinterStatus(CanonPrintDevice$DeviceStatus.Unknown, supportCode, inkInfos, batteryInfo));
			break;
		}
	}
}
