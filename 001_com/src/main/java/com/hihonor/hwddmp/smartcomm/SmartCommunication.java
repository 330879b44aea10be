package com.hihonor.hwddmp.smartcomm;

import android.text.TextUtils;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Picks the link a session to a peer runs over: the first link of the session's preferred list
 * (or of the default order) for which the known peer has an address.
 */
public final class SmartCommunication {
    private static final String TAG = "SmartCommunication";

    /** Any kind of device id: the repository finds the device by each of them. */
    private static final int ANY_ID_TYPE = -1;

    private static final int[] DEFAULT_LINKS = {
        SessionAttribute.LINK_TYPE_WIFI_WLAN_5G, SessionAttribute.LINK_TYPE_WIFI_WLAN_2G,
        SessionAttribute.LINK_TYPE_BR, SessionAttribute.LINK_TYPE_BLE
    };

    private static final SmartCommunication INSTANCE = new SmartCommunication();

    private SmartCommunication() {
    }

    public static SmartCommunication getInstance() {
        return INSTANCE;
    }

    public ConnectionInfo getConnectionInfo(String deviceId, int devIdType, SessionAttribute attribute) {
        return getConnectionInfo(deviceId, devIdType, attribute, "");
    }

    /**
     * The connection to open for a session with the device.
     *
     * @param devIdType a DeviceIdInterface.DEVID_TYPE_*, or -1 for any
     * @return null when the device is unknown or has no address on an allowed link
     */
    public ConnectionInfo getConnectionInfo(String deviceId, int devIdType, SessionAttribute attribute,
            String traceId) {
        DeviceInfo deviceInfo = findDevice(deviceId, devIdType);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "getConnectionInfo: unknown device " + CommonUtils.toSecureStringDeviceID(deviceId));
            return null;
        }
        for (int linkType : preferredLinks(attribute)) {
            ConnectionInfo info = buildConnectionInfo(deviceInfo, linkType);
            if (info != null) {
                LogUtil.i(TAG, "getConnectionInfo: link " + linkType + " trace " + traceId);
                return info;
            }
        }
        LogUtil.e(TAG, "getConnectionInfo: no usable link");
        return null;
    }

    /**
     * The Wi-Fi connection of the inner channel to the device with this uuid.
     */
    public ConnectionInfo getInnerConnectionInfo(String uuid) {
        DeviceInfo deviceInfo = findDevice(uuid, DeviceIdInterface.DEVID_TYPE_UUID);
        return deviceInfo == null ? null : buildConnectionInfo(deviceInfo, SessionAttribute.LINK_TYPE_WIFI_WLAN_2G);
    }

    /**
     * The BR connection of the inner channel to the device with this uuid.
     */
    public ConnectionInfo getInnerBrConnectionInfo(String uuid) {
        DeviceInfo deviceInfo = findDevice(uuid, DeviceIdInterface.DEVID_TYPE_UUID);
        return deviceInfo == null ? null : buildConnectionInfo(deviceInfo, SessionAttribute.LINK_TYPE_BR);
    }

    /**
     * True when the session asks for the link of a controlled device.
     */
    public boolean isControlDevice(SessionAttribute attribute) {
        return prefers(attribute, SessionAttribute.LINK_TYPE_CONTROL_DEV);
    }

    /**
     * True when the session asks for the cloud link of a third-party device.
     */
    public boolean isMqttThirdDev(SessionAttribute attribute) {
        return prefers(attribute, SessionAttribute.LINK_TYPE_MQTT_THRID_DEV);
    }

    /**
     * True when the known device is a Matter device.
     */
    public boolean isMatterDevice(String deviceId) {
        DeviceInfo deviceInfo = findDevice(deviceId, ANY_ID_TYPE);
        return deviceInfo != null && deviceInfo.getMatterDeviceInfo() != null;
    }

    private static DeviceInfo findDevice(String deviceId, int devIdType) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        return devIdType == ANY_ID_TYPE ? DeviceIdInterface.getDeviceInfo(deviceId)
                : DeviceIdInterface.getDeviceInfo(deviceId, devIdType);
    }

    private static int[] preferredLinks(SessionAttribute attribute) {
        int[] links = attribute == null ? null : attribute.getAttribute(SessionAttribute.KEY_PREFERRED_LINK_LIST);
        return links == null || links.length == 0 ? DEFAULT_LINKS : links;
    }

    private static boolean prefers(SessionAttribute attribute, int linkType) {
        int[] links = attribute == null ? null : attribute.getAttribute(SessionAttribute.KEY_PREFERRED_LINK_LIST);
        if (links == null) {
            return false;
        }
        for (int link : links) {
            if (link == linkType) {
                return true;
            }
        }
        return false;
    }

    private static ConnectionInfo buildConnectionInfo(DeviceInfo deviceInfo, int linkType) {
        ConnectionInfo info = new ConnectionInfo();
        switch (linkType) {
            case SessionAttribute.LINK_TYPE_WIFI_WLAN_5G:
            case SessionAttribute.LINK_TYPE_WIFI_WLAN_2G:
                if (TextUtils.isEmpty(deviceInfo.getDeviceIp()) || deviceInfo.getDevicePort() <= 0) {
                    return null;
                }
                info.setType(ConnectionManager.LINK_TYPE_WLAN);
                info.setPeerIp(deviceInfo.getDeviceIp());
                info.setPeerPort(deviceInfo.getDevicePort());
                break;
            case SessionAttribute.LINK_TYPE_MAGICLINK_COAP:
                if (TextUtils.isEmpty(deviceInfo.getDeviceIp())) {
                    return null;
                }
                info.setType(ConnectionManager.LINK_TYPE_COAP);
                info.setPeerIp(deviceInfo.getDeviceIp());
                info.setPeerPort(deviceInfo.getDevicePort());
                break;
            case SessionAttribute.LINK_TYPE_BR:
                if (TextUtils.isEmpty(deviceInfo.getBrMac())) {
                    return null;
                }
                info.setType(ConnectionManager.LINK_TYPE_BR);
                info.setPeerMac(deviceInfo.getBrMac());
                info.setBrMac(deviceInfo.getBrMac());
                break;
            case SessionAttribute.LINK_TYPE_BLE:
                if (TextUtils.isEmpty(deviceInfo.getDeviceMac())) {
                    return null;
                }
                info.setType(ConnectionManager.LINK_TYPE_BLE);
                info.setPeerMac(deviceInfo.getDeviceMac());
                break;
            case SessionAttribute.LINK_TYPE_MQTT:
            case SessionAttribute.LINK_TYPE_MQTT_THRID_DEV:
                if (TextUtils.isEmpty(deviceInfo.getCloudDevId())) {
                    return null;
                }
                info.setType(ConnectionManager.LINK_TYPE_MQTT);
                info.setPeerCloudDevId(deviceInfo.getCloudDevId());
                break;
            default:
                return null;
        }
        // Only a Wi-Fi link gives a session a socket of its own; the other links are shared and
        // carry sessions as proxy channels.
        info.setMode(info.getType() == ConnectionManager.LINK_TYPE_WLAN);
        info.setPeerDeviceID(deviceInfo.getDeviceId());
        info.setProductId(deviceInfo.getProductId());
        info.setDeviceInfo(deviceInfo);
        return info;
    }
}
