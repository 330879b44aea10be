/*
 * Models one found device as a holder of strings, small numbers, byte arrays, a capability list,
 * an ordered list of addresses, custom data keyed by capability and string extras. Values are set
 * only through Builder, which writes into a single instance and hands it out from build, or are
 * restored from a Parcel by reading back, field by field, exactly what writeToParcel wrote.
 * getCommunicationDiscoveryType derives a numeric discovery type from the first connect address,
 * so the order of mConnectAddrs matters. clone and Builder.fromDeviceInfo copy the collections but
 * keep the same byte arrays and ConnectAddr objects.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A device found by discovery (BLE, BR, CoAP, mDNS, AP, Matter, third-party SDKs): its ids,
 * type, capabilities, the addresses it can be reached at and what its advertisement carried.
 * Instances come from Builder or from a Parcel; the class travels through IDiscoveryCallback.
 */
public class DeviceInfo implements Parcelable, Cloneable {
    /**
     * Rebuilds instances through the Parcel constructor, which must stay in step with
     * writeToParcel.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private String mDeviceName;

    private String mDevIdHash;

    private String mProductId;

    private String mSubProductId;

    private String mHwAccountHash;

    private String mDeviceModel;

    private String mManufacturer;

    private String mCloudDevId;

    private String mAuthCodeId;

    private String mExistRootKeyIdx;

    private String mDeviceState;

    private String mDeviceIdentity;

    private String mHostName;

    private String mPartnerId;

    private String mMatterModel;

    private String mSsid;

    private int mDiscriminator;

    private int mNearDiscoveryDeviceType;

    private int mPrinterSupportProtocols;

    /**
     * Travels in the parcel as an int, 1 for true and 0 for false.
     */
    private boolean mIsSupportJoinRing;

    private byte mNetProtocolType;

    private byte mRssi;

    private byte mMacroAdvPower;

    private byte mSubModelId;

    private byte mPairedDeviceNum;

    private byte mConnectedDeviceNum;

    private byte mMaxConnectNum;

    private byte mMaxPairedNum;

    /**
     * Like the other single-byte fields, this is a signed Java byte: a value written as 0xC8 reads
     * back as -56, so a caller wanting 0 to 255 masks it with & 0xFF.
     */
    private byte mTotalBattery;

    private byte mLeftEarBattery;

    private byte mRightEarBattery;

    private byte mChargingBoxPower;

    private byte mBthBasicFeatures;

    private byte mBroadcastSeqNum;

    private byte mIconnect;

    private byte[] mModelId;

    private byte[] mNewModelId;

    private byte[] mDeviceIcon;

    private byte[] mCustdata;

    private byte[] mPairedDeviceId;

    private byte[] mDualModeDeviceCode;

    /**
     * Stored as its ordinal in parcels, so reordering DeviceType changes what a parcel means
     * between the two sides.
     */
    private DeviceType mDeviceType;

    /**
     * Starts empty rather than null, and every setter below turns null into an empty collection,
     * so writeToParcel and the getters never meet a null list or map.
     */
    private List<Capability> mCapabilityList = new ArrayList<>();

    private List<ConnectAddr> mConnectAddrs = new ArrayList<>();

    /**
     * Holds at most one payload per capability; a second put for the same capability replaces the
     * first.
     */
    private HashMap<Capability, byte[]> mCustDataMap = new HashMap<>();

    private HashMap<String, String> mExtraInfo = new HashMap<>();

    /**
     * Reachable from Builder, subclasses and this package; every field keeps its Java default
     * (null, 0, false) until set.
     */
    protected DeviceInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: 16 strings, four ints (the last is the
     * join-ring flag), 15 bytes, six byte arrays, then the device type, capabilities, addresses,
     * custom data and extras. Moving or adding one read without the matching write shifts every
     * value after it.
     */
    protected DeviceInfo(Parcel in) {
        mDeviceName = in.readString();
        mDevIdHash = in.readString();
        mProductId = in.readString();
        mSubProductId = in.readString();
        mHwAccountHash = in.readString();
        mDeviceModel = in.readString();
        mManufacturer = in.readString();
        mCloudDevId = in.readString();
        mAuthCodeId = in.readString();
        mExistRootKeyIdx = in.readString();
        mDeviceState = in.readString();
        mDeviceIdentity = in.readString();
        mHostName = in.readString();
        mPartnerId = in.readString();
        mMatterModel = in.readString();
        mSsid = in.readString();
        mDiscriminator = in.readInt();
        mNearDiscoveryDeviceType = in.readInt();
        mPrinterSupportProtocols = in.readInt();
        // Any value other than 1 reads as false.
        mIsSupportJoinRing = in.readInt() == 1;
        mNetProtocolType = in.readByte();
        mRssi = in.readByte();
        mMacroAdvPower = in.readByte();
        mSubModelId = in.readByte();
        mPairedDeviceNum = in.readByte();
        mConnectedDeviceNum = in.readByte();
        mMaxConnectNum = in.readByte();
        mMaxPairedNum = in.readByte();
        mTotalBattery = in.readByte();
        mLeftEarBattery = in.readByte();
        mRightEarBattery = in.readByte();
        mChargingBoxPower = in.readByte();
        mBthBasicFeatures = in.readByte();
        mBroadcastSeqNum = in.readByte();
        mIconnect = in.readByte();
        // createByteArray returns null where writeByteArray wrote a null array, so an unset model
        // id stays null across the parcel.
        mModelId = in.createByteArray();
        mNewModelId = in.createByteArray();
        mDeviceIcon = in.createByteArray();
        mCustdata = in.createByteArray();
        mPairedDeviceId = in.createByteArray();
        mDualModeDeviceCode = in.createByteArray();
        int type = in.readInt();
        // An out-of-range ordinal, including the -1 written for null, yields null instead of an
        // exception.
        mDeviceType = type >= 0 && type < DeviceType.values().length ? DeviceType.values()[type] : null;
        int capabilityCount = in.readInt();
        // Each ordinal is read even when it is dropped, which keeps the parcel aligned; for
        // example a list [CAST_PLUS, null] is written as 2, 0, -1 and comes back as [CAST_PLUS].
        for (int i = 0; i < capabilityCount; i++) {
            int index = in.readInt();
            if (index >= 0 && index < Capability.values().length) {
                mCapabilityList.add(Capability.values()[index]);
            }
        }
        // readTypedList fills the list made by the field initializer, rebuilding each element
        // through ConnectAddr.CREATOR; a null element written by writeTypedList reads back as
        // null.
        in.readTypedList(mConnectAddrs, ConnectAddr.CREATOR);
        int custCount = in.readInt();
        for (int i = 0; i < custCount; i++) {
            int index = in.readInt();
            // The payload is read before the ordinal is checked, so an entry with an unknown
            // capability is skipped without throwing off the values that follow.
            byte[] data = in.createByteArray();
            if (index >= 0 && index < Capability.values().length) {
                mCustDataMap.put(Capability.values()[index], data);
            }
        }
        int extraCount = in.readInt();
        for (int i = 0; i < extraCount; i++) {
            // Arguments are evaluated left to right, so the first string read is the key and the
            // second its value, as writeToParcel wrote them; a repeated key keeps the last value.
            mExtraInfo.put(in.readString(), in.readString());
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDevIdHash() {
        return mDevIdHash;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getSubProductId() {
        return mSubProductId;
    }

    public String getHwAccountHash() {
        return mHwAccountHash;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getCloudDevId() {
        return mCloudDevId;
    }

    public String getAuthCodeId() {
        return mAuthCodeId;
    }

    public String getExistRootKeyIdx() {
        return mExistRootKeyIdx;
    }

    public String getDeviceState() {
        return mDeviceState;
    }

    public String getDeviceIdentity() {
        return mDeviceIdentity;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getPartnerId() {
        return mPartnerId;
    }

    public String getMatterModel() {
        return mMatterModel;
    }

    public int getDiscriminator() {
        return mDiscriminator;
    }

    public int getNearDiscoveryDeviceType() {
        return mNearDiscoveryDeviceType;
    }

    public int getPrinterSupportProtocols() {
        return mPrinterSupportProtocols;
    }

    public boolean getIsSupportJoinRing() {
        return mIsSupportJoinRing;
    }

    public byte getNetProtocolType() {
        return mNetProtocolType;
    }

    public byte getRssi() {
        return mRssi;
    }

    public byte getMacroAdvPower() {
        return mMacroAdvPower;
    }

    public byte getSubModelId() {
        return mSubModelId;
    }

    public byte getPairedDeviceNum() {
        return mPairedDeviceNum;
    }

    public byte getConnectedDeviceNum() {
        return mConnectedDeviceNum;
    }

    public byte getMaxConnectNum() {
        return mMaxConnectNum;
    }

    public byte getMaxPairedNum() {
        return mMaxPairedNum;
    }

    public byte getTotalBattery() {
        return mTotalBattery;
    }

    public byte getLeftEarBattery() {
        return mLeftEarBattery;
    }

    public byte getRightEarBattery() {
        return mRightEarBattery;
    }

    public byte getChargingBoxPower() {
        return mChargingBoxPower;
    }

    public byte getBthBasicFeatures() {
        return mBthBasicFeatures;
    }

    public byte getBroadcastSeqNum() {
        return mBroadcastSeqNum;
    }

    public byte getIconnect() {
        return mIconnect;
    }

    public byte[] getModelId() {
        return mModelId;
    }

    public byte[] getNewModelId() {
        return mNewModelId;
    }

    public byte[] getmDeviceIcon() {
        return mDeviceIcon;
    }

    public byte[] getmCustdata() {
        return mCustdata;
    }

    public byte[] getPairedDeviceId() {
        return mPairedDeviceId;
    }

    public byte[] getDualModeDeviceCode() {
        return mDualModeDeviceCode;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Returns the live list, not a copy: a caller adding to it changes this device and what the
     * next parcel or clone carries.
     */
    public List<Capability> getCapabilityList() {
        return mCapabilityList;
    }

    /**
     * Also the live list; inserting at index 0 or changing the first element alters what
     * getCommunicationDiscoveryType returns.
     */
    public List<ConnectAddr> getConnectAddrs() {
        return mConnectAddrs;
    }

    public void setConnectAddrs(List<ConnectAddr> connectAddrs) {
        // Copies the list so later changes to the caller's list do not reach this device, while
        // the ConnectAddr objects themselves stay shared; null becomes an empty list.
        mConnectAddrs = connectAddrs == null ? new ArrayList<>() : new ArrayList<>(connectAddrs);
    }

    public void addConnectAddr(ConnectAddr connectAddr) {
        // Appends without checking for an equal address; Builder.combineConnectAddrs is the path
        // that skips duplicates.
        mConnectAddrs.add(connectAddr);
    }

    public void addConnectAddr(int index, ConnectAddr connectAddr) {
        mConnectAddrs.add(index, connectAddr);
    }

    public HashMap<Capability, byte[]> getCustDataMap() {
        return mCustDataMap;
    }

    public void setCustDataMap(Map<Capability, byte[]> custDataMap) {
        // Copied like setConnectAddrs: a null map becomes empty, and the byte arrays inside are
        // shared.
        mCustDataMap = custDataMap == null ? new HashMap<>() : new HashMap<>(custDataMap);
    }

    /**
     * @param key a key of the extra information (e.g. an mDNS TXT key)
     * @return its value, or null
     */
    public String getExtraInfo(String key) {
        // A key never added gives null, as does a key stored with a null value.
        return mExtraInfo.get(key);
    }

    /**
     * @return the name the device publishes itself under
     */
    public String getPublishName() {
        // Returns the same field as getDeviceName; fromDeviceInfo copies the name through this
        // method.
        return mDeviceName;
    }

    /**
     * @return the SSID of a device found through its hotspot, or null
     */
    public String getSsid() {
        return mSsid;
    }

    /**
     * @return the discovery type (as the product configuration's Communication entries name
     *     them: 1 BLE, 2 BR, 4 hotspot, 8 mDNS, 16 third-party SDK, 32 CoAP) of the way the
     *     device was found, taken from its first address; -1 without a known address
     */
    public int getCommunicationDiscoveryType() {
        // Only the first address counts; an empty list or a null first element gives -1 through
        // the null check below.
        ConnectType type = mConnectAddrs.isEmpty() || mConnectAddrs.get(0) == null
            ? null : mConnectAddrs.get(0).getConnectType();
        // A first address whose type is null, such as one restored from a parcel with an unknown
        // ordinal, also yields -1.
        if (type == null) {
            return -1;
        }
        // Example: addresses [MAGICLINK_COAP, BLE] give 32, because only the first is looked at.
        // LAN, P2P, MQTT and THIRD_PARTY_ROUTER fall to the default and give -1, as would any
        // constant added to ConnectType without a case here.
        switch (type) {
            case BLE:
            case MAGICLINK_BLE:
            case MAGICLINK_BLE_PROXY:
            case MATTER_BLE:
            case TRANSPARENT_BLE:
                return 1;
            case BR:
            case TRANSPARENT_BR:
                return 2;
            case MAGICLINK_AP:
                return 4;
            case MAGICLINK_IPP:
            case MAGICLINK_IPPS:
            case MAGICLINK_USCAN:
            case MAGICLINK_USCANS:
            case MAGICLINK_MDNS_PRINTER_TCP:
            case MATTER_MDNS:
                return 8;
            case THIRD_PART_SDK:
                return 16;
            case COAP:
            case MAGICLINK_COAP:
                return 32;
            default:
                return -1;
        }
    }

    /**
     * @return a copy whose lists and maps are copied, not shared
     */
    @Override
    public DeviceInfo clone() {
        // Builds a fresh instance through Builder rather than Object.clone, so no
        // CloneNotSupportedException can arise; byte arrays and ConnectAddr objects remain shared
        // with this one, so setAddress on a clone's address changes the original too.
        return new Builder().fromDeviceInfo(this).build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings and null arrays are allowed throughout; they read back as null.
        dest.writeString(mDeviceName);
        dest.writeString(mDevIdHash);
        dest.writeString(mProductId);
        dest.writeString(mSubProductId);
        dest.writeString(mHwAccountHash);
        dest.writeString(mDeviceModel);
        dest.writeString(mManufacturer);
        dest.writeString(mCloudDevId);
        dest.writeString(mAuthCodeId);
        dest.writeString(mExistRootKeyIdx);
        dest.writeString(mDeviceState);
        dest.writeString(mDeviceIdentity);
        dest.writeString(mHostName);
        dest.writeString(mPartnerId);
        dest.writeString(mMatterModel);
        dest.writeString(mSsid);
        dest.writeInt(mDiscriminator);
        dest.writeInt(mNearDiscoveryDeviceType);
        dest.writeInt(mPrinterSupportProtocols);
        dest.writeInt(mIsSupportJoinRing ? 1 : 0);
        dest.writeByte(mNetProtocolType);
        dest.writeByte(mRssi);
        dest.writeByte(mMacroAdvPower);
        dest.writeByte(mSubModelId);
        dest.writeByte(mPairedDeviceNum);
        dest.writeByte(mConnectedDeviceNum);
        dest.writeByte(mMaxConnectNum);
        dest.writeByte(mMaxPairedNum);
        dest.writeByte(mTotalBattery);
        dest.writeByte(mLeftEarBattery);
        dest.writeByte(mRightEarBattery);
        dest.writeByte(mChargingBoxPower);
        dest.writeByte(mBthBasicFeatures);
        dest.writeByte(mBroadcastSeqNum);
        dest.writeByte(mIconnect);
        dest.writeByteArray(mModelId);
        dest.writeByteArray(mNewModelId);
        dest.writeByteArray(mDeviceIcon);
        dest.writeByteArray(mCustdata);
        dest.writeByteArray(mPairedDeviceId);
        dest.writeByteArray(mDualModeDeviceCode);
        // The device type is one int, with -1 marking null.
        dest.writeInt(mDeviceType == null ? -1 : mDeviceType.ordinal());
        // The size is written before the items and the reader loops that many times, so every item
        // must produce exactly one int here, even a null one.
        dest.writeInt(mCapabilityList.size());
        for (Capability capability : mCapabilityList) {
            dest.writeInt(capability == null ? -1 : capability.ordinal());
        }
        dest.writeTypedList(mConnectAddrs);
        // Each entry writes its ordinal and then its payload, the same pair the reader consumes on
        // each pass of its loop.
        dest.writeInt(mCustDataMap.size());
        for (Map.Entry<Capability, byte[]> entry : mCustDataMap.entrySet()) {
            dest.writeInt(entry.getKey() == null ? -1 : entry.getKey().ordinal());
            dest.writeByteArray(entry.getValue());
        }
        dest.writeInt(mExtraInfo.size());
        // HashMap order is not fixed, so extras may come out in another order; the reader only
        // relies on each key directly preceding its value.
        for (Map.Entry<String, String> entry : mExtraInfo.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public String toString() {
        // The name is logged as its length only, so a name "Living Room" shows as 11; addresses
        // show through ConnectAddr.toString, which leaves out the address itself.
        return "DeviceInfo{mDeviceType=" + mDeviceType + ", mProductId=" + mProductId + ", mDeviceName="
            + (mDeviceName == null ? "null" : mDeviceName.length()) + ", mConnectAddrs=" + mConnectAddrs
            + ", mCapabilityList=" + mCapabilityList + "}";
    }

    /**
     * Holds one DeviceInfo made up front; each setter writes straight into it and build hands out
     * that same object, so building twice returns one instance and a setter called after build
     * changes the object already returned.
     */
    public static class Builder {
        private final DeviceInfo deviceInfo = new DeviceInfo();

        public Builder() {
        }

        /**
         * Copies every field of other; the lists and maps are copied, not shared.
         */
        public Builder fromDeviceInfo(DeviceInfo other) {
            // A null source leaves whatever was already set on the builder untouched.
            if (other == null) {
                return this;
            }
            // Overwrites every field set before this call, so setters meant to override copied
            // values must come after it.
            deviceInfo.mDeviceName = other.getPublishName();
            deviceInfo.mDevIdHash = other.getDevIdHash();
            deviceInfo.mProductId = other.getProductId();
            deviceInfo.mSubProductId = other.getSubProductId();
            deviceInfo.mHwAccountHash = other.getHwAccountHash();
            deviceInfo.mDeviceModel = other.getDeviceModel();
            deviceInfo.mManufacturer = other.getManufacturer();
            deviceInfo.mCloudDevId = other.getCloudDevId();
            deviceInfo.mAuthCodeId = other.getAuthCodeId();
            deviceInfo.mExistRootKeyIdx = other.getExistRootKeyIdx();
            deviceInfo.mDeviceState = other.getDeviceState();
            deviceInfo.mDeviceIdentity = other.getDeviceIdentity();
            deviceInfo.mHostName = other.getHostName();
            deviceInfo.mPartnerId = other.getPartnerId();
            deviceInfo.mMatterModel = other.getMatterModel();
            deviceInfo.mSsid = other.getSsid();
            deviceInfo.mDiscriminator = other.getDiscriminator();
            deviceInfo.mNearDiscoveryDeviceType = other.getNearDiscoveryDeviceType();
            deviceInfo.mPrinterSupportProtocols = other.getPrinterSupportProtocols();
            deviceInfo.mIsSupportJoinRing = other.getIsSupportJoinRing();
            deviceInfo.mNetProtocolType = other.getNetProtocolType();
            deviceInfo.mRssi = other.getRssi();
            deviceInfo.mMacroAdvPower = other.getMacroAdvPower();
            deviceInfo.mSubModelId = other.getSubModelId();
            deviceInfo.mPairedDeviceNum = other.getPairedDeviceNum();
            deviceInfo.mConnectedDeviceNum = other.getConnectedDeviceNum();
            deviceInfo.mMaxConnectNum = other.getMaxConnectNum();
            deviceInfo.mMaxPairedNum = other.getMaxPairedNum();
            deviceInfo.mTotalBattery = other.getTotalBattery();
            deviceInfo.mLeftEarBattery = other.getLeftEarBattery();
            deviceInfo.mRightEarBattery = other.getRightEarBattery();
            deviceInfo.mChargingBoxPower = other.getChargingBoxPower();
            deviceInfo.mBthBasicFeatures = other.getBthBasicFeatures();
            deviceInfo.mBroadcastSeqNum = other.getBroadcastSeqNum();
            deviceInfo.mIconnect = other.getIconnect();
            // Byte arrays are taken by reference, not copied.
            deviceInfo.mModelId = other.getModelId();
            deviceInfo.mNewModelId = other.getNewModelId();
            deviceInfo.mDeviceIcon = other.getmDeviceIcon();
            deviceInfo.mCustdata = other.getmCustdata();
            deviceInfo.mPairedDeviceId = other.getPairedDeviceId();
            deviceInfo.mDualModeDeviceCode = other.getDualModeDeviceCode();
            deviceInfo.mDeviceType = other.getDeviceType();
            deviceInfo.mCapabilityList = new ArrayList<>(other.getCapabilityList());
            deviceInfo.mConnectAddrs = new ArrayList<>(other.getConnectAddrs());
            deviceInfo.mCustDataMap = new HashMap<>(other.getCustDataMap());
            // Read directly from the field because DeviceInfo offers no getter for the whole
            // extras map.
            deviceInfo.mExtraInfo = new HashMap<>(other.mExtraInfo);
            return this;
        }

        /**
         * Adds the addresses of other that this device does not have yet (same type and address).
         */
        public Builder combineConnectAddrs(DeviceInfo other) {
            if (other == null) {
                return this;
            }
            // Example: own [COAP a] and other [COAP a, BLE b, BLE b] adds only the first BLE b;
            // the second matches it because the inner loop scans the list as it grows. Added
            // ConnectAddr objects are shared with other, and Objects.equals treats two null
            // addresses of one type as the same.
            for (ConnectAddr addr : other.getConnectAddrs()) {
                boolean isKnown = false;
                for (ConnectAddr own : deviceInfo.mConnectAddrs) {
                    if (own.getConnectType() == addr.getConnectType()
                        && Objects.equals(own.getAddress(), addr.getAddress())) {
                        isKnown = true;
                        break;
                    }
                }
                if (!isKnown) {
                    deviceInfo.mConnectAddrs.add(addr);
                }
            }
            return this;
        }

        /**
         * Each setter stores the value as given, with no check or copy, and returns this builder
         * for chaining.
         */
        public Builder setDeviceName(String value) {
            deviceInfo.mDeviceName = value;
            return this;
        }

        public Builder setDeviceIdHash(String value) {
            deviceInfo.mDevIdHash = value;
            return this;
        }

        public Builder setProductId(String value) {
            deviceInfo.mProductId = value;
            return this;
        }

        public Builder setSubProductId(String value) {
            deviceInfo.mSubProductId = value;
            return this;
        }

        public Builder setHwAccountHash(String value) {
            deviceInfo.mHwAccountHash = value;
            return this;
        }

        public Builder setDeviceModel(String value) {
            deviceInfo.mDeviceModel = value;
            return this;
        }

        public Builder setManufacturer(String value) {
            deviceInfo.mManufacturer = value;
            return this;
        }

        public Builder setCloudDevId(String value) {
            deviceInfo.mCloudDevId = value;
            return this;
        }

        public Builder setAuthCodeId(String value) {
            deviceInfo.mAuthCodeId = value;
            return this;
        }

        public Builder setExistRootKeyIdx(String value) {
            deviceInfo.mExistRootKeyIdx = value;
            return this;
        }

        public Builder setDeviceSate(String value) {
            deviceInfo.mDeviceState = value;
            return this;
        }

        public Builder setDeviceIdentity(String value) {
            deviceInfo.mDeviceIdentity = value;
            return this;
        }

        public Builder setHostName(String value) {
            deviceInfo.mHostName = value;
            return this;
        }

        public Builder setPartnerId(String value) {
            deviceInfo.mPartnerId = value;
            return this;
        }

        public Builder setSsid(String value) {
            deviceInfo.mSsid = value;
            return this;
        }

        public Builder setMatterModel(String value) {
            deviceInfo.mMatterModel = value;
            return this;
        }

        public Builder setDiscriminator(int value) {
            deviceInfo.mDiscriminator = value;
            return this;
        }

        public Builder setNearDiscoveryDeviceType(int value) {
            deviceInfo.mNearDiscoveryDeviceType = value;
            return this;
        }

        public Builder setSupportPrinterProtocols(int value) {
            deviceInfo.mPrinterSupportProtocols = value;
            return this;
        }

        public Builder setIsSupportJoinRing(boolean value) {
            deviceInfo.mIsSupportJoinRing = value;
            return this;
        }

        public Builder setNetProtocolType(byte value) {
            deviceInfo.mNetProtocolType = value;
            return this;
        }

        public Builder setRssi(byte value) {
            deviceInfo.mRssi = value;
            return this;
        }

        public Builder setMacroAdvPower(byte value) {
            deviceInfo.mMacroAdvPower = value;
            return this;
        }

        public Builder setSubModeId(byte value) {
            deviceInfo.mSubModelId = value;
            return this;
        }

        public Builder setPairedDeviceNum(byte value) {
            deviceInfo.mPairedDeviceNum = value;
            return this;
        }

        public Builder setConnectedDeviceNum(byte value) {
            deviceInfo.mConnectedDeviceNum = value;
            return this;
        }

        public Builder setMaxConnectNum(byte value) {
            deviceInfo.mMaxConnectNum = value;
            return this;
        }

        public Builder setMaxPairedNum(byte value) {
            deviceInfo.mMaxPairedNum = value;
            return this;
        }

        public Builder setTotalBattery(byte value) {
            deviceInfo.mTotalBattery = value;
            return this;
        }

        public Builder setLeftEarBattery(byte value) {
            deviceInfo.mLeftEarBattery = value;
            return this;
        }

        public Builder setRightEarBattery(byte value) {
            deviceInfo.mRightEarBattery = value;
            return this;
        }

        public Builder setChargingBoxPower(byte value) {
            deviceInfo.mChargingBoxPower = value;
            return this;
        }

        public Builder setBthBasicFeatures(byte value) {
            deviceInfo.mBthBasicFeatures = value;
            return this;
        }

        public Builder setBroadCastSeqNum(byte value) {
            deviceInfo.mBroadcastSeqNum = value;
            return this;
        }

        public Builder setIconnect(byte value) {
            deviceInfo.mIconnect = value;
            return this;
        }

        /**
         * The array is kept by reference; changing it after the call also changes the built
         * device.
         */
        public Builder setModelId(byte[] value) {
            deviceInfo.mModelId = value;
            return this;
        }

        public Builder setNewModelId(byte[] value) {
            deviceInfo.mNewModelId = value;
            return this;
        }

        public Builder setDeviceIcon(byte[] value) {
            deviceInfo.mDeviceIcon = value;
            return this;
        }

        public Builder setmCustData(byte[] value) {
            deviceInfo.mCustdata = value;
            return this;
        }

        public Builder setPairedDeviceId(byte[] value) {
            deviceInfo.mPairedDeviceId = value;
            return this;
        }

        public Builder setDualModeDeviceCode(byte[] value) {
            deviceInfo.mDualModeDeviceCode = value;
            return this;
        }

        public Builder setDeviceType(DeviceType value) {
            deviceInfo.mDeviceType = value;
            return this;
        }

        public Builder setCapabilityList(List<Capability> capabilities) {
            // Copies the list; null gives an empty list.
            deviceInfo.mCapabilityList = capabilities == null ? new ArrayList<>() : new ArrayList<>(capabilities);
            return this;
        }

        public Builder addCapability(Capability capability) {
            // Appends without checking for duplicates, so one capability can appear twice and is
            // then parceled twice; calling it before setCapabilityList loses the added capability.
            deviceInfo.mCapabilityList.add(capability);
            return this;
        }

        public Builder setConnectAddrs(List<ConnectAddr> connectAddrs) {
            // Delegates to DeviceInfo.setConnectAddrs, which copies the list.
            deviceInfo.setConnectAddrs(connectAddrs);
            return this;
        }

        public Builder addConnectAddr(ConnectAddr connectAddr) {
            // Appends to the list held at that moment, so calling it after setConnectAddrs adds to
            // the new copy, while calling it before loses the address.
            deviceInfo.mConnectAddrs.add(connectAddr);
            return this;
        }

        public Builder setCustDataMap(Map<Capability, byte[]> custDataMap) {
            // Copies the map as DeviceInfo.setCustDataMap does; entries added earlier with
            // addCustData are dropped.
            deviceInfo.setCustDataMap(custDataMap);
            return this;
        }

        public Builder addCustData(Capability capability, byte[] custData) {
            // Replaces any payload already held for this capability; the array itself is stored,
            // not copied.
            deviceInfo.mCustDataMap.put(capability, custData);
            return this;
        }

        public Builder addExtraInfo(Map<String, String> extraInfo) {
            // Merges into extras already present, where a key given again takes the new value; a
            // null map is ignored.
            if (extraInfo != null) {
                deviceInfo.mExtraInfo.putAll(extraInfo);
            }
            return this;
        }

        public DeviceInfo build() {
            // Nothing is validated, so a device can be built with every field unset.
            return deviceInfo;
        }
    }
}
