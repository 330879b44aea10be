package com.hihonor.hwddmp.health.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * parcelable MemberInfo class
 */
public class MemberInfo implements Parcelable {
    /**
     * member id
     */
    String memberId;

    /**
     * member nickname
     */
    String nickName;

    /**
     * member update time
     */
    long memberUpdateTime;

    /**
     * latest weight
     */
    double latestWeightKg;

    /**
     * latest body fat rate
     */
    double latestBodyFatRate;

    /**
     * target weight
     */
    double targetWeightKg;

    /**
     * target body fat rate
     */
    double targetBodyFatRate;

    /**
     * athlete level
     */
    int athleteLevel;

    /**
     * sex
     */
    boolean sex;

    /**
     * height
     */
    double height;

    /**
     * birth
     */
    String birth;

    /**
     * extra info
     */
    String extInfo;

    /**
     * creator of parcelable
     */
    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel in) {
            // This rebuilds the object through the parcel constructor, which must read fields in
            // the order writeToParcel writes them.
            return new MemberInfo(in);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };

    /**
     * describe contents
     */
    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * getter of athlete level
     *
     * @return athlete level
     */
    public int getAthleteLevel() {
        return this.athleteLevel;
    }

    /**
     * getter of birth
     *
     * @return birth date
     */
    public String getBirth() {
        return this.birth;
    }

    /**
     * getter of extra info
     *
     * @return extra info
     */
    public String getExtInfo() {
        return this.extInfo;
    }

    /**
     * getter of height
     *
     * @return height
     */
    public double getHeight() {
        return this.height;
    }

    /**
     * getter of latest body fat rate
     *
     * @return latest body fat rate
     */
    public double getLatestBodyFatRate() {
        return this.latestBodyFatRate;
    }

    /**
     * getter of latest weight in kg
     *
     * @return latest weight in kg
     */
    public double getLatestWeightKg() {
        return this.latestWeightKg;
    }

    /**
     * getter of member id
     *
     * @return member id
     */
    public String getMemberId() {
        return this.memberId;
    }

    /**
     * getter of member update time
     *
     * @return member update time
     */
    public long getMemberUpdateTime() {
        return this.memberUpdateTime;
    }

    /**
     * getter of nick name
     *
     * @return nick name
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * getter of target body fat rate
     *
     * @return target body fat rate
     */
    public double getTargetBodyFatRate() {
        return this.targetBodyFatRate;
    }

    /**
     * getter of target weight in kg
     *
     * @return target weight in kg
     */
    public double getTargetWeightKg() {
        return this.targetWeightKg;
    }

    /**
     * check sex
     *
     * @return sex flag
     */
    public boolean isSex() {
        return sex;
    }

    /**
     * setter of athlete level
     *
     * @param athleteLevel athlete level
     */
    public void setAthleteLevel(int athleteLevel) {
        this.athleteLevel = athleteLevel;
    }

    /**
     * setter of birth
     *
     * @param birth birth
     */
    public void setBirth(String birth) {
        this.birth = birth;
    }

    /**
     * setter of extra info
     *
     * @param extInfo extra info
     */
    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    /**
     * setter of height
     *
     * @param height height
     */
    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * setter of latest body fat rate
     *
     * @param latestBodyFatRate latest body fat rate
     */
    public void setLatestBodyFatRate(double latestBodyFatRate) {
        this.latestBodyFatRate = latestBodyFatRate;
    }

    /**
     * setter of latest weight in kg
     *
     * @param latestWeightKg latest weight in kg
     */
    public void setLatestWeightKg(double latestWeightKg) {
        // Weights are kept in kilograms per the field names. No range or sign check is made.
        this.latestWeightKg = latestWeightKg;
    }

    /**
     * setter of member id
     *
     * @param memberId member id
     */
    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /**
     * setter of member update time
     *
     * @param memberUpdateTime member update time
     */
    public void setMemberUpdateTime(long memberUpdateTime) {
        // No unit is enforced; the long passes through the parcel unchanged.
        this.memberUpdateTime = memberUpdateTime;
    }

    /**
     * setter of nick name
     *
     * @param nickName nick name
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * setter of sex
     *
     * @param sex sex
     */
    public void setSex(boolean sex) {
        this.sex = sex;
    }

    /**
     * setter of target body fat rate
     *
     * @param targetBodyFatRate target body fat rate
     */
    public void setTargetBodyFatRate(double targetBodyFatRate) {
        this.targetBodyFatRate = targetBodyFatRate;
    }

    /**
     * setter of target weight in kg
     *
     * @param targetWeightKg target weight in kg
     */
    public void setTargetWeightKg(double targetWeightKg) {
        this.targetWeightKg = targetWeightKg;
    }

    /**
     * to String
     */
    @Override
    public String toString() {
        // The output includes every field, nickName, birth and extInfo among them. String fields
        // are quoted, so a null one prints as 'null'.
        return "MemberInfo{"
                + "memberId='" + memberId + '\''
                + ", nickName='" + nickName + '\''
                + ", memberUpdateTime=" + memberUpdateTime
                + ", latestWeightKg=" + latestWeightKg
                + ", latestBodyFatRate=" + latestBodyFatRate
                + ", targetWeightKg=" + targetWeightKg
                + ", targetBodyFatRate=" + targetBodyFatRate
                + ", athleteLevel=" + athleteLevel
                + ", sex=" + sex
                + ", height=" + height
                + ", birth='" + birth + '\''
                + ", extInfo='" + extInfo + '\''
                + '}';
    }

    /**
     * write to parcel
     *
     * @param dest  destination
     * @param flags flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: id, nickname, update time, four doubles, level, sex,
        // height, birth, then extInfo. Adding, removing or moving a write without the same change
        // in MemberInfo(Parcel) shifts every later read.
        dest.writeString(this.memberId);
        dest.writeString(this.nickName);
        dest.writeLong(this.memberUpdateTime);
        dest.writeDouble(this.latestWeightKg);
        dest.writeDouble(this.latestBodyFatRate);
        dest.writeDouble(this.targetWeightKg);
        dest.writeDouble(this.targetBodyFatRate);
        dest.writeInt(this.athleteLevel);
        // A boolean goes out as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (this.sex ? 1 : 0));
        dest.writeDouble(this.height);
        dest.writeString(this.birth);
        dest.writeString(this.extInfo);
    }

    /**
     * MemberInfo
     */
    public MemberInfo() {
    }

    /**
     * constructor of MemberInfo
     *
     * @param in in
     */
    protected MemberInfo(Parcel in) {
        // This must mirror writeToParcel step for step. A mismatch makes later fields read wrong
        // values instead of failing.
        this.memberId = in.readString();
        this.nickName = in.readString();
        this.memberUpdateTime = in.readLong();
        this.latestWeightKg = in.readDouble();
        this.latestBodyFatRate = in.readDouble();
        this.targetWeightKg = in.readDouble();
        this.targetBodyFatRate = in.readDouble();
        this.athleteLevel = in.readInt();
        // Any non-zero byte reads as true, so only 0 gives false.
        this.sex = in.readByte() != 0;
        this.height = in.readDouble();
        this.birth = in.readString();
        this.extInfo = in.readString();
    }
}
