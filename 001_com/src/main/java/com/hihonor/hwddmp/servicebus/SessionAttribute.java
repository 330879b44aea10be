/*
 * A Parcelable bundle of session options: a type, an async flag, a connection policy, a minimum
 * bandwidth, and up to 64 integer-array attributes keyed by int. Attributes are held as boxed
 * Integer arrays in a ConcurrentHashMap and converted to and from int[] when they are set, read
 * and parcelled. writeToParcel and the private Parcel constructor must use the same field order:
 * type, attribute count, key and array pairs, async flag, policy.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.TextBuilders;

public class SessionAttribute implements Parcelable {

    private static final String TAG = "SessionAttribute";

    /**
     * Once the map holds this many keys, setAttribute rejects every call, including one that would
     * replace an existing key. A parcel claiming more than this many keys is rejected as well.
     */
    private static final int MAX_ATTRIBUTE_LIST_LEN = 64;

    public static final int LINK_TYPE_WIFI_WLAN_5G = 1;
    public static final int LINK_TYPE_WIFI_WLAN_2G = 2;
    public static final int LINK_TYPE_WIFI_P2P = 3;
    public static final int LINK_TYPE_BR = 4;
    public static final int LINK_TYPE_BLE = 5;
    public static final int LINK_TYPE_MAGICLINK_AP = 6;
    public static final int LINK_TYPE_MAGICLINK_COAP = 7;
    public static final int LINK_TYPE_MQTT = 8;
    public static final int LINK_TYPE_MQTT_THRID_DEV = 9;
    public static final int LINK_TYPE_MLINK_BLE = 10;
    public static final int LINK_TYPE_SHELF_BLE = 11;
    public static final int LINK_TYPE_CONTROL_DEV = 12;
    public static final int LINK_TYPE_MESH = 13;
    public static final int LINK_TYPE_MLINK_TCP = 14;
    public static final int LINK_TYPE_MLINK_BLE_PROXY = 15;
    public static final int LINK_TYPE_MLINK_MATTER = 16;

    public static final int DEFAULT_POLICY = 0;
    public static final int DYNAMIC_POLICY = 1;
    public static final int CONCURRENT_POLICY = 2;
    public static final int REUSABLE_POLICY = 3;

    public static final int KEY_PREFERRED_LINK_LIST = 1;
    public static final int KEY_TIMEOUT_AUTO_CLOSE = 2;
    public static final int KEY_BLE_MAC_ADDRESS = 3;

    public static final int KEY_EX_NOTIFICATION_TIMEOUT = 17;

    private int type;
    private boolean isAsync = false;
    private ConcurrentHashMap <Integer, Integer[]> attributeList;
    private int policy = DEFAULT_POLICY;
    private int minBindwidth = 0;

    /**
     * Returns a fresh int[] copy, so changing it leaves the stored attribute untouched. An absent
     * key or an empty stored array gives null.
     */
    public int[] getAttribute(int key) {
        Integer[] tmpArray = attributeList.get(key);
        if (tmpArray != null && tmpArray.length != 0) {
            int[] values = new int[tmpArray.length];
            for (int i = 0; i < tmpArray.length; i++) {
                values[i] = tmpArray[i];
            }
            return values;
        }
        return null;
    }

    public int getConnectionStrategy() {
        return policy;
    }

    public int getMinBandwidth() {
        return minBindwidth;
    }

    public int getType() {
        return type;
    }

    public boolean isAsync() {
        return isAsync;
    }

    /**
     * A null value is ignored. The array is copied, so the caller can reuse it afterwards without
     * affecting the attribute.
     */
    public void setAttribute(int key, int[] value) {
        if (value == null) {
            return;
        }
        if (attributeList.size() >= MAX_ATTRIBUTE_LIST_LEN) {
            LogUtil.e(TAG, "setAttribute error");
            return;
        }
        Integer[] values = new Integer[value.length];
        for (int i = 0; i < value.length; i++) {
            values[i] = value[i];
        }
        attributeList.put(key, values);
    }

    public void setConnectionStrategy(int parseMode) {
        policy = parseMode;
    }



    public void setIsAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }

    public void setMinBandwidth(int speed) {
        minBindwidth = speed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);

        // The count comes first so the reader knows how many key and array pairs follow;
        // writeIntArray writes a length prefix before the values.
        out.writeInt(attributeList.size());
        for (Map.Entry<Integer, Integer[]> entry : attributeList.entrySet()) {
            out.writeInt(entry.getKey());

            Integer[] entryValues = entry.getValue();
            int[] value = new int[entryValues.length];
            for (int i = 0; i < entryValues.length; i++) {
                value[i] = entryValues[i];
            }
            out.writeIntArray(value);
        }

        // The boolean is sent as 1 or 0, and the reader treats any non-zero value as true.
        out.writeInt(isAsync() ? 1 : 0);
        out.writeInt(policy);
    }

    public static final Parcelable.Creator<SessionAttribute> CREATOR =
    new Parcelable.Creator<SessionAttribute>() {

        @Override
        public SessionAttribute createFromParcel(Parcel in) {
            return new SessionAttribute(in);
        }

        @Override
        public SessionAttribute[] newArray(int size) {
            return new SessionAttribute[size];
        }
    };

    public SessionAttribute(int type) {
        this(type, false);
    }

    public SessionAttribute(int type, boolean isAsync) {
        this.type = type;
        this.isAsync = isAsync;
        this.attributeList = new ConcurrentHashMap <Integer, Integer[]>();
    }

    /**
     * If the count is outside 0 to 64, the constructor returns with an empty map, async false and
     * the default policy, leaving the rest of the parcel unread.
     */
    private SessionAttribute(Parcel in) {
        type = in.readInt();

        int len = in.readInt();
        attributeList = new ConcurrentHashMap <Integer, Integer[]>();
        if (len < 0 || len > MAX_ATTRIBUTE_LIST_LEN) {
            LogUtil.e(TAG, TextBuilders.concatInt("SessionAttribute: size = ", len));
            return;
        }
        for (int i = 0; i < len; i++) {
            int key = in.readInt();

            // createIntArray returns null when the written length is negative; such a key is
            // skipped but still counted toward len.
            int[] value = in.createIntArray();
            if (value != null) {
                Integer[] values = new Integer[value.length];
                for (int j = 0; j < value.length; j++) {
                    values[j] = value[j];
                }
                attributeList.put(key, values);
            }
        }
        setIsAsync(in.readInt() != 0);
        setConnectionStrategy(in.readInt());
    }
}
