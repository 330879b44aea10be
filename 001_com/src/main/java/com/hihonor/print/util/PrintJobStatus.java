/*
 * Integer reason codes for a print job's state: 0 for unknown, 100 to 116 for printer and job
 * conditions, 201 for an unavailable device configuration, and 10000 as the start of a custom
 * range. PrintBleUtil.getFailContent turns five of these codes into specific user text and shows a
 * generic failure for all the others.
 */
package com.hihonor.print.util;

/**
 * 打印信息状态--错误码定义
 *
 */
public class PrintJobStatus {
    /**
     * Default when no specific reason is known. getFailContent maps it to the generic failure
     * text.
     */
    public static final int STATUS_REASON_UNKNOWN = 0;

    /**
     * 设备忙，100
     */
    public static final int STATUS_REASON_PRINTER_BUSY = 100;
    /**
     * 打印机缺纸，101
     */
    public static final int STATUS_REASON_PRINTER_OUT_OF_PAPER = 101;
    /**
     * 缺少黑色墨水，102
     */
    public static final int STATUS_REASON_PRINTER_OUT_OF_INK = 102;
    /**
     * 缺少彩色墨水，103
     */
    public static final int STATUS_REASON_PRINTER_OUT_OF_TONER = 103;
    /**
     * 黑色墨水量不足，104
     */
    public static final int STATUS_REASON_PRINTER_LOW_ON_INK = 104;
    /**
     * 彩色墨水不足，105
     */
    public static final int STATUS_REASON_PRINTER_LOW_ON_TONER = 105;
    /**
     * 打印机盖板没有盖上，106
     */
    public static final int STATUS_REASON_PRINTER_DOOR_OPEN = 106;
    /**
     * 打印机卡纸，107
     */
    public static final int STATUS_REASON_PRINTER_JAMMED = 107;
    /**
     * 打印机关机，108
     */
    public static final int STATUS_REASON_PRINTER_OFFLINE = 108;
    /**
     * 打印证书错误，109
     */
    public static final int STATUS_REASON_PRINTER_BAD_CERTIFICATE = 109;
    /**
     * 打印数据未加密，110
     */
    public static final int STATUS_REASON_PRINTER_NOT_ENCRYPTED = 110;
    public static final int STATUS_REASON_PRINTER_CHECK = 111;
    /**
     * 等待完成打印，112
     */
    public static final int STATUS_REASON_WAIT_TO_SEND = 112;
    /**
     * 图片不可读，113
     */
    public static final int STATUS_REASON_UNREADABLE_INPUT = 113;
    /**
     * 电量不足，114
     */
    public static final int STATUS_REASON_LOW_BATTERY = 114;
    /**
     * 充电中，115
     */
    public static final int STATUS_REASON_CHARGING = 115;
    /**
     * 等待套纸完成打印，116
     */
    public static final int STATUS_REASON_PAPER_NOT_TAKEN = 116;

    /**
     * 连接失败，108
     */
    public static final int STATUS_REASON_CONNECT = 108;

    /**
     * 设备配置不可用,201
     */
    public static final int STATUS_REASON_CONFIG_NOT_AVAILABLE = 201;

    /**
     * Marks where custom reasons begin, above every fixed code in this class. No codes from this
     * value upward are defined here.
     */
    public static final int STATUS_REASON_CUSTOM_START = 10000;
}
