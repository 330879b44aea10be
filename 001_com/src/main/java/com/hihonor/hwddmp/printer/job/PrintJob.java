/*
 * Carries the settings of one print request as a Parcelable so they can pass between processes:
 * the file name and two Uris, paper, layout, colour, page range, quality, margins, resolution and
 * a free-form parameter string. The no-arg constructor fixes the type to JOB_PRINT, and callers
 * fill in fields through the setters. writeToParcel then flattens the object after the base id and
 * type, and the Parcel constructor rebuilds it through CREATOR. Media size, margins and resolution
 * travel together inside one PrintAttributes object. copy builds a new job with a fresh id that
 * takes over every setting.
 */
package com.hihonor.hwddmp.printer.job;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.printer.data.PageRanges;

/**
 * 打印任务对象
 */
public class PrintJob extends Job {
    /**
     * 序列化Creator
     */
    public static final Creator<PrintJob> CREATOR = new Creator<PrintJob>() {
        @Override
        public PrintJob createFromParcel(Parcel in) {
            return new PrintJob(in);
        }

        @Override
        public PrintJob[] newArray(int size) {
            return new PrintJob[size];
        }
    };
    /**
     * 打印文件名
     */
    private String printFileName;

    /**
     * 打印文件Uri
     */
    private Uri printFileUri;

    /**
     * 打印内容Uri
     */
    private Uri printFileContentUri;

    //单双面
    private String duplex;

    //打印份数
    private int copies = 1;

    //纸张类型
    private String mediaType;

    /**
     * Defaults to ISO A4, so a job that never calls setMediaSize is sent with A4 paper.
     */
    private PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A4;

    //边框
    private String borderMode = "border_bordered";

    //打印方向
    private String orientation;

    //彩色
    private String colorMode;

    //打印范围
    private PageRanges pageRanges;

    //打印质量
    private int printQuality = 4;

    //自定义参数
    private String customParams;

    //边距
    private PrintAttributes.Margins margins;

    /**
     * 设置分辨率
     */
    private PrintAttributes.Resolution resolution;

    @Override
    @Deprecated
    public String toJsonString() {
        return null;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    public PrintJob() {
        // Fixes the type to JOB_PRINT; copies starts at 1, printQuality at 4, borderMode at
        // "border_bordered" and mediaSize at A4, and the remaining fields stay null until set.
        super(Job.JOB_PRINT);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The base id and type come first because the Parcel constructor calls super(in) before
        // reading anything else.
        super.writeToParcel(dest, flags);
        dest.writeString(printFileName);
        // Uri and PageRanges values go through writeParcelable, which records the class name so
        // readParcelable can find the matching creator; a null value is written as a null marker.
        dest.writeParcelable(printFileUri, flags);
        dest.writeParcelable(printFileContentUri, flags);
        dest.writeString(duplex);
        dest.writeInt(copies);
        dest.writeString(mediaType);
        dest.writeString(borderMode);
        dest.writeString(orientation);
        dest.writeString(colorMode);
        dest.writeParcelable(pageRanges, flags);
        dest.writeInt(printQuality);
        dest.writeString(customParams);

        // Media size, margins and resolution are not written one by one. They are bundled into a
        // single PrintAttributes and sent as one parcelable, which the Parcel constructor unpacks,
        // so moving any of them out of this bundle means changing both sides.
        PrintAttributes attr = new PrintAttributes.Builder().setMediaSize(mediaSize).setMinMargins(margins)
                .setResolution(resolution).build();

        // This entry must stay last, to match the final readParcelable in the Parcel constructor.
        dest.writeParcelable(attr, flags);
    }

    protected PrintJob(Parcel in) {
        // Each read mirrors one write in writeToParcel by position; a field added or moved on one
        // side shifts every later read on the other side.
        super(in);
        printFileName = in.readString();
        // The class loaders let readParcelable locate the creators for Uri, PageRanges and
        // PrintAttributes.
        printFileUri = in.readParcelable(Uri.class.getClassLoader());
        printFileContentUri = in.readParcelable(Uri.class.getClassLoader());
        duplex = in.readString();
        copies = in.readInt();
        mediaType = in.readString();
        borderMode = in.readString();
        orientation = in.readString();
        colorMode = in.readString();
        pageRanges = in.readParcelable(PageRanges.class.getClassLoader());
        printQuality = in.readInt();
        customParams = in.readString();

        // The PrintAttributes bundle is read last and split back into mediaSize, margins and
        // resolution; whatever size was written replaces the A4 default.
        PrintAttributes attr = in.readParcelable(PrintAttributes.class.getClassLoader());
        mediaSize = attr.getMediaSize();
        margins = attr.getMinMargins();
        resolution = attr.getResolution();
    }

    /**
     * copy方法，生成一个新的任务
     *
     * @param jobId 分配新的任务id
     * @return 新的任务对象
     */
    public PrintJob copy(int jobId) {
        // The new job gets the JOB_PRINT type from its constructor, so only the id differs from
        // this one.
        PrintJob copy = new PrintJob();
        copy.setJobId(jobId);

        // Settings are copied by reference, so the copy and this job share the same Uri,
        // PageRanges, Margins, MediaSize and Resolution objects.
        copy.setPrintFileUri(printFileUri);
        copy.setPrintFileContentUri(printFileContentUri);
        copy.setColorMode(colorMode);
        copy.setCopies(copies);
        copy.setDuplex(duplex);
        copy.setMargins(margins);
        copy.setMediaSize(mediaSize);
        copy.setMediaType(mediaType);
        copy.setOrientation(orientation);
        copy.setPrintFileName(printFileName);
        copy.setCustomParams(customParams);
        copy.setResolution(resolution);
        copy.setPageRanges(pageRanges);
        // borderMode and printQuality are copied as well, so the copy keeps any value that
        // replaced the defaults.
        copy.setBorderMode(borderMode);
        copy.setPrintQuality(printQuality);
        return copy;
    }

    /**
     * 设置要用于此打印作业的边距。
     *
     * @param margins 打印到页面纸边缘的边距，没有内容可能会在边距区域中绘制
     */
    public void setMargins(PrintAttributes.Margins margins) {
        this.margins = margins;
    }

    /**
     * 设置打印文件文件名
     *
     * @param printFileName 打印文件文件名
     */
    public void setPrintFileName(String printFileName) {
        this.printFileName = printFileName;
    }

    /**
     * 设置打印文件Uri Uri
     *
     * @param printFileUri 打印文件Uri Uri
     */
    public void setPrintFileUri(Uri printFileUri) {
        this.printFileUri = printFileUri;
    }

    /**
     * 设置打印文件打印内容Uri
     *
     * @param printFileContentUri 打印文件打印内容Uri
     */
    public void setPrintFileContentUri(Uri printFileContentUri) {
        this.printFileContentUri = printFileContentUri;
    }

    /**
     * 设置打印纸张面数
     *
     * @param duplex 打印纸张面数
     */
    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    /**
     * 设置打印份数
     *
     * @param copies 打印份数
     */
    public void setCopies(int copies) {
        // Stored as given with no range check, so a value of 0 or below is kept as is.
        this.copies = copies;
    }

    /**
     * 设置打印纸张类型
     *
     * @param mediaType 打印纸张类型
     */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * 设置打印纸尺寸
     *
     * @param mediaSize 打印纸尺寸
     */
    public void setMediaSize(PrintAttributes.MediaSize mediaSize) {
        this.mediaSize = mediaSize;
    }

    /**
     * 设置边框的选项
     *
     * @param borderMode 边框的选项
     */
    public void setBorderMode(String borderMode) {
        // Replaces the "border_bordered" default; any string, null included, is accepted and
        // written to the parcel as is.
        this.borderMode = borderMode;
    }

    /**
     * 设置打印方向
     *
     * @param orientation 打印方向
     */
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * 设置彩色或黑白打印的选项
     *
     * @param colorMode 彩色或黑白打印的选项
     */
    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * 设置打印范围
     *
     * @param pageRanges 需要打印的参数
     */
    public void setPageRanges(PageRanges pageRanges) {
        this.pageRanges = pageRanges;
    }

    /**
     * 设置打印质量
     *
     * @param printQuality 打印质量
     */
    public void setPrintQuality(int printQuality) {
        // Stored as given; the value before any call is 4.
        this.printQuality = printQuality;
    }

    /**
     * 设置按打印机自定义参数
     *
     * @param customParams 打印机自定义参数
     */
    public void setCustomParams(String customParams) {
        this.customParams = customParams;
    }

    /**
     * 设置分辨率
     *
     * @param resolution 分辨率
     */
    public void setResolution(PrintAttributes.Resolution resolution) {
        this.resolution = resolution;
    }

    /**
     * 获取边框的选项
     *
     * @return 边框的选项
     */
    public String getBorderMode() {
        return borderMode;
    }

    /**
     * 获取彩色或黑白打印的选项
     *
     * @return 彩色或黑白打印的选项
     */
    public String getColorMode() {
        return colorMode;
    }

    /**
     * 获取打印份数的选项
     *
     * @return 打印份数的选项
     */
    public int getCopies() {
        return copies;
    }

    /**
     * 获取打印机自定义参数
     *
     * @return 打印机自定义参数
     */
    public String getCustomParams() {
        return customParams;
    }

    /**
     * 获取单双面打印的模式
     *
     * @return 单双面打印的模式
     */
    public String getDuplex() {
        return duplex;
    }

    /**
     * 获取用于此作业的打印机页面的边距
     *
     * @return 用于此作业的打印机页面的边距
     */
    public PrintAttributes.Margins getMargins() {
        return margins;
    }

    /**
     * 获取用于此作业的打印纸尺寸
     *
     * @return 用于此作业的打印纸尺寸
     */
    public PrintAttributes.MediaSize getMediaSize() {
        return mediaSize;
    }

    /**
     * 获取用于此作业的打印纸类型
     *
     * @return 用于此作业的打印纸类型
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * 获取用于此作业的打印方向
     *
     * @return 用于此作业的打印方向
     */
    public String getOrientation() {
        return orientation;
    }

    /**
     * 获取打印范围
     *
     * @return 打印范围
     */
    public PageRanges getPageRanges() {
        return pageRanges;
    }

    /**
     * 获得用于从打印文件的输入流内容的uri
     *
     * @return 用于从打印文件的输入流内容的uri
     */
    public Uri getPrintFileContentUri() {
        return printFileContentUri;
    }

    /**
     * 获取要打印的文件名
     *
     * @return 要打印的文件名
     */
    public String getPrintFileName() {
        return printFileName;
    }

    /**
     * 获取要打印的文件路径
     *
     * @return 要打印的文件路径
     */
    public Uri getPrintFileUri() {
        return printFileUri;
    }

    /**
     * 获取打印质量
     *
     * @return 打印质量
     */
    public int getPrintQuality() {
        return printQuality;
    }

    /**
     * 获取分辨率
     *
     * @return 分辨率
     */
    public PrintAttributes.Resolution getResolution() {
        return resolution;
    }
}
