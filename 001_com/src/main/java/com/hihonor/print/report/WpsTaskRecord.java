/*
 * Records one WPS document conversion for reporting: timings, result, source file type, the sizes
 * before and after conversion, and the WPS version. It is a plain mutable holder with no logic.
 * Every field keeps its default of zero or null until the matching setter is called.
 */
package com.hihonor.print.report;

/**
 * WPS 任务操作记录
 */
public class WpsTaskRecord {
    private long startTime;
    private long endTime;
    /**
     * Stored as given; this class defines no result codes of its own.
     */
    private int result;
    private String sourceType;
    private long fileSize;
    /**
     * This is the size of the converted output, kept apart from fileSize so that both the source
     * size and the result size can be reported.
     */
    private long convertFileSize;
    private String wpsVersion;

    /**
     * get ConvertFileSize
     */
    public long getConvertFileSize() {
        return convertFileSize;
    }

    /**
     * 获取wps转换任务的结束时间
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 获取原始文件大小
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * 获取文件转换的结果
     */
    public int getResult() {
        return result;
    }

    /**
     * 获取wps转换任务的原始文件类型
     */
    public String getSourceType() {
        return sourceType;
    }

    /**
     * 获取wps转换任务的开始时间
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 获取WPS的版本信息
     */
    public String getWpsVersion() {
        return wpsVersion;
    }

    /**
     * set ConvertFileSize
     */
    public void setConvertFileSize(long convertFileSize) {
        this.convertFileSize = convertFileSize;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setWpsVersion(String wpsVersion) {
        this.wpsVersion = wpsVersion;
    }
}
