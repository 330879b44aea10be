/*
 * Declares the contract a printer back end implements: discovery, connecting, status queries,
 * custom jobs, Wi-Fi network configuration, printing and scanning. Each operation returns an int
 * code and delivers later results through the callback or Consumer passed in. Stop and disconnect
 * calls identify their target by a callback, device or job object rather than by an id.
 */
package com.hihonor.hwddmp.printer;

import com.hihonor.hwddmp.printer.callback.ConfigCallback;
import com.hihonor.hwddmp.printer.callback.ConnectionCallback;
import com.hihonor.hwddmp.printer.callback.DiscoveryCallback;
import com.hihonor.hwddmp.printer.data.PrinterDevice;
import com.hihonor.hwddmp.printer.job.CustomJob;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;

import java.util.function.Consumer;

public interface IPrinterDeviceManager {


	/*
	 * 设备发现
	 */
	int startDiscovery(DiscoveryCallback discoveryCallback);

	int stopDiscovery(DiscoveryCallback discoveryCallback);


	/*
	 * 设备连接
	 */
	int connectDevice(PrinterDevice printerDevice, ConnectionCallback connectionCallback);

	int disconnectDevice(PrinterDevice printerDevice);

	/*
	 * 获取设备状态
	 */
	int getStatus(PrinterDevice printerDevice, Consumer consumer);

	/*
	 * 自定义操作
	 */
	int startCustomJob(PrinterDevice printerDevice, CustomJob customJob, Consumer customoperateCallback);

	int getCustomJobs(PrinterDevice printerDevice, Consumer consumer);

	int stopCustomJob(CustomJob customJob);


	/*
	 * wifi配网
	 */
	int configDevice(PrinterDevice printerDevice, String configCmd, ConfigCallback configCallback);

	/**
	 * 设置配网参数，默认实现返回-1
	 */
	default int setConfigInfo(String configInfos){
		// Implementations that do not override this return -1 for every input.
		return -1;
	}
	/*
	 * 打印扫描操作
	 */
	int startPrintDocument(PrinterDevice printerDevice, PrintJob printJob, Consumer printCallback);

	int stopPrintDocument(PrintJob printJob);

	int startScanDocument(PrinterDevice printerDevice, ScanJob scanJob, Consumer consumer);

	int stopScanDocument(ScanJob scanJob);
}
