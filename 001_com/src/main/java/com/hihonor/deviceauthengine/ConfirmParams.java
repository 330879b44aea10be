/*
 * Parcelable carrier for a caller's confirmation, PIN and key length, returned from
 * HnDevAuthCallback.onReceiveRequest through the service callback. writeToParcel and CREATOR must
 * keep the same order (int, string, int), because changing one without the other shifts every
 * later field.
 */
package com.hihonor.deviceauthengine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer of a caller to an incoming request: whether it accepts (-2147483642), the PIN and
 * the session key length it wants.
 */
public class ConfirmParams implements Parcelable {
    public static final Creator<ConfirmParams> CREATOR = new Creator<ConfirmParams>() {
        @Override
        public ConfirmParams createFromParcel(Parcel source) {
            // Reads in the order writeToParcel writes; a null PIN written with writeString comes
            // back as null.
            return new ConfirmParams(source.readInt(), source.readString(), source.readInt());
        }

        @Override
        public ConfirmParams[] newArray(int size) {
            return new ConfirmParams[size];
        }
    };

    private int mConfirmation;

    private String mPin;

    private int mKeyLength;

    /**
     * Leaves confirmation and key length at 0 and the PIN null until the setters run.
     */
    public ConfirmParams() {
    }

    public ConfirmParams(int confirmation, String pin, int keyLength) {
        mConfirmation = confirmation;
        mPin = pin;
        mKeyLength = keyLength;
    }

    public int getConfirmation() {
        return mConfirmation;
    }

    public void setConfirmation(int confirmation) {
        mConfirmation = confirmation;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        mPin = pin;
    }

    public int getKeyLength() {
        return mKeyLength;
    }

    public void setKeyLength(int keyLength) {
        mKeyLength = keyLength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mConfirmation);
        dest.writeString(mPin);
        dest.writeInt(mKeyLength);
    }
}
