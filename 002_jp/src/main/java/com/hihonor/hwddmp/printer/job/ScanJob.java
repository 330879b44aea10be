package com.hihonor.hwddmp.printer.job;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Job of type JOB_SCAN. All of its settings are strings, ints or a Uri, and all of them are
 * parcelled.
 */
public class ScanJob extends Job {
    public static final Parcelable.Creator<ScanJob> CREATOR = new ScanJobCreator();

    private String scanFileName;
    private String contentType;
    private Uri fileUri;
    private String documentFormat;
    private String colorMode;
    private String resolution;
    /**
     * scanHeight and scanWidth are 0 until set.
     */
    private int scanHeight;
    private int scanWidth;
    private String customParams;

    /**
     * Read order must match writeToParcel. Note that fileUri comes before contentType, and
     * scanWidth before scanHeight, which differs from the field declaration order.
     */
    protected ScanJob(Parcel in) {
        super(in);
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base Job fields first, then the scan fields in the order the parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(scanFileName);
        dest.writeParcelable(fileUri, flags);
        dest.writeString(contentType);
        dest.writeString(documentFormat);
        dest.writeString(colorMode);
        dest.writeString(resolution);
        dest.writeInt(scanWidth);
        dest.writeInt(scanHeight);
        dest.writeString(customParams);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * scan job, extended attributes
     */
    public ScanJob() {
        // Fixes jobType to JOB_SCAN. jobId stays -1 until setJobId is called.
        super(JOB_SCAN);
    }

    /**
     * set scan file name
     *
     * @param scanFileName
     *            scan file name
     */
    public void setScanFileName(String scanFileName) {
        this.scanFileName = scanFileName;
    }

    /**
     * get scan file name
     *
     * @return scan file name
     */
    public String getScanFileName() {
        return scanFileName;
    }

    /**
     * set file uri
     *
     * @param fileUri
     *            file uri
     */
    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * get file uri
     *
     * @return file uri
     */
    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * set content type
     *
     * @param contentType
     *            content type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * get content type
     *
     * @return Content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * set document format
     *
     * @param documentFormat
     *            document format
     */
    public void setDocumentFormat(String documentFormat) {
        this.documentFormat = documentFormat;
    }

    /**
     * get document format
     *
     * @return document format
     */
    public String getDocumentFormat() {
        return documentFormat;
    }

    /**
     * set color mode
     *
     * @param colorMode
     *            color mode
     */
    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * get color mode
     *
     * @return color mode
     */
    public String getColorMode() {
        return colorMode;
    }

    /**
     * set resolution
     *
     * @param resolution
     *            resolution
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * get resolution
     *
     * @return resolution
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * set scan Height
     *
     * @param scanHeight
     *            Scan Height
     */
    public void setScanHeight(int scanHeight) {
        this.scanHeight = scanHeight;
    }

    /**
     * get scan height
     *
     * @return scan height
     */
    public int getScanHeight() {
        return scanHeight;
    }

    /**
     * set scan Width
     *
     * @param scanWidth
     *            Scan Width
     */
    public void setScanWidth(int scanWidth) {
        this.scanWidth = scanWidth;
    }

    /**
     * get scan width
     *
     * @return Scan width
     */
    public int getScanWidth() {
        return scanWidth;
    }

    /**
     * set custom params
     *
     * @param customParams
     *            custom params
     */
    public void setCustomParams(String customParams) {
        this.customParams = customParams;
    }

    /**
     * get custom params
     *
     * @return Custom params
     */
    public String getCustomParams() {
        return customParams;
    }

    /**
     * copy this job under a new job id
     *
     * @param jobId
     *            job id
     * @return copied scan job
     */
    public ScanJob copy(int jobId) {
        // Builds a new job with the given id and this job's settings. fileUri is shared by
        // reference.
        ScanJob newJob = new ScanJob();
        newJob.setJobId(jobId);
        newJob.setFileUri(this.fileUri);
        newJob.setColorMode(this.colorMode);
        newJob.setContentType(this.contentType);
        newJob.setScanFileName(this.scanFileName);
        newJob.setScanHeight(this.scanHeight);
        newJob.setScanWidth(this.scanWidth);
        newJob.setDocumentFormat(this.documentFormat);
        // The setter is called only when this job has a resolution. Otherwise the copy keeps its
        // field's initial null.
        if(this.resolution!=null){
            newJob.setResolution(this.resolution);
        }
        newJob.setCustomParams(this.customParams);
        return newJob;
    }

    /**
     * toJsonString
     *
     * @return String
     */
    @Deprecated
    public String toJsonString() {
        // Always returns null. This implements the abstract Job method.
        return null;
    }

}
