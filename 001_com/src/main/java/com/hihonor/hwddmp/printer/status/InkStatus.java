/*
 * A plain Parcelable for one supply: the printer service sets type, color and level, and the
 * client reads them back after the parcel round trip, which writes and reads type, color, then
 * level in that order.
 */
package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ink or toner supply of a printer: type ("INK_JET" or "INK_TONER"), color and level
 * (0 empty, 1 normal, 2 low, 3 unknown, 4 none).
 */
public class InkStatus implements Parcelable {
    public static final Creator<InkStatus> CREATOR = new Creator<InkStatus>() {
        @Override
        public InkStatus createFromParcel(Parcel in) {
            return new InkStatus(in);
        }

        @Override
        public InkStatus[] newArray(int size) {
            return new InkStatus[size];
        }
    };

    /**
     * color has a setter but no getter, so outside the parcel it shows only through toString.
     */
    private String type;
    private String color;
    /**
     * Stored as a raw int with no range check, so any value set passes through the parcel
     * unchanged, not just the five listed codes.
     */
    private int level;

    public InkStatus() {
    }

    protected InkStatus(Parcel in) {
        type = in.readString();
        color = in.readString();
        level = in.readInt();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(color);
        dest.writeInt(level);
    }

    @Override
    public String toString() {
        return "InkStatus{type=" + type + ", color=" + color + ", level=" + level + "}";
    }
}
