/*
 * Wraps a key/value map so operation report data can cross a Parcel. writeToParcel writes the map,
 * and CREATOR rebuilds it through the protected constructor.
 */
package com.hihonor.aipluginengine.pdk.report;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperationReportInfo implements Parcelable {

    /**
     * Data field for operation report
     */
    private LinkedHashMap<String, Object> reportData;

    public static final Creator<OperationReportInfo> CREATOR = new Creator<OperationReportInfo>() {
        @Override
        public OperationReportInfo createFromParcel(Parcel parcel) {
            return new OperationReportInfo(parcel);
        }

        @Override
        public OperationReportInfo[] newArray(int size) {
            return new OperationReportInfo[size];
        }
    };

    protected OperationReportInfo(Parcel parcel) {
        // Copies the map that readHashMap returns into a LinkedHashMap. The entries keep the
        // iteration order of that intermediate HashMap.
        this.reportData = new LinkedHashMap<>(parcel.readHashMap(Map.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.reportData);
    }

}
