/*
 * Carries two int values across a Parcel. writeToParcel writes them, and CREATOR rebuilds an
 * instance through the protected Parcel constructor.
 */
package com.hihonor.aipluginengine.pdk.pluginservice;

import android.os.Parcel;
import android.os.Parcelable;

public class PluginInquiryBody implements Parcelable {

    public static final Creator<PluginInquiryBody> CREATOR = new Creator<PluginInquiryBody>() {

        @Override
        public PluginInquiryBody createFromParcel(Parcel in) {
            return new PluginInquiryBody(in);
        }

        @Override
        public PluginInquiryBody[] newArray(int size) {
            return new PluginInquiryBody[size];
        }
    };

    private int firstValue;

    private int secondValue;

    /**
     * Reads the fields in the same order that writeToParcel writes them, first and then second.
     * Changing the order on only one side would silently swap the two values.
     */
    protected PluginInquiryBody(Parcel in) {
        firstValue = in.readInt();
        secondValue = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(firstValue);
        parcel.writeInt(secondValue);
    }

}
