/*
 * Carries one print job across processes as a Parcelable. A job is either built from a system
 * spooler PrintJobInfo or filled field by field through setters. The spooler constructor keeps the
 * spooler's id, state, pages, copies and document info and turns its attributes into
 * HnPrintAttributes. Printer name, type, status, file list and progress stay at their defaults in
 * that path. writeToParcel and the private parcel constructor must write and read the same fields
 * in the same order, because the parcel carries no field names.
 */
package com.hihonor.print;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A print job of the print API: what is printed (files or a system print document), on which
 * printer, with which attributes, and its state and progress.
 */
public final class HnPrintJobInfo implements Parcelable {
    public static final Parcelable.Creator<HnPrintJobInfo> CREATOR =
            new Parcelable.Creator<HnPrintJobInfo>() {
                @Override
                public HnPrintJobInfo createFromParcel(Parcel parcel) {
                    return new HnPrintJobInfo(parcel);
                }

                @Override
                public HnPrintJobInfo[] newArray(int size) {
                    return new HnPrintJobInfo[size];
                }
            };

    /**
     * Null after the no-argument constructor until setId is called.
     */
    private HnPrintJobId mId;
    private String mLabel;
    private PrinterId mPrinterId;
    private String mPrinterName;
    private int mPrinterType;
    /**
     * For spooler jobs this is PrintJobInfo.getState(), so it holds the spooler's state values.
     */
    private int mState;
    private String mStatus;
    private int mReason;
    private boolean mIsCancelling;
    /**
     * Has no setter, so only the spooler constructor or a parcel fills it.
     */
    private int mAppId;
    private long mCreationTime;
    private int mCopies;
    /**
     * May be null. writeTypedArray and createTypedArray carry a null array through the parcel as
     * null.
     */
    private PageRange[] mPages;
    private HnPrintAttributes mAttributes;
    private PrintDocumentInfo mDocumentInfo;
    /**
     * setPrintFileUris stores a copy of the caller's list. getPrintFileUris returns this list
     * itself, so edits to the returned list change the job.
     */
    private ArrayList<Uri> mPrintFileUris;
    private int mPrintFileType;
    /**
     * These are the progress counters that toString shows as current/total. For example, current
     * page 3 of 10 total pages prints as pages=3/10.
     */
    private int mTotalPages;
    private int mCurrentPage;
    private int mTotalCopies;
    private int mCurrentCopy;
    private String mCustomInfo;

    public HnPrintJobInfo() {
    }

    /**
     * A job of the system print spooler, under the same id.
     *
     * @param aospJobInfo the spooler's job
     * @param packageManager resolves the labels of the spooler's media sizes
     */
    public HnPrintJobInfo(PrintJobInfo aospJobInfo, PackageManager packageManager) {
        mId = new HnPrintJobId(aospJobInfo.getId());
        mLabel = aospJobInfo.getLabel();
        if (aospJobInfo.getPrinterId() != null) {
            // Only the local id of the spooler's printer id goes into this package's PrinterId. A
            // job without a printer keeps a null printer id.
            mPrinterId = new PrinterId(aospJobInfo.getPrinterId().getLocalId());
        }
        mState = aospJobInfo.getState();
        mAppId = aospJobInfo.getAppId();
        mCreationTime = aospJobInfo.getCreationTime();
        mCopies = aospJobInfo.getCopies();
        mPages = aospJobInfo.getPages();
        mDocumentInfo = aospJobInfo.getDocumentInfo();
        PrintAttributes attributes = aospJobInfo.getAttributes();
        if (attributes != null) {
            // The system attributes have no print quality or borderless mode, so both stay 0 here.
            // Null spooler attributes leave mAttributes null.
            HnPrintAttributes.Builder builder = new HnPrintAttributes.Builder()
                    .setResolution(attributes.getResolution())
                    .setMinMargins(attributes.getMinMargins())
                    .setColorMode(attributes.getColorMode())
                    .setDuplexMode(attributes.getDuplexMode());
            PrintAttributes.MediaSize mediaSize = attributes.getMediaSize();
            if (mediaSize != null) {
                // The size is rebuilt with its label already resolved through packageManager, so
                // the copy carries the label text itself. The id, width and height in mils are
                // unchanged.
                builder.setMediaSize(new PrintAttributes.MediaSize(mediaSize.getId(),
                        mediaSize.getLabel(packageManager), mediaSize.getWidthMils(), mediaSize.getHeightMils()));
            }
            // build() returns a copy of the builder's object, so the builder is not shared with
            // this job.
            mAttributes = builder.build();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    private HnPrintJobInfo(Parcel parcel) {
        mId = parcel.readParcelable(HnPrintJobId.class.getClassLoader());
        mLabel = parcel.readString();
        mPrinterId = parcel.readParcelable(PrinterId.class.getClassLoader());
        mPrinterName = parcel.readString();
        mPrinterType = parcel.readInt();
        mState = parcel.readInt();
        mStatus = parcel.readString();
        mReason = parcel.readInt();
        // The boolean travels as an int, 1 for true and 0 for false, to match writeToParcel.
        mIsCancelling = parcel.readInt() != 0;
        mAppId = parcel.readInt();
        mCreationTime = parcel.readLong();
        mCopies = parcel.readInt();
        mPages = parcel.createTypedArray(PageRange.CREATOR);
        // Each readParcelable gets the class loader of the expected type so its creator can be
        // found. A null written by writeParcelable reads back as null.
        mAttributes = parcel.readParcelable(HnPrintAttributes.class.getClassLoader());
        mDocumentInfo = parcel.readParcelable(PrintDocumentInfo.class.getClassLoader());
        mPrintFileUris = parcel.createTypedArrayList(Uri.CREATOR);
        mPrintFileType = parcel.readInt();
        mTotalPages = parcel.readInt();
        mCurrentPage = parcel.readInt();
        mTotalCopies = parcel.readInt();
        mCurrentCopy = parcel.readInt();
        mCustomInfo = parcel.readString();
    }

    public HnPrintJobId getId() {
        return mId;
    }

    public void setId(HnPrintJobId id) {
        mId = id;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public PrinterId getPrinterId() {
        return mPrinterId;
    }

    public void setPrinterId(PrinterId printerId) {
        mPrinterId = printerId;
    }

    public String getPrinterName() {
        return mPrinterName;
    }

    public void setPrinterName(String printerName) {
        mPrinterName = printerName;
    }

    public int getPrinterType() {
        return mPrinterType;
    }

    public void setPrinterType(int printerType) {
        mPrinterType = printerType;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public int getReason() {
        return mReason;
    }

    public void setReason(int reason) {
        mReason = reason;
    }

    public boolean isCancelling() {
        return mIsCancelling;
    }

    public void setCancelling(boolean isCancelling) {
        mIsCancelling = isCancelling;
    }

    public int getAppId() {
        return mAppId;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public void setCreationTime(long creationTime) {
        mCreationTime = creationTime;
    }

    public int getCopies() {
        return mCopies;
    }

    public void setCopies(int copies) {
        mCopies = copies;
    }

    public PageRange[] getPages() {
        return mPages;
    }

    public void setPages(PageRange[] pages) {
        mPages = pages;
    }

    public HnPrintAttributes getAttributes() {
        return mAttributes;
    }

    public void setAttributes(HnPrintAttributes attributes) {
        mAttributes = attributes;
    }

    public PrintDocumentInfo getDocumentInfo() {
        return mDocumentInfo;
    }

    public void setDocumentInfo(PrintDocumentInfo documentInfo) {
        mDocumentInfo = documentInfo;
    }

    public List<Uri> getPrintFileUris() {
        return mPrintFileUris;
    }

    public void setPrintFileUris(List<Uri> printFileUris) {
        // Copies the list, so later changes to the caller's list are not seen here. Passing null
        // clears the stored list.
        mPrintFileUris = printFileUris == null ? null : new ArrayList<>(printFileUris);
    }

    public int getPrintFileType() {
        return mPrintFileType;
    }

    public void setPrintFileType(int printFileType) {
        mPrintFileType = printFileType;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public void setTotalPages(int totalPages) {
        mTotalPages = totalPages;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    public int getTotalCopies() {
        return mTotalCopies;
    }

    public void setTotalCopies(int totalCopies) {
        mTotalCopies = totalCopies;
    }

    public int getCurrentCopy() {
        return mCurrentCopy;
    }

    public void setCurrentCopy(int currentCopy) {
        mCurrentCopy = currentCopy;
    }

    public String getCustomInfo() {
        return mCustomInfo;
    }

    public void setCustomInfo(String customInfo) {
        mCustomInfo = customInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The flags pass on to the nested parcelables. The id, printer id, attributes and document
        // info may each be null, and writeParcelable then writes a null marker.
        parcel.writeParcelable(mId, flags);
        parcel.writeString(mLabel);
        parcel.writeParcelable(mPrinterId, flags);
        parcel.writeString(mPrinterName);
        parcel.writeInt(mPrinterType);
        parcel.writeInt(mState);
        parcel.writeString(mStatus);
        parcel.writeInt(mReason);
        parcel.writeInt(mIsCancelling ? 1 : 0);
        parcel.writeInt(mAppId);
        parcel.writeLong(mCreationTime);
        parcel.writeInt(mCopies);
        parcel.writeTypedArray(mPages, flags);
        parcel.writeParcelable(mAttributes, flags);
        parcel.writeParcelable(mDocumentInfo, flags);
        // A null list is written as a marker that createTypedArrayList turns back into null.
        parcel.writeTypedList(mPrintFileUris);
        parcel.writeInt(mPrintFileType);
        parcel.writeInt(mTotalPages);
        parcel.writeInt(mCurrentPage);
        parcel.writeInt(mTotalCopies);
        parcel.writeInt(mCurrentCopy);
        parcel.writeString(mCustomInfo);
    }

    @Override
    public String toString() {
        // Printer name, type, app id, copies, attributes and the file list are left out of this
        // text. Only state and progress are shown.
        return "HnPrintJobInfo{id=" + mId + ", label=" + mLabel + ", printerId=" + mPrinterId
                + ", state=" + mState + ", status=" + mStatus + ", reason=" + mReason
                + ", cancelling=" + mIsCancelling + ", pages=" + mCurrentPage + "/" + mTotalPages
                + ", copies=" + mCurrentCopy + "/" + mTotalCopies + ", customInfo=" + mCustomInfo + "}";
    }
}
