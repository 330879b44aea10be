/*
 * Carries one download's id, product id, total byte count and resource state across a Binder
 * boundary as a Parcelable. Only the download id travels as a raw int. The other three fields are
 * packed into one JSON string by packFields and restored by unpackFields. Because of this,
 * writeToParcel and readFromParcel must keep the same order: the int first, then the string. If
 * the string is empty or not valid JSON, the three packed fields keep the values they held before
 * reading.
 */
package com.hihonor.hwddmp.resourcemanage;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;

public class DownloadInfo implements Parcelable {
    private static final String FIELD_BYTES_TOTAL = "BYTES_TOTAL";

    private static final String FIELD_PROD_ID = "PROD_ID";
    private static final String FIELD_RES_STATE = "RES_STATE";
    private static final String TAG = "DownloadInfo";
    /**
     * Each instance starts from the constructor defaults and then takes what the parcel holds, so
     * any field that cannot be unpacked stays at its default.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        public DownloadInfo createFromParcel(Parcel inParcel) {
            DownloadInfo ret = new DownloadInfo();
            ret.readFromParcel(inParcel);
            return ret;
        }

        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
    private int bytesTotal;
    private int downloadId;
    private String productId;
    private ResourceState state;

    /**
     * The -1 and empty-string defaults mark values as not set. unpackFields falls back to the same
     * "" and -1 for a missing product id or byte total, so an absent JSON key looks like a fresh
     * object.
     */
    public DownloadInfo() {
        downloadId = -1;
        productId = "";
        bytesTotal = -1;
        state = ResourceState.UNKNOWN;
    }

    /**
     * Produces one JSON object keyed PROD_ID, BYTES_TOTAL and RES_STATE, with the state stored as
     * its int value. On a JSONException it logs the error and still returns whatever keys were
     * added before the failure.
     */
    private String packFields() {
        JSONObject json = new JSONObject();
        try {
            json.put(FIELD_PROD_ID, getProductId());
            json.put(FIELD_BYTES_TOTAL, getBytesTotal());
            json.put(FIELD_RES_STATE, getResourceState().getValue());
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("packFields:")));
        }
        return json.toString();
    }

    /**
     * Returns 0 on success and -1 for an empty or unparseable string; readFromParcel ignores the
     * result. For example, {"BYTES_TOTAL":2048} sets productId to "" and bytesTotal to 2048, and
     * the state comes from ResourceState.valueOf(-1).
     */
    private int unpackFields(String fields) {
        if (TextUtils.isEmpty(fields)) {
            LogUtil.e(TAG, "unpackFields: invalid fields");
            return -1;
        }
        try {
            // Parsing happens before any setter runs, so a JSONException leaves all three fields
            // untouched.
            JSONObject json = new JSONObject(fields);
            setProductId(json.optString(FIELD_PROD_ID, ""));
            setBytesTotal(json.optInt(FIELD_BYTES_TOTAL, -1));
            setResourceState(ResourceState.valueOf(json.optInt(FIELD_RES_STATE, -1)));
            return 0;
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("unpackFields:")));
            return -1;
        }
    }

    public int describeContents() {
        return 0;
    }

    public int getBytesTotal() {
        return bytesTotal;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getProductId() {
        return productId;
    }

    public ResourceState getResourceState() {
        return state;
    }

    /**
     * A null source leaves the object unchanged.
     */
    public void readFromParcel(Parcel source) {
        if (source == null) {
            return;
        }
        downloadId = source.readInt();
        unpackFields(source.readString());
    }

    public void setBytesTotal(int bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setResourceState(ResourceState state) {
        this.state = state;
    }

    public String toString() {
        return "[DownloadInfo]id=" + getDownloadId() + " prodId=" + getProductId() + " bytesTotal=" + getBytesTotal() + "B state=" + getResourceState();
    }

    /**
     * The flags value is not used. The write order here must match readFromParcel exactly.
     */
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        dest.writeInt(downloadId);
        dest.writeString(packFields());
    }
}
