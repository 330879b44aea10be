/*
 * Keeps per-job print statistics in a process-wide map keyed by job id. A caller first registers a
 * job with addNewPrintJobRecord, which turns the numeric printer type into a text label. The
 * static setters then look the record up by id and fill in times, page count, result, error text
 * and file extension, doing nothing when the id was never added or has already been removed.
 * getCurrentPrintJobRecord hands out the stored record for reading, and removePrintJob drops it
 * from the map.
 */
package com.hihonor.print.report;

import com.hihonor.print.HnPrintJobId;
import com.hihonor.print.HnPrintJobInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 打印任务记录的统计实体类
 */
public class PrintJobRecord {
    /**
     * Printer type codes that addNewPrintJobRecord maps to labels; a code outside 0 to 5,
     * including -1, ends up as "unknown".
     */
    private static final int TYPE_PRINTER_UNKNOWN = -1;
    private static final int TYPE_PRINTER_MOPRIA = 0;
    private static final int TYPE_PRINTER_P2P = 1;
    private static final int TYPE_PRINTER_SDK = 2;
    private static final int TYPE_PRINTER_SDK_USB = 3;
    private static final int TYPE_PRINTER_HOTSPOT = 4;
    private static final int TYPE_PRINTER_BLE = 5;
    /**
     * Result codes stored through setResult; because the field starts at 0, a record whose result
     * was never set reads as RESULT_FAILED.
     */
    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_CANCEL = 2;
    /**
     * Shared by every static method; lookups use HnPrintJobId as the key, so records are matched
     * by its equals and hashCode.
     */
    private static final Map<HnPrintJobId, PrintJobRecord> PRINT_JOB_RECORD_MAP = new ConcurrentHashMap<>();
    /**
     * The identity fields are fixed at creation, while the timing, result, page and file fields
     * start at zero or null and are filled later by the static setters.
     */
    private final HnPrintJobId printJobId;
    private final String printerName;
    private final String printerType;
    private long startTime;
    private long endTime;
    private int result;
    private int pageNum;
    private String errorMsg;
    private String originalFileType;

    private PrintJobRecord(HnPrintJobId printJobId, String printerName, String printerType) {
        this.printJobId = printJobId;
        this.printerName = printerName;
        this.printerType = printerType;
    }

    /**
     * 添加新的打印任务记录
     *
     * @param hnPrintJobInfo 打印任务信息
     * @param printerName    打印机名称
     * @param printerType    打印机类型
     */
    public static void addNewPrintJobRecord(HnPrintJobInfo hnPrintJobInfo, String printerName, int printerType) {
        String printerTypeName;
        switch (printerType) {
            case TYPE_PRINTER_MOPRIA:
                printerTypeName = "mopria";
                break;
            case TYPE_PRINTER_P2P:
                printerTypeName = "p2p";
                break;
            case TYPE_PRINTER_SDK:
                printerTypeName = "sdk";
                break;
            case TYPE_PRINTER_SDK_USB:
                printerTypeName = "usb";
                break;
            case TYPE_PRINTER_HOTSPOT:
                printerTypeName = "hotspot";
                break;
            case TYPE_PRINTER_BLE:
                printerTypeName = "bluetooth";
                break;
            default:
                printerTypeName = "unknown";
                break;
        }
        // Both the record and the map key come from hnPrintJobInfo.getId(); putting an id that is
        // already present replaces the earlier record, and any values set on the old one are lost.
        PrintJobRecord mPrintJobRecord = new PrintJobRecord(hnPrintJobInfo.getId(), printerName, printerTypeName);
        PRINT_JOB_RECORD_MAP.put(hnPrintJobInfo.getId(), mPrintJobRecord);
    }

    /**
     * Takes the text after the last dot as the extension, so "report.pdf" gives "pdf" and
     * "a.tar.gz" gives "gz". A name with no dot, such as "README", or an empty name splits into
     * one piece and yields "bin"; split drops trailing empty pieces, so "file." also yields "bin".
     */
    private static String calculateFileTypeByName(String fileName) {
        String[] fileTypeStr = fileName.split("\\.");
        if (fileTypeStr.length == 1) {
            return "bin";
        }
        return fileTypeStr[fileTypeStr.length - 1];
    }

    /**
     * 根据id获取某个打印任务的记录
     *
     * @param id 打印任务id
     */
    public static PrintJobRecord getCurrentPrintJobRecord(HnPrintJobId id) {
        // Returns null when the id was never added or has been removed, so callers must check
        // before reading.
        return PRINT_JOB_RECORD_MAP.get(id);
    }

    /**
     * 删除打印任务记录
     *
     * @param jobId 打印任务id
     */
    public static void removePrintJob(HnPrintJobId jobId) {
        PRINT_JOB_RECORD_MAP.remove(jobId);
    }

    /**
     * 设置打印结束时间
     *
     * @param jobId 打印任务id
     * @param time  结束时间的时间戳
     */
    public static void setEndTime(HnPrintJobId jobId, long time) {
        // This lookup-then-assign pattern repeats in every setter below: an unknown id is ignored,
        // so calling a setter before addNewPrintJobRecord or after removePrintJob records nothing.
        PrintJobRecord mPrintJobRecord = PRINT_JOB_RECORD_MAP.get(jobId);
        if (mPrintJobRecord == null) {
            return;
        }
        mPrintJobRecord.endTime = time;
    }

    /**
     * 设置打印结束时的错误消息
     *
     * @param jobId    打印任务id
     * @param errorMsg 错误消息
     */
    public static void setErrorMsg(HnPrintJobId jobId, String errorMsg) {
        PrintJobRecord mPrintJobRecord = PRINT_JOB_RECORD_MAP.get(jobId);
        if (mPrintJobRecord == null) {
            return;
        }
        mPrintJobRecord.errorMsg = errorMsg;
    }

    /**
     * 设置原始文件类型
     *
     * @param jobId    打印任务id
     * @param fileName 文件名称
     */
    public static void setOriginalFileType(HnPrintJobId jobId, String fileName) {
        PrintJobRecord mPrintJobRecord = PRINT_JOB_RECORD_MAP.get(jobId);
        if (mPrintJobRecord == null) {
            return;
        }
        // The file name is reduced to its extension here, so only the type is stored, never the
        // name.
        mPrintJobRecord.originalFileType = calculateFileTypeByName(fileName);
    }

    /**
     * 设置打印页数
     *
     * @param jobId   打印任务id
     * @param pageNum 打印页数
     */
    public static void setPageNum(HnPrintJobId jobId, int pageNum) {
        PrintJobRecord mPrintJobRecord = PRINT_JOB_RECORD_MAP.get(jobId);
        if (mPrintJobRecord == null) {
            return;
        }
        mPrintJobRecord.pageNum = pageNum;
    }

    /**
     * 设置打印结果
     *
     * @param jobId  打印任务id
     * @param result 打印结果
     */
    public static void setResult(HnPrintJobId jobId, int result) {
        PrintJobRecord mPrintJobRecord = PRINT_JOB_RECORD_MAP.get(jobId);
        if (mPrintJobRecord == null) {
            return;
        }
        mPrintJobRecord.result = result;
    }

    /**
     * 设置打印开始的时间
     *
     * @param jobId 打印任务id
     * @param time  打印开始的时间戳
     */
    public static void setStartTime(HnPrintJobId jobId, long time) {
        PrintJobRecord mPrintJobRecord = PRINT_JOB_RECORD_MAP.get(jobId);
        if (mPrintJobRecord == null) {
            return;
        }
        mPrintJobRecord.startTime = time;
    }

    /**
     * 获取打印任务结束时间
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 获取打印任务失败信息
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 获取打印任务的原始文件类型，可能是 "bin" 也可能是一个文件类型
     */
    public String getOriginalFileType() {
        return originalFileType;
    }

    /**
     * 获取打印任务的页数
     */
    public int getPageNum() {
        return pageNum;
    }

    /**
     * 获取打印任务id
     */
    public HnPrintJobId getPrintJobId() {
        return printJobId;
    }

    /**
     * 获取打印机名称
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * 获取打印机类型
     *     mopria / p2p / sdk / usb / hotspot / bluetooth / unknown
     */
    public String getPrinterType() {
        return printerType;
    }

    /**
     * 获取打印任务结果，0 是失败，1 是完成，2 是取消
     */
    public int getResult() {
        return result;
    }

    /**
     * 获取打印任务开始时间
     */
    public long getStartTime() {
        return startTime;
    }
}
