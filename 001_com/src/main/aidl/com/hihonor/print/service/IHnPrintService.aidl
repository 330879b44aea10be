package com.hihonor.print.service;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnScanJobId;
import com.hihonor.print.HnScanJobInfo;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.ICapabilitiesCallback;
import com.hihonor.print.service.IHnAospCmdsListener;
import com.hihonor.print.service.IHnConfigCallback;
import com.hihonor.print.service.IHnPrintServiceClient;
import com.hihonor.print.service.IHnPrinterInfoCallback;

// The print engine service (HnPrintService), bound by RemotePrintService.
interface IHnPrintService {
    void startDiscovery();
    void stopDiscovery();
    void startPrintJob(in HnPrintJobInfo printJobInfo);
    void cancelPrintJob(in HnPrintJobId printJobId);
    void restartPrintJob(in HnPrintJobId printJobId);
    void startScanJob(in HnScanJobInfo scanJobInfo);
    void cancelScanJob(in HnScanJobId scanJobId);
    void setClient(IHnPrintServiceClient client);
    void startPrinterMonitor();
    void stopPrinterMonitor();
    void addMonitoringPrinters(in List<PrinterId> printerIds);
    void deleteMonitoringPrinters(in List<PrinterId> printerIds);
    void bleVerifyDevice(in PrinterId printerId, ICapabilitiesCallback callback);
    void configPrinterDevice(in PrinterId printerId, String ssid, String password, IHnConfigCallback callback);
    void cancelPrinterDeviceConfig();
    void getPrinterInfoByNodeId(String nodeId, IHnPrinterInfoCallback callback);
    void disConnectBleDevice(String mac);
    void registerAospCommandsListener(IHnAospCmdsListener listener);
    void unregisterAospCommandsListener(IHnAospCmdsListener listener);
    void notifyAospJobStateChange(in HnPrintJobInfo printJobInfo);
    void setProductId(String productId);
}
