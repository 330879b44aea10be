package com.hihonor.print.service;

import android.print.PrintJobInfo;

// Client of the bridge to the system print spooler: told when a spooler job changes state.
interface IPrintAssistantAospCommClient {
    void onPrintJobStateChanged(in PrintJobInfo printJobInfo);
}
