/*
 * Represents a discovered device as a DeviceInfo that wraps a second DeviceInfo instance and adds
 * three product ids kept as strings. Nearly every getter, and every deprecated setter, forwards to
 * the wrapped mDeviceInfo, while the three product ids live in this object. Instances come from
 * Builder, which collects DeviceInfo fields in a DeviceInfo.Builder and fills the ids directly, or
 * from a Parcel through CREATOR. The parcel layout is a JSON string holding the ids followed by a
 * one-element list holding the wrapped DeviceInfo, and the reading constructor consumes them in
 * that same order.
 */
package com.hihonor.hwddmp.discover.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManuDeviceInfo extends DeviceInfo {
    private static final String TAG = "ManuDeviceInfo";
    /**
     * Parcelable requires this static field; createFromParcel rebuilds an instance through the
     * protected Parcel constructor, and newArray only allocates an empty array of the requested
     * size.
     */
    public static final Parcelable.Creator<ManuDeviceInfo> CREATOR = new Parcelable.Creator<ManuDeviceInfo>() {
        public ManuDeviceInfo createFromParcel(Parcel source) {
            return new ManuDeviceInfo(source);
        }

        public ManuDeviceInfo[] newArray(int size) {
            return new ManuDeviceInfo[size];
        }
    };
    /**
     * Held here rather than in the wrapped DeviceInfo; set only by Builder or read back from a
     * Parcel, and any of the three may be null.
     */
    private String mProductId;
    private String mSubProductId;
    private String mManuProductId;
    /**
     * The wrapped instance every delegating method reads; it stays null until Builder.build()
     * assigns it, so those methods throw NullPointerException on an instance from the bare
     * constructor.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * Package-private and used by Builder; leaves all four fields null.
     */
    ManuDeviceInfo() {
    }

    /**
     * Reports no special contents, such as file descriptors, in this object's parcel data.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Android's JSONObject.put removes a key when given a null value, so a null id is
            // simply absent from the string; ids "a", null, "c" produce only the ProductId and
            // ManuProductId keys.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ProductId", this.mProductId);
            jsonObject.put("SubProductId", this.mSubProductId);
            jsonObject.put("ManuProductId", this.mManuProductId);
            dest.writeString(jsonObject.toString());
        } catch (JSONException e) {
            LogUtil.e("ManuDeviceInfo", "writeToParcel: failed");
            // An empty string still fills the first slot, so the reader stays aligned and reaches
            // the list next; parsing it on read throws JSONException, leaving all three ids null.
            dest.writeString("");
        }

        // Written as a one-element list, which the reading constructor unpacks with get(0); when
        // mDeviceInfo is null the list holds a single null.
        ArrayList<DeviceInfo> info = new ArrayList(1);
        info.add(this.mDeviceInfo);
        dest.writeList(info);
    }

    /**
     * Reached through CREATOR; mDeviceInfo is taken from the list whether or not the JSON step
     * succeeded.
     */
    protected ManuDeviceInfo(Parcel in) {
        LogUtil.i("ManuDeviceInfo", new String[]{"create from Parcel"});

        try {
            // Any parse failure is caught below. Ids read so far are kept and the
            // rest stay null.
            String deviceInfoString = in.readString();
            JSONObject jsonObject = new JSONObject(deviceInfoString);
            // optString returns null for an absent key, so an id written as null reads back as
            // null without affecting the others.
            this.mProductId = jsonObject.optString("ProductId", null);
            this.mSubProductId = jsonObject.optString("SubProductId", null);
            this.mManuProductId = jsonObject.optString("ManuProductId", null);
        } catch (JSONException e) {
            LogUtil.e("ManuDeviceInfo", "create from Parcel failed");
        }

        ArrayList<DeviceInfo> info = new ArrayList(1);
        // The DeviceInfo class loader is used to look up the class of each list element as it is
        // recreated.
        in.readList(info, DeviceInfo.class.getClassLoader());
        // writeToParcel always writes exactly one element, so index 0 is the wrapped DeviceInfo,
        // or null when null was written.
        this.mDeviceInfo = info.get(0);
    }

    @Deprecated
    public void addConnectAddr(ConnectAddr connectAddr) {
        // Acts on the wrapped DeviceInfo; the deprecated getters and setters that follow forward
        // the same way, one call each.
        this.mDeviceInfo.addConnectAddr(connectAddr);
    }

    @Deprecated
    public void addConnectAddr(int index, ConnectAddr connectAddr) {
        this.mDeviceInfo.addConnectAddr(index, connectAddr);
    }

    @Deprecated
    public byte getBthBasicFeatures() {
        return this.mDeviceInfo.getBthBasicFeatures();
    }

    @Deprecated
    public byte getChargingBoxPower() {
        return this.mDeviceInfo.getChargingBoxPower();
    }

    @Deprecated
    public byte getConnectedDeviceNum() {
        return this.mDeviceInfo.getConnectedDeviceNum();
    }

    @Deprecated
    public String getDeviceName() {
        return this.mDeviceInfo.getDeviceName();
    }

    @Deprecated
    public String getAuthCodeId() {
        return this.mDeviceInfo.getAuthCodeId();
    }

    @Deprecated
    public int getNearDiscoveryDeviceType() {
        return this.mDeviceInfo.getNearDiscoveryDeviceType();
    }

    @Deprecated
    public byte getMacroAdvPower() {
        return this.mDeviceInfo.getMacroAdvPower();
    }

    @Deprecated
    public byte getBroadcastSeqNum() {
        return this.mDeviceInfo.getBroadcastSeqNum();
    }

    @Deprecated
    public byte getTotalBattery() {
        return this.mDeviceInfo.getTotalBattery();
    }

    @Deprecated
    public byte getLeftEarBattery() {
        return this.mDeviceInfo.getLeftEarBattery();
    }

    @Deprecated
    public byte getRightEarBattery() {
        return this.mDeviceInfo.getRightEarBattery();
    }

    @Deprecated
    public byte getIconnect() {
        return this.mDeviceInfo.getIconnect();
    }

    @Deprecated
    public byte getSubModelId() {
        return this.mDeviceInfo.getSubModelId();
    }

    /**
     * Non-deprecated getters such as this one also forward to the wrapped instance; only the three
     * product id getters read fields of this object.
     */
    public String getPublishName() {
        return this.mDeviceInfo.getPublishName();
    }

    public String getHwAccountHash() {
        return this.mDeviceInfo.getHwAccountHash();
    }

    public String getProductId() {
        // The id as set by Builder or parsed from the parcel; null when never set or when the
        // parcel's JSON could not be read.
        return this.mProductId;
    }

    public String getSubProductId() {
        return this.mSubProductId;
    }

    public String getManuProductId() {
        return this.mManuProductId;
    }

    @Deprecated
    public byte[] getModelId() {
        return this.mDeviceInfo.getModelId();
    }

    @Deprecated
    public byte[] getNewModelId() {
        return this.mDeviceInfo.getNewModelId();
    }

    public String getDevIdHash() {
        return this.mDeviceInfo.getDevIdHash();
    }

    public DeviceType getDeviceType() {
        return this.mDeviceInfo.getDeviceType();
    }

    public HashMap<Capability, byte[]> getCustDataMap() {
        return this.mDeviceInfo.getCustDataMap();
    }

    public List<ConnectAddr> getConnectAddrs() {
        return this.mDeviceInfo.getConnectAddrs();
    }

    public List<Capability> getCapabilityList() {
        return this.mDeviceInfo.getCapabilityList();
    }

    public String toString() {
        // Prints the length of the publish name under the label mDeviceName rather than the name
        // itself, or "null" when there is none; a publish name of "Buds" shows as mDeviceName='4'.
        // The product ids print as stored, including null.
        return "DeviceInfo{mDevIdHash='" + this.mDeviceInfo.getDevIdHash() + '\'' + ", mDeviceType=" + this.mDeviceInfo.getDeviceType() + ", mDeviceName='" + (this.mDeviceInfo.getPublishName() == null ? "null" : this.mDeviceInfo.getPublishName().length()) + '\'' + ", mProductId=" + this.mProductId + ", mSubProductId=" + this.mSubProductId + ", mManuProductId=" + this.mManuProductId + ", mConnectAddrs=" + this.mDeviceInfo.getConnectAddrs() + ", mCapabilityList=" + this.mDeviceInfo.getCapabilityList() + '}';
    }

    @Deprecated
    public void setConnectAddrs(List<ConnectAddr> connectAddrs) {
        // Replaces the address list on the wrapped DeviceInfo, so the change shows through
        // getConnectAddrs and toString.
        this.mDeviceInfo.setConnectAddrs(connectAddrs);
    }

    @Deprecated
    public byte[] getmDeviceIcon() {
        return this.mDeviceInfo.getmDeviceIcon();
    }

    @Deprecated
    public byte getRssi() {
        return this.mDeviceInfo.getRssi();
    }

    @Deprecated
    public byte getNetProtocolType() {
        return this.mDeviceInfo.getNetProtocolType();
    }

    @Deprecated
    public byte[] getPairedDeviceId() {
        return this.mDeviceInfo.getPairedDeviceId();
    }

    @Deprecated
    public byte getPairedDeviceNum() {
        return this.mDeviceInfo.getPairedDeviceNum();
    }

    @Deprecated
    public byte getMaxPairedNum() {
        return this.mDeviceInfo.getMaxPairedNum();
    }

    @Deprecated
    public byte getMaxConnectNum() {
        return this.mDeviceInfo.getMaxConnectNum();
    }

    @Deprecated
    public byte[] getDualModeDeviceCode() {
        return this.mDeviceInfo.getDualModeDeviceCode();
    }

    @Deprecated
    public String getExistRootKeyIdx() {
        return this.mDeviceInfo.getExistRootKeyIdx();
    }

    @Deprecated
    public String getCloudDevId() {
        return this.mDeviceInfo.getCloudDevId();
    }

    @Deprecated
    public void setCustDataMap(HashMap<Capability, byte[]> custDataMap) {
        // Passes the map on to the wrapped DeviceInfo, so the change is then visible through
        // getCustDataMap.
        this.mDeviceInfo.setCustDataMap(custDataMap);
    }

    @Deprecated
    public byte[] getmCustdata() {
        return this.mDeviceInfo.getmCustdata();
    }

    /**
     * Collects values until build(): DeviceInfo fields accumulate in deviceInfoBuilder, while the
     * three product ids are written straight into the ManuDeviceInfo being filled.
     */
    public static class Builder {
        /**
         * Created along with the Builder and returned by every build() call, so one Builder always
         * yields the same ManuDeviceInfo object.
         */
        ManuDeviceInfo manuDeviceInfo = new ManuDeviceInfo();
        /**
         * Receives every setter except the three id setters; none of those values reach
         * manuDeviceInfo until build() runs.
         */
        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder();

        public Builder() {
        }

        public ManuDeviceInfo.Builder setConnectAddrs(List<ConnectAddr> connectAddrs) {
            // This and the other DeviceInfo setters only forward to deviceInfoBuilder and return
            // this Builder for chaining.
            this.deviceInfoBuilder.setConnectAddrs(connectAddrs);
            return this;
        }

        public ManuDeviceInfo.Builder addConnectAddr(ConnectAddr connectAddr) {
            this.deviceInfoBuilder.addConnectAddr(connectAddr);
            return this;
        }

        public ManuDeviceInfo.Builder setDeviceName(String deviceName) {
            this.deviceInfoBuilder.setDeviceName(deviceName);
            return this;
        }

        public ManuDeviceInfo.Builder setDeviceIdHash(String deviceIdHash) {
            this.deviceInfoBuilder.setDeviceIdHash(deviceIdHash);
            return this;
        }

        public ManuDeviceInfo.Builder setHwAccountHash(String hwAccountHash) {
            this.deviceInfoBuilder.setHwAccountHash(hwAccountHash);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setNearDiscoveryDeviceType(int mNearDiscoveryDeviceType) {
            this.deviceInfoBuilder.setNearDiscoveryDeviceType(mNearDiscoveryDeviceType);
            return this;
        }

        public ManuDeviceInfo.Builder setProductId(String productId) {
            // Writes the id into the shared manuDeviceInfo at once, so calling it after build()
            // also changes an instance already handed out.
            this.manuDeviceInfo.mProductId = productId;
            return this;
        }

        public ManuDeviceInfo.Builder setSubProductId(String subProductId) {
            this.manuDeviceInfo.mSubProductId = subProductId;
            return this;
        }

        public ManuDeviceInfo.Builder setManuProductId(String manuProductId) {
            this.manuDeviceInfo.mManuProductId = manuProductId;
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setBthBasicFeatures(byte bthBasicFeatures) {
            this.deviceInfoBuilder.setBthBasicFeatures(bthBasicFeatures);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setConnectedDeviceNum(byte connectedDeviceNum) {
            this.deviceInfoBuilder.setConnectedDeviceNum(connectedDeviceNum);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setRssi(byte rssi) {
            this.deviceInfoBuilder.setRssi(rssi);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setMacroAdvPower(byte macroAdvPower) {
            this.deviceInfoBuilder.setMacroAdvPower(macroAdvPower);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setBroadCastSeqNum(byte broadCastSeqNum) {
            this.deviceInfoBuilder.setBroadCastSeqNum(broadCastSeqNum);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setAuthCodeId(String authCodeId) {
            this.deviceInfoBuilder.setAuthCodeId(authCodeId);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setTotalBattery(byte totalBattery) {
            this.deviceInfoBuilder.setTotalBattery(totalBattery);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setLeftEarBattery(byte leftEarBattery) {
            this.deviceInfoBuilder.setLeftEarBattery(leftEarBattery);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setRightEarBattery(byte rightEarBattery) {
            this.deviceInfoBuilder.setRightEarBattery(rightEarBattery);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setChargingBoxPower(byte chargingBoxPower) {
            this.deviceInfoBuilder.setChargingBoxPower(chargingBoxPower);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setIconnect(byte iconnect) {
            this.deviceInfoBuilder.setIconnect(iconnect);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setSubModeId(byte subModeId) {
            this.deviceInfoBuilder.setSubModeId(subModeId);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setmCustData(byte[] mCustdata) {
            this.deviceInfoBuilder.setmCustData(mCustdata);
            return this;
        }

        public ManuDeviceInfo.Builder addCustData(Capability type, byte[] custData) {
            this.deviceInfoBuilder.addCustData(type, custData);
            return this;
        }

        public ManuDeviceInfo.Builder addCapability(Capability capabilities) {
            this.deviceInfoBuilder.addCapability(capabilities);
            return this;
        }

        public ManuDeviceInfo.Builder setCapabilityList(List<Capability> capabilities) {
            this.deviceInfoBuilder.setCapabilityList(capabilities);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setMaxPairedNum(byte maxPairedNum) {
            this.deviceInfoBuilder.setMaxPairedNum(maxPairedNum);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setDeviceIcon(byte[] icon) {
            this.deviceInfoBuilder.setDeviceIcon(icon);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setMaxConnectNum(byte maxConnectNum) {
            this.deviceInfoBuilder.setMaxConnectNum(maxConnectNum);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setNetProtocolType(byte netProtocolType) {
            this.deviceInfoBuilder.setNetProtocolType(netProtocolType);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setNewModelId(byte[] newModelId) {
            this.deviceInfoBuilder.setNewModelId(newModelId);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setPairedDeviceId(byte[] pairedDeviceId) {
            this.deviceInfoBuilder.setPairedDeviceId(pairedDeviceId);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setPairedDeviceNum(byte pairedDeviceNum) {
            this.deviceInfoBuilder.setPairedDeviceNum(pairedDeviceNum);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setDualModeDeviceCode(byte[] dualModeDeviceCode) {
            this.deviceInfoBuilder.setDualModeDeviceCode(dualModeDeviceCode);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setModelId(byte[] modelId) {
            this.deviceInfoBuilder.setModelId(modelId);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setExistRootKeyIdx(String existRootKeyIdx) {
            this.deviceInfoBuilder.setExistRootKeyIdx(existRootKeyIdx);
            return this;
        }

        public ManuDeviceInfo.Builder setCustDataMap(HashMap<Capability, byte[]> mCustDataMap) {
            this.deviceInfoBuilder.setCustDataMap(mCustDataMap);
            return this;
        }

        @Deprecated
        public ManuDeviceInfo.Builder setCloudDevId(String cloudDevId) {
            this.deviceInfoBuilder.setCloudDevId(cloudDevId);
            return this;
        }

        public ManuDeviceInfo.Builder setDeviceType(DeviceType deviceType) {
            this.deviceInfoBuilder.setDeviceType(deviceType);
            return this;
        }

        public ManuDeviceInfo build() {
            // Attaches whatever deviceInfoBuilder.build() returns as the wrapped instance; after
            // build(), setDeviceName("x") and build() again, the object from the first call now
            // wraps the result of the second DeviceInfo.Builder.build().
            this.manuDeviceInfo.mDeviceInfo = this.deviceInfoBuilder.build();
            return this.manuDeviceInfo;
        }
    }
}
