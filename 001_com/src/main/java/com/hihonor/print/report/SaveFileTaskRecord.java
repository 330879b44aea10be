/*
 * Carries the figures of one save-file operation for reporting: start and end times, result,
 * number of files, total size and file type. It only stores and returns values. Nothing is
 * validated or derived, and any field that is never set stays at zero or null.
 */
package com.hihonor.print.report;

/**
 * 保存文件的操作上传结构体
 */
public class SaveFileTaskRecord {
    private long startTime;
    private long endTime;
    private int result;
    /**
     * fileNum and fileSize describe the whole save task rather than a single file, so callers set
     * totals here.
     */
    private int fileNum;
    private long fileSize;
    private String fileType;

    public SaveFileTaskRecord() {
    }

    /**
     * 获取保存任务结束时间
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 获取总共保存的文件数量
     */
    public int getFileNum() {
        return fileNum;
    }

    /**
     * 获取总共保存的文件大小
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * 获取保存的文件类型
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * 获取保存任务的结果
     */
    public int getResult() {
        return result;
    }

    /**
     * 获取保存任务开始时间
     */
    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
