/*
 * Keeps the network addresses of a device: per-interface Address objects, a Bluetooth MAC under
 * the key "br", and IP and port settings. retrieveAll builds the address map from the local
 * interfaces and the Bluetooth adapter. getEncodedJsonString and getMsg serialize the map, and
 * update or setMsg rebuild it from such JSON. Every rebuild or full read of the map synchronizes
 * on nifAddressMap, so a reader never sees a half-cleared map. getLocalInstance hands out one
 * lazily created shared instance.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

public class ConnectInfo {
    private static final String TAG = "ConnectInfo";
    private static final String LOCAL_IP = "127.0.0.1";
    private static final String SIMPLE_NIF_WLAN = "simple_wlan";
    private static final String SIMPLE_NIF_ETH = "simple_eth";
    private static final String SIMPLE_NIF_P2P = "simple_p2p";
    /**
     * Lazily created shared instance. It is guarded by the class lock in getLocalInstance.
     */
    private static ConnectInfo localConnInfo = null;
    /**
     * Keys are raw interface names, the aliases simple_wlan, simple_p2p and simple_eth, and "br".
     * An alias points at the same Address object as its interface; for example, wlan0 appears
     * under both "wlan0" and "simple_wlan", so it is serialized twice.
     */
    private final Map<String, Address> nifAddressMap = new ConcurrentHashMap<>();
    /**
     * Defaults to the loopback address. isLocalDeviceIp treats that value as "no real device IP
     * set".
     */
    private String deviceIp = LOCAL_IP;
    private String localWifiIp = LOCAL_IP;
    private int sessionPort;
    private int devicePort;
    private int proxyPort;
    private int transProto = 0;

    public static synchronized ConnectInfo getLocalInstance() {
        if (localConnInfo == null) {
            localConnInfo = new ConnectInfo();
        }
        return localConnInfo;
    }

    /**
     * Logs the first IPv4 address and the MAC of an address, both passed through
     * DeviceInfoUtils.toFrontHalfStrForPrint before they are written.
     */
    private void recordAddressInfo(String calledFunc, String name, Address address) {
        if (address == null) {
            LogUtil.e(TAG, "recordAddressInfo nifAddress null.");
            return;
        }
        List<String> ipv4List = address.getIpv4List();
        String ipHead = (ipv4List != null && ipv4List.size() > 0) ? ipv4List.get(0) : null;
        LogUtil.i(TAG, "recordAddressInfo: " + calledFunc + ", name: " + name + ", ip: "
                + DeviceInfoUtils.toFrontHalfStrForPrint(ipHead) + ", mac: "
                + DeviceInfoUtils.toFrontHalfStrForPrint(address.getMac()));
    }

    /**
     * Returns null for any type other than 1, 2, 3 or 6, or when that key has not been filled by
     * retrieveAll, update or setBtMac.
     */
    public Address getAddress(int btmacType) {
        // 1: Bluetooth, 2: WLAN, 3: P2P, 6: Ethernet
        switch (btmacType) {
            case 1:
                return nifAddressMap.get("br");

            case 2:
                return nifAddressMap.get(SIMPLE_NIF_WLAN);

            case 3:
                return nifAddressMap.get(SIMPLE_NIF_P2P);

            case 6:
                return nifAddressMap.get(SIMPLE_NIF_ETH);

            default:
                return null;
        }
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public int getDevicePort() {
        return devicePort;
    }

    public String getEncodedJsonString() {
        JSONObject addressInfo = new JSONObject();
        // The lock keeps this read from interleaving with retrieveAll or update, which clear the
        // map before refilling it.
        synchronized (nifAddressMap) {
            for (Map.Entry<String, Address> item : nifAddressMap.entrySet()) {
                CommonUtils.putInJsonQuietly(addressInfo, item.getKey(), item.getValue().toJson());
            }
        }
        return addressInfo.toString();
    }

    /**
     * Returns the live list of a known interface, or a new empty list for an unknown name, so the
     * result is never null.
     */
    public List<String> getIpv4List(String nifName) {
        Address address = nifAddressMap.get(nifName);
        return address == null ? new ArrayList<String>(0) : address.ipv4List;
    }

    public List<String> getIpv6List(String nifName) {
        Address address = nifAddressMap.get(nifName);
        return address == null ? new ArrayList<String>(0) : address.ipv6List;
    }

    public String getLocalWifiIp() {
        return localWifiIp;
    }

    /**
     * An unknown interface gives an empty string. A known one may still hold null or an empty MAC.
     */
    public String getMac(String nifName) {
        Address address = nifAddressMap.get(nifName);
        return address == null ? "" : address.mac;
    }

    public String getBrMac() {
        return getMac("br");
    }

    public byte[] getMsg() {
        return getEncodedJsonString().getBytes();
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public int getSessionPort() {
        return sessionPort;
    }

    public int getTransProto() {
        return transProto;
    }

    /**
     * 判断设备IP是否为本地回环地址
     * @return true: 设备IP为本地回环地址
     */
    public boolean isLocalDeviceIp() {
        return LOCAL_IP.equals(deviceIp);
    }

    /**
     * Rebuilds the map from scratch. With enableSimpleWifi false, only the Bluetooth entry can be
     * added. "rmnet" interfaces and interfaces without a hardware address are skipped. An
     * exception stops the scan but keeps the interfaces already recorded.
     */
    public void retrieveAll(boolean enableSimpleWifi) {
        LogUtil.i(TAG, "retrieveAll in");
        synchronized (nifAddressMap) {
            nifAddressMap.clear();
            if (enableSimpleWifi) {
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                        // get a interface (of many)
                        NetworkInterface eth = networkInterfaces.nextElement();
                        // get name and mac address
                        String nifName = eth.getName();
                        if (nifName.startsWith("rmnet")) {
                            continue;
                        }
                        byte[] hardwareAddress = eth.getHardwareAddress();
                        if (hardwareAddress == null) {
                            continue;
                        }
                        // The map was just cleared, so this lookup only hits when the enumeration
                        // yields the same name twice. In that case the existing Address is reused
                        // and its IPs are refreshed.
                        Address nifAddress = nifAddressMap.get(nifName);
                        if (nifAddress == null) {
                            nifAddress = new Address(CommonUtils.bytesToMac(hardwareAddress));
                            nifAddressMap.put(nifName, nifAddress);

                            if ("wlan0".equals(nifName)) {
                                nifAddressMap.put(SIMPLE_NIF_WLAN, nifAddress);
                            } else if ("p2p0".equals(nifName)) {
                                nifAddressMap.put(SIMPLE_NIF_P2P, nifAddress);
                            } else if ("eth0".equals(nifName)) {
                                nifAddressMap.put(SIMPLE_NIF_ETH, nifAddress);
                            }
                        }
                        // retrieve IP addresses, ignoring loopback addresses
                        nifAddress.retrieveIp(eth);

                        recordAddressInfo("retrieveAll", nifName, nifAddress);
                    }
                } catch (SocketException e) {
                    LogUtil.e(TAG, "SocketException " + e.getMessage());
                } catch (NullPointerException e) {
                    LogUtil.e(TAG, "maybe libcore exception: getHardwareAddress");
                }
            }
            // The map was cleared above, so "br" is only present here if an enumerated interface
            // was itself named "br". Otherwise the adapter address is read, and nothing is added
            // when that lookup returns null.
            if (!nifAddressMap.containsKey("br")) {
                String btAddress = getBluetoothAddress();
                if (btAddress != null) {
                    nifAddressMap.put("br", new Address(btAddress));
                }
            }
        }
    }


    /**
     * Reads the adapter's private mService field by reflection and calls getAddress on it. Returns
     * null when there is no adapter, the service is null, the result is not a String, or any
     * reflective step throws.
     */
    private String getBluetoothAddress() {
        String addressStr = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return addressStr;
        }
        try {
            Field field = bluetoothAdapter.getClass().getDeclaredField("mService");
            field.setAccessible(true);
            Object bluetoothService = field.get(bluetoothAdapter);
            if (bluetoothService == null) {
                return addressStr;
            }
            Method method = bluetoothService.getClass().getMethod("getAddress");
            Object result = method.invoke(bluetoothService);
            if (result instanceof String) {
                addressStr = (String) result;
            }
            return addressStr;
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("Unexpected error ")));
        } catch (SecurityException | InvocationTargetException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("No permission ")));
        }
        return null;
    }

    /**
     * Replaces the "br" entry with a new Address holding only the MAC, with no IPs.
     */
    public void setBtMac(String btMac) {
        synchronized (nifAddressMap) {
            nifAddressMap.put("br", new Address(btMac));
        }
    }

    /**
     * A null or empty value is logged and ignored, so the previous IP stays. Use setDeviceLocalIp
     * to return to loopback.
     */
    public void setDeviceIp(String deviceIp) {
        if (TextUtils.isEmpty(deviceIp)) {
            LogUtil.e(TAG, "setDeviceIp invalid ip");
            return;
        }
        this.deviceIp = deviceIp;
    }

    public void setDeviceLocalIp() {
        deviceIp = LOCAL_IP;
    }

    public void setDevicePort(int devicePort) {
        this.devicePort = devicePort;
    }

    public void setLocalWifiIp(String localWifiIp) {
        if (TextUtils.isEmpty(localWifiIp)) {
            LogUtil.e(TAG, "setLocalWifiIp invalid ip");
            return;
        }
        this.localWifiIp = localWifiIp;
    }

    /**
     * Decodes the bytes as UTF-8 and delegates to update. A null array is logged and leaves the
     * map unchanged.
     */
    public void setMsg(byte[] msg) {
        if (msg == null) {
            LogUtil.e(TAG, "setMsg null");
            return;
        }
        update(new String(msg, StandardCharsets.UTF_8));
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setSessionPort(int sessionPort) {
        this.sessionPort = sessionPort;
    }

    public void setTransProto(int transProto) {
        this.transProto = transProto;
    }

    @Override
    public String toString() {
        // Only the device IP goes through toFrontHalfStrForPrint. The appended JSON is the full
        // output of getEncodedJsonString.
        return String.format(Locale.ENGLISH, "ConnInfo(%s, %d, %d, %d, %s)",
                DeviceInfoUtils.toFrontHalfStrForPrint(deviceIp), devicePort, sessionPort, proxyPort,
                getEncodedJsonString());
    }

    /**
     * JSON that does not parse returns before the clear, so the old map survives. After a
     * successful parse, the map is replaced wholesale. Each interface entry that fails is logged
     * and skipped, while the others are still stored, so for example one malformed entry among
     * three leaves two.
     */
    public void update(String jsonAddress) {
        if (jsonAddress == null) {
            LogUtil.e(TAG, "update input null");
            return;
        }
        synchronized (nifAddressMap) {
            JSONObject json;
            try {
                json = new JSONObject(jsonAddress);
            } catch (JSONException e) {
                LogUtil.e(TAG, "update fail with JSONException " + e.getMessage());
                return;
            }
            nifAddressMap.clear();
            Iterator<String> nifNames = json.keys();
            while (nifNames.hasNext()) {
                String nifName = nifNames.next();
                try {
                    Address address = Address.createFromJson(json.getJSONObject(nifName));
                    nifAddressMap.put(nifName, address);
                    recordAddressInfo("update", nifName, address);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "update fail with JSONException " + e.getMessage() + ", nifname: " + nifName);
                }
            }
        }
    }
}
