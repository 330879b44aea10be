package com.hihonor.hwddmp.printer;

import com.hihonor.hwddmp.printer.callback.CustomJobCallback;
import com.hihonor.hwddmp.printer.callback.CustomStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.DeviceInfoCallback;
import com.hihonor.hwddmp.printer.callback.DeviceStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.PrintStatusChangedCallback;
import com.hihonor.hwddmp.printer.callback.ScanStatusChangedCallback;
import com.hihonor.hwddmp.printer.data.PrinterDeviceInfo;
import com.hihonor.hwddmp.printer.job.CustomJob;
import com.hihonor.hwddmp.printer.job.PrintJob;
import com.hihonor.hwddmp.printer.job.ScanJob;

// The printer service (PrinterServiceCore hosted by PrinterService), bound by PrinterManager.
interface IPrinterService {
    int disconnectDevice(String deviceId);
    int getCustomJobs(String nodeId, CustomJobCallback callback);
    PrinterDeviceInfo getDeviceInfoByNodeId(String nodeId);
    int getFoundDeviceInfoByUdId(String udId, DeviceInfoCallback callback);
    int getStatus(String nodeId, DeviceStatusChangedCallback callback);
    int startCustomJob(String nodeId, in CustomJob customJob, CustomStatusChangedCallback callback);
    int startPrintDocument(String nodeId, in PrintJob printJob, PrintStatusChangedCallback callback);
    int startScanDocument(String nodeId, in ScanJob scanJob, ScanStatusChangedCallback callback);
    int terminateCustomJob(int jobId);
    int terminatePrintDocument(int jobId);
    int terminateScanDocument(int jobId);
}
