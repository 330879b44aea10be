/*
 * Carries one publish's parameters across processes as a Parcelable, and Builder assembles it
 * in-process. Enum fields travel as ordinals: ordinalOf writes -1 for null, and readEnum turns any
 * out-of-range index back into null instead of throwing. Both ends must therefore share the same
 * enum constant order. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters of a publish (making the local device discoverable): id, mode, medium, frequency,
 * the capability published and optional custom data for it.
 */
public class PublishInfo implements Parcelable {
    public static final Creator<PublishInfo> CREATOR = new Creator<PublishInfo>() {
        @Override
        public PublishInfo createFromParcel(Parcel in) {
            return new PublishInfo(in);
        }

        @Override
        public PublishInfo[] newArray(int size) {
            return new PublishInfo[size];
        }
    };

    private int mPublishId;

    private DiscoverMode mDiscoverMode;

    private ExchangeMedium mMedium;

    private ExchangeFreq mFreq;

    private Capability mCapability;

    private byte[] mCustData;

    private PublishInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes; reordering either side alone would shift every
     * later field into the wrong slot.
     */
    protected PublishInfo(Parcel in) {
        mPublishId = in.readInt();
        mDiscoverMode = readEnum(in.readInt(), DiscoverMode.values());
        mMedium = readEnum(in.readInt(), ExchangeMedium.values());
        mFreq = readEnum(in.readInt(), ExchangeFreq.values());
        mCapability = readEnum(in.readInt(), Capability.values());
        mCustData = in.createByteArray();
    }

    /**
     * Example: a null mode is written as -1 and read back as null. An ordinal of 4 read against
     * ExchangeFreq's four constants also gives null.
     */
    private static <T> T readEnum(int index, T[] values) {
        return index >= 0 && index < values.length ? values[index] : null;
    }

    /**
     * -1 stands for null so that readEnum can map it back to null on the reading side.
     */
    private static int ordinalOf(Enum<?> value) {
        return value == null ? -1 : value.ordinal();
    }

    public int getPublishId() {
        return mPublishId;
    }

    public DiscoverMode getDiscoverMode() {
        return mDiscoverMode;
    }

    public ExchangeMedium getExchangeMedium() {
        return mMedium;
    }

    public ExchangeFreq getExchangeFreq() {
        return mFreq;
    }

    public Capability getCapability() {
        return mCapability;
    }

    public byte[] getCustData() {
        return mCustData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPublishId);
        dest.writeInt(ordinalOf(mDiscoverMode));
        dest.writeInt(ordinalOf(mMedium));
        dest.writeInt(ordinalOf(mFreq));
        dest.writeInt(ordinalOf(mCapability));
        // Parcel's writeByteArray accepts null, and createByteArray then returns null, so an unset
        // custData survives the round trip as null.
        dest.writeByteArray(mCustData);
    }

    @Override
    public String toString() {
        // Leaves custData out of the text, so the logged form shows only the scalar and enum
        // fields.
        return "PublishInfo{mPublishId=" + mPublishId + ", mDiscoverMode=" + mDiscoverMode + ", mMedium="
            + mMedium + ", mFreq=" + mFreq + ", mCapability=" + mCapability + "}";
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance, and build returns it without copying. Setter
         * calls made after build therefore change the PublishInfo already handed out.
         */
        private final PublishInfo publishInfo = new PublishInfo();

        public Builder setPublishId(int publishId) {
            publishInfo.mPublishId = publishId;
            return this;
        }

        public Builder setDiscoverMode(DiscoverMode discoverMode) {
            publishInfo.mDiscoverMode = discoverMode;
            return this;
        }

        public Builder setExchangeMedium(ExchangeMedium medium) {
            publishInfo.mMedium = medium;
            return this;
        }

        public Builder setExchangeFreq(ExchangeFreq freq) {
            publishInfo.mFreq = freq;
            return this;
        }

        public Builder setCapability(Capability capability) {
            publishInfo.mCapability = capability;
            return this;
        }

        public Builder setCustData(byte[] custData) {
            publishInfo.mCustData = custData;
            return this;
        }

        public PublishInfo build() {
            return publishInfo;
        }
    }
}
