/*
 * Tracks which connection kinds a device offers as a 14-bit set, fills that set from the local
 * radios and network state, and converts it to and from a compact wire form. retrieve queries the
 * Wi-Fi, Bluetooth, package and connectivity services and overwrites bits 0 to 9. Bits 10 to 13
 * keep whatever setCapability, orCapabilities or setMsg put there. encode and getMsg turn the set
 * into a long and then an 8-byte little-endian message, and setMsg parses that message back.
 * getLocalInstance hands out one shared instance, while the long constructor wraps an arbitrary
 * encoded value.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

public class ConnectionCapabilities {
    private static final String TAG = "ConnectionCapabilities";

    /**
     * Number of capability bits in use; indexes 0 to 13 are the only positions setCapability
     * accepts.
     */
    private static final int BIT_COUNT = 14;
    /**
     * Exclusive upper bound on a decoded message value: 2^14 = 16384, so the largest accepted code
     * is 16383, which is all 14 bits set. Math.round turns the double from Math.pow into an exact
     * long.
     */
    private static final long CAP_BITSET_MAX_VALUE = Math.round(Math.pow(2, BIT_COUNT));

    /**
     * Bit positions inside capBits; bit n adds 2^n to the encoded long, so BIT_WIFI_24G adds 16.
     */
    public static final int BIT_BLE = 0;
    public static final int BIT_BR = 1;
    public static final int BIT_WIFI = 2;
    public static final int BIT_WIFI_P2P = 3;
    public static final int BIT_WIFI_24G = 4;
    public static final int BIT_WIFI_5G = 5;
    public static final int BIT_ETH = 6;
    public static final int BIT_MAGICLINK_AP = 7;
    public static final int BIT_COAP = 8;
    public static final int BIT_MQTT = 9;
    public static final int BIT_BLE_MBB = 10;
    public static final int BIT_BR_MBB = 11;
    public static final int BIT_MAGICLINK_BLE = 12;
    public static final int BIT_SHELF_BLE = 13;


    /**
     * Wire size of the message: one long, 8 bytes.
     */
    private static final int MSG_LEN = 8;
    /**
     * getWifiApState result that isWifiApEnable treats as hotspot on; WIFI_AP_STATE_INVALID below
     * is returned when the reflective call fails.
     */
    private static final int WIFI_AP_STATE_ENABLED = 13;
    private static final int WIFI_AP_STATE_INVALID = -1;

    /**
     * Lazily created shared instance, guarded by the synchronized getLocalInstance.
     */
    private static ConnectionCapabilities localInstance = null;

    /**
     * Backing store for all capability bits; setMsg and the long constructor replace the object
     * rather than mutating it.
     */
    private BitSet capBits = new BitSet(BIT_COUNT);

    public ConnectionCapabilities() {
    }

    /**
     * Builds a fresh set with BLE, BR, WIFI and WIFI_24G on and returns its first word: 1 + 2 + 4
     * + 16 = 23. The array cannot be empty because bits are set, so index 0 exists.
     */
    public static long getDefaultCapabilities() {
        BitSet bitSet = new BitSet(BIT_COUNT);
        bitSet.set(BIT_BLE, true);
        bitSet.set(BIT_BR, true);
        bitSet.set(BIT_WIFI, true);
        bitSet.set(BIT_WIFI_24G, true);
        return bitSet.toLongArray()[0];
    }

    /**
     * The context argument is not read; the first caller creates the instance and every later
     * caller gets the same object.
     */
    public static synchronized ConnectionCapabilities getLocalInstance(Context context) {
        if (localInstance == null) {
            localInstance = new ConnectionCapabilities();
        }
        return localInstance;
    }

    /**
     * Calls WifiManager.getWifiApState through reflection and unboxes the Integer result; any
     * reflection failure is logged and yields -1, which isWifiApEnable reads as off.
     */
    private int getWifiApState(WifiManager mgr) {
        try {
            Method method = WifiManager.class.getDeclaredMethod("getWifiApState");
            return (Integer) method.invoke(mgr);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "getWifiApState ERROR:" + e.getLocalizedMessage());
            return WIFI_AP_STATE_INVALID;
        }
    }

    /**
     * Strict bounds: 2412 MHz counts as 2.4 GHz, while exactly 2400 or 2500 does not.
     */
    private static final boolean is24GHz(int frequency) {
        return (2400 < frequency) && (frequency < 2500);
    }

    private boolean isEthConnected(Context context) {
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(systemService instanceof ConnectivityManager)) {
            Log.e(TAG, "isIntenetConnected instanceof fail");
            return false;
        }
        ConnectivityManager mgr = (ConnectivityManager) systemService;
        NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return info != null && info.isConnected();
    }

    private final boolean isWifiApEnable(WifiManager wifiMgr) {
        return getWifiApState(wifiMgr) == WIFI_AP_STATE_ENABLED;
    }

    /**
     * Uses the frequency of the current Wi-Fi connection. A value of -1 gives false; any other
     * value outside the 2.4 GHz range gives true, so 5180 returns true and 2437 returns false.
     */
    private boolean isWifiBand5G(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null) {
            Log.i(TAG, "isWifiBand5G, wifiInfo is null");
            return false;
        }

        int frequency = wifiInfo.getFrequency();
        Log.i(TAG, "wifiInfo.getFrequency()=" + frequency);
        boolean is5G = false;
        if (frequency != -1) {
            is5G = !is24GHz(frequency);
        }
        Log.i(TAG, "isWifiBand5G=" + is5G);
        return is5G;
    }

    /**
     * Connected means Wi-Fi is enabled and the connection has a non-zero IPv4 address; a null
     * WifiInfo is treated as address 0.
     */
    private final boolean isWifiConnected(Context context) {
        Object systemService = context.getSystemService(Context.WIFI_SERVICE);
        if (!(systemService instanceof WifiManager)) {
            Log.e(TAG, "isWifiConnected instanceof fail");
            return false;
        }
        WifiManager wifiManager = (WifiManager) systemService;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return wifiManager.isWifiEnabled() && ipAddress != 0;
    }

    public void clearCapabilities() {
        this.capBits.clear();
    }

    /**
     * BitSet.toLongArray drops trailing zero words, so an empty set yields a zero-length array and
     * 0 is returned instead of indexing into it. Only the first 64 bits are encoded.
     */
    public long encode() {
        if (capBits.toLongArray().length == 0) {
            return 0;
        }
        return capBits.toLongArray()[0];
    }

    /**
     * Indexes at or past BIT_COUNT report false without reading the set.
     */
    public boolean getCapability(int index) {
        boolean ret;
        if (index >= BIT_COUNT || !capBits.get(index)) {
            ret = false;
        }
        else {
            ret = true;
        }
        Log.i(TAG, "get capability, index: " + index + ", ret: " + ret);
        return ret;
    }

    /**
     * Serializes encode() as 8 little-endian bytes, so code 23 becomes the byte 23 followed by
     * seven zero bytes. setMsg expects this same length and byte order.
     */
    public byte[] getMsg() {
        ByteBuffer buffer = ByteBuffer.allocate(MSG_LEN);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long code = encode();
        buffer.putLong(code);
        Log.i(TAG, "getMsg, code: " + code);

        return buffer.array();
    }

    /**
     * True when any active network is connected, whatever its transport; retrieve uses this result
     * for the MQTT bit.
     */
    boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.e(TAG, "isNetworkAvailable connectivityManager null");
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        Log.i(TAG, "isNetworkAvailable:" + isConnected);
        return isConnected;
    }

    /**
     * Bitwise OR merges the given bits into the current ones. Bits that are already set are never
     * cleared here, and bits past index 13 are merged as well.
     */
    public void orCapabilities(BitSet bs) {
        this.capBits.or(bs);
    }

    /**
     * Each of bits 0 to 9 is written explicitly, on or off, so nothing from an earlier call
     * lingers in those positions.
     */
    public void retrieve(Context context) {
        Log.i(TAG, "retrieve in");

        boolean isWifiSwitchOn = false;
        boolean isApSwitchOn = false;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            isWifiSwitchOn = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
            isApSwitchOn = isWifiApEnable(wifiManager);
        }
        else {
            Log.e(TAG, "getSystemService failed");
        }

        PackageManager pManager = context.getPackageManager();

        // WIFI is on when either station Wi-Fi or the hotspot is on.
        capBits.set(BIT_WIFI, isApSwitchOn | isWifiSwitchOn);

        // P2P needs both the Wi-Fi Direct feature and station Wi-Fi on; the hotspot alone does not
        // count.
        if (pManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) && isWifiSwitchOn) {
            capBits.set(BIT_WIFI_P2P, true);
        }
        else {
            capBits.set(BIT_WIFI_P2P, false);
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isBrOn = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        capBits.set(BIT_BR, isBrOn);

        // BLE depends on the BR result, so a disabled or absent adapter clears both bits.
        if (pManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && isBrOn) {
            capBits.set(BIT_BLE, true);
        }
        else {
            capBits.set(BIT_BLE, false);
        }

        boolean isEthConnected = isEthConnected(context);
        capBits.set(BIT_ETH, isEthConnected);

        if (isNetworkAvailable(context)) {
            capBits.set(BIT_MQTT, true);
        }
        else {
            capBits.set(BIT_MQTT, false);
        }

        boolean isWifiConnected = isWifiConnected(context);

        // The band, MAGICLINK_AP and COAP bits are set only when there is a station connection or
        // an active hotspot. The two band bits are exclusive, so exactly one of them is on in that
        // case.
        if (isWifiConnected || isApSwitchOn) {
            boolean isWifi5G = isWifiBand5G(context);
            if (isWifi5G) {
                capBits.set(BIT_WIFI_24G, false);
                capBits.set(BIT_WIFI_5G, true);
            }
            else {
                capBits.set(BIT_WIFI_24G, true);
                capBits.set(BIT_WIFI_5G, false);
            }
            capBits.set(BIT_MAGICLINK_AP, true);
            capBits.set(BIT_COAP, true);
        }
        else {
            capBits.set(BIT_WIFI_24G, false);
            capBits.set(BIT_WIFI_5G, false);
            capBits.set(BIT_MAGICLINK_AP, false);
            capBits.set(BIT_COAP, false);
        }
        Log.i(TAG, "retrieve finish, BLE: " + capBits.get(BIT_BLE) + ", BR: " + capBits.get(BIT_BR) +
                ", WIFI: " + capBits.get(BIT_WIFI) + ", P2P: " + capBits.get(BIT_WIFI_P2P) +
                ", 2.4G: " + capBits.get(BIT_WIFI_24G) + ", 5G: " + capBits.get(BIT_WIFI_5G) +
                ", ETH: " + capBits.get(BIT_ETH) + ", isWifiSwitchOn: " + isWifiSwitchOn +
                ", isApSwitchOn: " + isApSwitchOn + ", isWifiConnect: " + isWifiConnected +
                ", MAGICLINK_AP:" + capBits.get(BIT_MAGICLINK_AP) + ", MQTT:" + capBits.get(BIT_MQTT));
    }

    /**
     * Indexes outside 0 to 13 are logged and change nothing.
     */
    public void setCapability(int index, boolean isSupport) {
        if (index < 0 || index >= BIT_COUNT) {
            Log.e(TAG, "set capability fail, index: " + index + ", flag: " + isSupport);
            return;
        }
        capBits.set(index, isSupport);
        Log.i(TAG, "set capability, index: " + index + ", flag: " + isSupport);
    }

    /**
     * Accepts only an 8-byte little-endian message in the getMsg layout. Values of 16384 or more
     * are rejected and the current bits are kept. For example, bytes 23,0,0,0,0,0,0,0 decode to 23
     * and turn on BLE, BR, WIFI and WIFI_24G.
     */
    public void setMsg(byte[] msg) {
        if (msg == null) {
            Log.e(TAG, "setMsg null");
            return;
        }
        if (msg.length != MSG_LEN) {
            Log.e(TAG, "message length err: " + msg.length);
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(msg, 0, MSG_LEN);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long code = buffer.getLong();
        Log.i(TAG, "saveMsg, code: " + code + ", MAX_VALUE: " + CAP_BITSET_MAX_VALUE);

        if (code >= CAP_BITSET_MAX_VALUE) {
            Log.e(TAG, "setMsg err len");
            return;
        }
        // Replaces capBits with a new set built from the decoded word.
        capBits = BitSet.valueOf(new long[]{code});
        Log.i(TAG, "setMsg finish, BLE: " + capBits.get(BIT_BLE) + ", BR: " + capBits.get(BIT_BR) +
                ", WIFI: " + capBits.get(BIT_WIFI) + ", P2P: " + capBits.get(BIT_WIFI_P2P) +
                ", 2.4G: " + capBits.get(BIT_WIFI_24G) + ", 5G: " + capBits.get(BIT_WIFI_5G) +
                ", ETH: " + capBits.get(BIT_ETH) + ", length: " + capBits.length());
    }

    @Override
    public String toString() {
        // Only the first seven capabilities are named; bits from BIT_MAGICLINK_AP upward never
        // appear in the text.
        StringBuilder sb = new StringBuilder("Capacity(");

        // Remembers where the names start, so the trailing comma is removed only when at least one
        // name was added. BLE and WIFI give Capacity(BLE,WIFI); no bits give Capacity().
        int mark = sb.length();
        if (capBits.get(BIT_BLE)) {
            sb.append("BLE,");
        }
        if (capBits.get(BIT_BR)) {
            sb.append("BR,");
        }
        if (capBits.get(BIT_WIFI)) {
            sb.append("WIFI,");
        }
        if (capBits.get(BIT_WIFI_P2P)) {
            sb.append("WIFI_P2P,");
        }
        if (capBits.get(BIT_WIFI_24G)) {
            sb.append("WIFI_24G,");
        }
        if (capBits.get(BIT_WIFI_5G)) {
            sb.append("WIFI_5G,");
        }
        if (capBits.get(BIT_ETH)) {
            sb.append("ETH,");
        }

        if (sb.length() > mark) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Wraps any 64-bit value without the range check that setMsg applies.
     */
    public ConnectionCapabilities(long capabilities) {
        capBits = BitSet.valueOf(new long[]{capabilities});
    }

    /**
     * BitSet.length is the highest set bit plus one, so any bit at index 14 or above makes this
     * return an empty set. Otherwise the internal set itself is returned, and changes made to it
     * change this object.
     */
    public BitSet getCapability() {
        if (this.capBits.length() > BIT_COUNT) {
            Log.e(TAG, "getCapability err len: " + capBits.length());
            return new BitSet(BIT_COUNT);
        }
        return this.capBits;
    }
}
