package com.hihonor.print;

import android.content.Context;

import com.hihonor.android.app.HiViewEx;
import com.hihonor.android.util.NoExtAPIException;
import com.hihonor.print.util.HnPrintSdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage events of the print service: adding printers to and deleting them from the trust circle
 * (the account's shared devices). Sent through the same event sink as the app's other reports.
 */
public final class PrintServiceReportData {
    private static final String TAG = "PrintServiceReportData";

    private static final int BASE_EVENT_ID = 991920100;
    private static final int EVENT_ADD_PRINTER_TO_TRUST_CIRCLE = 34;
    private static final int EVENT_DELETE_PRINTER_FROM_TRUST_CIRCLE = 36;

    private static final String PRINTER_NAME_KEY = "printerName";
    private static final String RESULT_KEY = "result";
    private static final String ERROR_CODE_KEY = "errorCode";

    private static Context sApplicationContext;

    private PrintServiceReportData() {
    }

    /**
     * Sets the context the events are sent with; the first one wins.
     *
     * @param context the application context
     */
    public static void setsApplicationContext(Context context) {
        if (sApplicationContext == null) {
            sApplicationContext = context;
        }
    }

    public static void reportAddPrinterToTrustCircle(String printerName, boolean isSuccess, int errorCode) {
        report(EVENT_ADD_PRINTER_TO_TRUST_CIRCLE, printerName, isSuccess, errorCode);
    }

    public static void reportDeletePrinterFromTrustCircle(String printerName, boolean isSuccess, int errorCode) {
        report(EVENT_DELETE_PRINTER_FROM_TRUST_CIRCLE, printerName, isSuccess, errorCode);
    }

    private static void report(int event, String printerName, boolean isSuccess, int errorCode) {
        if (sApplicationContext == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PRINTER_NAME_KEY, printerName);
            jsonObject.put(RESULT_KEY, isSuccess ? 1 : 0);
            jsonObject.put(ERROR_CODE_KEY, errorCode);
            HiViewEx.report(HiViewEx.byJson(BASE_EVENT_ID + event, jsonObject).putAppInfo(sApplicationContext));
        } catch (JSONException e) {
            HnPrintSdkLog.e(TAG, "report: " + e.getMessage());
        } catch (NoExtAPIException | NoClassDefFoundError e) {
            HnPrintSdkLog.w(TAG, "report fail " + event);
        }
    }
}
