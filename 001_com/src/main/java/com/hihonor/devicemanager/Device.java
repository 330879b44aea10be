/*
 * Represents one managed device with identity and status fields that cross processes as a
 * Parcelable. Property access goes through profileManager, keyed by deviceId. getProperty,
 * setProperties and setProperty each call isStandardProfileDevice first. That method asks
 * profileManager for the encode type of model once, caches the result in cmdEncodeType and may set
 * productType. Each method then checks its arguments and passes the request to profileManager.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.DeviceManagerLog;

/**
 * 设备对象，包含名称、ID、类型等信息。
 */
public class Device implements Parcelable {

    /**
     * 设备指令语义的编码方式，包含json、tlv等。
     */
    public enum CmdEncodeType {
        /**
         * Profile 协议，底层采用 json 编码。
         */
        PROFILE_JSON,

        /**
         * Profile 协议，底层采用 tlv 编码。
         */
        PROFILE_TLV,

        /**
         * Ble 设备私有编码格式，不采用 Profile 栈。
         */
        BLE_RAW,

        /**
         * 未知编码格式，Profile 底层还未探测或不支持。
         */
        UNKNOWN
    }

    /**
     * Starts as UNKNOWN and changes only after a lookup succeeds in isStandardProfileDevice; the
     * parcel does not carry it.
     */
    CmdEncodeType cmdEncodeType = CmdEncodeType.UNKNOWN;

    /**
     * Empty until set; getProperty rejects an empty id.
     */
    String deviceId = "";

    String deviceName = "";
    String model = "";
    String address = "";
    String serialNumber = "";
    int flags = 0;
    ArrayList featureList = new ArrayList();
    OnlineStatus onlineStatus = OnlineStatus.Offline;
    String pairingCode = "";
    /**
     * Stays SL3 unless a parcel supplies a level.
     */
    SecurityLevel securityLevel = SecurityLevel.SL3;

    /**
     * Null until a parcel sets it or an encode-type lookup returns 1 or 2.
     */
    DeviceProductType productType;



    /**
     * Profile 协议下的 Manager 成员。
     */
    DeviceManager2 profileManager;

    /**
     * Package-private, so instances come only from this package or from CREATOR.
     */
    Device() {
    }

    /**
     * 获取设备名称。
     *
     * @return 用于标识设备的名称
     */
    public final String getDeviceName() {
        return deviceName;
    }

    /**
     * 获取设备的类型
     *
     * @return 设备的类型
     */
    public final DeviceProductType getProductType() {
        return productType;
    }

    /**
     * 获取用于标识该设备的 ID
     *
     * @return 用于标识设备的 ID
     */
    public final String getDeviceId() {
        return deviceId;
    }

    /**
     * 获取该设备的在线状态
     *
     * @return {@link OnlineStatus#Online}表示在线，{@link OnlineStatus#Offline}表示 离线
     */
    public final OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }


    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * 获取指定服务的属性，设备必须为标准profile设备
     *
     * @param serviceName  需要获取的服务标识
     * @param propertyName 需要获取的属性名称
     * @return 目标属性对象
     * @throws DeviceException 出现异常主动抛出
     */
    public final Property getProperty(String serviceName, String propertyName) throws DeviceException {
        // Resolves the encode type first and rejects only a BLE_RAW device.
        if (!isStandardProfileDevice()) {
            throw new DeviceException(ErrorCode.UNSUPPORT_ERROR, "device is not standard profile device");
        }

        // Each name must be 1 to 64 ASCII letters or digits, and deviceId must not be empty. For
        // example, "light1" passes, while "light_1" or a 65-character name throws
        // INVALID_ARGUMENT.
        if (TextUtils.isEmpty(deviceId) ||
                TextUtils.isEmpty(serviceName) || serviceName.length() > 64 || !Pattern.matches("[A-Za-z0-9]*", serviceName) ||
                TextUtils.isEmpty(propertyName) || propertyName.length() > 64 || !Pattern.matches("[A-Za-z0-9]*", propertyName)) {
            DeviceManagerLog.error("Device", "getProperty, invalid argument.");
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        return profileManager.getProperty(deviceId, serviceName, propertyName);
    }

    /**
     * 获取设备标识
     *
     * @return 返回设备标识
     * @throws DeviceException 出现异常主动抛出
     */
    public final String getProfile() throws DeviceException {
        // Unlike the property methods, this call skips the encode-type check and all argument
        // checks.
        return profileManager.getUdid(deviceId);
    }

    /**
     * 判断当前设备是否为标准的profile设备
     * @return true 标准的profile设备 false 非标准的profile设备
     */
    public final boolean isStandardProfileDevice() {
        // The lookup runs only while the type is UNKNOWN, so once a type is resolved it is cached
        // and later calls do not ask profileManager again.
        if (cmdEncodeType == CmdEncodeType.UNKNOWN) {
            try {
                // Maps the lookup result: 0 gives PROFILE_JSON, 1 gives PROFILE_TLV with
                // SelfProducedBleDevice, and 2 gives BLE_RAW with TripartiteBleDevice.
                switch (profileManager.getEncodeType(this.model)) {
                    case 0: {
                        this.cmdEncodeType = CmdEncodeType.PROFILE_JSON;
                        break;
                    }

                    case 1: {
                        this.cmdEncodeType = CmdEncodeType.PROFILE_TLV;
                        this.productType = DeviceProductType.SelfProducedBleDevice;
                        break;
                    }

                    case 2: {
                        this.cmdEncodeType = CmdEncodeType.BLE_RAW;
                        this.productType = DeviceProductType.TripartiteBleDevice;
                        break;
                    }

                    // A result of -1, or any other code, leaves the type UNKNOWN, so the next call
                    // looks it up again.
                    case -1:
                    default:
                        cmdEncodeType = CmdEncodeType.UNKNOWN;
                }
            } catch (DeviceException e) {
                // A failed lookup is logged and not rethrown, which leaves the type UNKNOWN.
                DeviceManagerLog.error("Device", "isStandardProfileDev: catch exception: " + e.getMessage());
            }
        }

        DeviceManagerLog.info("Device", "cmdEncodeType: " + cmdEncodeType + ", prodType: " + productType);

        // UNKNOWN counts as standard here. Only a device whose lookup returned 2 gets false, so a
        // device whose type is unresolved still goes on to the profile call.
        return cmdEncodeType != CmdEncodeType.BLE_RAW;
    }

    /**
     * 设置指定服务的属性列表
     *
     * @param serviceName 需要设置属性的服务标识
     * @param properties  需要设置的属性列表
     * @throws DeviceException 出现异常主动抛出
     */
    public final void setProperties(String serviceName, List<Property> properties) throws DeviceException {
        if (!isStandardProfileDevice()) {
            throw new DeviceException(ErrorCode.UNSUPPORT_ERROR, "device is not standard profile device");
        }

        // These checks are looser than getProperty's: serviceName only has to be non-empty, and
        // the list must hold at least one Property.
        if (TextUtils.isEmpty(serviceName) || properties == null || properties.isEmpty()) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        profileManager.setProperties(deviceId, serviceName, properties);
    }

    /**
     * 设置指定服务的属性
     * @param serviceName 需要设置属性的服务标识
     * @param property    需要设置的属性
     * @throws DeviceException 出现异常主动抛出
     */
    public final void setProperty(String serviceName, Property property) throws DeviceException {
        if (!isStandardProfileDevice()) {
            throw new DeviceException(ErrorCode.UNSUPPORT_ERROR, "device is not standard profile device");
        }

        if (TextUtils.isEmpty(serviceName) || property == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        profileManager.setProperty(deviceId, serviceName, property);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The field order here must match CREATOR exactly. cmdEncodeType and profileManager are
        // not written, so a rebuilt Device starts as UNKNOWN with profileManager null, and
        // profileManager must be assigned before any profile call.
        dest.writeString(this.deviceId);
        dest.writeString(this.deviceName);
        dest.writeInt(this.flags);
        dest.writeString(this.model);
        dest.writeString(this.serialNumber);
        // productType can be null; writeParcelable records the null and readParcelable returns
        // null for it.
        dest.writeParcelable(this.productType, 0);
        dest.writeList(this.featureList);
        dest.writeParcelable(this.onlineStatus, 0);
        dest.writeString(this.pairingCode);
        dest.writeParcelable(this.securityLevel, 0);
        dest.writeString(this.address);
    }

    /**
     * Reads the eleven fields in the order writeToParcel writes them.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            Device device = new Device();
            device.deviceId = source.readString();
            device.deviceName = source.readString();
            device.flags = source.readInt();
            device.model = source.readString();
            device.serialNumber = source.readString();
            device.productType = source.readParcelable(Device.class.getClassLoader());
            device.featureList = source.readArrayList(Device.class.getClassLoader());
            device.onlineStatus = source.readParcelable(Device.class.getClassLoader());
            device.pairingCode = source.readString();
            device.securityLevel = source.readParcelable(Device.class.getClassLoader());
            device.address = source.readString();
            return device;
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
