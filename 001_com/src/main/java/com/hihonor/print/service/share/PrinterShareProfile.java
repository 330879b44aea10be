/*
 * Reads and writes print-share capability properties under the service id "printShare" through a
 * PropertyOwner, which wraps either a Device or a Service. The public getters and setters go
 * straight to the owner on each call and never touch the cached fields. The Builder fills those
 * cached fields, and upload() turns every field that still differs from its unset marker into one
 * batch write. The connected-device list is stored as one string,
 * "id1;id2;status:s1,s2;role:r1,r2", which getConnectedDevList parses back. The direct getters and
 * setters reach only the Device path, so a Service-backed owner makes them throw
 * IllegalArgumentException.
 */
package com.hihonor.print.service.share;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.Service;
import com.hihonor.print.util.HnPrintSdkLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PrinterShareProfile
{
    /**
     * Every property in this class is read and written under this one service id;
     * PropertyOwner.setProperties rejects a Service owner whose own id differs.
     */
    private static final String PRINT_SHARE_SERVICE_ID = "printShare";

    /**
     * Marks a cached field that the Builder never set, and transformToProperties skips such
     * fields. PHY_CONNECT_TYPE_BITMASK_UNKNOWN and BUSINESS_CONNECT_TYPE_BITMASK_INVALID are also
     * -1, so passing either one to the Builder has the same effect as leaving that field unset.
     */
    private static final int INVALID_VALUE = -1;

    private static final String TAG = "PrinterShareProfile";

    // 能力项属性
    private static final String PROPERTY_ID_SWITCH = "switch";
    private static final String PROPERTY_ID_STATUS = "status";
    /**
     * This property holds the whole encoded device list as one string, not one property per
     * device.
     */
    private static final String PROPERTY_ID_CONNECTED_DEV_LIST = "connectedDeviceList";
    private static final String PROPERTY_ID_DEV_TYPE = "deviceType";
    private static final String PROPERTY_ID_PHY_CONNECT_TYPE = "physicalConnectType";
    private static final String PROPERTY_ID_BUSINESS_CONNECT_TYPE = "businessConnectType";
    private static final String PROPERTY_ID_VERSION = "version";
    private static final String PROPERTY_ID_SUPPORT_CONNECT_TYPE = "supportConnectType";
    private static final String PROPERTY_ID_PREF_DEV = "prefDev";
    private static final String PROPERTY_ID_DCC_ACCESS = "dccAccess";
    private static final String PROPERTY_ID_PKG_NAME = "packageName";

    // profile属性
    private final PropertyOwner mPropertyProvider;

    /**
     * The cached fields from here down are written only by the Builder or the copy constructor,
     * and only upload() reads them; the direct setters leave them unchanged.
     */
    private int mSwitch = INVALID_VALUE;

    private int mStatus = INVALID_VALUE;

    /**
     * Null means the list is not set and is left out of upload; an empty list is still uploaded,
     * as an empty string.
     */
    private List<ConnectDevice> mConnectedDevList = null;

    private int mDevType = INVALID_VALUE;

    private int mPhysicalConnectType = INVALID_VALUE;

    private int mBusinessConnectType = INVALID_VALUE;

    /**
     * Null means the version is skipped on upload; an empty string set through the Builder is
     * still sent.
     */
    private String mShareServiceVersion = null;

    // 支持能力
    private int mSupportConnectType = INVALID_VALUE;

    private int mPrefDev = INVALID_VALUE;

    /**
     * 业务数据存储模块不是单例
     */
    private PrinterShareProfile(@NonNull PropertyOwner propertyProvider)
    {
        // Private, so new instances come only from the Builder.
        mPropertyProvider = propertyProvider;
    }

    /**
     * The device list is copied into a new ArrayList, so adding to or removing from the source
     * list later does not change this copy. The ConnectDevice objects themselves are shared
     * between the two lists.
     */
    private PrinterShareProfile(@NonNull PrinterShareProfile src)
    {
        mPropertyProvider = src.mPropertyProvider;
        mSwitch = src.mSwitch;
        mStatus = src.mStatus;

        if (src.mConnectedDevList != null)
        {
            mConnectedDevList = new ArrayList<>(src.mConnectedDevList);
        }

        mDevType = src.mDevType;
        mPhysicalConnectType = src.mPhysicalConnectType;
        mBusinessConnectType = src.mBusinessConnectType;
        mShareServiceVersion = src.mShareServiceVersion;
        mSupportConnectType = src.mSupportConnectType;
        mPrefDev = src.mPrefDev;
    }

    /**
     * 服务开关状态
     */
    public static final int PROPERTY_NOT_SUPPORT = 0;

    public static final int PROPERTY_SWITCH_OFF = 1;

    public static final int PROPERTY_SWITCH_ON = 2;

    /**
     * 服务状态定义
     */
    public static final int SERVICE_STATUS_DISCONNECT = 0;

    public static final int SERVICE_STATUS_CONNECTED = 1;

    public static final int SERVICE_STATUS_CONNECTING = 2;
    /**
     * 物理连接类型
     */
    public static final int PHY_CONNECT_TYPE_BITMASK_UNKNOWN = -1;

    /**
     * Physical connection types are distinct single bits: BLE 1, P2P 2, WLAN 4. UNKNOWN is -1,
     * which equals INVALID_VALUE.
     */
    public static final int PHY_CONNECT_TYPE_BITMASK_BLE = 1;

    public static final int PHY_CONNECT_TYPE_BITMASK_WIFI_P2P = 1 << 1;

    public static final int PHY_CONNECT_TYPE_BITMASK_WLAN = 1 << 2;

    /**
     * 业务路径连接类型
     */
    public static final int BUSINESS_CONNECT_TYPE_BITMASK_ONEHOP = 0;

    public static final int BUSINESS_CONNECT_TYPE_BITMASK_MAGICLINK = 1;

    public static final int BUSINESS_CONNECT_TYPE_BITMASK_OTHERS = 1 << 1;

    public static final int BUSINESS_CONNECT_TYPE_BITMASK_INTERNET = 1 << 2;

    public static final int BUSINESS_CONNECT_TYPE_BITMASK_PRINTER = 1 << 3;

    public static final int BUSINESS_CONNECT_TYPE_BITMASK_INVALID = -1;

    /**
     * 设备类型
     */
    public static final int DEV_TYPE_BITMASK_UNKNOWN = 0;

    public static final int DEV_TYPE_BITMASK_PHONE = 1;

    public static final int DEV_TYPE_BITMASK_PC = 1 << 1;

    public static final int DEV_TYPE_BITMASK_PAD = 1 << 2;

    public static final int DEV_TYPE_BITMASK_FOLD_PHONE = 1 << 3;

    public static final int DEV_TYPE_BITMASK_TV = 1 << 4;

    /**
     * Bit 5 (value 32) has no constant; PRINTER is 64.
     */
    public static final int DEV_TYPE_BITMASK_PRINTER = 1 << 6;

    /**
     * 支持的业务路径类型
     */
    public static final int SUPPORT_CONNECT_TYPE_BITMASK_UNKNOWN = 0;

    /**
     * These bits sit one position above the matching business constants. For example, MAGICLINK is
     * 2 here but 1 in BUSINESS_CONNECT_TYPE, so the two sets of constants cannot be used in place
     * of each other.
     */
    public static final int SUPPORT_CONNECT_TYPE_BITMASK_ONEHOP = 1;

    public static final int SUPPORT_CONNECT_TYPE_BITMASK_MAGICLINK = 1 << 1;

    public static final int SUPPORT_CONNECT_TYPE_BITMASK_OTHERS = 1 << 2;

    public static final int SUPPORT_CONNECT_TYPE_BITMASK_INTERNET = 1 << 3;

    public static final int SUPPORT_CONNECT_TYPE_BITMASK_PRINTER = 1 << 4;

    /**
     * 指定的末端设备的业务协议类型
     */
    public static final String DEV_ROLE_SOURCE = "source";

    public static final String DEV_ROLE_SINK = "sink";

    /**
     * 切换遥感状态
     *
     * @param switchState 遥感状态
     */
    public void setSwitch(@PropertySwitchState int switchState)
    {
        // The value is written to the Device right away; the cached mSwitch, which upload uses,
        // stays as it was.
        Property switchProperty = new Property(PROPERTY_ID_SWITCH, switchState);
        mPropertyProvider.setProperty(PRINT_SHARE_SERVICE_ID, switchProperty);
    }

    /**
     * 获取遥感状态
     *
     * @return 遥感状态
     */
    @PropertySwitchState
    public int getSwitch()
    {
        // If the Device has no such property, or reports a DeviceException (logged by the owner),
        // this returns PROPERTY_NOT_SUPPORT. The cast assumes the stored value is an Integer.
        Property switchProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID, PROPERTY_ID_SWITCH);
        if (switchProperty == null)
        {
            return PROPERTY_NOT_SUPPORT;
        }

        return (int) switchProperty.getPropertyValue();
    }

    /**
     * 设置服务状态
     *
     * @param status 服务状态
     */
    public void setStatus(@ShareServiceStatus int status)
    {
        Property statusProperty = new Property(PROPERTY_ID_STATUS, status);
        mPropertyProvider.setProperty(PRINT_SHARE_SERVICE_ID, statusProperty);
    }

    /**
     * 获取服务状态
     *
     * @return 服务状态
     */
    @ShareServiceStatus
    public int getStatus()
    {
        // A missing property reads as DISCONNECT.
        Property statusProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID, PROPERTY_ID_STATUS);
        if (statusProperty == null)
        {
            return SERVICE_STATUS_DISCONNECT;
        }

        return (int) statusProperty.getPropertyValue();
    }

    /**
     * 设置已连接设备列表
     *
     * @param connectedDevList 已连接设备列表
     */
    public void setConnectedDeviceList(@NonNull ArrayList<ConnectDevice> connectedDevList)
    {
        // Null is ignored even though the parameter is marked @NonNull, so both the cached list
        // and the stored properties stay as they were.
        if (connectedDevList == null)
        {
            return;
        }

        // The caller's list is kept by reference, so changing it afterwards changes what a later
        // upload() sends.
        mConnectedDevList = connectedDevList;

        // Status is written together with the list in one batch and is taken from the list alone.
        // An empty list gives DISCONNECT and a non-empty list gives CONNECTED, whatever the
        // per-device states are.
        Property statusProperty = new Property(PROPERTY_ID_STATUS);
        Property connectedDevsProperty = new Property(PROPERTY_ID_CONNECTED_DEV_LIST);
        if (connectedDevList.isEmpty())
        {
            statusProperty.setPropertyValue(SERVICE_STATUS_DISCONNECT);
            // An empty string reads back as an empty list in getConnectedDevList, not as null.
            connectedDevsProperty.setPropertyValue("");
        }
        else
        {
            statusProperty.setPropertyValue(SERVICE_STATUS_CONNECTED);
            StringBuilder connectedDevsStr = new StringBuilder();
            StringBuilder allDeviceState = new StringBuilder("status:");
            StringBuilder allDeviceRole = new StringBuilder("role:");
            // For the devices (A,1,source) and (B,2,sink), the three builders become "A;B;",
            // "status:1,2," and "role:source,sink,".
            connectedDevList.forEach(
                connectDevice -> appendConnectDevice(
                        connectedDevsStr, allDeviceState, allDeviceRole, connectDevice));
            // 删除尾随的分隔符
            if (allDeviceState.lastIndexOf(",") == allDeviceState.length() - 1)
            {
                // Removes the last comma, so "status:1,2," becomes "status:1,2". The list is
                // non-empty here, so a trailing comma is always present.
                allDeviceState.deleteCharAt(allDeviceState.length() - 1);
            }
            if (allDeviceRole.lastIndexOf(",") == allDeviceRole.length() - 1)
            {
                allDeviceRole.deleteCharAt(allDeviceRole.length() - 1);
            }

            // This gives "A;B;status:1,2;role:source,sink". The last id's ';' joins it to
            // "status:", and ";" is added only before "role:". Ids must not contain ';', and roles
            // must not contain ',', for the value to parse back correctly.
            String propValue = connectedDevsStr.toString() + allDeviceState.toString() + ";" + allDeviceRole.toString();
            connectedDevsProperty.setPropertyValue(propValue);
        }

        List<Property> propertyList = new ArrayList<>();
        propertyList.add(statusProperty);
        propertyList.add(connectedDevsProperty);
        mPropertyProvider.setProperties(PRINT_SHARE_SERVICE_ID, propertyList);
    }

    /**
     * 获取已连接设备列表
     */
    @Nullable
    public List<ConnectDevice> getConnectedDevList()
    {
        // Returns null when the property is missing, and an empty list when it is empty or cannot
        // be parsed, so callers can tell the two apart.
        Property connectedDevsProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID,
                PROPERTY_ID_CONNECTED_DEV_LIST);
        if (connectedDevsProperty == null)
        {
            return null;
        }

        final String connectedDevsStr = (String) connectedDevsProperty.getPropertyValue();
        ArrayList<ConnectDevice> devList = new ArrayList<>();

        if (TextUtils.isEmpty(connectedDevsStr))
        {
            return devList;
        }

        String[] allDevId;
        int[] allDevState;
        String[] allDevRole;
        // Splitting "A;B;status:1,2;role:source,sink" on ";status:" or ";role:" gives ["A;B",
        // "1,2", "source,sink"]. Any other number of parts is treated as invalid.
        String[] splitValue = connectedDevsStr.split(";status:|;role:");
        if (splitValue.length == 3)
        {
            allDevId = splitValue[0].split(";");
            // Integer.parseInt throws NumberFormatException for a state that is not a number, and
            // this method does not catch it.
            int[] tempAllDevState = Arrays.stream(splitValue[1].split(",")).mapToInt(Integer::parseInt).toArray();
            allDevState = tempAllDevState;
            allDevRole = splitValue[2].split(",");
        }
        else
        {
            HnPrintSdkLog.w(TAG, "invalid connectedDevsStr=" + connectedDevsStr);
            return devList;
        }

        // Every device needs an id, a state and a role. For example, "A;B;status:1;role:x" has two
        // ids but one state, so it yields an empty list.
        if (allDevId.length != allDevState.length
                || allDevState.length != allDevRole.length)
        {
            HnPrintSdkLog.w(TAG, "invalid connectedDevsStr=" + connectedDevsStr);
            return devList;
        }

        for (int i = 0; i < allDevId.length; i++)
        {
            ConnectDevice device = new ConnectDevice(allDevId[i], allDevState[i], allDevRole[i]);
            devList.add(device);
        }

        return devList;
    }

    /**
     * 设置设备类型
     *
     * @param deviceType 设备类型
     */
    public void setDeviceType(@DeviceTypeBitmask int deviceType)
    {
        Property devTypeProperty = new Property(PROPERTY_ID_DEV_TYPE, deviceType);
        mPropertyProvider.setProperty(PRINT_SHARE_SERVICE_ID, devTypeProperty);
    }

    /**
     * 获取设备类型
     *
     * @return 设备类型
     */
    @DeviceTypeBitmask
    public int getDeviceType()
    {
        // A missing property reads as DEV_TYPE_BITMASK_UNKNOWN (0).
        Property devTypeProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID, PROPERTY_ID_DEV_TYPE);
        if (devTypeProperty == null)
        {
            return DEV_TYPE_BITMASK_UNKNOWN;
        }

        return (int) devTypeProperty.getPropertyValue();
    }

    /**
     * 设置物理连接类型
     *
     * @param physicalConnectType 物理连接类型
     */
    public void setPhysicalConnectType(@PhysicalConnectTypeBitmask int physicalConnectType)
    {
        Property physicalConnectTypeProperty = new Property(PROPERTY_ID_PHY_CONNECT_TYPE, physicalConnectType);
        mPropertyProvider.setProperty(PRINT_SHARE_SERVICE_ID, physicalConnectTypeProperty);
    }

    /**
     * 获取物理连接类型
     *
     * @return 物理连接类型
     */
    @PhysicalConnectTypeBitmask
    public int getPhysicalConnectType()
    {
        Property physicalConnectTypeProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID,
                PROPERTY_ID_PHY_CONNECT_TYPE);
        if (physicalConnectTypeProperty == null)
        {
            // A missing property reads as -1, the UNKNOWN mask.
            return PHY_CONNECT_TYPE_BITMASK_UNKNOWN;
        }

        return (int) physicalConnectTypeProperty.getPropertyValue();
    }

    /**
     * 设置业务连接类型
     *
     * @param businessConnectType 业务连接类型
     */
    public void setBusinessConnectType(@BusinessConnectTypeBitmask int businessConnectType)
    {
        Property businessConnectTypeProperty = new Property(PROPERTY_ID_BUSINESS_CONNECT_TYPE, businessConnectType);
        mPropertyProvider.setProperty(PRINT_SHARE_SERVICE_ID, businessConnectTypeProperty);
    }

    /**
     * 获取业务连接类型
     *
     * @return 业务连接类型
     */
    @BusinessConnectTypeBitmask
    public int getBusinessConnectType()
    {
        Property businessConnectTypeProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID,
                PROPERTY_ID_BUSINESS_CONNECT_TYPE);
        if (businessConnectTypeProperty == null)
        {
            // A missing property reads as INVALID (-1), not ONEHOP (0).
            return BUSINESS_CONNECT_TYPE_BITMASK_INVALID;
        }

        return (int) businessConnectTypeProperty.getPropertyValue();
    }

    /**
     * 设置服务协议版本号
     *
     * @param serviceVersion 服务协议版本号
     */
    public void setServiceVersion(String serviceVersion)
    {
        // Null and empty versions are ignored. In contrast, the Builder's setServiceVersion
        // accepts an empty string and uploads it.
        if (TextUtils.isEmpty(serviceVersion))
        {
            return;
        }

        Property serviceVersionProperty = new Property(PROPERTY_ID_VERSION, serviceVersion);
        mPropertyProvider.setProperty(PRINT_SHARE_SERVICE_ID, serviceVersionProperty);
    }

    /**
     * 获取服务协议版本号
     *
     * @return String服务协议版本号
     */
    @Nullable
    public String getServiceVersion()
    {
        Property serviceVersionProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID,
                PROPERTY_ID_VERSION);
        if (serviceVersionProperty == null)
        {
            return null;
        }

        // The cast assumes the version was stored as a String.
        return (String) serviceVersionProperty.getPropertyValue();
    }

    /**
     * 设置支持的业务连接类型
     *
     * @param supportConnectType 业务连接类型
     */
    public void setSupportConnectType(int supportConnectType)
    {
        // No IntDef annotation checks this value, so any int is stored as given.
        Property supportConnectTypeProperty = new Property(PROPERTY_ID_SUPPORT_CONNECT_TYPE, supportConnectType);
        mPropertyProvider.setProperty(PRINT_SHARE_SERVICE_ID, supportConnectTypeProperty);
    }

    /**
     * 获取支持的业务连接类型
     *
     * @return 业务连接类型
     */
    public int getSupportConnectType()
    {
        Property supportConnectTypeProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID,
                PROPERTY_ID_SUPPORT_CONNECT_TYPE);
        if (supportConnectTypeProperty == null)
        {
            // A missing property reads as SUPPORT_CONNECT_TYPE_BITMASK_UNKNOWN (0).
            return SUPPORT_CONNECT_TYPE_BITMASK_UNKNOWN;
        }

        return (int) supportConnectTypeProperty.getPropertyValue();
    }

    /**
     * 设置优选的设备类型
     *
     * @param prefDev 对端设备类型
     */
    public void setPrefDev(@DeviceTypeBitmask int prefDev)
    {
        // The preferred peer type is stored as a device-type mask under the prefDev id.
        Property connectedDevsProperty = new Property(PROPERTY_ID_PREF_DEV, prefDev);
        mPropertyProvider.setProperty(PRINT_SHARE_SERVICE_ID, connectedDevsProperty);
    }

    /**
     * 获取优选的设备类型
     *
     * @return 设备类型
     */
    public int getPrefDev()
    {
        Property connectedDevsProperty = mPropertyProvider.getProperty(PRINT_SHARE_SERVICE_ID,
                PROPERTY_ID_PREF_DEV);
        if (connectedDevsProperty == null)
        {
            // A missing property reads as DEV_TYPE_BITMASK_UNKNOWN (0).
            return DEV_TYPE_BITMASK_UNKNOWN;
        }

        return (int) connectedDevsProperty.getPropertyValue();
    }

    /**
     * 转化为属性列表
     *
     * @return 属性列表
     */
    public ArrayList<Property> transformToProperties()
    {
        // Builds the list in a fixed field order and includes only the fields that were set. For
        // example, a Builder given only status CONNECTED and device type PHONE produces two
        // properties: status=1 and deviceType=1.
        ArrayList<Property> properties = new ArrayList<>();

        if (mSwitch != INVALID_VALUE)
        {
            properties.add(createSwitchProperty());
        }

        if (mStatus != INVALID_VALUE)
        {
            properties.add(createStatusProperty());
        }

        if (mConnectedDevList != null)
        {
            // A non-null empty list is still included, with the value "", which tells the receiver
            // that nothing is connected.
            properties.add(createConnectedDeviceListProperty());
        }

        if (mDevType != INVALID_VALUE)
        {
            properties.add(createDeviceTypeProperty());
        }

        if (mPhysicalConnectType != INVALID_VALUE)
        {
            properties.add(createPhysicalConnectTypeProperty());
        }

        if (mBusinessConnectType != INVALID_VALUE)
        {
            properties.add(createBusinessConnectTypeProperty());
        }

        if (mShareServiceVersion != null)
        {
            properties.add(createServiceVersionProperty());
        }

        if (mSupportConnectType != INVALID_VALUE)
        {
            properties.add(createSupportConnectTypeProperty());
        }

        if (mPrefDev != INVALID_VALUE)
        {
            properties.add(createPrefDevProperty());
        }

        return properties;
    }

    /**
     * 上传相关信息
     */
    public boolean upload()
    {
        // Returns false without contacting the owner when nothing was set. Otherwise it sends
        // everything in one setProperties call and returns true, even when the Device call fails,
        // because the owner only logs DeviceException.
        ArrayList<Property> propertyList = transformToProperties();
        if (propertyList.isEmpty())
        {
            return false;
        }
        HnPrintSdkLog.d(TAG, "upload properties=" + propertyList);
        mPropertyProvider.setProperties(PRINT_SHARE_SERVICE_ID, propertyList);
        return true;
    }

    /**
     * Uses the same encoding as setConnectedDeviceList but writes no status property. It is called
     * only when mConnectedDevList is non-null.
     */
    private Property createConnectedDeviceListProperty()
    {
        Property connectedDevsProperty = new Property(PROPERTY_ID_CONNECTED_DEV_LIST);
        if (mConnectedDevList.isEmpty())
        {
            connectedDevsProperty.setPropertyValue("");
        }
        else
        {
            StringBuilder connectedDevsStr = new StringBuilder();
            StringBuilder allDeviceState = new StringBuilder("status:");
            StringBuilder allDeviceRole = new StringBuilder("role:");
            mConnectedDevList.forEach(
                    connectDevice -> appendConnectDevice(
                            connectedDevsStr, allDeviceState, allDeviceRole, connectDevice));
            // 删除尾随的分隔符
            if (allDeviceState.lastIndexOf(",") == allDeviceState.length() - 1)
            {
                allDeviceState.deleteCharAt(allDeviceState.length() - 1);
            }
            if (allDeviceRole.lastIndexOf(",") == allDeviceRole.length() - 1)
            {
                allDeviceRole.deleteCharAt(allDeviceRole.length() - 1);
            }

            String propValue = connectedDevsStr.toString() + allDeviceState.toString()
                                                + ";" + allDeviceRole.toString();
            connectedDevsProperty.setPropertyValue(propValue);
        }

        return connectedDevsProperty;
    }

    /**
     * Each create method below wraps one cached field under its property id; transformToProperties
     * checks the unset marker before calling it.
     */
    private Property createSwitchProperty()
    {
        return new Property(PROPERTY_ID_SWITCH, mSwitch);
    }

    private Property createStatusProperty()
    {
        return new Property(PROPERTY_ID_STATUS, mStatus);
    }

    private Property createDeviceTypeProperty()
    {
        return new Property(PROPERTY_ID_DEV_TYPE, mDevType);
    }

    private Property createPhysicalConnectTypeProperty()
    {
        return new Property(PROPERTY_ID_PHY_CONNECT_TYPE, mPhysicalConnectType);
    }

    private Property createBusinessConnectTypeProperty()
    {
        return new Property(PROPERTY_ID_BUSINESS_CONNECT_TYPE, mBusinessConnectType);
    }

    private Property createServiceVersionProperty()
    {
        return new Property(PROPERTY_ID_VERSION, mShareServiceVersion);
    }

    private Property createSupportConnectTypeProperty()
    {
        return new Property(PROPERTY_ID_SUPPORT_CONNECT_TYPE, mSupportConnectType);
    }

    private Property createPrefDevProperty()
    {
        return new Property(PROPERTY_ID_PREF_DEV, mPrefDev);
    }

    /**
     * 追加连接设备
     */
    public static void appendConnectDevice(StringBuilder connectedDevsStr, StringBuilder allDeviceState,
                                           StringBuilder allDeviceRole, ConnectDevice connectDevice)
    {
        // Each device adds its id and ';', its state and ',', and its role and ','. Callers remove
        // the trailing commas, but the id string keeps its final ';' because the encoded format
        // needs it. A null id or role is appended as the text "null".
        connectedDevsStr.append(connectDevice.mUdId);
        connectedDevsStr.append(";");

        allDeviceState.append(connectDevice.mDevStatus);
        allDeviceState.append(",");

        allDeviceRole.append(connectDevice.mRole);
        allDeviceRole.append(",");
    }

    /**
     * 连接设备描述
     */
    public static class ConnectDevice
    {
        /**
         * 设备的唯一标识ID
         */
        private String mUdId;

        /**
         * 连接状态
         */
        private int mDevStatus;

        /**
         * 设备协议类型
         */
        private String mRole;

        /**
         * Nothing checks the arguments, but equals needs a non-null udid and role.
         */
        public ConnectDevice(@NonNull String udid, int status, String role)
        {
            mUdId = udid;
            mDevStatus = status;
            mRole = role;
        }

        public void setUdId(String udid)
        {
            mUdId = udid;
        }

        public void setDeviceStatus(int status)
        {
            mDevStatus = status;
        }

        public void setRole(String role)
        {
            mRole = role;
        }

        public String getUdId()
        {
            return mUdId;
        }

        public int getDevStatus()
        {
            return mDevStatus;
        }

        public String getRole()
        {
            return mRole;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same three fields that equals compares, so equal devices get equal hash
            // codes.
            return Objects.hash(mUdId, mDevStatus, mRole);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof ConnectDevice))
            {
                return false;
            }

            ConnectDevice contrastDevice = (ConnectDevice) obj;
            // Devices are equal only if id, state and role all match. This object's id and role
            // must be non-null; a null field on the compared device just makes the result false.
            return mUdId.equals(contrastDevice.mUdId)
                   && mDevStatus == contrastDevice.mDevStatus
                   && mRole.equals(contrastDevice.mRole);
        }

        @Override
        public String toString()
        {
            return "udId = " + mUdId + " ,status = " + mDevStatus + ", role = " + mRole;
        }
    }

    /**
     * 属性遥控状态
     */
    @IntDef({PROPERTY_NOT_SUPPORT, PROPERTY_SWITCH_OFF, PROPERTY_SWITCH_ON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PropertySwitchState
    {
    }

    /**
     * 服务状态
     */
    @IntDef({SERVICE_STATUS_CONNECTED, SERVICE_STATUS_CONNECTING, SERVICE_STATUS_DISCONNECT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShareServiceStatus
    {
    }

    /**
     * 设备角色
     */
    @StringDef({DEV_ROLE_SOURCE, DEV_ROLE_SINK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceRole
    {
    }

    /**
     * 设备类型
     */
    @IntDef(value = {DEV_TYPE_BITMASK_UNKNOWN, DEV_TYPE_BITMASK_PHONE, DEV_TYPE_BITMASK_PC, DEV_TYPE_BITMASK_PAD,
            DEV_TYPE_BITMASK_FOLD_PHONE, DEV_TYPE_BITMASK_TV, DEV_TYPE_BITMASK_PRINTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceTypeBitmask
    {
    }

    /**
     * 物理连接类型
     */
    @IntDef(value = {PHY_CONNECT_TYPE_BITMASK_UNKNOWN, PHY_CONNECT_TYPE_BITMASK_BLE,
            PHY_CONNECT_TYPE_BITMASK_WIFI_P2P, PHY_CONNECT_TYPE_BITMASK_WLAN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PhysicalConnectTypeBitmask
    {
    }

    /**
     * 业务连接类型
     */
    @IntDef(value = {BUSINESS_CONNECT_TYPE_BITMASK_ONEHOP, BUSINESS_CONNECT_TYPE_BITMASK_MAGICLINK,
            BUSINESS_CONNECT_TYPE_BITMASK_OTHERS, BUSINESS_CONNECT_TYPE_BITMASK_INTERNET,
            BUSINESS_CONNECT_TYPE_BITMASK_PRINTER, BUSINESS_CONNECT_TYPE_BITMASK_INVALID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BusinessConnectTypeBitmask
    {
    }

    /**
     * 支持的业务连接类型
     */
    @IntDef(value = {SUPPORT_CONNECT_TYPE_BITMASK_UNKNOWN, SUPPORT_CONNECT_TYPE_BITMASK_ONEHOP,
            SUPPORT_CONNECT_TYPE_BITMASK_MAGICLINK, SUPPORT_CONNECT_TYPE_BITMASK_OTHERS,
            SUPPORT_CONNECT_TYPE_BITMASK_INTERNET, SUPPORT_CONNECT_TYPE_BITMASK_PRINTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SupportConnectTypeBitmask
    {
    }

    /**
     * builder模式
     */
    public static final class Builder
    {
        /**
         * A single profile is built in place. build() returns this same instance every time, so
         * any setter called after build() changes the profile already handed out.
         */
        private final PrinterShareProfile mProfile;

        public Builder(@NonNull PropertyOwner owner)
        {
            // Starts from a profile whose cached fields are all unset, so upload sends only what
            // is set afterwards.
            mProfile = new PrinterShareProfile(owner);
        }

        public Builder(@NonNull PrinterShareProfile profile)
        {
            // Works on a copy, so edits through this Builder do not change the source profile.
            // Uploading the copy sends the source's set fields plus any new ones.
            mProfile = new PrinterShareProfile(profile);
        }

        public PrinterShareProfile build()
        {
            return mProfile;
        }

        @NonNull
        public Builder setSwitch(@PropertySwitchState int switchState)
        {
            mProfile.mSwitch = switchState;
            return this;
        }

        @NonNull
        public Builder setStatus(@ShareServiceStatus int status)
        {
            mProfile.mStatus = status;
            return this;
        }

        @NonNull
        public Builder setConnectedDeviceList(@NonNull ArrayList<ConnectDevice> connectedDevList)
        {
            // The list is stored by reference without a null check, and null leaves the field
            // unset for upload.
            mProfile.mConnectedDevList = connectedDevList;
            return this;
        }

        @NonNull
        public Builder setDeviceType(@DeviceTypeBitmask int deviceType)
        {
            mProfile.mDevType = deviceType;
            return this;
        }

        @NonNull
        public Builder setPhysicalConnectType(@PhysicalConnectTypeBitmask int physicalConnectType)
        {
            mProfile.mPhysicalConnectType = physicalConnectType;
            return this;
        }

        @NonNull
        public Builder setBusinessConnectType(@BusinessConnectTypeBitmask int businessConnectType)
        {
            mProfile.mBusinessConnectType = businessConnectType;
            return this;
        }

        @NonNull
        public Builder setServiceVersion(String version)
        {
            // Null skips the version on upload, but an empty string is uploaded. In contrast, the
            // profile's own setServiceVersion ignores empty strings.
            mProfile.mShareServiceVersion = version;
            return this;
        }

        @NonNull
        public Builder setSupportConnectType(int supportConnectType)
        {
            mProfile.mSupportConnectType = supportConnectType;
            return this;
        }

        @NonNull
        public Builder setPrefDev(@DeviceTypeBitmask int preDev)
        {
            mProfile.mPrefDev = preDev;
            return this;
        }
    }

    /**
     * 属性存储容器
     */
    public static final class PropertyOwner
    {
        /**
         * Each constructor sets exactly one of mDevice and mService and leaves the other null.
         * Each method below chooses its path from which one is present.
         */
        private final Device mDevice;

        private final Service mService;

        public PropertyOwner(@NonNull Service service)
        {
            mDevice = null;
            mService = service;
        }

        public PropertyOwner(@NonNull Device device)
        {
            mDevice = device;
            mService = null;
        }

        public boolean useDevice()
        {
            return mDevice != null;
        }

        public boolean useService()
        {
            return mService != null;
        }

        /**
         * Device path: a DeviceException is logged and swallowed, so the caller cannot tell that
         * the write failed.
         */
        private void setProperty(@NonNull String serviceId, @NonNull Property property)
                throws IllegalArgumentException
        {
            if (mDevice == null)
            {
                throw new IllegalArgumentException("Device cant be null if " + "setProperty "
                        + "without specified device");
            }

            try
            {
                mDevice.setProperty(serviceId, property);
            }
            catch (DeviceException e)
            {
                HnPrintSdkLog.e(TAG, "setProperty DeviceException,serviceId=" + serviceId);
            }
        }

        private void setProperty(@NonNull Property property) throws IllegalArgumentException
        {
            if (mService == null)
            {
                throw new IllegalArgumentException("Service cant be null if " + "setProperty "
                        + "without serviceId");
            }

            // Service path: the property's own id is passed as the first argument.
            mService.setProperty(property.getPropertyId(), property);
        }

        private void setProperties(@NonNull String serviceId, @NonNull List<Property> propertyList)
                throws IllegalArgumentException
        {
            // Routing: a Device owner writes the whole batch to the Device. A Service owner
            // requires serviceId to match the Service's id and otherwise throws. An owner with
            // neither throws.
            if (mDevice == null)
            {
                if (mService != null)
                {
                    if (!serviceId.equals(mService.getServiceId()))
                    {
                        throw new IllegalArgumentException("serviceId not equal to mService");
                    }

                    setProperties(propertyList);
                }
                else
                {
                    throw new IllegalArgumentException("Device cant be null if " + "setProperties "
                            + "without specified device");
                }
            }
            else
            {
                try
                {
                    mDevice.setProperties(serviceId, propertyList);
                }
                catch (DeviceException e)
                {
                    HnPrintSdkLog.e(TAG, "setProperties DeviceException,serviceId=" + serviceId);
                }
            }
        }

        private void setProperties(@NonNull List<Property> propertyList)
        {
            if (mService == null)
            {
                throw new IllegalArgumentException("Service cant be null if " + "setProperties "
                        + "without serviceId");
            }

            for (Property property : propertyList)
            {
                // The properties are added one at a time through the static Service.addProperty.
                Service.addProperty(mService, property);
            }
        }

        @Nullable
        private Property getProperty(@NonNull String serviceId, @NonNull String propertyId)
        {
            Property property = null;
            // Reads work only through a Device, so a Service-backed owner throws here. Every
            // public getter of the profile reaches this overload.
            if (mDevice == null)
            {
                throw new IllegalArgumentException("Device cant be null if " + "getProperty "
                        + "without specified device");
            }

            try
            {
                property = mDevice.getProperty(serviceId, propertyId);
            }
            catch (DeviceException e)
            {
                // On a DeviceException, property stays null, and the profile getters turn that
                // null into their default values.
                HnPrintSdkLog.e(TAG, "getProperty DeviceException,service=" + serviceId
                        + ",property=" + propertyId);
            }

            return property;
        }

        @Nullable
        private Property getProperty(@NonNull String propertyId)
        {
            if (mService == null)
            {
                throw new IllegalArgumentException("Service cant be null if " + "getProperty "
                        + "without serviceId");
            }

            Map<String, Property> properties = mService.getProperties();
            // A Service with no property map, or with no entry for this id, yields null.
            return (properties == null) ? null : properties.get(propertyId);
        }
    }

}
