/*
 * Stand-in for the vendor framework's fast P2P link calls (WifiP2pManagerCommonEx): a small in-process
 * Wi-Fi P2P "air" shared by every channel in this JVM, so that a group owner and a client in the same
 * process meet.
 * - magiclinkCreateGroup makes the channel the owner of a new group; getGroupConfigInfo gives the last
 *   created group's config: four lines "SSID", "owner MAC", "passphrase", "frequency".
 * - magiclinkConnect joins the group that a config names (SSID and passphrase must match).
 * - applyMagiclinkIp hands out the group addresses 192.168.49.2.. per peer MAC (the owner is .1).
 * - sharelinkReuse / sharelinkRemoveGroup count shared uses of the channel's group;
 *   magiclinkRemoveGcGroup takes a client out of its group.
 * - configIPAddr / releaseIPAddr keep the address of an interface.
 * Results come to the listener (which may be null) on the main looper; failures carry reason 0
 * (WifiP2pManager.ERROR).
 */
package com.hihonor.android.net.wifi.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class WifiP2pManagerCommonEx {
    private static final String SEP = System.lineSeparator();

    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}");

    private static final String SUBNET = "192.168.49.";

    private static final Object LOCK = new Object();

    private static final Map<String, Group> GROUPS = new HashMap<>();

    private static final Map<WifiP2pManager.Channel, Group> MEMBERSHIP = new HashMap<>();

    private static final Map<String, String> INTERFACE_ADDRESSES = new HashMap<>();

    private static final Set<WifiP2pManager.Channel> FIXED_MAC = new HashSet<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    private static Group lastCreated;

    private WifiP2pManagerCommonEx() {
    }

    private static final class Group {
        final String ssid;

        final String passphrase;

        final String frequency;

        final WifiP2pManager.Channel owner;

        final Set<WifiP2pManager.Channel> clients = new HashSet<>();

        final Map<String, String> leases = new HashMap<>();

        int shares;

        Group(String ssid, String passphrase, String frequency, WifiP2pManager.Channel owner) {
            this.ssid = ssid;
            this.passphrase = passphrase;
            this.frequency = frequency;
            this.owner = owner;
        }

        String config() {
            return ssid + SEP + "00:00:00:00:00:00" + SEP + passphrase + SEP + frequency;
        }
    }

    private static void answer(WifiP2pManager.ActionListener listener, boolean success) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFailure(WifiP2pManager.ERROR);
            }
        });
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static void magiclinkCreateGroup(WifiP2pManager.Channel channel, String frequency,
        WifiP2pManager.ActionListener listener) {
        boolean ok;
        synchronized (LOCK) {
            ok = channel != null && !MEMBERSHIP.containsKey(channel);
            if (ok) {
                Group group = new Group("DIRECT-" + randomToken(2) + "-link", randomToken(12), frequency, channel);
                GROUPS.put(group.ssid, group);
                MEMBERSHIP.put(channel, group);
                lastCreated = group;
            }
        }
        answer(listener, ok);
    }

    public static String getGroupConfigInfo() {
        synchronized (LOCK) {
            return lastCreated == null || !GROUPS.containsKey(lastCreated.ssid) ? "" : lastCreated.config();
        }
    }

    public static void magiclinkConnect(WifiP2pManager.Channel channel, String config,
        WifiP2pManager.ActionListener listener) {
        boolean ok = false;
        String[] lines = config == null ? new String[0] : config.split(SEP);
        synchronized (LOCK) {
            Group group = lines.length >= 4 ? GROUPS.get(lines[0]) : null;
            if (channel != null && group != null && group.passphrase.equals(lines[2])
                && !MEMBERSHIP.containsKey(channel)) {
                group.clients.add(channel);
                MEMBERSHIP.put(channel, group);
                ok = true;
            }
        }
        answer(listener, ok);
    }

    public static String applyMagiclinkIp(String peerMac) {
        synchronized (LOCK) {
            if (lastCreated == null || peerMac == null) {
                return "";
            }
            String ip = lastCreated.leases.get(peerMac);
            if (ip == null) {
                int host = lastCreated.leases.size() + 2;
                if (host > 254) {
                    return "";
                }
                ip = SUBNET + host;
                lastCreated.leases.put(peerMac, ip);
            }
            return ip;
        }
    }

    public static boolean configIPAddr(String interfaceName, String ip, String gateway) {
        if (interfaceName == null || ip == null || !IPV4.matcher(ip).matches()) {
            return false;
        }
        synchronized (LOCK) {
            INTERFACE_ADDRESSES.put(interfaceName, ip);
        }
        return true;
    }

    public static void releaseIPAddr(String interfaceName) {
        synchronized (LOCK) {
            INTERFACE_ADDRESSES.remove(interfaceName);
        }
    }

    public static void sharelinkReuse(Context context, WifiP2pManager.Channel channel,
        WifiP2pManager.ActionListener listener) {
        boolean ok;
        synchronized (LOCK) {
            Group group = MEMBERSHIP.get(channel);
            ok = group != null;
            if (ok) {
                group.shares++;
            }
        }
        answer(listener, ok);
    }

    public static void sharelinkRemoveGroup(WifiP2pManager.Channel channel, String interfaceName,
        WifiP2pManager.ActionListener listener) {
        boolean ok;
        synchronized (LOCK) {
            Group group = MEMBERSHIP.get(channel);
            ok = group != null;
            if (ok) {
                if (group.shares > 0) {
                    group.shares--;
                } else {
                    leave(channel, group);
                }
            }
        }
        answer(listener, ok);
    }

    public static void magiclinkRemoveGcGroup(WifiP2pManager.Channel channel, String interfaceName,
        WifiP2pManager.ActionListener listener) {
        boolean ok;
        synchronized (LOCK) {
            Group group = MEMBERSHIP.get(channel);
            ok = group != null && group.owner != channel;
            if (ok) {
                leave(channel, group);
            }
        }
        answer(listener, ok);
    }

    public static void disableP2pRandomMac(WifiP2pManager.Channel channel) {
        synchronized (LOCK) {
            FIXED_MAC.add(channel);
        }
    }

    private static void leave(WifiP2pManager.Channel channel, Group group) {
        MEMBERSHIP.remove(channel);
        if (group.owner == channel) {
            GROUPS.remove(group.ssid);
            for (WifiP2pManager.Channel client : group.clients) {
                MEMBERSHIP.remove(client);
            }
        } else {
            group.clients.remove(channel);
        }
    }
}
