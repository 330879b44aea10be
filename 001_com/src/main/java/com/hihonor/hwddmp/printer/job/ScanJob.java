/*
 * Carries the details of one scan as a Parcelable for IPC: output file name and Uri, content type,
 * document format, colour mode, resolution text, width, height and a vendor string. The no-arg
 * constructor fixes the type to JOB_SCAN. writeToParcel appends these fields after the base id and
 * type, and the Parcel constructor reads them back in the same order through CREATOR. copy
 * produces a new job with a fresh id and the same settings.
 */
package com.hihonor.hwddmp.printer.job;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * 扫描任务
 */
public class ScanJob extends Job {
    /**
     * 扫描序列化，用于ipc调用时使用
     */
    public static final Creator<ScanJob> CREATOR = new Creator<ScanJob>() {
        @Override
        public ScanJob createFromParcel(Parcel in) {
            // The parcel must have been written by ScanJob.writeToParcel, since fields are read by
            // position, not by name.
            return new ScanJob(in);
        }

        @Override
        public ScanJob[] newArray(int size) {
            return new ScanJob[size];
        }
    };

    /**
     * 扫描出来的文件名称
     */
    private String scanFileName;

    /**
     * 扫描出来的文件Uri
     */
    private Uri fileUri;

    /**
     * 扫描文件类型
     */
    private String contentType;

    /**
     * 扫描出的图片格式
     */
    private String documentFormat;

    /**
     * 扫描出的图片色彩模式
     */
    private String colorMode;

    /**
     * 扫描出的图片分辨率
     */
    private String resolution;

    /**
     * 宽度
     */
    private int scanWidth;

    /**
     * 高度
     */
    private int scanHeight;

    /**
     * 自定义参数
     */
    private String customParams;

    @Override
    @Deprecated
    public String toJsonString() {
        return null;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    public ScanJob() {
        // Fixes the type to JOB_SCAN; width and height start at 0 and every string and the Uri at
        // null until set.
        super(Job.JOB_SCAN);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The base id and type must go first, because the Parcel constructor calls super(in)
        // before reading any scan field.
        super.writeToParcel(dest, flags);
        dest.writeString(scanFileName);
        // A null Uri is written as a null marker by writeParcelable and comes back as null.
        dest.writeParcelable(fileUri, flags);
        dest.writeString(contentType);
        dest.writeString(documentFormat);
        dest.writeString(colorMode);
        dest.writeString(resolution);
        dest.writeInt(scanWidth);
        dest.writeInt(scanHeight);
        dest.writeString(customParams);
    }

    protected ScanJob(Parcel in) {
        super(in);
        // Each read mirrors one write in writeToParcel; adding or reordering a field means
        // changing both methods the same way, or later fields are read from the wrong position.
        scanFileName = in.readString();
        fileUri = in.readParcelable(Uri.class.getClassLoader());
        contentType = in.readString();
        documentFormat = in.readString();
        colorMode = in.readString();
        resolution = in.readString();
        scanWidth = in.readInt();
        scanHeight = in.readInt();
        customParams = in.readString();
    }

    /**
     * copy扫描任务对象
     *
     * @param jobId 任务id
     * @return 扫描任务对象
     */
    public ScanJob copy(int jobId) {
        ScanJob copy = new ScanJob();
        // Only the id changes; the new object already has the JOB_SCAN type from its constructor.
        copy.setJobId(jobId);

        // Uri and string references are handed over unchanged, so the copy and the original point
        // to the same objects.
        copy.setFileUri(fileUri);
        copy.setColorMode(colorMode);
        copy.setContentType(contentType);
        copy.setScanFileName(scanFileName);
        copy.setScanHeight(scanHeight);
        copy.setScanWidth(scanWidth);
        copy.setDocumentFormat(documentFormat);

        // A new ScanJob already has a null resolution, so skipping the call on null gives the same
        // result as copying it.
        if (resolution != null) {
            copy.setResolution(resolution);
        }
        copy.setCustomParams(customParams);
        return copy;
    }

    /**
     * 设置扫描的文件名称
     *
     * @param scanFileName 扫描的文件名称
     */
    public void setScanFileName(String scanFileName) {
        this.scanFileName = scanFileName;
    }

    /**
     * 设置扫描文件的Uri
     *
     * @param fileUri Uri
     */
    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * 设置扫描文件的内容类型
     *
     * @param contentType 扫描文件的内容类型
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * 设置 设备所使用的导入扫描图像文件的文件格式
     *
     * @param documentFormat 设备所使用的导入扫描图像文件的文件格式
     */
    public void setDocumentFormat(String documentFormat) {
        this.documentFormat = documentFormat;
    }

    /**
     * 扫描图片色彩模式
     *
     * @param colorMode 扫描图片色彩模式
     */
    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * 扫描图片的分辨率
     *
     * @param resolution 扫描图片的分辨率
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * 设置图片的宽度
     *
     * @param scanWidth 图片的宽度
     */
    public void setScanWidth(int scanWidth) {
        this.scanWidth = scanWidth;
    }

    /**
     * 设置图片的高度
     *
     * @param scanHeight 图片的高度
     */
    public void setScanHeight(int scanHeight) {
        this.scanHeight = scanHeight;
    }

    /**
     * 设置自定义参数
     *
     * @param customParams 自定义参数
     */
    public void setCustomParams(String customParams) {
        this.customParams = customParams;
    }

    /**
     * 获取扫描文件的内容类型
     *
     * @return 扫描文件的内容类型
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 获取扫描出的图片格式
     *
     * @return 扫描出的图片格式
     */
    public String getDocumentFormat() {
        return documentFormat;
    }

    /**
     * 获取扫描出的图片色彩模式
     *
     * @return 扫描出的图片色彩模式
     */
    public String getColorMode() {
        return colorMode;
    }

    /**
     * 获取扫描出的图片分辨率
     *
     * @return 扫描出的图片分辨率
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * 获取扫描图片的宽度
     *
     * @return 扫描图片的宽度
     */
    public int getScanWidth() {
        return scanWidth;
    }

    /**
     * 获取扫描图片的高度
     *
     * @return 扫描图片的高度
     */
    public int getScanHeight() {
        return scanHeight;
    }

    /**
     * 获取自定义参数
     *
     * @return 自定义参数
     */
    public String getCustomParams() {
        return customParams;
    }

    /**
     * 获取扫描文件的Uri
     *
     * @return Uri
     */
    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * 获取扫描出的文件名称
     *
     * @return 扫描出的文件名称
     */
    public String getScanFileName() {
        return scanFileName;
    }
}
