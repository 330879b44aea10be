/*
 * Integer reason codes that explain a device's print or scan state; DeviceStatus keeps one reason
 * for printing and one for scanning, and starts both at STATUS_REASON_UNKNOWN.
 */
package com.hihonor.hwddmp.printer.status;

/**
 * Codes fall into ranges: 0 for unknown, 100 to 113 for printer conditions, 201 for configuration,
 * and 10000 upward for custom reasons. STATUS_REASON_PRINTER_OFFLINE and STATUS_REASON_CONNECT are
 * both 108, so a switch can use only one of them as a case label, and a received 108 matches both
 * names.
 */
public class StatusParams {
    /**
     * 未知错误
     */
    public static final int STATUS_REASON_UNKNOWN = 0;
    /**
     * 打印机忙
     */
    public static final int STATUS_REASON_PRINTER_BUSY = 100;
    /**
     * 打印机缺纸
     */
    public static final int STATUS_REASON_PRINTER_OUT_OF_PAPER = 101;
    /**
     * 打印机缺黑色墨盒
     */
    public static final int STATUS_REASON_PRINTER_OUT_OF_INK = 102;
    /**
     * 打印机缺碳粉
     */
    public static final int STATUS_REASON_PRINTER_OUT_OF_TONER = 103;
    /**
     * 打印机黑色墨盒墨量低
     */
    public static final int STATUS_REASON_PRINTER_LOW_ON_INK = 104;
    /**
     * 打印机碳粉量低
     */
    public static final int STATUS_REASON_PRINTER_LOW_ON_TONER = 105;
    /**
     * 打印机门开
     */
    public static final int STATUS_REASON_PRINTER_DOOR_OPEN = 106;
    /**
     * 卡纸
     */
    public static final int STATUS_REASON_PRINTER_JAMMED = 107;
    /**
     * 打印机连接异常
     */
    public static final int STATUS_REASON_PRINTER_OFFLINE = 108;
    /**
     * 打印机假编假签
     */
    public static final int STATUS_REASON_PRINTER_BAD_CERTIFICATE = 109;
    /**
     * 打印机未加密
     */
    public static final int STATUS_REASON_PRINTER_NOT_ENCRYPTED = 110;
    /**
     * 打印机IP变更通知
     */
    public static final int STATUS_REASON_PRINTER_CHECK = 111;
    /**
     * 打印机引擎忙，正在等待发送
     */
    public static final int STATUS_REASON_WAIT_TO_SEND = 112;
    /**
     * 无法识别的打印内容，不支持的格式
     */
    public static final int STATUS_REASON_UNREADABLE_INPUT = 113;
    /**
     * 配置异常
     */
    public static final int STATUS_REASON_CONFIG_NOT_AVAILABLE = 201;
    /**
     * 打印机连接异常
     */
    public static final int STATUS_REASON_CONNECT = 108;
    /**
     * 自定义状态原因码起始值
     */
    public static final int STATUS_REASON_CUSTOM_START = 10000;
}
