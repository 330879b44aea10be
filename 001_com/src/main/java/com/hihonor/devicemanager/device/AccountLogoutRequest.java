/*
 * Parcelable request for an account logout whose only payload is a binder. The binder is written
 * and read as a strong binder reference, so it stays usable in the receiving process.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 账户登出请求
 *
 */
public class AccountLogoutRequest implements Parcelable {
    public static final Creator<AccountLogoutRequest> CREATOR = new Creator<AccountLogoutRequest>() {
        @Override
        public AccountLogoutRequest createFromParcel(Parcel in) {
            return new AccountLogoutRequest(in);
        }

        @Override
        public AccountLogoutRequest[] newArray(int size) {
            return new AccountLogoutRequest[size];
        }
    };

    private IBinder binder;

    protected AccountLogoutRequest(Parcel in) {
        binder = in.readStrongBinder();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }

    /**
     * The no-argument constructor leaves binder null, and writeStrongBinder writes that null, so
     * the reader gets null back.
     */
    public AccountLogoutRequest() {
    }
}
