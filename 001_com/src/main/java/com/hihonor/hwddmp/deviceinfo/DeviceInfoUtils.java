package com.hihonor.hwddmp.deviceinfo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.utils.LogUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;

/**
 * Facts about the local device (id, name, type, addresses) and the masked forms in which ids,
 * addresses and ports are written to the log.
 */
public final class DeviceInfoUtils {
    private static final String TAG = "DeviceInfoUtils";

    private static final String UNKNOWN = "unknown";

    private static final String DEFAULT_INTERFACE = "wlan0";

    private static final String P2P_INTERFACE = "p2p0";

    private static final String NO_BSSID = "02:00:00:00:00:00";

    private static volatile NetworkIntfInfoGet networkIntfGet;

    private static volatile int deviceServerPort;

    private static volatile ReportConstructErrorType reportElements;

    private DeviceInfoUtils() {
    }

    /**
     * Device kinds as HiPlay knows them, each with its one-byte type id.
     */
    public enum DeviceTypeEnum {
        UNKNOW((byte) 0x00),
        PHONE((byte) 0x0E),
        PAD((byte) 0x11),
        TV((byte) 0x9C),
        PC((byte) 0x0C);

        private final byte number;

        DeviceTypeEnum(byte number) {
            this.number = number;
        }

        public byte toNumber() {
            return number;
        }
    }

    /**
     * Tells which network interfaces count as the local network: the name it returns is a regular
     * expression for the interface names.
     */
    public interface NetworkIntfInfoGet {
        String networkIntfNameGet();
    }

    public static void setNetworkIntfGet(NetworkIntfInfoGet get) {
        networkIntfGet = get;
    }

    public static void setDeviceServerPort(int port) {
        deviceServerPort = port;
    }

    public static synchronized void initReportElements() {
        if (reportElements == null) {
            reportElements = new ReportConstructErrorType();
        }
    }

    public static ReportConstructErrorType getReportElements() {
        initReportElements();
        return reportElements;
    }

    /**
     * Local device id: the SHA-256 of the platform's device id, in upper-case hex.
     */
    public static String getDeviceID(Context context) {
        if (context == null) {
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? "" : digest(androidId).toUpperCase(Locale.ENGLISH);
    }

    /**
     * The user-set device name, else the model; "unknown" when neither is known.
     */
    public static String getDeviceName() {
        String name = Build.MODEL;
        return TextUtils.isEmpty(name) ? UNKNOWN : name;
    }

    /**
     * "PHONE", "PAD", "TV" or "PC" from the build's characteristics.
     */
    public static String getDeviceType() {
        return getHiPlayDeviceType().name();
    }

    public static DeviceTypeEnum getHiPlayDeviceType() {
        String characteristics = android.os.SystemProperties.get("ro.build.characteristics", "default");
        if (characteristics.contains("tablet")) {
            return DeviceTypeEnum.PAD;
        }
        if (characteristics.contains("tv")) {
            return DeviceTypeEnum.TV;
        }
        if (characteristics.contains("pc")) {
            return DeviceTypeEnum.PC;
        }
        return DeviceTypeEnum.PHONE;
    }

    /**
     * The type of the given name ("PHONE", "TV", ...); UNKNOW for any other.
     */
    public static DeviceTypeEnum deviceTypeToId(String deviceType) {
        if (deviceType != null) {
            for (DeviceTypeEnum type : DeviceTypeEnum.values()) {
                if (type.name().equalsIgnoreCase(deviceType)) {
                    return type;
                }
            }
        }
        return DeviceTypeEnum.UNKNOW;
    }

    /**
     * The HiPlay type string of a type name: its type id as two hex digits.
     */
    public static String deviceTypeToHiplayType(String deviceType) {
        return String.format(Locale.ENGLISH, "%02X", deviceTypeToId(deviceType).toNumber() & 0xFF);
    }

    public static boolean isDeviceTypePC(String deviceType) {
        return DeviceTypeEnum.PC.name().equalsIgnoreCase(deviceType);
    }

    public static String getVersionType() {
        return Build.TYPE;
    }

    /**
     * SHA-256 of the UTF-8 text in lower-case hex; "" for null.
     */
    public static String digest(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                builder.append(String.format(Locale.ENGLISH, "%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "digest: " + e.getMessage());
            return "";
        }
    }

    /**
     * BSSID of the Wi-Fi the device is connected to; "" when it is connected to none.
     */
    public static String getBssid(Context context) {
        if (context == null) {
            return "";
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String bssid = info == null ? null : info.getBSSID();
        return (bssid == null || NO_BSSID.equals(bssid)) ? "" : bssid;
    }

    /**
     * IPv4 address of the local network: the first interface whose name matches the pattern set
     * by setNetworkIntfGet, else wlan0.
     */
    public static String getIpv4() {
        NetworkIntfInfoGet intfInfoGet = networkIntfGet;
        String pattern = intfInfoGet == null ? null : intfInfoGet.networkIntfNameGet();
        return getIpv4(TextUtils.isEmpty(pattern) ? DEFAULT_INTERFACE : pattern);
    }

    /**
     * IPv4 address of the first up interface whose name matches the given name or pattern; "" when
     * there is none.
     */
    public static String getIpv4(String interfaceName) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.getName().equals(interfaceName) || intf.getName().matches(interfaceName)) {
                    String ip = addressOf(intf, false);
                    if (!ip.isEmpty()) {
                        return ip;
                    }
                }
            }
        } catch (SocketException | RuntimeException e) {
            LogUtil.e(TAG, "getIpv4: " + e.getMessage());
        }
        return "";
    }

    public static String getIpByInterface(String interfaceName) {
        return getIpAddress(interfaceName, false);
    }

    /**
     * Address of the named interface, IPv6 when useIpv6 is set, else IPv4; "" when it has none.
     */
    public static String getIpAddress(String interfaceName, boolean useIpv6) {
        try {
            NetworkInterface intf = interfaceName == null ? null : NetworkInterface.getByName(interfaceName);
            return intf == null ? "" : addressOf(intf, useIpv6);
        } catch (SocketException e) {
            LogUtil.e(TAG, "getIpAddress: " + e.getMessage());
            return "";
        }
    }

    private static String addressOf(NetworkInterface intf, boolean useIpv6) {
        for (InetAddress address : Collections.list(intf.getInetAddresses())) {
            if (address.isLoopbackAddress()) {
                continue;
            }
            if (!useIpv6 && address instanceof Inet4Address) {
                return address.getHostAddress();
            }
            if (useIpv6 && address instanceof Inet6Address) {
                String host = address.getHostAddress();
                int scope = host.indexOf('%');
                return scope < 0 ? host : host.substring(0, scope);
            }
        }
        return "";
    }

    /**
     * MAC address of the named interface, as lower-case colon-separated hex; "" when unknown.
     */
    public static String getSpecificMacAddr(String interfaceName) {
        try {
            NetworkInterface intf = interfaceName == null ? null : NetworkInterface.getByName(interfaceName);
            byte[] mac = intf == null ? null : intf.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte value : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(String.format(Locale.ENGLISH, "%02x", value));
            }
            return builder.toString();
        } catch (SocketException e) {
            LogUtil.e(TAG, "getSpecificMacAddr: " + e.getMessage());
            return "";
        }
    }

    public static String getP2pMacAddr() {
        return getSpecificMacAddr(P2P_INTERFACE);
    }

    /**
     * First half as is, the rest masked: "ABCDEF" gives "ABC***".
     */
    public static String toFrontHalfStrForPrint(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        int half = text.length() / 2;
        return text.substring(0, half) + mask(text.length() - half);
    }

    /**
     * First half masked, the rest as is: "ABCDEF" gives "***DEF".
     */
    public static String toBehindHalfStrForPrint(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        int half = text.length() / 2;
        return mask(half) + text.substring(half);
    }

    /**
     * The first two parts of an IPv4 address, the rest masked: "192.168.1.20" gives "192.168.*.*".
     */
    public static String toFrontIpStrForPrint(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return "";
        }
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return toFrontHalfStrForPrint(ip);
        }
        return parts[0] + "." + parts[1] + ".*.*";
    }

    /**
     * The port with its last digits masked: 8080 gives "80**".
     */
    public static String toFrontPortStrForPrint(int port) {
        return toFrontHalfStrForPrint(String.valueOf(port));
    }

    /**
     * Only the first and last two characters shown: "0123456789" gives "01******89".
     */
    public static String highAnonymousPrint(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (text.length() <= 4) {
            return mask(text.length());
        }
        return text.substring(0, 2) + mask(text.length() - 4) + text.substring(text.length() - 2);
    }

    private static String mask(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append('*');
        }
        return builder.toString();
    }
}
