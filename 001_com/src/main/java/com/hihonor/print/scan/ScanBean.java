/*
 * A scanned page entry that holds an image uri and a selection flag. It is Parcelable so it can be
 * written to and rebuilt from a Parcel.
 */
package com.hihonor.print.scan;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanBean implements Parcelable {
    public static final Creator<ScanBean> CREATOR = new Creator<ScanBean>() {
        @Override
        public ScanBean createFromParcel(Parcel in) {
            return new ScanBean(in);
        }

        @Override
        public ScanBean[] newArray(int size) {
            return new ScanBean[size];
        }
    };
    private boolean isSelected;
    private String uri;

    public ScanBean(String uri, boolean isSelected) {
        this.uri = uri;
        this.isSelected = isSelected;
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the uri and then the flag, and the Parcel constructor must read them back
     * in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeBoolean(this.isSelected);
    }

    protected ScanBean(Parcel in) {
        this.uri = in.readString();
        // The flag written by writeBoolean is read back as a byte, and any nonzero value means
        // selected.
        this.isSelected = in.readByte() != (byte) 0;
    }
}
