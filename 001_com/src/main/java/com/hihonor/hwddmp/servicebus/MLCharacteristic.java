/*
 * Immutable, parcelable description of one BLE characteristic, passed to the data bus by
 * SheerChannel.sendBytes. The Creator reads the fields in exactly the order writeToParcel writes
 * them: the service, characteristic and descriptor strings, then the type int.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One BLE characteristic of a MagicLink channel: service UUID, characteristic UUID and the kind
 * of access (0 read, 2 write, 3 notify, 4 indicate), plus an optional descriptor UUID.
 */
public class MLCharacteristic implements Parcelable {
    public static final Parcelable.Creator<MLCharacteristic> CREATOR = new Parcelable.Creator<MLCharacteristic>() {
        @Override
        public MLCharacteristic createFromParcel(Parcel in) {
            String sUuid = in.readString();
            String cUuid = in.readString();
            String dUuid = in.readString();
            // The strings are read into locals first because the type int comes last in the
            // parcel; changing the order on either side would shift every field.
            return new MLCharacteristic(sUuid, cUuid, dUuid, in.readInt());
        }

        @Override
        public MLCharacteristic[] newArray(int size) {
            return new MLCharacteristic[size];
        }
    };

    private final String sUuid;
    private final String cUuid;
    private final int type;
    private final String dUuid;

    /**
     * Without a descriptor, dUuid is null and is written to the parcel as a null string.
     */
    public MLCharacteristic(String sUuid, String cUuid, int type) {
        this(sUuid, cUuid, null, type);
    }

    public MLCharacteristic(String sUuid, String cUuid, String dUuid, int type) {
        this.sUuid = sUuid;
        this.cUuid = cUuid;
        this.type = type;
        this.dUuid = dUuid;
    }

    public String getSUUID() {
        return sUuid;
    }

    public String getCUUID() {
        return cUuid;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sUuid);
        out.writeString(cUuid);
        out.writeString(dUuid);
        out.writeInt(type);
    }
}
