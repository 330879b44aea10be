package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data of an online-status change: which observers it is for (a) and what changed (b).
 */
public class OnlineStatusChangeInfo implements Parcelable {
    public static final Creator<OnlineStatusChangeInfo> CREATOR = new Creator<OnlineStatusChangeInfo>() {
        @Override
        public OnlineStatusChangeInfo createFromParcel(Parcel in) {
            return new OnlineStatusChangeInfo(NotificationMatchType.values()[in.readInt()],
                OnlineStatusChangeType.values()[in.readInt()]);
        }

        @Override
        public OnlineStatusChangeInfo[] newArray(int size) {
            return new OnlineStatusChangeInfo[size];
        }
    };

    private final NotificationMatchType matchType;

    private final OnlineStatusChangeType changeType;

    public OnlineStatusChangeInfo(NotificationMatchType matchType, OnlineStatusChangeType changeType) {
        this.matchType = matchType;
        this.changeType = changeType;
    }

    public NotificationMatchType a() {
        return matchType;
    }

    public OnlineStatusChangeType b() {
        return changeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(matchType.ordinal());
        dest.writeInt(changeType.ordinal());
    }

    /**
     * Which observers hear the change: all, those of cloud devices or those of nearby devices.
     */
    public enum NotificationMatchType {
        MATCH_ALL,
        MATCH_CLOUD,
        MATCH_NEARBY
    }

    /**
     * What changed; clients dispatch on the position.
     */
    public enum OnlineStatusChangeType {
        DEVICE_STATE,
        PROFILE,
        REGISTRATION
    }
}
