/*
 * Describes one printer known to the print assistant and moves it between processes as a
 * Parcelable. The Builder collects the values, and build copies them into a new instance.
 * writeToParcel and the Parcel constructor keep the same field order, and each nullable Parcelable
 * member is led by a presence flag. Equality and hashing use only a subset of the fields.
 */
package com.hihonor.print;

import android.graphics.drawable.Icon;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A printer as the print assistant knows it: id, name, description, network identity, type,
 * product id, print and scan capabilities.
 */
public final class HnPrinterInfo implements Parcelable {
    public static final Parcelable.Creator<HnPrinterInfo> CREATOR = new Parcelable.Creator<HnPrinterInfo>() {
        @Override
        public HnPrinterInfo createFromParcel(Parcel parcel) {
            return new HnPrinterInfo(parcel);
        }

        @Override
        public HnPrinterInfo[] newArray(int size) {
            return new HnPrinterInfo[size];
        }
    };

    /**
     * The id is non-null when built by the Builder. It may be null after reading a parcel whose
     * flag for it is 0.
     */
    private PrinterId mId;
    private String mName;
    private Icon mIcon;
    private String mDescription;
    private String mIp;
    private String mSn;
    private String mMac;
    private String mUuid;
    private int mPrinterType;
    private String mProductId;
    private boolean mSupportScan;
    private HnPrinterCapabilitiesInfo mCapabilities;
    private HnScannerCapabilitiesInfo mScannerCapabilities;

    private HnPrinterInfo() {
    }

    private HnPrinterInfo(Parcel parcel) {
        // Each optional object is read only when its flag, written by writeOptional, is nonzero.
        // Otherwise the field stays null.
        mId = parcel.readInt() != 0 ? PrinterId.CREATOR.createFromParcel(parcel) : null;
        mName = parcel.readString();
        mIcon = parcel.readInt() != 0 ? Icon.CREATOR.createFromParcel(parcel) : null;
        mDescription = parcel.readString();
        mIp = parcel.readString();
        mSn = parcel.readString();
        mMac = parcel.readString();
        mUuid = parcel.readString();
        mPrinterType = parcel.readInt();
        mProductId = parcel.readString();
        mSupportScan = parcel.readInt() != 0;
        // Nested capabilities are read with their own CREATOR. Their layout therefore sits inside
        // this one and must stay in step with their own writeToParcel.
        mCapabilities = parcel.readInt() != 0 ? HnPrinterCapabilitiesInfo.CREATOR.createFromParcel(parcel) : null;
        mScannerCapabilities =
                parcel.readInt() != 0 ? HnScannerCapabilitiesInfo.CREATOR.createFromParcel(parcel) : null;
    }

    public PrinterId getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIp() {
        return mIp;
    }

    public String getSn() {
        return mSn;
    }

    public String getMac() {
        return mMac;
    }

    public String getUuid() {
        return mUuid;
    }

    public int getPrinterType() {
        return mPrinterType;
    }

    public String getProductId() {
        return mProductId;
    }

    public boolean getSupportScan() {
        return mSupportScan;
    }

    public HnPrinterCapabilitiesInfo getCapabilities() {
        return mCapabilities;
    }

    public HnScannerCapabilitiesInfo getScannerCapabilities() {
        return mScannerCapabilities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The field order here must match the Parcel constructor. Strings are written directly,
        // because writeString accepts null.
        writeOptional(parcel, mId, flags);
        parcel.writeString(mName);
        writeOptional(parcel, mIcon, flags);
        parcel.writeString(mDescription);
        parcel.writeString(mIp);
        parcel.writeString(mSn);
        parcel.writeString(mMac);
        parcel.writeString(mUuid);
        parcel.writeInt(mPrinterType);
        parcel.writeString(mProductId);
        parcel.writeInt(mSupportScan ? 1 : 0);
        writeOptional(parcel, mCapabilities, flags);
        writeOptional(parcel, mScannerCapabilities, flags);
    }

    /**
     * This writes 1 and then the value's own fields, or just 0 for null. The reader checks this
     * int before calling the matching CREATOR.
     */
    private static void writeOptional(Parcel parcel, Parcelable value, int flags) {
        parcel.writeInt(value != null ? 1 : 0);
        if (value != null) {
            value.writeToParcel(parcel, flags);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HnPrinterInfo other = (HnPrinterInfo) obj;
        // Only the id, name, description, IP and type are compared. Two infos that differ only in
        // icon, serial, MAC, UUID, product id, scan support or capabilities count as equal.
        return Objects.equals(mId, other.mId) && Objects.equals(mName, other.mName)
                && Objects.equals(mDescription, other.mDescription) && Objects.equals(mIp, other.mIp)
                && mPrinterType == other.mPrinterType;
    }

    @Override
    public int hashCode() {
        // This hashes the same five fields that equals compares, so equal infos get equal hash
        // codes.
        return Objects.hash(mId, mName, mDescription, mIp, mPrinterType);
    }

    @NonNull
    @Override
    public String toString() {
        return "HnPrinterInfo{id=" + mId + ", name=" + mName + ", type=" + mPrinterType
                + ", productId=" + mProductId + ", supportScan=" + mSupportScan + "}";
    }

    /**
     * Builder of printer info.
     */
    public static final class Builder {
        private final HnPrinterInfo mPrinterInfo = new HnPrinterInfo();

        public Builder(@NonNull PrinterId printerId, String name, Icon icon, String description) {
            // A null id throws NullPointerException here. The name, icon and description may be
            // null.
            mPrinterInfo.mId = Objects.requireNonNull(printerId, "printerId cannot be null");
            mPrinterInfo.mName = name;
            mPrinterInfo.mIcon = icon;
            mPrinterInfo.mDescription = description;
        }

        public Builder setIp(String ip) {
            mPrinterInfo.mIp = ip;
            return this;
        }

        public Builder setSn(String sn) {
            mPrinterInfo.mSn = sn;
            return this;
        }

        public Builder setMac(String mac) {
            mPrinterInfo.mMac = mac;
            return this;
        }

        public Builder setUuid(String uuid) {
            mPrinterInfo.mUuid = uuid;
            return this;
        }

        public Builder setPrinterType(int printerType) {
            mPrinterInfo.mPrinterType = printerType;
            return this;
        }

        public Builder setProductId(String productId) {
            mPrinterInfo.mProductId = productId;
            return this;
        }

        public Builder setSupportScan(boolean supportScan) {
            mPrinterInfo.mSupportScan = supportScan;
            return this;
        }

        public Builder setCapabilities(HnPrinterCapabilitiesInfo capabilities) {
            mPrinterInfo.mCapabilities = capabilities;
            return this;
        }

        public Builder setScannerCapabilities(HnScannerCapabilitiesInfo scannerCapabilities) {
            mPrinterInfo.mScannerCapabilities = scannerCapabilities;
            return this;
        }

        public HnPrinterInfo build() {
            // Each field is copied into a fresh instance, so later setter calls on the builder do
            // not change infos already built. Referenced objects, such as the capabilities, are
            // shared rather than copied.
            HnPrinterInfo info = new HnPrinterInfo();
            info.mId = mPrinterInfo.mId;
            info.mName = mPrinterInfo.mName;
            info.mIcon = mPrinterInfo.mIcon;
            info.mDescription = mPrinterInfo.mDescription;
            info.mIp = mPrinterInfo.mIp;
            info.mSn = mPrinterInfo.mSn;
            info.mMac = mPrinterInfo.mMac;
            info.mUuid = mPrinterInfo.mUuid;
            info.mPrinterType = mPrinterInfo.mPrinterType;
            info.mProductId = mPrinterInfo.mProductId;
            info.mSupportScan = mPrinterInfo.mSupportScan;
            info.mCapabilities = mPrinterInfo.mCapabilities;
            info.mScannerCapabilities = mPrinterInfo.mScannerCapabilities;
            return info;
        }
    }
}
