/*
 * Holds the addresses of one network interface: a MAC string plus lists of IPv4 and IPv6 text
 * addresses. ConnectInfo fills an Address either from a live NetworkInterface through retrieveIp
 * or from JSON through createFromJson. toJson writes it back out using the MAC, IPv4 and IPv6 keys
 * and omits any field that is empty.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address {
    private static final String TAG = "Address";
    private static final String KEY_MAC = "MAC";
    private static final String KEY_IPV4 = "IPv4";
    private static final String KEY_IPV6 = "IPv6";
    String mac;
    List<String> ipv4List = new ArrayList<>();
    List<String> ipv6List = new ArrayList<>();


    /**
     * Sets only the MAC. Both IP lists start empty until retrieveIp or createFromJson fills them.
     */
    Address(String addr) {
        mac = addr;
    }


    /**
     * A missing MAC key yields an empty string, not null, because of optString. A missing or
     * non-array IPv4 or IPv6 value leaves that list empty. A JSONException from getString
     * propagates, and the whole address is lost.
     */
    static Address createFromJson(JSONObject jsonDesc) throws JSONException {
        Address ret = new Address(jsonDesc.optString(KEY_MAC));

        JSONArray ipv4 = jsonDesc.optJSONArray(KEY_IPV4);
        if (ipv4 != null) {
            int len = ipv4.length();
            for (int i = 0; i < len; ++i) {
                ret.ipv4List.add(ipv4.getString(i));
            }
        }
        JSONArray ipv6 = jsonDesc.optJSONArray(KEY_IPV6);
        if (ipv6 != null) {
            int len = ipv6.length();
            for (int i = 0; i < len; ++i) {
                ret.ipv6List.add(ipv6.getString(i));
            }
        }
        return ret;
    }


    /**
     * Returns the live list, not a copy, so changes made by the caller, or a later retrieveIp, are
     * seen by every holder.
     */
    public List<String> getIpv4List() {
        return ipv4List;
    }


    public List<String> getIpv6List() {
        return ipv6List;
    }


    public String getMac() {
        return mac;
    }


    /**
     * Clears both lists first so repeated calls replace the addresses instead of appending to
     * them. Loopback addresses are skipped.
     */
    void retrieveIp(NetworkInterface eth) {
        ipv4List.clear();
        ipv6List.clear();
        Enumeration<InetAddress> addresses = eth.getInetAddresses();
        while (addresses.hasMoreElements()) {
            InetAddress ip = addresses.nextElement();
            if (ip.isLoopbackAddress()) {
                continue;
            }
            // IPv4 address
            // IPv6 address
            if (ip instanceof Inet4Address) {
                ipv4List.add(ip.getHostAddress());
            } else if (ip instanceof Inet6Address) {
                ipv6List.add(ip.getHostAddress());
            } else {
                Log.i(TAG, "Unrecognized IP address form " + ip);
            }
        }
    }


    /**
     * Empty fields are left out. After a round trip through createFromJson, a null MAC therefore
     * comes back as an empty string.
     */
    JSONObject toJson() {
        JSONObject ret = new JSONObject();
        if (!TextUtils.isEmpty(mac)) {
            CommonUtils.putInJsonQuietly(ret, KEY_MAC, mac);
        }
        if (!ipv4List.isEmpty()) {
            CommonUtils.putInJsonQuietly(ret, KEY_IPV4, new JSONArray(ipv4List));
        }
        if (!ipv6List.isEmpty()) {
            CommonUtils.putInJsonQuietly(ret, KEY_IPV6, new JSONArray(ipv6List));
        }
        return ret;
    }
}
