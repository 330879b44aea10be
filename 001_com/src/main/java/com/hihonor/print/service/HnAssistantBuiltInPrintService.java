package com.hihonor.print.service;

import android.print.PrinterId;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;
import com.hihonor.print.HnPrintManager;

import java.util.List;

//内置print系统服务
public class HnAssistantBuiltInPrintService extends PrintService {
    private static final String TAG = "HnAssistantBuiltInPrintService";
    private HnPrintManager mPrintManager;

    @Override
    @Nullable
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscoverySession() {
            @Override
            public void onStartPrinterDiscovery(@NonNull List<PrinterId> priorityList) {
            }

            @Override
            public void onStopPrinterDiscovery() {

            }

            @Override
            public void onValidatePrinters(@NonNull List<PrinterId> printerIds) {

            }

            @Override
            public void onStartPrinterStateTracking(@NonNull PrinterId printerId) {

            }

            @Override
            public void onStopPrinterStateTracking(@NonNull PrinterId printerId) {

            }

            @Override
            public void onDestroy() {

            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because the callbacks below use it without a null check.
        mPrintManager = HnPrintManager.getInstance(this);
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // The system job id is wrapped so that queue and cancel refer to the same manager entry.
        HnPrintJobId hnPrintJobId = new HnPrintJobId(printJob.getId());
        HnPrintJobInfo printJobInfo = mPrintManager.getPrintJob(hnPrintJobId);
        // A job the manager already has is left alone, so the same system job never starts twice.
        if (printJobInfo != null) {
            // HnPrintManager already has this print job, don't queue it again
            return;
        }
        // The system job info is converted using the package manager before it is handed over.
        mPrintManager.startPrintJob(new HnPrintJobInfo(printJob.getInfo(), getPackageManager()));
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        HnPrintJobId hnPrintJobId = new HnPrintJobId(printJob.getId());
        mPrintManager.cancelPrintJob(hnPrintJobId);
    }
}
