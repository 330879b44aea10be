package com.hihonor.hwddmp.printer.job;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintAttributes.Builder;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;

import com.hihonor.hwddmp.printer.data.PageRanges;

/**
 * Print job
 */
public class PrintJob extends Job {
    public static final Parcelable.Creator<PrintJob> CREATOR = new PrintJobCreator();

    private String printFileName;
    private Uri printFileUri;
    private Uri printFileContentUri;
    private String duplex;
    /**
     * These defaults apply only to jobs built with the no-arg constructor. The parcel constructor
     * overwrites each of them with the parcelled value.
     */
    private int copies = 1;
    private String mediaType;
    private String borderMode = "border_bordered";
    /**
     * A new job prints on ISO A4 unless setMediaSize is called.
     */
    private MediaSize mediaSize = MediaSize.ISO_A4;
    private String orientation;
    private String colorMode;
    private Margins margins;
    private PageRanges pageRanges;
    private Resolution resolution;
    private int printQuality = 4;
    private String customParams;

    /**
     * Fixes jobType to JOB_PRINT. jobId stays -1 until setJobId is called.
     */
    public PrintJob() {
        super(JOB_PRINT);
    }

    /**
     * Field order here must mirror writeToParcel exactly. A new field has to be added at the same
     * position in both methods.
     */
    protected PrintJob(Parcel in) {
        super(in);
        printFileName = in.readString();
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
        // mediaSize, margins and resolution arrive inside one PrintAttributes object written last,
        // so they are read last and unpacked from it.
        PrintAttributes attributes = in.readParcelable(PrintAttributes.class.getClassLoader());
        mediaSize = attributes.getMediaSize();
        margins = attributes.getMinMargins();
        resolution = attributes.getResolution();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes jobId and jobType first, matching super(in) in the parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(printFileName);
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
        // Bundles the three android.print values into a PrintAttributes so they are parcelled as
        // one object. It must stay the final write to match the read side.
        PrintAttributes attributes =
                new Builder()
                        .setMediaSize(mediaSize)
                        .setMinMargins(margins)
                        .setResolution(resolution)
                        .build();
        dest.writeParcelable(attributes, flags);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * set print file name
     *
     * @param printFileName
     *            print file name
     */
    public void setPrintFileName(String printFileName) {
        this.printFileName = printFileName;
    }

    /**
     * get print file name
     *
     * @return print file name
     */
    public String getPrintFileName() {
        return printFileName;
    }

    /**
     * set print file uri
     *
     * @param printFileUri
     *            print file uri
     */
    public void setPrintFileUri(Uri printFileUri) {
        this.printFileUri = printFileUri;
    }

    /**
     * get print file uri
     *
     * @return print file uri
     */
    public Uri getPrintFileUri() {
        return printFileUri;
    }

    /**
     * set print file content uri
     *
     * @param printFileContentUri
     *            print file content uri
     */
    public void setPrintFileContentUri(Uri printFileContentUri) {
        this.printFileContentUri = printFileContentUri;
    }

    /**
     * get print file content uri
     *
     * @return print file content uri
     */
    public Uri getPrintFileContentUri() {
        return printFileContentUri;
    }

    /**
     * set duplex
     *
     * @param duplex
     *            duplex
     */
    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    /**
     * get duplex
     *
     * @return duplex
     */
    public String getDuplex() {
        return duplex;
    }

    /**
     * set copies
     *
     * @param copies
     *            copies
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * get copies
     *
     * @return copies
     */
    public int getCopies() {
        return copies;
    }

    /**
     * set media type
     *
     * @param mediaType
     *            media type
     */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * get media type
     *
     * @return Media type
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * set border mode
     *
     * @param borderMode
     *            border mode
     */
    public void setBorderMode(String borderMode) {
        this.borderMode = borderMode;
    }

    /**
     * get border mode
     *
     * @return Border mode
     */
    public String getBorderMode() {
        return borderMode;
    }

    /**
     * set media size
     *
     * @param mediaSize
     *            media size
     */
    public void setMediaSize(MediaSize mediaSize) {
        this.mediaSize = mediaSize;
    }

    /**
     * get media size
     *
     * @return Media size
     */
    public MediaSize getMediaSize() {
        return mediaSize;
    }

    /**
     * set orientation
     *
     * @param orientation
     *            orientation
     */
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * get orientation
     *
     * @return Orientation
     */
    public String getOrientation() {
        return orientation;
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
     * @return Color mode
     */
    public String getColorMode() {
        return colorMode;
    }

    /**
     * set margins
     *
     * @param margins
     *            margins
     */
    public void setMargins(Margins margins) {
        this.margins = margins;
    }

    /**
     * get margins
     *
     * @return Margins
     */
    public Margins getMargins() {
        return margins;
    }

    /**
     * set page range
     *
     * @param pageRanges
     *            page range
     */
    public void setPageRanges(PageRanges pageRanges) {
        this.pageRanges = pageRanges;
    }

    /**
     * get page range
     *
     * @return Page range
     */
    public PageRanges getPageRanges() {
        return pageRanges;
    }

    /**
     * set resolution
     *
     * @param resolution
     *            resolution
     */
    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    /**
     * get resolution
     *
     * @return Resolution
     */
    public Resolution getResolution() {
        return resolution;
    }

    /**
     * set Print Quality
     *
     * @param printQuality
     *            Print Quality
     */
    public void setPrintQuality(int printQuality) {
        this.printQuality = printQuality;
    }

    /**
     * get Print Quality
     *
     * @return Print Quality
     */
    public int getPrintQuality() {
        return printQuality;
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
     * @return copied print job
     */
    public PrintJob copy(int jobId) {
        // Only the fields set below are carried over. Any other field keeps the value a new
        // PrintJob starts with. The URIs, margins, media size and resolution are shared
        // references.
        PrintJob newJob = new PrintJob();
        newJob.setJobId(jobId);
        newJob.setPrintFileUri(this.printFileUri);
        newJob.setPrintFileContentUri(this.printFileContentUri);
        newJob.setColorMode(this.colorMode);
        newJob.setCopies(this.copies);
        newJob.setDuplex(this.duplex);
        newJob.setMargins(this.margins);
        newJob.setMediaSize(this.mediaSize);
        newJob.setMediaType(this.mediaType);
        newJob.setOrientation(this.orientation);
        newJob.setPrintFileName(this.printFileName);
        newJob.setCustomParams(this.customParams);
        newJob.setResolution(this.resolution);
        newJob.setPageRanges(this.pageRanges);
        newJob.setBorderMode(this.borderMode);
        newJob.setPrintQuality(this.printQuality);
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
