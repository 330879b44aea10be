/*
 * Exposes one printer to callers: it lists the configuration values the printer supports and
 * checks a job's configuration against its capabilities. It also starts printing, cleans up failed
 * jobs, queries status and runs control commands. Printing is serialized by isPrinting, which
 * print sets under lock and unlockForPrinting clears when the handler finishes a job or a clean-up
 * thread runs. Each print, cleanUp and getStatus call builds a new PrintHandler on the main
 * looper, so removeMessages in one never drops another call's messages. The work itself runs on
 * threads those handlers start.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import jp.co.fenrovex.android.print.ij.printing.PrintTask;
import jp.co.fenrovex.android.print.ij.util.PrintableStatusMapper;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInputbinInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.settings.PrintSettings;
import sellania.printer.canon.settings.PrintSettingsResolver;

/**
 * The CanonPrintDevice.
 */
public final class CanonPrintDevice extends CanonPrintDeviceBase {
	private static final String TAG = "CanonPrintDevice";

	/**
	 * Monitor guarding the check-and-set of isPrinting in print and its reset in
	 * unlockForPrinting.
	 */
	public final Object lock = new Object();

	/**
	 * The implementation object of printing.
	 */
	public PrintTask printingTask;

	/**
	 * The Callback object.
	 */
	public CanonPrintCallback printCallback;

	/**
	 * The PrintHandler object.
	 */
	public CanonPrintDevice$PrintHandler handler = null;

	/**
	 * True from a successful print until MSG_PRINT_DONE or a CleanUpThread calls
	 * unlockForPrinting; cleanUp refuses to run while it is false.
	 */
	public boolean isPrinting = false;

	/**
	 * deviceInfo goes to CanonPrintDeviceBase. The methods here read it as PrinterCapabilities
	 * and, when it is one, as a PrintSettingsResolver.
	 */
	public CanonPrintDevice(Context context, PrinterCapabilities deviceInfo) {
		super(context, deviceInfo);
	}

	/**
	 * Translates the printer's capability lists into job-side values for one configuration, sorted
	 * ascending. Paper sizes and media types go through statusMap and secondaryStatusMap, and
	 * other settings keep recognized codes as they are. Anything unknown becomes
	 * PRINTJOB_INVALID_VALUE, so that value can appear more than once. A missing capability or an
	 * empty list gives an empty list; a configuration with no case, such as Copies, gives null.
	 */
	public static ArrayList getSupportedValues(
			PrintSettingsResolver caps, CanonPrintJob.Configuration type) {
		List values = null;
		int value;
		switch (type) {
		case PaperSize:
			if (caps.capabilityPrint != null) {
				values = PrintSettingsResolver.toList(caps.capabilityPrint.availableSizeSettings);
			}
			if (values == null || values.size() == 0) {
				return new ArrayList();
			} else {
				ArrayList newValues = new ArrayList(values.size());
				for (int i = 0; i < values.size(); i++) {
					value = ((Integer) values.get(i)).intValue();
					// The user defined size is only offered when the printer reports its limits.
					if (value == 81) {
						CLSSInputbinInfo inputInfo = caps.findInputBin();
						if (inputInfo != null
							&& inputInfo.getPapersize_custom_width().length == 2
							&& inputInfo.getPapersize_custom_height().length == 2) {
							newValues.add(value);
						}
					} else {
						newValues.add(value);
					}
				}
				// Mapping happens after filtering, so the custom-size check above compares printer
				// code 81, not the job-side value.
				for (int i = 0; i < newValues.size(); i++) {
					value = ((Integer) newValues.get(i)).intValue();
					value = PrintableStatusMapper.statusMap.containsKey(value) ?
						PrintableStatusMapper.statusMap.get(value).intValue() : CanonPrintJob.PRINTJOB_INVALID_VALUE;
					newValues.set(i, value);
				}
				// Sorting is done on the job-side values, so the order does not follow the
				// printer's own list.
				Collections.sort(newValues);
				return newValues;
			}

		case MediaType:
			if (caps.capabilityPrint != null) {
				values = PrintSettingsResolver.toList(caps.capabilityPrint.availableMediaSettings);
			}
			if (values == null || values.size() == 0) {
				return new ArrayList();
			} else {
				ArrayList newValues = new ArrayList(values.size());
				for (int i = 0; i < values.size(); i++) {
					value = ((Integer) values.get(i)).intValue();
					value = PrintableStatusMapper.secondaryStatusMap.containsKey(value) ?
						PrintableStatusMapper.secondaryStatusMap.get(value).intValue() : CanonPrintJob.PRINTJOB_INVALID_VALUE;
					newValues.add(value);
				}
				Collections.sort(newValues);
				return newValues;
			}

		case ColorMode:
			if (caps.capabilityPrint != null) {
				values = PrintSettingsResolver.toList(caps.capabilityPrint.availableColorSettings);
			}
			if (values == null || values.size() == 0) {
				return new ArrayList();
			} else {
				ArrayList newValues = new ArrayList(values.size());
				for (int i = 0; i < values.size(); i++) {
					value = ((Integer) values.get(i)).intValue();
					switch (value) {
						case 1:
						case 2:
						case 3:
						case 4:
							break;
						default:
							value = CanonPrintJob.PRINTJOB_INVALID_VALUE;
							break;
					}
					newValues.add(value);
				}
				Collections.sort(newValues);
				return newValues;
			}

		case Borderless:
			if (caps.capabilityPrint != null) {
				values = PrintSettingsResolver.toList(caps.capabilityPrint.availableBorderSettings);
			}
			// Only null is tested here, but an empty list still yields an empty result.
			if (values == null) {
				return new ArrayList();
			} else {
				ArrayList newValues = new ArrayList(values.size());
				for (int i = 0; i < values.size(); i++) {
					value = ((Integer) values.get(i)).intValue();
					switch (value) {
						case 1:
							value = 1;
							break;
						case 2:
							value = 2;
							break;
						default:
							value = CanonPrintJob.PRINTJOB_INVALID_VALUE;
							break;
					}
					newValues.add(value);
				}
				Collections.sort(newValues);
				return newValues;
			}

		case Duplex:
			if (caps.capabilityPrint != null) {
				values = PrintSettingsResolver.toList(caps.capabilityPrint.availableDuplexSettings);
			}
			if (values == null || values.size() == 0) {
				return new ArrayList();
			} else {
				ArrayList newValues = new ArrayList(values.size());
				for (int i = 0; i < values.size(); i++) {
					value = ((Integer) values.get(i)).intValue();
					switch (value) {
						case 1:
							value = 1;
							break;
						case 3:
							value = 3;
							break;
						case 4:
							value = 4;
							break;
						default:
							value = CanonPrintJob.PRINTJOB_INVALID_VALUE;
							break;
					}
					newValues.add(value);
				}
				Collections.sort(newValues);
				return newValues;
			}

		case Quality:
			if (caps.capabilityPrint != null) {
				values = PrintSettingsResolver.toList(caps.capabilityPrint.availableQualitySettings);
			}
			if (values == null || values.size() == 0) {
				return new ArrayList();
			} else {
				ArrayList newValues = new ArrayList(values.size());
				for (int i = 0; i < values.size(); i++) {
					value = ((Integer) values.get(i)).intValue();
					switch (value) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							break;
						default:
							value = CanonPrintJob.PRINTJOB_INVALID_VALUE;
							break;
					}
					newValues.add(value);
				}
				Collections.sort(newValues);
				return newValues;
			}

		case UserDefinitionSize:
			CLSSInputbinInfo inputbin = caps.findInputBin();
			// The result is [min width, max width, min height, max height], each long cut to int.
			// Width limits {100, 300} and height limits {150, 500} give [100, 300, 150, 500].
			// isPrintableConfiguration reads the same arrays with the minimum at index 0 and the
			// maximum at index 1.
			if (inputbin != null
					&& inputbin.getPapersize_custom_width().length == 2
					&& inputbin.getPapersize_custom_height().length == 2) {
				ArrayList newValues = new ArrayList(4);
				long[] data = inputbin.getPapersize_custom_width();
				for (long v : data) {
					newValues.add((int)v);
				}
				data = inputbin.getPapersize_custom_height();
				for (long v : data) {
					newValues.add((int)v);
				}
				return newValues;
			} else {
				return new ArrayList();
			}

		default:
			// Copies, CustomWidth and CustomHeight fall here and give null; getParameterList never
			// asks for them.
			return null;
		}
	}

	/**
	 * Gets parameter list.
	 *
	 * @return The list of printable parameter. ({@code key:value} = {CanonPrintJob.Configuration, ArrayList<Integer>})
	 */
	@Override
	public Hashtable getParameterList() {
		Hashtable ret = null;

		// Device check.
		if (deviceInfo != null && isReadyDevice()) {
			// Capability check.
			if (!(deviceInfo instanceof PrintSettingsResolver)) {
				Log.e(TAG, "#printconf checker: failed; printer is not supported this method.");
				return ret;
			}
			// All seven keys are present, and a value may be an empty list when the printer
			// reports nothing for it.
			ret = new Hashtable();

			ret.put(CanonPrintJob.Configuration.ColorMode,
					getSupportedValues((PrintSettingsResolver) deviceInfo, CanonPrintJob.Configuration.ColorMode));
			ret.put(CanonPrintJob.Configuration.PaperSize,
					getSupportedValues((PrintSettingsResolver) deviceInfo, CanonPrintJob.Configuration.PaperSize));
			ret.put(CanonPrintJob.Configuration.MediaType,
					getSupportedValues((PrintSettingsResolver) deviceInfo, CanonPrintJob.Configuration.MediaType));
			ret.put(CanonPrintJob.Configuration.Borderless,
					getSupportedValues((PrintSettingsResolver) deviceInfo, CanonPrintJob.Configuration.Borderless));
			ret.put(CanonPrintJob.Configuration.Duplex,
					getSupportedValues((PrintSettingsResolver) deviceInfo, CanonPrintJob.Configuration.Duplex));
			ret.put(CanonPrintJob.Configuration.Quality,
					getSupportedValues((PrintSettingsResolver) deviceInfo, CanonPrintJob.Configuration.Quality));
			ret.put(CanonPrintJob.Configuration.UserDefinitionSize,
					getSupportedValues((PrintSettingsResolver) deviceInfo, CanonPrintJob.Configuration.UserDefinitionSize));
		}

		return ret;
	}

	/**
	 * Execute a control command.
	 *
	 * @param command the {@code ControlCommand} that will be executed.
	 * @param callback the control callback.
	 * @see CanonPrintDeviceBase$ControlCommand
	 */
	@Override
	public void execControlCommand(CanonPrintDeviceBase$ControlCommand command, CanonControlCallback callback) {
		(new CanonPrintDevice$ControlCommandThread(this, command, callback)).start();
	}

	/**
	 * Prints a document.
	 *
	 * @param job the CanonPrintJob instance.
	 * @param callback the {@code CanonPrintCallback} instance.
	 * @return {@code false} if an error occurs, {@code true} if print processing started normally.
	 */
	@Override
	public boolean print(CanonPrintJob job, CanonPrintCallback callback) {
		// Each rejection returns false before the lock is touched, so a rejected job never blocks
		// later prints.
		if (job == null) {
			Log.e(TAG, "#print: job is null.");
			return false;
		}
		if (!isReadyDevice()) {
			Log.e(TAG, "#print: device is not ready.");
			return false;
		}
		if (job.isFinished()) {
			Log.e(TAG, "#print: job is finished.");
			return false;
		}
		if (job.canceled) {
			Log.e(TAG, "#print: job is canceled.");
			return false;
		}
		if (job.printFile == null) {
			Log.e(TAG, "#print: job print file is null.");
			return false;
		}

		boolean lockRet = false;
		Log.i(TAG, "#lock: enter lock.");

		// Check and set happen in one synchronized block, so of two concurrent print calls only
		// one starts; the other returns false.
		synchronized (this.lock) {
			if (!isPrinting) {
				isPrinting = true;
				lockRet = true;

				Log.i(TAG, "#lock: success.");
			}
		}

		// Send message.
		if (!lockRet) {
			Log.e(TAG, "#print: Is\u3000Processing.");

			return false;
		}

		printCallback = callback;

		// A fresh PrintTask and handler replace those of any earlier job. The handler holds them
		// only weakly, so these fields keep them alive while the job runs.
		printingTask = new PrintTask(context);
		handler = new CanonPrintDevice$PrintHandler(context, Looper.getMainLooper(), this, printingTask, printCallback);
		Message msg = handler.obtainMessage(CanonPrintDevice$PrintHandler.MSG_RENDER, job);
		// true means only that MSG_RENDER was queued; the outcome arrives through the callback.
		handler.sendMessage(msg);

		return true;
	}

	/**
	 * Used to clean up the failed job.
	 * 
	 * @param cjob CanonPrintJob instance that has failed.
	 * @param callback the callback that receives the result of the clean up.
	 * @see CanonPrintJob
	 * @see CanonCleanUpCallback
	 */
	@Override
	public boolean cleanUp(CanonPrintJob cjob, CanonCleanUpCallback callback) {
		// Clean-up is accepted only while a print holds the lock, since its thread ends by
		// releasing it.
		if (callback == null || !isPrinting) {
			return false;
		}
		CanonPrintDevice$CleanUpRequest req = new CanonPrintDevice$CleanUpRequest();
		req.job = cjob;
		req.callback = callback;

		// This handler has no PrintTask or callback; CleanUpThread only needs its device
		// reference.
		CanonPrintDevice$PrintHandler ph = new CanonPrintDevice$PrintHandler(
			context,
			Looper.getMainLooper(),
			this,
			null,
			null
		);
		ph.sendMessage(ph.obtainMessage(CanonPrintDevice$PrintHandler.MSG_CLEANUP_FAILED_JOB, req));

		return true;
	}

	/**
	 * Gets printer status.
	 *
	 * @param callback the implementation instance of CanonStatusCallback.
	 * @return false if callback is null, else true.
	 * @see CanonStatusCallback
	 */
	@Override
	public boolean getStatus(CanonStatusCallback callback) {
		if (callback == null) {
			return false;
		}
		// MSG_GET_STATUS only starts a StatusQueryThread with the device reference, so a handler
		// without task or callback is enough.
		CanonPrintDevice$PrintHandler ph = new CanonPrintDevice$PrintHandler(
			context,
			Looper.getMainLooper(),
			this,
			null,
			null
		);
		ph.sendMessage(ph.obtainMessage(CanonPrintDevice$PrintHandler.MSG_GET_STATUS, callback));
		return true;
	}

	void unlockForPrinting() {
		Log.i(TAG, "#unlock: enter unlock.");

		synchronized (lock) {
			// Clearing without checking the caller lets both MSG_PRINT_DONE and CleanUpThread
			// release the lock; a second release just leaves it false.
			this.isPrinting = false;

			Log.i(TAG, "#unlock: success.");
		}

	}

	/**
	 * Checks whether the printer accepts the print settings of a job.
	 *
	 * @param job The job was set printing parameters to check.
	 * @return enum PrintableStatus.
	 */
	@Override
	public CanonPrintDevice.PrintableStatus isPrintableConfiguration(CanonPrintJob job) {
		// -27 is the code returned for a null job, an unready device, or a deviceInfo that is not
		// a PrintSettingsResolver. PrintableStatusMapper turns it into a PrintableStatus.
		int state = -27;
		// Null check of parameters.
		if (job == null) {
			Log.e(TAG, "#printconf checker: failed; job is null.");
			return PrintableStatusMapper.toPrintableStatus(state);
		}

		if (!isReadyDevice()) {
			Log.e(TAG, "#printconf checker: failed; printer is not ready.");

			return PrintableStatusMapper.toPrintableStatus(state);
		}
    
		// Capability check.
		if (!(deviceInfo instanceof PrintSettingsResolver)) {
			Log.e(TAG, "#printconf checker: failed; printer is not supported this method.");
			return PrintableStatusMapper.toPrintableStatus(state);
		}

		PrintSettings setting = new PrintSettings();
		// Custom paper size check.
		int val = job.getPrintConfiguration(CanonPrintJob.Configuration.PaperSize);
		// Limits are inclusive. With width limits {100, 300}, a width of 300 passes and 301
		// returns the -28 code. So does any custom size on a printer whose input bin lacks
		// two-element limit arrays.
		if (val == CanonPrintParams.PAPERSIZE_USERDEFINITION) {
			int w = job.getPrintConfiguration(CanonPrintJob.Configuration.CustomWidth);
			int h = job.getPrintConfiguration(CanonPrintJob.Configuration.CustomHeight);
			// Inputbin check.
			CLSSInputbinInfo inputbin = deviceInfo.findInputBin();
			if (inputbin != null
					&& inputbin.getPapersize_custom_width().length == 2
					&& inputbin.getPapersize_custom_height().length == 2) {
				long[] data = inputbin.getPapersize_custom_width();
				int minWidth = (int)data[0];
				int maxWidth = (int)data[1];
				data = inputbin.getPapersize_custom_height();
				int minHeight = (int)data[0];
				int maxHeight = (int)data[1];
				if (minWidth > w || maxWidth < w || minHeight > h || maxHeight < h) {
					Log.e(TAG, "#printconf checker: failed; printer use the invalid paper size.");
					return PrintableStatusMapper.toPrintableStatus(-28);
				}
			} else {
				Log.e(TAG, "#printconf checker: failed; printer is not supported custom paper size.");
				return PrintableStatusMapper.toPrintableStatus(-28);
			}
			setting.extraFlags = job.getPrintConfiguration(CanonPrintJob.Configuration.CustomWidth);
			setting.extraMask = job.getPrintConfiguration(CanonPrintJob.Configuration.CustomHeight);
		}
		// The paper size and media lookups match MSG_PRINT in PrintHandler, so the check sees the
		// printer codes that printing would send.
		val = job.getPrintConfiguration(CanonPrintJob.Configuration.PaperSize);
		state = 65535;
		for(Iterator it = PrintableStatusMapper.statusMap.keySet().iterator(); it.hasNext();)
		{
			Integer printerCode = (Integer)it.next();
			if(PrintableStatusMapper.statusMap.get(printerCode).equals(val)) {
				state = printerCode;
				break;
			}
		}
		setting.paperSizeId = state;
		val = job.getPrintConfiguration(CanonPrintJob.Configuration.MediaType);
		state = 65535;
		for(Iterator it = PrintableStatusMapper.secondaryStatusMap.keySet().iterator(); it.hasNext();)
		{
			Integer printerCode = (Integer)it.next();
			if(PrintableStatusMapper.secondaryStatusMap.get(printerCode).equals(val)) {
				state = printerCode;
				break;
			}
		}
		setting.mediaType = state;
		// Color, borderless, duplex and quality accept the same codes as MSG_PRINT, with 0xffff
		// for anything else.
		int type = job.getPrintConfiguration(CanonPrintJob.Configuration.ColorMode);
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			type = 0xffff;// invalid
			break;
		}
		setting.colorMode = type;

		type = job.getPrintConfiguration(CanonPrintJob.Configuration.Borderless);
		switch (type) {
		case 1:
			type = 1;
			break;
		case 2:
			type = 2;
			break;
		default:
			type = 0xffff; // invalid
			break;
		}
		setting.borderlessPrint = type;

		type = job.getPrintConfiguration(CanonPrintJob.Configuration.Duplex);
		switch (type) {
		case 1:
			type = 1;
			break;
		case 3:
			type = 3;
			break;
		case 4:
			type = 4;
			break;
		default:
			type = 0xffff; // invalid
			break;
		}
		setting.duplexPrint = type;

		// ManualDuplex is not part of the settings checked here.
		state = job.getPrintConfiguration(CanonPrintJob.Configuration.Quality);
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			state = 0xffff;// invalid
			break;
		}
		setting.quality = state;
		setting.copies = job.getPrintConfiguration(CanonPrintJob.Configuration.Copies);

		PrintSettingsResolver resolver = (PrintSettingsResolver) deviceInfo;
		int result;
		// Copies of 0 or less return -25 before the capability is consulted; a missing
		// capabilityPrint returns -26.
		if (setting.copies <= 0) {
			result = -25;
		} else {
			CLSSCapabilityResponsePrint capabilityPrint = resolver.capabilityPrint;
			if (capabilityPrint == null) {
				result = -26;
			} else {
				CLSSPrintSettingsInfo info = new CLSSPrintSettingsInfo();
				// The settings built above go in field by field; the remaining arguments are the
				// constants shown, not taken from the job.
				info.set(setting.paperSizeId, setting.mediaType, setting.borderlessPrint, setting.colorMode,
						setting.duplexPrint, setting.quality, setting.inputBin, setting.paperGap,
						setting.loadMediaType, setting.multiTrayType, setting.multiTrayPos, 65535, 65535, 65535,
						setting.sizeOption, 65535, Integer.MAX_VALUE, Integer.MAX_VALUE, 4294967295L, 4294967295L,
						65535, 65535, 65535, 65535, 65535, 65535, setting.extraFlags, setting.extraMask,
						setting.imageCorrection, setting.sharpness, setting.fitToPaper, setting.borderMode);
				// The code from isPrintableSettings goes through the same mapper as the early
				// error codes.
				result = capabilityPrint.isPrintableSettings(info, 1, resolver.deviceCapXml);
			}
		}
		return PrintableStatusMapper.toPrintableStatus(result);
	}

	/**
	 * The Printable Status.
	 */
	public enum PrintableStatus {
		OK,

		CONFLICT_BORDERLESS,

		CONFLICT_COLOR,

		CONFLICT_DUPLEX,

		CONFLICT_QUALITY,

		INAPPLICABLE_MEDIA,

		INAPPLICABLE_SIZE,

		INAPPLICABLE_COPIES,

		NULL_CAPABILITY,

		ERROR_CONFIGURATION,

		ERROR_USER_DEFINITION,

		OTHER
	}
}
