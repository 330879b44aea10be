/*
 * Describes a user entry returned through the user-management callback: an index, an id, a member
 * count with a list of MemberInfo entries, an update time, a level and extInfo. It is parceled
 * field by field, and the callback Stub rebuilds lists of it through CREATOR.
 */
package com.hihonor.hwddmp.health.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.CommonHelpers;

public class ExtUserInfo implements Parcelable {
    public static final Creator<ExtUserInfo> CREATOR = new Creator<ExtUserInfo>() {
        @Override
        public ExtUserInfo createFromParcel(Parcel in) {
            return new ExtUserInfo(in);
        }

        @Override
        public ExtUserInfo[] newArray(int size) {
            return new ExtUserInfo[size];
        }
    };

    /**
     * This list is held and parceled separately from memberNum, and no code here keeps memberNum
     * equal to the list size.
     */
    List<MemberInfo> memberInfoList;

    int memberNum;

    int userIndex;

    /**
     * Written after userUpdateTime and before extInfo in the parcel.
     */
    int userLevel;

    String extInfo;

    String userId;

    long userUpdateTime;

    public ExtUserInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getExtInfo() {
        return this.extInfo;
    }

    public List<MemberInfo> getMemberInfoList() {
        return this.memberInfoList;
    }

    public int getMemberNum() {
        return this.memberNum;
    }

    public String getUserId() {
        return this.userId;
    }

    public int getUserIndex() {
        return this.userIndex;
    }

    public long getUserUpdateTime() {
        return this.userUpdateTime;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setMemberInfoList(List<MemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }

    public void setMemberNum(int memberNum) {
        this.memberNum = memberNum;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public void setUserUpdateTime(long userUpdateTime) {
        this.userUpdateTime = userUpdateTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExtUserInfo{userIndex=");
        sb.append(this.userIndex);
        sb.append(", userId='");
        sb.append(this.userId);
        sb.append("', memberNum=");
        sb.append(this.memberNum);
        sb.append(", memberInfoList=");
        sb.append(this.memberInfoList);
        sb.append(", userUpdateTime=");
        sb.append(this.userUpdateTime);
        sb.append(", extInfo='");
        return CommonHelpers.appendTwo(sb, this.extInfo, "'}");
    }

    /**
     * writeList writes the list length followed by each element through writeValue, so the
     * elements must be of a type Parcel can write. The order int, string, int, list, long, int,
     * string must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.userIndex);
        parcel.writeString(this.userId);
        parcel.writeInt(this.memberNum);
        parcel.writeList(this.memberInfoList);
        parcel.writeLong(this.userUpdateTime);
        parcel.writeInt(this.userLevel);
        parcel.writeString(this.extInfo);
    }

    protected ExtUserInfo(Parcel parcel) {
        this.userIndex = parcel.readInt();
        this.userId = parcel.readString();
        this.memberNum = parcel.readInt();
        // The field is always null at this point in construction, so a new ArrayList is always
        // created for readList to fill. A list written as null has length -1 and comes back empty
        // rather than null.
        if (this.memberInfoList == null) {
            this.memberInfoList = new ArrayList<>();
        }
        // MemberInfo's class loader lets Parcel find that class when it rebuilds each element.
        parcel.readList(this.memberInfoList, MemberInfo.class.getClassLoader());
        this.userUpdateTime = parcel.readLong();
        this.userLevel = parcel.readInt();
        this.extInfo = parcel.readString();
    }
}
