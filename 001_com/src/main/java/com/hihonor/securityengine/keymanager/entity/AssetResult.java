package com.hihonor.securityengine.keymanager.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * AssetResult
 *
 * @see AssetResult
 * @see Parcelable
 */
public class AssetResult implements Parcelable {
    /**
     * the constant of default result info size
     */
    private static final int DEFAULT_ASSET_RESULT_SIZE = 0;

    /**
     * the constant of max result info size
     */
    private static final int MAX_ASSET_RESULT_SIZE = 1024;

    /**
     * result code
     */
    private int mResultCode;

    /**
     * result info
     */
    private List<String> mResultInfos = new ArrayList<>();

    /**
     * result info with byte format
     */
    private List<byte[]> mResultInfosByte = new ArrayList<>();

    /**
     * result number
     */
    private int mResultNum;

    /**
     * CREATOR
     *
     * @see CREATOR
     */
    public static final Creator<AssetResult> CREATOR = new Creator<AssetResult>() {
        @Override
        public AssetResult createFromParcel(Parcel source) {
            return new AssetResult(source);
        }

        @Override
        public AssetResult[] newArray(int size) {
            return new AssetResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * get result code
     *
     * @return result code
     */
    public int getResultCode() {
        return mResultCode;
    }

    /**
     * get result info
     *
     * @return result info
     */
    public List<String> getResultInfo() {
        // Returns the internal list itself, so changes made by the caller show up in this result.
        return mResultInfos;
    }

    /**
     * get result number
     *
     * @return result number
     */
    public int getResultNum() {
        return mResultNum;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format and must match the read order in AssetResult(Parcel):
        // code, list size, string list, number.
        dest.writeInt(mResultCode);
        dest.writeInt(mResultInfos.size());
        dest.writeStringList(mResultInfos);
        dest.writeInt(mResultNum);
    }

    private AssetResult(Parcel source) {
        mResultCode = source.readInt();
        int length = source.readInt();
        // A size outside 0..1024 is replaced by 0. The value only sets the initial capacity;
        // readStringList supplies the entries.
        if (length < 0 || length > MAX_ASSET_RESULT_SIZE) {
            length = DEFAULT_ASSET_RESULT_SIZE;
        }
        mResultInfos = new ArrayList<>(length);
        source.readStringList(mResultInfos);
        mResultNum = source.readInt();
    }

    /**
     * AssetResult Constructor
     *
     * @param resultCode result code
     * @param resultInfo result info
     * @param resultNum result number
     * @see AssetResult
     */
    public AssetResult(int resultCode, List<String> resultInfo, int resultNum) {
        this.mResultCode = resultCode;
        // A null list gives an empty result list. A non-null list is copied, so later changes to
        // the caller's list are not seen here.
        if (resultInfo == null) {
            this.mResultInfos.addAll(new ArrayList<>());
        } else {
            this.mResultInfos.addAll(resultInfo);
        }
        this.mResultNum = resultNum;
    }
}
