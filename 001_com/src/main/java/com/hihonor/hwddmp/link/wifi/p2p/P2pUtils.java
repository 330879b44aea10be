package com.hihonor.hwddmp.link.wifi.p2p;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Local Wi-Fi P2P facts (addresses of the P2P interfaces) and what a group owner makes up: the
 * group's network name and passphrase, and the addresses it hands to clients in its subnet.
 */
public final class P2pUtils {
    private static final String P2P_DEVICE_INTERFACE = "p2p0";

    private static final String P2P_GROUP_INTERFACE_PREFIX = "p2p-";

    private static final String WLAN_INTERFACE = "wlan0";

    private static final String NAME_PREFIX = "DIRECT-";

    private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final int NAME_RANDOM_LEN = 2;

    private static final int PASSPHRASE_LEN = 16;

    private static final String DEFAULT_GO_IP = "192.168.49.1";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final List<String> FREE_GC_IPS = new ArrayList<>();

    private P2pUtils() {
    }

    private static String randomText(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(NAME_CHARS.charAt(RANDOM.nextInt(NAME_CHARS.length())));
        }
        return builder.toString();
    }

    public static String generateNetworkName() {
        return NAME_PREFIX + randomText(NAME_RANDOM_LEN) + "-" + randomText(NAME_RANDOM_LEN * 2);
    }

    public static String generatePassphrase() {
        return randomText(PASSPHRASE_LEN);
    }

    /**
     * Makes every other host address of the group owner's /24 subnet free to hand out.
     */
    public static synchronized void resetIpList(String goIp) {
        String ip = goIp == null || goIp.isEmpty() ? DEFAULT_GO_IP : goIp;
        int last = ip.lastIndexOf('.');
        if (last < 0) {
            return;
        }
        String prefix = ip.substring(0, last + 1);
        FREE_GC_IPS.clear();
        for (int host = 2; host < 255; host++) {
            String candidate = prefix + host;
            if (!candidate.equals(ip)) {
                FREE_GC_IPS.add(candidate);
            }
        }
    }

    /**
     * @return a free client address, taken from the list, or "" when none is left
     */
    public static synchronized String generateGcIp() {
        if (FREE_GC_IPS.isEmpty()) {
            return "";
        }
        return FREE_GC_IPS.remove(RANDOM.nextInt(FREE_GC_IPS.size()));
    }

    private static List<NetworkInterface> interfaces() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            return all == null ? new ArrayList<>() : Collections.list(all);
        } catch (SocketException e) {
            return new ArrayList<>();
        }
    }

    private static String macOf(NetworkInterface networkInterface) {
        try {
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    private static String macOfInterface(String name) {
        for (NetworkInterface networkInterface : interfaces()) {
            if (networkInterface.getName().equals(name)) {
                return macOf(networkInterface);
            }
        }
        return "";
    }

    /**
     * @return the MAC of the P2P device interface, else of the WLAN interface, or ""
     */
    public static String getBaseMacAddress() {
        String mac = macOfInterface(P2P_DEVICE_INTERFACE);
        return mac.isEmpty() ? macOfInterface(WLAN_INTERFACE) : mac;
    }

    /**
     * @return the MAC of the current P2P group interface, else the base MAC
     */
    public static String getMacAddress() {
        for (NetworkInterface networkInterface : interfaces()) {
            if (networkInterface.getName().startsWith(P2P_GROUP_INTERFACE_PREFIX)) {
                String mac = macOf(networkInterface);
                if (!mac.isEmpty()) {
                    return mac;
                }
            }
        }
        return getBaseMacAddress();
    }

    /**
     * @return the address of a P2P interface (IPv6 or IPv4), or "" when no group is up
     */
    public static String getIpAddress(boolean useIpv6) {
        for (NetworkInterface networkInterface : interfaces()) {
            if (!networkInterface.getName().startsWith("p2p")) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address.isLoopbackAddress()) {
                    continue;
                }
                if (useIpv6 ? address instanceof Inet6Address : address instanceof Inet4Address) {
                    String host = address.getHostAddress();
                    int scope = host.indexOf('%');
                    return scope < 0 ? host : host.substring(0, scope);
                }
            }
        }
        return "";
    }
}
