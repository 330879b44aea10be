/*
 * Sends the print app's usage and timing events to HiView as JSON payloads. Each report method
 * builds a JSONObject with fixed keys and passes it to reportData with an event id, which is the
 * base id plus a per-event offset. reportData adds app info from the stored context and submits
 * the event. Several reports read mutable records for network setup, printer search, scan jobs and
 * transfers that sit in static fields: callers store a record, fill in its times and result, then
 * call the matching report, which returns without sending while that record is null.
 * setApplicationContext should run first, because most report methods return early while no
 * context is stored, and JSON errors are logged rather than thrown to the caller.
 */
package com.hihonor.print.report;

import android.content.Context;

import androidx.annotation.NonNull;

import com.hihonor.android.app.HiViewEx;
import com.hihonor.android.util.NoExtAPIException;
import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.ui.HonorPrintApplication;
import com.hihonor.print.util.HnLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the encapsulation class of event reporting
 *
 */
public class HonorPrintReportData {
    /**
     * package name of hnmagicportal
     */
    public static final String KEY_HN_DOCK_BAR_PACKAGE = "com.hihonor.hnmagicportal";

    /**
     * Every event id sent is this base plus one offset below; for example, entry usage goes out as
     * 991920100 + 9 = 991920109.
     */
    private static final int BASE_EVENT_ID = 991920100;

    private static final int EVENT_ENTER = 9;

    private static final int EVENT_APP_QUIT_INFO = 10;

    private static final int EVENT_FUNCTION_USAGE = 11;

    private static final int EVENT_NETWORK_CONFIG = 12;

    private static final int EVENT_PRINT_TYPE_STATUS = 13;

    private static final int EVENT_SCAN_TYPE_STATUS = 14;

    private static final int EVENT_BLOCK = 15;

    private static final int EVENT_WPS_CONVERT_STATUS = 16;

    private static final int EVENT_SAVE_FILE_STATUS = 17;

    private static final int EVENT_FIND_PRINTER_STATUS = 18;

    private static final int EVENT_CONNECT_PRINTER_STATUS = 19;

    private static final int EVENT_SLOWLY_TRANSFER_STATUS = 20;

    private static final int EVENT_TOTAL_TRANSFER_STATUS = 21;

    private static final int EVENT_PAPER_RECOVERY_RESULT = 22;

    private static final int EVENT_DOWNLOAD_PLUGIN_TYPE = 23;

    private static final int EVENT_SELECT_PLUGIN_USE = 24;

    private static final int EVENT_AGREE_SERVICE = 32;

    private static final int EVENT_PRINTER_ONLINE = 33;

    private static final int EVENT_PRINTER_CONNECTED = 35;

    private static final int EVENT_ENTER_NFC = 37;

    private static final int EVENT_START_PRINT = 38;

    private static final int EVENT_PRINT_DATA = 39;

    private static final int EVENT_PRINT_FAIL = 40;

    /**
     * Status values for reportAgreeService: agreeing sends 1 and stopping sends 0.
     */
    private static final int AGREE_SERVICE = 1;

    private static final int STOP_SERVICE = 0;

    /**
     * Type values for reportPrinterConnected; PRINTER_CONNECTED (0) is also the result code that
     * several reports compare against to pick their branch.
     */
    private static final int PRINTER_CONNECTED = 0;

    private static final int PRINTER_NOT_CONNECTED = 1;

    private static final String STATUS_KEY = "status";

    /**
     * Device type values for reportPrinterOnline; IS_TRUST_CIRCLE_DEVICE (1) is also compared
     * against record results in reportPrintJobResult and reportScanJobResult.
     */
    private static final int IS_TRUST_CIRCLE_DEVICE = 1;

    private static final int NOT_TRUST_CIRCLE_DEVICE = 0;

    private static final String FILE_SIZE_KEY = "fileSize";

    private static final String SPENT_TIME_KEY = "spentTime";

    private static final String PICTURE_NUM_KEY = "pictureNum";

    private static final String PRINT_SUCCESS_NUM_KEY = "printSuccessNum";

    private static final String PRINT_FAIL_NUM_KEY = "printFailNum";

    private static final String TAG = "HonorPrintReportData";

    private static final String PRINTER_NAME_KEY = "printerName";

    private static final String DEVICE_TYPE_KEY = "device_type";

    private static final String ERR_MSG_KEY = "errorMsg";

    private static final String ERROR_CODE_KEY = "errorCode";

    private static final String PRINTER_TYPE_KEY = "printerType";

    private static final String RESULT_KEY = "result";

    private static final String TYPE_KEY = "type";

    private static final String MODEL_KEY = "model";

    private static final boolean IS_OPEN = true;

    /**
     * Starts true and changes only through setHonorShareEnterFlag; checkIfEnterFromHonorShare
     * returns it as stored.
     */
    private static boolean isHonorShareEnterFlag = true;

    /**
     * Holds the id from setPrintFunction; 0 is the int default and matches no PrintFunctionEnum
     * value, so reportFunctionUsage treats 0 as not set and sends nothing.
     */
    private static int printFunction;

    /**
     * Set by setApplicationContext and attached to every event in reportData; while it is null,
     * most report methods return early.
     */
    private static Context applicationContext;

    /**
     * The record fields below are shared by reference: each getter returns the object its setter
     * stored, so callers can update it in place before calling the report that reads it.
     */
    private static NetworkConfigRecord networkConfigRecord;

    private static FindPrinterDelayRecord findPrinterDelayRecord;

    private static ScanJobRecord scanJobRecord;

    private static TransferRecord transferRecord;

    /**
     * Plugin name sent by reportFunctionUsage when the handwritten or paper plane function was
     * chosen.
     */
    private static String educationPluginName;

    /**
     * Throws even when reached through reflection, so the class is used only through its static
     * methods.
     */
    private HonorPrintReportData() throws InstantiationException { throw new InstantiationException("u cannot instantiated me..."); }

    /**
     * the function is whether enter in honorShare
     *
     * @return true when honorShare enter
     */
    public static boolean checkIfEnterFromHonorShare() {
        return isHonorShareEnterFlag;
    }

    /**
     * get find printer record
     *
     * @return FindPrinterDelayRecord
     */
    public static FindPrinterDelayRecord getFindPrinterDelayRecord() {
        return findPrinterDelayRecord;
    }

    /**
     * get network config record
     *
     * @return NetworkConfigRecord
     */
    public static NetworkConfigRecord getNetworkConfigRecord() {
        return networkConfigRecord;
    }

    /**
     * get scan job record
     *
     * @return ScanJobRecord
     */
    public static ScanJobRecord getScanJobRecord() {
        return scanJobRecord;
    }

    /**
     * get transmission record
     *
     * @return TransferRecord
     */
    public static TransferRecord getTransferRecord() {
        return transferRecord;
    }

    /**
     * the function is to report whether agree service
     *
     * @param isAgree boolean agree
     */
    public static void reportAgreeService(boolean isAgree) {
        // No context check here: the event goes to reportData whether or not setApplicationContext
        // has run, and the context passed on to putAppInfo may still be null.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(STATUS_KEY, isAgree ? AGREE_SERVICE : STOP_SERVICE);
            reportData(BASE_EVENT_ID + EVENT_AGREE_SERVICE, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportAgreeService: " + e.getMessage());
        }
    }

    /**
     * the function is to report block reason
     *
     * @param error block reason
     */
    public static void reportBlockReason(String error) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            // The error text is sent unchanged under the incident key.
            jsonObject.put("incident", error);

            reportData(BASE_EVENT_ID + EVENT_BLOCK, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportBlockReason: " + e.getMessage());
        }
    }

    /**
     * the function is to report the time it takes to connect a printer
     *
     * @param printerName printer name
     * @param spentTime   spend time (ms)
     */
    public static void reportConnectPrinterDelay(String printerName, long spentTime) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PRINTER_NAME_KEY, printerName);
            // The cast keeps only the low 32 bits, so durations up to Integer.MAX_VALUE ms (about
            // 24.8 days) arrive unchanged; the other int casts of times in this class behave the
            // same way.
            jsonObject.put(SPENT_TIME_KEY, (int) spentTime);

            reportData(BASE_EVENT_ID + EVENT_CONNECT_PRINTER_STATUS, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportConnectPrinterDelay: " + e.getMessage());
        }
    }

    /**
     * report data to hiview
     * @param eventId the event id of some event
     * @param jsonObject the data for report
     */
    private static void reportData(int eventId, JSONObject jsonObject) {
        try {
            // Logs the payload at debug level before sending, so each event's JSON can be checked
            // in the log.
            HnLog.d(TAG, jsonObject.toString());
            // byJson wraps the payload with the event id, putAppInfo adds details from the stored
            // application context, and report submits the event.
            HiViewEx.report(HiViewEx.byJson(eventId, jsonObject).putAppInfo(applicationContext));
        } catch (NoExtAPIException exception) {
            HnLog.w(TAG, " report fail " + eventId);
        } catch (NoClassDefFoundError exception) {
            HnLog.w(TAG, " version is not right");
        }
    }

    /**
     * the function is to report printer plug-in download method
     *
     * @param result download result status
     * @param downloadType printer plug-in download method
     */
    public static void reportDownloadPluginType(int result, int downloadType) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT_KEY, result);
            jsonObject.put(TYPE_KEY, downloadType);

            reportData(BASE_EVENT_ID + EVENT_DOWNLOAD_PLUGIN_TYPE, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportDownloadPluginType: " + e.getMessage());
        }
    }

    /**
     * the function is to report entering from nfc
     *
     * @param model model
     */
    public static void reportEnterNfc(String model) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(MODEL_KEY, model);

            reportData(BASE_EVENT_ID + EVENT_ENTER_NFC, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportEnterNfc: " + e.getMessage());
        }
    }

    /**
     * the function is to report application entry method
     *
     * @param enterType enter type
     */
    public static void reportEnterUsage(EnterType enterType) {
        // Runs before the context check, so the enter type is recorded even when no event is sent;
        // enterType must be non-null, because getType below would throw a NullPointerException
        // that only JSONException handling surrounds.
        HonorPrintApplication.setEnterType(enterType);
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(TYPE_KEY, enterType.getType());

            reportData(BASE_EVENT_ID + EVENT_ENTER, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportEnterUsage: " + e.getMessage());
        }
    }

    /**
     * the function is to report the time it takes to find a printer
     */
    public static void reportFindPrinterDelay() {
        try {
            // Returns quietly unless both the context and a record stored by
            // setFindPrinterDelayRecord exist.
            if (applicationContext == null || findPrinterDelayRecord == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT_KEY, findPrinterDelayRecord.getResult());

            // Result 0 sends the printer name and end minus start; for example, start 1000 and end
            // 4500 give 3500. Any other result sends an empty name and the time from start to now.
            if (findPrinterDelayRecord.getResult() == PRINTER_CONNECTED) {
                jsonObject.put(PRINTER_NAME_KEY, findPrinterDelayRecord.getPrinterName());
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (findPrinterDelayRecord.getEndTime() - findPrinterDelayRecord.getStartTime()));
            } else {
                jsonObject.put(PRINTER_NAME_KEY, "");
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (System.currentTimeMillis() - findPrinterDelayRecord.getStartTime()));
            }

            reportData(BASE_EVENT_ID + EVENT_FIND_PRINTER_STATUS, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportFindPrinterDelay: " + e.getMessage());
        }
    }

    /**
     * the function is to report usage of application function
     */
    public static void reportFunctionUsage() {
        try {
            // Nothing is sent until setPrintFunction has stored a nonzero id.
            if (printFunction == 0 || applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("printFunctionId", printFunction);

            reportData(BASE_EVENT_ID + EVENT_FUNCTION_USAGE, jsonObject);
            // After the function event, handwritten print (10) also reports educationPluginName
            // with type 1, and paper plane print (11) reports it with type 0; other functions send
            // only the function event. If no plugin name was set, put with a null value leaves the
            // pluginName key out.
            if (printFunction == PrintFunctionEnum.HANDWRITTEN_PRINT.getPrintFunction()) {
                reportPluginUserSelect(educationPluginName, 1);
            } else if (printFunction == PrintFunctionEnum.PAPER_PLANE_PRINT.getPrintFunction()) {
                reportPluginUserSelect(educationPluginName, 0);
            }
        } catch (JSONException e) {
            HnLog.e(TAG, "reportFunctionUsage: " + e.getMessage());
        }
    }

    /**
     * the function is to report infos when quit application
     *
     * @param printerInfoList printer list
     */
    public static void reportInfoAfterQuit(@NonNull List<HnPrinterInfo> printerInfoList) {
        try {
            if (applicationContext == null) {
                return;
            }
            // UsageTimeRecord supplies the app usage time; a zero or negative value sends nothing.
            long duration = UsageTimeRecord.getAppUsageTime();
            if (duration <= 0) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("duration", (int) duration);
            jsonObject.put("printerNum", printerInfoList.size());
            // Names are joined with a trailing comma, so printers A and B give "A,B,"; an empty
            // list gives an empty string with printerNum 0.
            StringBuilder printerNames = new StringBuilder();
            for (HnPrinterInfo printerInfo : printerInfoList) {
                printerNames.append(printerInfo.getName());
                printerNames.append(",");
            }
            jsonObject.put("printerNames", printerNames.toString());
            reportData(BASE_EVENT_ID + EVENT_APP_QUIT_INFO, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportInfoAfterQuit: " + e.getMessage());
        }
    }

    /**
     * the function is to report network config result
     */
    public static void reportNetworkConfigResult() {
        try {
            // Needs both the context and a record set by setNetworkConfigRecord; the record's
            // stepType must also be set, because getStepType().equals below would throw a
            // NullPointerException on null.
            if (applicationContext == null || networkConfigRecord == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(STATUS_KEY, networkConfigRecord.getResult());
            jsonObject.put("configMethod", networkConfigRecord.getConfigMethod());

            // At the SEARCH step, the printer name and type are sent as empty strings; every other
            // step sends the record's values.
            if (!networkConfigRecord.getStepType().equals(NetworkConfigStepType.SEARCH)) {
                jsonObject.put(PRINTER_NAME_KEY, networkConfigRecord.getPrinterName());
                jsonObject.put(PRINTER_TYPE_KEY, networkConfigRecord.getPrinterType());
            } else {
                jsonObject.put(PRINTER_NAME_KEY, "");
                jsonObject.put(PRINTER_TYPE_KEY, "");
            }

            // Result 0 adds the step name and error message, replaces printerType with an empty
            // string and measures from start to now; any other result sends empty step and error
            // and uses end minus start.
            if (networkConfigRecord.getResult() == PRINTER_CONNECTED) {
                jsonObject.put("step", networkConfigRecord.getStepType().getStep());
                jsonObject.put(ERR_MSG_KEY, networkConfigRecord.getErrorMsg());
                jsonObject.put(PRINTER_TYPE_KEY, "");
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (System.currentTimeMillis() - networkConfigRecord.getStartTime()));
            } else {
                jsonObject.put("step", "");
                jsonObject.put(ERR_MSG_KEY, "");
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (networkConfigRecord.getEndTime() - networkConfigRecord.getStartTime()));
            }

            reportData(BASE_EVENT_ID + EVENT_NETWORK_CONFIG, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportNetworkConfigError: " + e.getMessage());
        }
    }

    /**
     * the function is to report paper recovery result
     *
     * @param result paper recovery status
     * @param spentTime spent time
     * @param errorMsg error message
     */
    public static void reportPaperRecoveryResult(int result, long spentTime, String errorMsg) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT_KEY, result);
            // Unlike the other reports, spentTime is put as a long without an int cast.
            jsonObject.put(SPENT_TIME_KEY, spentTime);

            // Result 0 sends an empty errorMsg; any other result sends the caller's message.
            if (result == PRINTER_CONNECTED) {
                jsonObject.put(ERR_MSG_KEY, "");
            } else {
                jsonObject.put(ERR_MSG_KEY, errorMsg);
            }

            reportData(BASE_EVENT_ID + EVENT_PAPER_RECOVERY_RESULT, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportPaperRecoveryResult: " + e.getMessage());
        }
    }

    /**
     * the function is to report plugin select
     *
     * @param pluginName plugin name
     * @param type mode selected plugin
     */
    private static void reportPluginUserSelect(String pluginName, int type) {
        // Called only from reportFunctionUsage; type is 1 for handwritten print and 0 for paper
        // plane print.
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pluginName", pluginName);
            jsonObject.put(TYPE_KEY, type);

            reportData(BASE_EVENT_ID + EVENT_SELECT_PLUGIN_USE, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportPluginUserSelect: " + e.getMessage());
        }
    }

    /**
     * the function is to report print data
     *
     * @param model model
     * @param enterType enter type
     * @param printSuccessNum success picture figure
     * @param printFailedNum failure picture figure
     */
    public static void reportPrintData(String model, EnterType enterType, int printSuccessNum, int printFailedNum) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(MODEL_KEY, model);
            // enterType must be non-null; getType gives the string, such as "nfc", that is sent
            // under the type key.
            jsonObject.put(TYPE_KEY, enterType.getType());
            jsonObject.put(PRINT_SUCCESS_NUM_KEY, printSuccessNum);
            jsonObject.put(PRINT_FAIL_NUM_KEY, printFailedNum);

            reportData(BASE_EVENT_ID + EVENT_PRINT_DATA, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportPrintData: " + e.getMessage());
        }
    }

    /**
     * the function is to report print failure
     *
     * @param model model
     * @param errorCode error code
     */
    public static void reportPrintFail(String model, String errorCode) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(MODEL_KEY, model);
            jsonObject.put(ERROR_CODE_KEY, errorCode);

            reportData(BASE_EVENT_ID + EVENT_PRINT_FAIL, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportPrintFail: " + e.getMessage());
        }
    }

    /**
     * the function is to report print job result
     *
     * @param printJobId printJobId
     */
    public static void reportPrintJobResult(HnPrintJobId printJobId) {
        try {
            if (applicationContext == null) {
                return;
            }
            // Looks up the record kept for this job id; when none exists, nothing is sent.
            PrintJobRecord printJobRecord = PrintJobRecord
                    .getCurrentPrintJobRecord(printJobId);

            if (printJobRecord != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(STATUS_KEY, printJobRecord.getResult());
                jsonObject.put(PRINTER_NAME_KEY, printJobRecord.getPrinterName());
                jsonObject.put(PRINTER_TYPE_KEY, printJobRecord.getPrinterType());
                jsonObject.put("originalFileType", printJobRecord.getOriginalFileType());
                jsonObject.put("pageNum", printJobRecord.getPageNum());

                // Result 1 sends end minus start with an empty error; any other result sends the
                // time from start to now with the record's error message.
                if (printJobRecord.getResult() == IS_TRUST_CIRCLE_DEVICE) {
                    jsonObject.put(SPENT_TIME_KEY,
                            (int) (printJobRecord.getEndTime() - printJobRecord.getStartTime()));
                    jsonObject.put(ERR_MSG_KEY, "");
                } else {
                    jsonObject.put(SPENT_TIME_KEY,
                            (int) (System.currentTimeMillis() - printJobRecord.getStartTime()));
                    jsonObject.put(ERR_MSG_KEY, printJobRecord.getErrorMsg());
                }
                reportData(BASE_EVENT_ID + EVENT_PRINT_TYPE_STATUS, jsonObject);
            }
        } catch (JSONException e) {
            HnLog.e(TAG, "reportPrintJobError: " + e.getMessage());
        } finally {
            // The finally block removes the job's record even after the early return for a null
            // context or a JSONException, so the record is dropped whether or not anything was
            // sent.
            PrintJobRecord.removePrintJob(printJobId);
        }
    }

    /**
     * the function is to report whether the printer is connected or not
     *
     * @param printerName printer name
     * @param isConnected true-connected, false-not connected
     */
    public static void reportPrinterConnected(String printerName, boolean isConnected) {
        // Like reportPrinterOnline, this skips the context check and passes the event straight to
        // reportData; connected sends type 0 and not connected sends 1.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PRINTER_NAME_KEY, printerName);
            jsonObject.put(TYPE_KEY, isConnected ? PRINTER_CONNECTED : PRINTER_NOT_CONNECTED);

            reportData(BASE_EVENT_ID + EVENT_PRINTER_CONNECTED, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportPrinterConnected: " + e.getMessage());
        }
    }

    /**
     * report whether the online printer is in the trust circle
     *
     * @param printerName printer name
     * @param isTrustCircleDevice true-in circle, false-not in circle
     */
    public static void reportPrinterOnline(String printerName, boolean isTrustCircleDevice) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PRINTER_NAME_KEY, printerName);
            // Trusted devices send device_type 1 and others send 0.
            jsonObject.put(DEVICE_TYPE_KEY, isTrustCircleDevice ? IS_TRUST_CIRCLE_DEVICE : NOT_TRUST_CIRCLE_DEVICE);

            reportData(BASE_EVENT_ID + EVENT_PRINTER_ONLINE, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportPrinterOnline: " + e.getMessage());
        }
    }

    /**
     * the function is to report file storage
     *
     * @param saveFileTaskRecord save task record
     */
    public static void reportSaveFileResult(SaveFileTaskRecord saveFileTaskRecord) {
        // saveFileTaskRecord must be non-null; only the context is checked.
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RESULT_KEY, saveFileTaskRecord.getResult());
            jsonObject.put("fileType", saveFileTaskRecord.getFileType());
            jsonObject.put("fileNum", saveFileTaskRecord.getFileNum());

            // Result 0 sends the file size cast to int and end minus start; any other result sends
            // size 0 and the time from start to now.
            if (saveFileTaskRecord.getResult() == PRINTER_CONNECTED) {
                jsonObject.put(FILE_SIZE_KEY, (int) saveFileTaskRecord.getFileSize());
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (saveFileTaskRecord.getEndTime() - saveFileTaskRecord.getStartTime()));
            } else {
                jsonObject.put(FILE_SIZE_KEY, 0);
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (System.currentTimeMillis() - saveFileTaskRecord.getStartTime()));
            }

            reportData(BASE_EVENT_ID + EVENT_SAVE_FILE_STATUS, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportSaveFileResult: " + e.getMessage());
        }
    }

    /**
     * the function is to report scan result
     */
    public static void reportScanJobResult() {
        try {
            // Needs the context and a record stored by setScanJobRecord.
            if (applicationContext == null || scanJobRecord == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(STATUS_KEY, scanJobRecord.getResult());
            jsonObject.put(PRINTER_NAME_KEY, scanJobRecord.getPrinterName());
            jsonObject.put(PRINTER_TYPE_KEY, scanJobRecord.getPrinterType());

            // Three cases: result 1 sends an empty error and end minus start, result 0 sends the
            // record's error and the time to now, and any other result sends "canceled" and the
            // time to now.
            if (scanJobRecord.getResult() == IS_TRUST_CIRCLE_DEVICE) {
                jsonObject.put(ERR_MSG_KEY, "");
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (scanJobRecord.getEndTime() - scanJobRecord.getStartTime()));
            } else if (scanJobRecord.getResult() == PRINTER_CONNECTED) {
                jsonObject.put(ERR_MSG_KEY, scanJobRecord.getErrorMsg());
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (System.currentTimeMillis() - scanJobRecord.getStartTime()));
            } else {
                jsonObject.put(ERR_MSG_KEY, "canceled");
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (System.currentTimeMillis() - scanJobRecord.getStartTime()));
            }

            reportData(BASE_EVENT_ID + EVENT_SCAN_TYPE_STATUS, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportScanJobError: " + e.getMessage());
        }
    }

    /**
     * the function is to report slow transfer delay of the printer
     *
     * @param spentTime spent time
     */
    public static void reportSlowlyTransferDelay(long spentTime) {
        try {
            // Printer name and type come from the shared TransferRecord, so setTransferRecord must
            // have run first; only spentTime comes from the caller.
            if (applicationContext == null || transferRecord == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PRINTER_NAME_KEY, transferRecord.getPrinterName());
            jsonObject.put(PRINTER_TYPE_KEY, transferRecord.getPrinterType());
            jsonObject.put(SPENT_TIME_KEY, (int) spentTime);

            reportData(BASE_EVENT_ID + EVENT_SLOWLY_TRANSFER_STATUS, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportSlowlyTransferDelay: " + e.getMessage());
        }
    }

    /**
     * the function is to report start print
     *
     * @param model model
     * @param enterType enter type
     * @param pictureNum picture figure
     */
    public static void reportStartPrint(String model, EnterType enterType, int pictureNum) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(MODEL_KEY, model);
            jsonObject.put(TYPE_KEY, enterType.getType());
            jsonObject.put(PICTURE_NUM_KEY, pictureNum);

            reportData(BASE_EVENT_ID + EVENT_START_PRINT, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportStartPrint: " + e.getMessage());
        }
    }

    /**
     * the function is to report total transfer delay
     */
    public static void reportTotalTransferDelay() {
        try {
            if (applicationContext == null || transferRecord == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PRINTER_NAME_KEY, transferRecord.getPrinterName());
            jsonObject.put(PRINTER_TYPE_KEY, transferRecord.getPrinterType());
            // totalPackages is cast to int like the times, so it also keeps only the low 32 bits.
            jsonObject.put("totalPackages", (int) transferRecord.getTotalPackages());
            // Both times come from the record, so its end time has to be filled in before this
            // call.
            jsonObject.put(SPENT_TIME_KEY,
                    (int) (transferRecord.getEndTime() - transferRecord.getStartTime()));

            reportData(BASE_EVENT_ID + EVENT_TOTAL_TRANSFER_STATUS, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportTotalTransferDelay: " + e.getMessage());
        }
    }

    /**
     * the function is to report wps convert result
     *
     * @param wpsTaskRecord wps task info
     */
    public static void reportWpsConvertResult(WpsTaskRecord wpsTaskRecord) {
        try {
            if (applicationContext == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("wpsVersion", wpsTaskRecord.getWpsVersion());
            jsonObject.put("sourceType", wpsTaskRecord.getSourceType());
            // fileSize is put as returned, while convertFileSize below is cast to int.
            jsonObject.put(FILE_SIZE_KEY, wpsTaskRecord.getFileSize());
            jsonObject.put(RESULT_KEY, wpsTaskRecord.getResult());

            // Result 0 sends the converted size and end minus start; any other result sends 0 and
            // the time from start to now.
            if (wpsTaskRecord.getResult() == PRINTER_CONNECTED) {
                jsonObject.put("convertFileSize", (int) wpsTaskRecord.getConvertFileSize());
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (wpsTaskRecord.getEndTime() - wpsTaskRecord.getStartTime()));
            } else {
                jsonObject.put("convertFileSize", 0);
                jsonObject.put(SPENT_TIME_KEY,
                        (int) (System.currentTimeMillis() - wpsTaskRecord.getStartTime()));
            }

            reportData(BASE_EVENT_ID + EVENT_WPS_CONVERT_STATUS, jsonObject);
        } catch (JSONException e) {
            HnLog.e(TAG, "reportWpsConvertResult: " + e.getMessage());
        }
    }

    /**
     * set application context
     *
     * @param context application context
     */
    public static void setApplicationContext(Context context) {
        // The first non-null context wins, and later calls are ignored; a null argument leaves the
        // field null, so a later call can still set it.
        if (applicationContext != null) {
            return;
        }
        applicationContext = context;
    }

    /**
     * set education plugin name
     *
     * @param pluginName education plugin name
     */
    public static void setEducationPluginName(String pluginName) {
        educationPluginName = pluginName;
    }

    /**
     * set find printer delay record
     *
     * @param findPrinterDelayRecord find printer delay record
     */
    public static void setFindPrinterDelayRecord(FindPrinterDelayRecord findPrinterDelayRecord) {
        HonorPrintReportData.findPrinterDelayRecord = findPrinterDelayRecord;
    }

    /**
     * set honorshare enter flag
     *
     * @param honorShareEnterFlag true when entered from honorshare
     */
    public static void setHonorShareEnterFlag(boolean honorShareEnterFlag) {
        isHonorShareEnterFlag = honorShareEnterFlag;
    }

    /**
     * set network config record
     *
     * @param networkConfigRecord network config record
     */
    public static void setNetworkConfigRecord(NetworkConfigRecord networkConfigRecord) {
        HonorPrintReportData.networkConfigRecord = networkConfigRecord;
    }

    /**
     * set print function
     *
     * @param printFunctionEnum print function id
     */
    public static void setPrintFunction(PrintFunctionEnum printFunctionEnum) {
        // printFunctionEnum must be non-null; its id replaces any earlier one, so
        // reportFunctionUsage reports the last function set.
        printFunction = printFunctionEnum.getPrintFunction();
    }

    /**
     * set scan job record
     *
     * @param scanJobRecord scan job record
     */
    public static void setScanJobRecord(ScanJobRecord scanJobRecord) {
        HonorPrintReportData.scanJobRecord = scanJobRecord;
    }

    /**
     * set transfer record
     *
     * @param transferRecord transfer record
     */
    public static void setTransferRecord(TransferRecord transferRecord) {
        HonorPrintReportData.transferRecord = transferRecord;
    }
}
