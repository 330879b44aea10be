package com.hihonor.print.service;

import android.net.Uri;
import android.print.PrintJobInfo;
import com.hihonor.print.service.IPrintAssistantAospCommClient;

// The bridge to the system print spooler (AospPrintCommunicationService).
interface IPrintAssistantAospCommService {
    void setClient(IPrintAssistantAospCommClient client);
    void onUpdatePrintDocumentUri(in PrintJobInfo printJobInfo, in Uri uri);
}
