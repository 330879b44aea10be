/*
 * Holds a device's capability record and sends it between processes as a Parcelable: seventeen
 * boolean flags, five lists of strings and a free-form extInfo string. writeToParcel and the
 * Parcel constructor are a matched pair that must walk the fields in the same order, because the
 * parcel carries no field names. CREATOR rebuilds instances through that constructor. A freshly
 * built instance starts with seven flags set to true, while an instance read from a Parcel takes
 * every flag from the stream instead.
 */
package com.hihonor.hwddmp.health.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import unnamed.CommonHelpers;

public class DeviceCapacity implements Parcelable {
    /**
     * Parcel readers such as createTypedArrayList or readParcelable use this to rebuild instances,
     * and newArray sizes the array that holds them.
     */
    public static final Creator<DeviceCapacity> CREATOR = new Creator<DeviceCapacity>() {
        @Override
        public DeviceCapacity createFromParcel(Parcel in) {
            return new DeviceCapacity(in);
        }

        @Override
        public DeviceCapacity[] newArray(int size) {
            return new DeviceCapacity[size];
        }
    };

    /**
     * Each list field stays null until set; writeStringList stores null as a length of -1 and
     * createStringArrayList turns that back into null, so null survives a round trip.
     */
    private List<String> controlCmd;

    private List<String> extendCmd;

    private List<String> manageParameter;

    private List<String> manageUser;

    private List<String> manageUserList;

    private String extInfo;

    private boolean appControl;

    private boolean clearHistoryData;

    private boolean clearHistoryDataWithCondition;

    private boolean configDevice;

    /**
     * Starts true so a default-constructed instance reports this ability. disConnect,
     * getEquipmentInfo, both listener flags, startMeasure and stopMeasure also start true, and
     * every other flag starts false.
     */
    private boolean connect = true;

    private boolean deleteDevice;

    private boolean disConnect = true;

    private boolean getEquipmentInfo = true;

    private boolean getHistoryData;

    private boolean getHistoryDataWithCondition;

    private boolean registerDeviceStateListener = true;

    private boolean startDiscovery;

    private boolean startMeasure = true;

    private boolean stopDiscovery;

    private boolean stopMeasure = true;

    private boolean unregisterDeviceStateListener = true;

    private boolean verifyDevice;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * List getters hand back the stored list itself, so changes a caller makes show up in this
     * object and in the next parcel written from it.
     */
    public List<String> getControlCmd() {
        return this.controlCmd;
    }

    public String getExtInfo() {
        return this.extInfo;
    }

    public List<String> getExtendCmd() {
        return this.extendCmd;
    }

    public List<String> getManageParameter() {
        return this.manageParameter;
    }

    public List<String> getManageUser() {
        return this.manageUser;
    }

    public List<String> getManageUserList() {
        return this.manageUserList;
    }

    public boolean isAppControl() {
        return this.appControl;
    }

    public boolean isClearHistoryData() {
        return this.clearHistoryData;
    }

    public boolean isClearHistoryDataWithCondition() {
        return this.clearHistoryDataWithCondition;
    }

    public boolean isConfigDevice() {
        return this.configDevice;
    }

    public boolean isConnect() {
        return this.connect;
    }

    public boolean isDeleteDevice() {
        return this.deleteDevice;
    }

    public boolean isDisConnect() {
        return this.disConnect;
    }

    public boolean isGetEquipmentInfo() {
        return this.getEquipmentInfo;
    }

    public boolean isGetHistoryData() {
        return this.getHistoryData;
    }

    public boolean isGetHistoryDataWithCondition() {
        return this.getHistoryDataWithCondition;
    }

    public boolean isRegisterDeviceStateListener() {
        return this.registerDeviceStateListener;
    }

    public boolean isStartDiscovery() {
        return this.startDiscovery;
    }

    public boolean isStartMeasure() {
        return this.startMeasure;
    }

    public boolean isStopDiscovery() {
        return this.stopDiscovery;
    }

    public boolean isStopMeasure() {
        return this.stopMeasure;
    }

    public boolean isUnregisterDeviceStateListener() {
        return this.unregisterDeviceStateListener;
    }

    public boolean isVerifyDevice() {
        return this.verifyDevice;
    }

    /**
     * Setters only assign their own field and check no other flag, so combinations such as
     * startMeasure true with stopMeasure false are accepted as given.
     */
    public void setAppControl(boolean appControl) {
        this.appControl = appControl;
    }

    public void setClearHistoryData(boolean clearHistoryData) {
        this.clearHistoryData = clearHistoryData;
    }

    public void setClearHistoryDataWithCondition(boolean clearHistoryDataWithCondition) {
        this.clearHistoryDataWithCondition = clearHistoryDataWithCondition;
    }

    public void setConfigDevice(boolean configDevice) {
        this.configDevice = configDevice;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    /**
     * Stores the caller's list reference as given, so later edits to that list change what
     * writeToParcel sends.
     */
    public void setControlCmd(List<String> controlCmd) {
        this.controlCmd = controlCmd;
    }

    public void setDeleteDevice(boolean deleteDevice) {
        this.deleteDevice = deleteDevice;
    }

    public void setDisConnect(boolean disConnect) {
        this.disConnect = disConnect;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setExtendCmd(List<String> extendCmd) {
        this.extendCmd = extendCmd;
    }

    public void setGetEquipmentInfo(boolean getEquipmentInfo) {
        this.getEquipmentInfo = getEquipmentInfo;
    }

    public void setGetHistoryData(boolean getHistoryData) {
        this.getHistoryData = getHistoryData;
    }

    public void setGetHistoryDataWithCondition(boolean getHistoryDataWithCondition) {
        this.getHistoryDataWithCondition = getHistoryDataWithCondition;
    }

    public void setManageParameter(List<String> manageParameter) {
        this.manageParameter = manageParameter;
    }

    public void setManageUser(List<String> manageUser) {
        this.manageUser = manageUser;
    }

    public void setManageUserList(List<String> manageUserList) {
        this.manageUserList = manageUserList;
    }

    public void setRegisterDeviceStateListener(boolean registerDeviceStateListener) {
        this.registerDeviceStateListener = registerDeviceStateListener;
    }

    public void setStartDiscovery(boolean startDiscovery) {
        this.startDiscovery = startDiscovery;
    }

    public void setStartMeasure(boolean startMeasure) {
        this.startMeasure = startMeasure;
    }

    public void setStopDiscovery(boolean stopDiscovery) {
        this.stopDiscovery = stopDiscovery;
    }

    public void setStopMeasure(boolean stopMeasure) {
        this.stopMeasure = stopMeasure;
    }

    public void setUnregisterDeviceStateListener(boolean unregisterDeviceStateListener) {
        this.unregisterDeviceStateListener = unregisterDeviceStateListener;
    }

    public void setVerifyDevice(boolean verifyDevice) {
        this.verifyDevice = verifyDevice;
    }

    /**
     * Lists the fields in parcel order rather than declaration order. Lists print through their
     * own toString and null fields print as null. extInfo and the closing quote and brace are
     * passed to CommonHelpers.appendTwo.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceCapacity{startDiscovery=");
        sb.append(this.startDiscovery);
        sb.append(", stopDiscovery=");
        sb.append(this.stopDiscovery);
        sb.append(", verifyDevice=");
        sb.append(this.verifyDevice);
        sb.append(", configDevice=");
        sb.append(this.configDevice);
        sb.append(", deleteDevice=");
        sb.append(this.deleteDevice);
        sb.append(", registerDeviceStateListener=");
        sb.append(this.registerDeviceStateListener);
        sb.append(", unregisterDeviceStateListener=");
        sb.append(this.unregisterDeviceStateListener);
        sb.append(", getEquipmentInfo=");
        sb.append(this.getEquipmentInfo);
        sb.append(", connect=");
        sb.append(this.connect);
        sb.append(", disConnect=");
        sb.append(this.disConnect);
        sb.append(", manageParameter=");
        sb.append(this.manageParameter);
        sb.append(", manageUser=");
        sb.append(this.manageUser);
        sb.append(", manageUserList=");
        sb.append(this.manageUserList);
        sb.append(", startMeasure=");
        sb.append(this.startMeasure);
        sb.append(", stopMeasure=");
        sb.append(this.stopMeasure);
        sb.append(", getHistoryData=");
        sb.append(this.getHistoryData);
        sb.append(", clearHistoryData=");
        sb.append(this.clearHistoryData);
        sb.append(", getHistoryDataWithCondition=");
        sb.append(this.getHistoryDataWithCondition);
        sb.append(", clearHistoryDataWithCondition=");
        sb.append(this.clearHistoryDataWithCondition);
        sb.append(", extendCmd=");
        sb.append(this.extendCmd);
        sb.append(", controlCmd=");
        sb.append(this.controlCmd);
        sb.append(", appControl=");
        sb.append(this.appControl);
        sb.append(", extInfo='");
        return CommonHelpers.appendTwo(sb, this.extInfo, "'}");
    }

    /**
     * Defines the wire format: ten flags, the manageParameter, manageUser and manageUserList
     * lists, six more flags, extendCmd and controlCmd, appControl, then extInfo. Each boolean
     * takes one byte, 1 for true and 0 for false. Adding, removing or moving a write shifts every
     * later read in the Parcel constructor, so both methods must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.startDiscovery ? (byte) 1 : 0);
        dest.writeByte(this.stopDiscovery ? (byte) 1 : 0);
        dest.writeByte(this.verifyDevice ? (byte) 1 : 0);
        dest.writeByte(this.configDevice ? (byte) 1 : 0);
        dest.writeByte(this.deleteDevice ? (byte) 1 : 0);
        dest.writeByte(this.registerDeviceStateListener ? (byte) 1 : 0);
        dest.writeByte(this.unregisterDeviceStateListener ? (byte) 1 : 0);
        dest.writeByte(this.getEquipmentInfo ? (byte) 1 : 0);
        dest.writeByte(this.connect ? (byte) 1 : 0);
        dest.writeByte(this.disConnect ? (byte) 1 : 0);
        dest.writeStringList(this.manageParameter);
        dest.writeStringList(this.manageUser);
        dest.writeStringList(this.manageUserList);
        dest.writeByte(this.startMeasure ? (byte) 1 : 0);
        dest.writeByte(this.stopMeasure ? (byte) 1 : 0);
        dest.writeByte(this.getHistoryData ? (byte) 1 : 0);
        dest.writeByte(this.clearHistoryData ? (byte) 1 : 0);
        dest.writeByte(this.getHistoryDataWithCondition ? (byte) 1 : 0);
        dest.writeByte(this.clearHistoryDataWithCondition ? (byte) 1 : 0);
        dest.writeStringList(this.extendCmd);
        dest.writeStringList(this.controlCmd);
        dest.writeByte(this.appControl ? (byte) 1 : 0);
        dest.writeString(this.extInfo);
    }

    /**
     * Keeps the field initializers, so connect, disConnect, getEquipmentInfo, both listener flags,
     * startMeasure and stopMeasure start true and every other field is false or null.
     */
    public DeviceCapacity() {
    }

    /**
     * The field initializers run first and every field is then overwritten from the Parcel, so
     * none of the true defaults survive and each value comes from the stream.
     */
    protected DeviceCapacity(Parcel in) {
        // Any nonzero byte reads as true; a stored 1 gives true and 0 gives false, matching what
        // writeToParcel emits.
        this.startDiscovery = in.readByte() != 0;
        this.stopDiscovery = in.readByte() != 0;
        this.verifyDevice = in.readByte() != 0;
        this.configDevice = in.readByte() != 0;
        this.deleteDevice = in.readByte() != 0;
        this.registerDeviceStateListener = in.readByte() != 0;
        this.unregisterDeviceStateListener = in.readByte() != 0;
        this.getEquipmentInfo = in.readByte() != 0;
        this.connect = in.readByte() != 0;
        this.disConnect = in.readByte() != 0;
        // The lists are read at the same position writeToParcel wrote them, right after the ten
        // leading flags, and a stored length of -1 yields a null list.
        this.manageParameter = in.createStringArrayList();
        this.manageUser = in.createStringArrayList();
        this.manageUserList = in.createStringArrayList();
        this.startMeasure = in.readByte() != 0;
        this.stopMeasure = in.readByte() != 0;
        this.getHistoryData = in.readByte() != 0;
        this.clearHistoryData = in.readByte() != 0;
        this.getHistoryDataWithCondition = in.readByte() != 0;
        this.clearHistoryDataWithCondition = in.readByte() != 0;
        // extendCmd comes before controlCmd on both sides. Both are plain string lists, so
        // reversing the order on one side would swap them without any error.
        this.extendCmd = in.createStringArrayList();
        this.controlCmd = in.createStringArrayList();
        this.appControl = in.readByte() != 0;
        // extInfo is the final item, and readString returns null when null was written.
        this.extInfo = in.readString();
    }
}
