/*
 * Holds the parameters of one discovery subscription, which callers fill into a single instance
 * through Builder. writeToParcel and the Parcel constructor move it between processes and must
 * keep exactly the same field order. Enums travel as ordinals and booleans as ints. The product
 * id, model and QR code are packed into one JSON string that is written and read only when
 * SystemUtils.isOwnSystem() is false. The context is never parcelled.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;

/**
 * SubscribeInfo是发现设备的参数。
 *
 */
public class SubscribeInfo implements Parcelable {
    private static final String TAG = SubscribeInfo.class.getSimpleName();

    private static final String VERSION_SUPPORT = "12.0.100.1000";

    private static final String FIELD_PROD_ID = "PROD_ID";

    private static final String FIELD_DEV_MODEL = "DEV_MODEL";

    private static final String FIELD_QRCODE = "QRCODE";

    /**
     * Set only through Builder and not written to the parcel, so an instance made by CREATOR
     * always has a null context.
     */
    private Context mContext;

    private int mSubscribeId;

    // 发现方式
    private DiscoverMode mDiscoverMode;

    // 发现交换介质
    private ExchangeMedium mMedium;

    // 发现频率
    private ExchangeFreq mFreq;

    // 搜索到所有设备还是只搜索到支持该能力的设备
    private Capability mCapability;

    // 是否同账号发现
    private boolean mIsSameAccount;

    // 是否需要唤醒远端后进行发现
    private boolean mIsWakeRemote;

    private String mProductId;

    private String mDevModel;

    private String mQrcode;

    // 是否上报配网连接成功的设备
    private boolean isNeedReportConnectedDevices;

    private SubscribeInfo() {

    }

    protected SubscribeInfo(Parcel in) {
        mSubscribeId = in.readInt();
        // Any index outside the enum's range, including the -1 written for null, leaves the field
        // null; e.g. a stored 5 for an enum with three constants reads back as null.
        int discoverModeIndex = in.readInt();
        if (discoverModeIndex >= 0 && discoverModeIndex < DiscoverMode.values().length) {
            mDiscoverMode = DiscoverMode.values()[discoverModeIndex];
        }
        int exchangeMediumIndex = in.readInt();
        if (exchangeMediumIndex >= 0 && exchangeMediumIndex < ExchangeMedium.values().length) {
            mMedium = ExchangeMedium.values()[exchangeMediumIndex];
        }
        int exchangeFreqIndex = in.readInt();
        if (exchangeFreqIndex >= 0 && exchangeFreqIndex < ExchangeFreq.values().length) {
            mFreq = ExchangeFreq.values()[exchangeFreqIndex];
        }
        int capabilityIndex = in.readInt();
        if (capabilityIndex >= 0 && capabilityIndex < Capability.values().length) {
            mCapability = Capability.values()[capabilityIndex];
        }
        // Booleans are written as 1 or 0, so any other value reads back as false.
        mIsSameAccount = in.readInt() == 1;
        mIsWakeRemote = in.readInt() == 1;
        // Both sides must agree on isOwnSystem, or this string and the int after it are read from
        // the wrong slots; when it is true, the product id, model and QR code stay null.
        if (!SystemUtils.isOwnSystem()) {
            unpackFields(in.readString());
        }
        // Read last because writeToParcel writes it last, after the optional JSON string.
        isNeedReportConnectedDevices = in.readInt() == 1;
    }

    /**
     * 指定发现设备的能力
     *
     * @return 发现设备的能力
     */
    public Capability getCapability() {
        return mCapability;
    }

    /**
     * 获取context
     *
     * @return context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 获取目标设备型号
     *
     * @return 目标设备型号
     */
    public String getDeviceModel() {
        return mDevModel;
    }

    /**
     * 获取发现方式
     *
     * @return 发现方式
     */
    public DiscoverMode getDiscoverMode() {
        return mDiscoverMode;
    }

    /**
     * 获取发现频率
     *
     * @return 发现频率
     */
    public ExchangeFreq getExchangeFreq() {
        return mFreq;
    }

    /**
     * 获取发现介质
     *
     * @return 发现介质
     */
    public ExchangeMedium getExchangeMedium() {
        return mMedium;
    }

    /**
     * 获取目标设备产品ID
     *
     * @return 目标设备产品ID
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * 获取二维码信息
     *
     * @return 二维码信息
     */
    public String getQrcode() {
        return mQrcode;
    }

    /**
     * 获取订阅ID
     *
     * @return 订阅ID
     */
    public int getSubscribeId() {
        return mSubscribeId;
    }

    /**
     * 是否上报配网连接成功的设备
     *
     * @return true: 上报，false：不上报
     */
    public boolean isNeedReportConnectedDevices() {
        return isNeedReportConnectedDevices;
    }

    /**
     * 是否发现同用户下的设备
     *
     * @return 是否发现同用户下的设备
     */
    public Boolean isSameAccount() {
        // Auto-boxed from a primitive field, so it is never null.
        return mIsSameAccount;
    }

    /**
     * 是否唤醒远端后进行发现
     *
     * @return true: 唤醒远端后进行发现，false：不唤醒远端，直接进行发现
     */
    public Boolean isWakeRemote() {
        return mIsWakeRemote;
    }

    @Override
    public String toString() {
        return "SubscribeInfo{"
            + "mSubscribeId="
            + mSubscribeId
            + ", mDiscoverMode="
            + mDiscoverMode
            + ", mMedium="
            + mMedium
            + ", mFreq="
            + mFreq
            + ", mIsSameAccount="
            + mIsSameAccount
            + ", mIsWakeRemote="
            + mIsWakeRemote
            + ", mCapability="
            + mCapability
            + ", mProductId="
            + mProductId
            + ", mDevModel="
            + mDevModel
            + ", mQrcode="
            + mQrcode
            + ", isNeedReportConnectedDevices="
            + isNeedReportConnectedDevices
            + "}";
    }

    /**
     * Bundles the three string fields into one JSON object so they take a single parcel slot; on a
     * JSONException, whatever was put before the failure is still returned.
     */
    private String packFields() {
        JSONObject extraFields = new JSONObject();
        try {
            extraFields.put(FIELD_PROD_ID, this.getProductId());
            extraFields.put(FIELD_DEV_MODEL, this.getDeviceModel());
            extraFields.put(FIELD_QRCODE, this.getQrcode());
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("packFields:")));
        }

        return extraFields.toString();
    }

    /**
     * An empty or unparseable string returns -1 and leaves the three fields untouched; a key
     * absent from valid JSON reads back as an empty string rather than null.
     */
    private int unpackFields(String extraFields) {
        if (TextUtils.isEmpty(extraFields)) {
            LogUtil.e(TAG, "unpackFields: invalid fields");
            return -1;
        }
        try {
            JSONObject extraObject = new JSONObject(extraFields);
            mProductId = extraObject.optString(FIELD_PROD_ID, "");
            mDevModel = extraObject.optString(FIELD_DEV_MODEL, "");
            mQrcode = extraObject.optString(FIELD_QRCODE, "");
            return 0;
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("unpackFields:")));
            return -1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSubscribeId);
        // Null enums are written as -1, which the reading constructor's range check turns back
        // into null.
        if (mDiscoverMode == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(mDiscoverMode.ordinal());
        }
        if (mMedium == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(mMedium.ordinal());
        }
        if (mFreq == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(mFreq.ordinal());
        }
        if (mCapability == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(mCapability.ordinal());
        }
        dest.writeInt(mIsSameAccount ? 1 : 0);
        dest.writeInt(mIsWakeRemote ? 1 : 0);

        // Its position between the two booleans and the final flag is part of the format and must
        // match the conditional read in the Parcel constructor.
        if (!SystemUtils.isOwnSystem()) {
            dest.writeString(packFields());
        }
        dest.writeInt(isNeedReportConnectedDevices ? 1 : 0);
    }

    /**
     * SubscribeInfo构造类，用于构造SubscribeInfo
     *
     */
    public static class Builder {
        /**
         * The single instance that every setter writes into; build returns this same object, so
         * setter calls after build still change the returned SubscribeInfo, and repeated builds
         * return the same instance.
         */
        SubscribeInfo subscribeInfo;

        public Builder() {
            // Fields the caller never sets keep Java defaults: null enums and strings, id 0 and
            // false flags.
            subscribeInfo = new SubscribeInfo();
        }

        /**
         * 设置是否发现同用户下的设备
         *
         * @param isSameAccount 是否发现同用户下的设备
         * @return builder
         */
        public Builder isSameAccount(boolean isSameAccount) {
            subscribeInfo.mIsSameAccount = isSameAccount;
            return this;
        }

        /**
         * 设置是否唤醒远端后进行发现
         *
         * @param isWakeRemote 是否唤醒远端后进行发现
         * @return builder
         */
        public Builder isWakeRemote(boolean isWakeRemote) {
            subscribeInfo.mIsWakeRemote = isWakeRemote;
            return this;
        }

        /**
         * 设置发现设备能力
         *
         * @param capability 发现设备能力
         * @return builder
         */
        public Builder setCapability(Capability capability) {
            subscribeInfo.mCapability = capability;
            return this;
        }

        /**
         * 设置context
         *
         * @param context context
         * @return Builder
         */
        public Builder setContext(Context context) {
            subscribeInfo.mContext = context;
            return this;
        }

        /**
         * 设置目标设备型号
         *
         * @param deviceModel 目标设备型号
         * @return builder
         */
        public Builder setDeviceModel(String deviceModel) {
            subscribeInfo.mDevModel = deviceModel;
            return this;
        }

        /**
         * 设置发现方式
         *
         * @param discoverMode 发现方式
         * @return builder
         */
        public Builder setDiscoverMode(DiscoverMode discoverMode) {
            subscribeInfo.mDiscoverMode = discoverMode;
            return this;
        }

        /**
         * 设置发现频率
         *
         * @param freq 发现频率
         * @return builder
         */
        public Builder setExchangeFreq(ExchangeFreq freq) {
            subscribeInfo.mFreq = freq;
            return this;
        }

        /**
         * 设置发现介质
         *
         * @param medium medium
         * @return builder
         */
        public Builder setExchangeMedium(ExchangeMedium medium) {
            subscribeInfo.mMedium = medium;
            return this;
        }

        /**
         * 是否需要上报配网连接成功的设备
         *
         * @param isNeedReportConnectedDevices isNeedReportConnectedDevices
         * @return builder
         */
        public Builder setNeedReportConnectedDevice(boolean isNeedReportConnectedDevices) {
            subscribeInfo.isNeedReportConnectedDevices = isNeedReportConnectedDevices;
            return this;
        }

        /**
         * 设置发现设备产品ID
         *
         * @param productId 发现设备产品ID
         * @return builder
         */
        public Builder setProductId(String productId) {
            subscribeInfo.mProductId = productId;
            return this;
        }

        /**
         * 设置发现设备二维码
         *
         * @param qrcode 发现设备二维码
         * @return builder
         */
        public Builder setQrcode(String qrcode) {
            subscribeInfo.mQrcode = qrcode;
            return this;
        }

        /**
         * 设置订阅ID
         *
         * @param subscribeId 订阅ID
         * @return builder
         */
        public Builder setSubscribeId(int subscribeId) {
            subscribeInfo.mSubscribeId = subscribeId;
            return this;
        }

        public SubscribeInfo build() {
            return subscribeInfo;
        }
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor, which reads
     * the fields in writeToParcel's order.
     */
    public static final Creator<SubscribeInfo> CREATOR =
        new Creator<SubscribeInfo>() {
            @Override
            public SubscribeInfo createFromParcel(Parcel in) {
                return new SubscribeInfo(in);
            }

            @Override
            public SubscribeInfo[] newArray(int size) {
                return new SubscribeInfo[size];
            }
        };
}
