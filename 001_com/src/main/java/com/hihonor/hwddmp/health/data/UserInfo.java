package com.hihonor.hwddmp.health.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * parcelable UserInfo class
 */
public class UserInfo implements Parcelable {
    /**
     * user index
     */
    int userIndex;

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
     * clothes weight
     */
    double clothesWeightKg;

    /**
     * visitor
     */
    boolean visitor;

    /**
     * extra info
     */
    String extInfo;

    /**
     * creator of parcelable
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            // This delegates to the parcel constructor, whose read order must match writeToParcel.
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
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
     * getter of birth
     *
     * @return birth date
     */
    public String getBirth() {
        return this.birth;
    }

    /**
     * getter of clothes weight in kg
     *
     * @return clothes weight in kg
     */
    public double getClothesWeightKg() {
        return this.clothesWeightKg;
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
     * getter of user index
     *
     * @return user index
     */
    public int getUserIndex() {
        return this.userIndex;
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
     * check visitor
     *
     * @return true for visitor, false for non-visitor
     */
    public boolean isVisitor() {
        return visitor;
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
     * setter of clothes weight in kg
     *
     * @param clothesWeightKg clothes weight in kg
     */
    public void setClothesWeightKg(double clothesWeightKg) {
        this.clothesWeightKg = clothesWeightKg;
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
     * setter of sex info
     *
     * @param sex sex info
     */
    public void setSex(boolean sex) {
        this.sex = sex;
    }

    /**
     * setter of user index
     *
     * @param userIndex user index
     */
    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    /**
     * setter of visitor
     *
     * @param visitor visitor
     */
    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    /**
     * to String
     */
    @Override
    public String toString() {
        // The output prints every field, visitor included. birth and extInfo are quoted, so a null
        // one shows as 'null'.
        return "UserInfo{"
                + "userIndex=" + userIndex
                + ", sex=" + sex
                + ", height=" + height
                + ", birth='" + birth + '\''
                + ", clothesWeightKg=" + clothesWeightKg
                + ", visitor=" + visitor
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
        // Wire order is userIndex, sex, height, birth, clothesWeightKg, visitor, then extInfo.
        // Both booleans go out as one byte each, 1 or 0. Any change here needs the same change in
        // UserInfo(Parcel).
        dest.writeInt(this.userIndex);
        dest.writeByte((byte) (this.sex ? 1 : 0));
        dest.writeDouble(this.height);
        dest.writeString(this.birth);
        dest.writeDouble(this.clothesWeightKg);
        dest.writeByte((byte) (this.visitor ? 1 : 0));
        dest.writeString(this.extInfo);
    }

    /**
     * constructor of UserInfo
     *
     * @param userIndex         user index
     * @param sex               sex
     * @param height            height
     * @param birth             birth
     * @param clothesWeightKg   clothes weight in kg
     * @param visitor           visitor info
     * @param extInfo           ext info
     */
    public UserInfo(int userIndex, boolean sex, double height, String birth,
                    double clothesWeightKg, boolean visitor, String extInfo) {
        // Arguments are stored without checks. height and clothesWeightKg are both doubles, and
        // birth and extInfo are both Strings, so swapped arguments still compile.
        this.userIndex = userIndex;
        this.sex = sex;
        this.height = height;
        this.birth = birth;
        this.clothesWeightKg = clothesWeightKg;
        this.visitor = visitor;
        this.extInfo = extInfo;
    }

    /**
     * constructor of UserInfo
     *
     * @param parcel parcel
     */
    protected UserInfo(Parcel parcel) {
        // This reads in writeToParcel order. A non-zero byte reads as true for both sex and
        // visitor.
        this.userIndex = parcel.readInt();
        this.sex = parcel.readByte() != 0;
        this.height = parcel.readDouble();
        this.birth = parcel.readString();
        this.clothesWeightKg = parcel.readDouble();
        this.visitor = parcel.readByte() != 0;
        this.extInfo = parcel.readString();
    }
}
