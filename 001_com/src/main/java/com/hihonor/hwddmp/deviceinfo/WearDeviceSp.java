/*
 * Persists paired wearable device records in a private SharedPreferences file and reads them back,
 * with the MAC address stored only in encrypted form. setDeviceInfo turns a DeviceInfo into a set
 * of prefixed strings via buildStorageInfo, encrypting the MAC through encodeToByteArr, and stores
 * that set under the device id. The lookup methods reverse this with buildDeviceInfo and
 * decodeToString. getFilterDeviceInfo also checks the record against the Bluetooth adapter's
 * bonded devices and deletes a record whose MAC is not bonded. All callers share one
 * SharedPreferences handle through the lazily created singleton.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WearDeviceSp {
    /**
     * Prefixes for the entries of a stored string set. Each entry is a prefix followed by its
     * value, so buildDeviceInfo tells the fields apart with startsWith. No prefix begins another,
     * so at most one branch matches each entry.
     */
    private static final String KEY_DEVICE_ID = "deviceId:";
    private static final String KEY_DEVICE_NAME = "name:";
    private static final String KEY_DEVICE_ENCRPT_IV_KEY = "encrpt_iv_key:";
    private static final String KEY_DEVICE_ENCRPT_KEY = "encrpt_key:";
    private static final String KEY_CONNECT_TYPE = "connectType:";

    private static volatile WearDeviceSp sSingleton;

    private Context mContext;
    private SharedPreferences mDeviceInfoSp;
    private static final String TAG = "WearDeviceSp";

    private static final String mPreferenceName = "near_discovery_deviceList";

    private WearDeviceSp(Context context) {
        mContext = context;
        mDeviceInfoSp = mContext.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock makes sure only one is created. The context from the first call
     * is kept, and contexts passed later are ignored.
     */
    public static WearDeviceSp getInstance(Context context) {
        if (sSingleton == null) {
            synchronized (WearDeviceSp.class) {
                if (sSingleton == null) {
                    sSingleton = new WearDeviceSp(context);
                }
            }
        }
        return sSingleton;
    }

    /**
     * Writes or overwrites the record whose key is deviceInfo.getDeviceId(), so a second call with
     * the same id replaces the whole set. Nothing is written when the MAC is empty or encryption
     * fails. commit() writes synchronously, so the record is on disk when this returns.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        Log.i(TAG, "setDeviceInfo in");

        if (mDeviceInfoSp != null) {
            SharedPreferences.Editor spEditor = mDeviceInfoSp.edit();
            //deviceid is key
            String keyValue = deviceInfo.getDeviceId();

            Set<String> valSet = buildStorageInfo(deviceInfo);
            if (valSet == null) {
                Log.e(TAG, "setDeviceInfo but deviceInfo is invalid");
                return;
            }
            spEditor.putStringSet(keyValue, valSet);
            spEditor.commit();
            Log.i(TAG, "setDeviceInfo commit to file, device is " + CommonUtils.toSecureStringDeviceID(keyValue));
        } else {
            Log.e(TAG, "setDeviceInfo but sp is null");
        }
    }

    /**
     * Decodes every stored record. A record that buildDeviceInfo cannot decode adds null to the
     * returned set, and because it is a HashSet, several such records add only one null. Every
     * value in the file is cast to a string set as written by setDeviceInfo.
     */
    public Set<DeviceInfo> getDeviceList() {
        Log.i(TAG, "getDeviceList in");

        Set<DeviceInfo> deviceSet = new HashSet<DeviceInfo>();
        Map<String, ?> map = mDeviceInfoSp.getAll();
        Set<? extends Map.Entry<String, ?>> entrySet = map.entrySet();
        for (Map.Entry<String, ?> entry : entrySet) {
            Set<String> deviceInfoVal = (Set<String>) entry.getValue();
            deviceSet.add(buildDeviceInfo(deviceInfoVal));
        }
        return deviceSet;
    }

    public DeviceInfo getDeviceInfoById(String deviceId) {
        Log.i(TAG, "getDeviceInfoById in deviceId is " + CommonUtils.toSecureStringDeviceID(deviceId));

        if (deviceId == null) {
            Log.e(TAG, "getDeviceInfoById in but deviceId is null ");
            return null;
        }

        // The empty default makes an absent key look the same as an empty set. Records written by
        // setDeviceInfo always hold five distinct entries, so a size of 0 means there is no
        // record.
        Set<String> deviceInfoVal = new HashSet<String>();
        deviceInfoVal = mDeviceInfoSp.getStringSet(deviceId, deviceInfoVal);
        if (deviceInfoVal.size() == 0) {
            Log.e(TAG, "current deviceId is not exist");
            return null;
        }

        return buildDeviceInfo(deviceInfoVal);
    }

    /**
     * Returns true for any non-null id, whether or not a record existed. Removing an absent key
     * leaves the file unchanged.
     */
    public boolean removeDeviceInfo(String deviceId) {
        Log.d(TAG, "removeDeviceInfo in, deviceId is " + CommonUtils.toSecureStringDeviceID(deviceId));

        if (deviceId == null) {
            Log.e(TAG, "removeDeviceInfo in but deviceId is null ");
            return false;
        }

        SharedPreferences.Editor spEditor = mDeviceInfoSp.edit();
        spEditor.remove(deviceId);
        spEditor.commit();
        Log.d(TAG, "removeDeviceInfo commit ");
        return true;
    }

    /**
     * judge if device mac in bounded state from bluetooth system service, if so return DeviceInfo instance,
     * or else remove the stored device and return null, indicate the device is invalid
     *
     * @param deviceId deviceId
     * @return DeviceInfo instance or null
     */
    public DeviceInfo getFilterDeviceInfo(String deviceId) {
        Log.i(TAG, "getFilterDeviceInfo in deviceId is " + CommonUtils.toSecureStringDeviceID(deviceId));
        DeviceInfo deviceInfo = getDeviceInfoById(deviceId);
        if (deviceInfo == null) {
            Log.e(TAG, "current deviceId is not exist");
            return null;
        }

        // connectType is only logged here; whether the device is bonded is decided by the MAC
        // alone.
        String deviceMac = deviceInfo.getDeviceMac();
        byte connectType = (byte) deviceInfo.getConnCapEncode();
        Log.i(TAG, "getFilterDeviceInfo in , connectType is " + connectType);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean isAdapterEnabled = adapter.isEnabled();
        Set<BluetoothDevice> boundList = adapter.getBondedDevices();
        Log.d(TAG, "boundList size is" + boundList.size());
        boolean isDevicePaired = false;
        for (BluetoothDevice devicePaired : boundList) {
            // The comparison is exact String equality, so the decrypted MAC must match the
            // adapter's address text character for character, including case.
            if (devicePaired.getAddress().equals(deviceMac)) {
                isDevicePaired = true;
                break;
            }
        }
        if (!isDevicePaired) {
            Log.i(TAG, "deviceInfo is not bound state, return null");
            // An unbonded device's record is deleted while the adapter is on, so later lookups for
            // this id return null; with the adapter off the bonded list is empty and the record is kept.
            if (isAdapterEnabled) {
                removeDeviceInfo(deviceId);
            }
            return null;
        }
        return deviceInfo;
    }

    /**
     * Returns the pair from CommonUtils.encrypt, which buildStorageInfo reads as index 0 for the
     * IV and index 1 for the ciphertext. Returns null for a null or empty string or a failed
     * encryption. The bytes come from the platform default charset, the same one new String uses
     * in decodeToString.
     */
    private byte[][] encodeToByteArr(String data) {
        Log.d(TAG, "encodeToByteArr in , srcData is " + CommonUtils.toSecureStringMAC(data));
        if (TextUtils.isEmpty(data)) {
            Log.e(TAG, "encodeToByteArr srcData empty, data is " + CommonUtils.toSecureStringMAC(data));
            return null;
        }

        byte[][] infoArry = CommonUtils.encrypt(data.getBytes());
        if (infoArry == null) {
            Log.e(TAG, "encodeToByteArr fail, data is " + CommonUtils.toSecureStringMAC(data));
            return null;
        }

        return infoArry;
    }

    /**
     * The IV is the first argument here but the second in CommonUtils.decrypt. Returns null when
     * decryption fails.
     */
    public String decodeToString(byte[] ivValueEncode, byte[] deviceValueEncode) {
        byte[] srcVlaue = CommonUtils.decrypt(deviceValueEncode, ivValueEncode);
        if (srcVlaue == null) {
            Log.e(TAG, "decodeToString in , decrpt fail");
            return null;
        }

        String decodeData = new String(srcVlaue);
        Log.i(TAG, "decodeToString out , data is " + CommonUtils.toSecureStringMAC(decodeData));
        return decodeData;
    }

    /**
     * Example: id "abc", name "Watch" and a connect capability of 300 give the entries
     * "deviceId:abc", "name:Watch", "encrpt_iv_key:" plus the Base64 IV, "encrpt_key:" plus the
     * Base64 ciphertext, and "connectType:44", because (byte) 300 is 44. A null id or name is
     * stored as the text "null".
     */
    private Set<String> buildStorageInfo(DeviceInfo dInfo) {
        Log.i(TAG, "buildStorageInfo in");

        Set<String> keyValue = new HashSet<String>();

        keyValue.add(KEY_DEVICE_ID + dInfo.getDeviceId());
        keyValue.add(KEY_DEVICE_NAME + dInfo.getDeviceName());

        byte[][] encryptData = encodeToByteArr(dInfo.getDeviceMac());
        if (encryptData == null) {
            Log.e(TAG, "buildStorageInfo but mac encrpt fail, stop build");
            return null;
        }

        // NO_WRAP keeps each Base64 value on one line with no trailing newline, so the substring
        // taken in buildDeviceInfo decodes cleanly with the same flag.
        String encryptIvValue = Base64.encodeToString(encryptData[0], Base64.NO_WRAP);
        String encryptValue = Base64.encodeToString(encryptData[1], Base64.NO_WRAP);

        String encrptIvKey = KEY_DEVICE_ENCRPT_IV_KEY + encryptIvValue;
        String encrptKey = KEY_DEVICE_ENCRPT_KEY + encryptValue;
        keyValue.add(encrptIvKey);
        keyValue.add(encrptKey);
        // The byte cast wraps values above 127 to negatives; for example, 200 is stored as
        // "connectType:-56" and parsed back as -56.
        byte connType = (byte) dInfo.getConnCapEncode();
        keyValue.add(KEY_CONNECT_TYPE + connType);

        return keyValue;
    }

    /**
     * Reverses buildStorageInfo. Entries without a known prefix are ignored, and if a prefix
     * appears twice, the last one in the set's iteration order wins. deviceId and name may stay
     * null. A missing IV, ciphertext or connect type, or a failed decryption, yields null.
     */
    private DeviceInfo buildDeviceInfo(Set<String> deviceInfo) {
        Log.i(TAG, "buildDeviceInfo in");

        String deviceId = null;
        String deviceName = null;
        String encrptIvValue = null;
        String encrptValue = null;
        String connectType = null;
        for (String entry : deviceInfo) {
            if (entry == null) {
                Log.e(TAG, "buildDeviceInfo in item is null");
                continue;
            }
            if (entry.startsWith(KEY_DEVICE_ID)) {
                deviceId = entry.substring(KEY_DEVICE_ID.length());
            } else if (entry.startsWith(KEY_DEVICE_NAME)) {
                deviceName = entry.substring(KEY_DEVICE_NAME.length());
            } else if (entry.startsWith(KEY_DEVICE_ENCRPT_IV_KEY)) {
                encrptIvValue = entry.substring(KEY_DEVICE_ENCRPT_IV_KEY.length());
            } else if (entry.startsWith(KEY_DEVICE_ENCRPT_KEY)) {
                encrptValue = entry.substring(KEY_DEVICE_ENCRPT_KEY.length());
            } else if (entry.startsWith(KEY_CONNECT_TYPE)) {
                connectType = entry.substring(KEY_CONNECT_TYPE.length());
            }
        }

        if (TextUtils.isEmpty(encrptIvValue) || TextUtils.isEmpty(encrptValue)) {
            Log.e(TAG, "buildDeviceInfo fail, encrptIvValue or encrptValue is empty");
            return null;
        }

        byte[] encryptIvValueByte = Base64.decode(encrptIvValue, Base64.NO_WRAP);
        byte[] encryptValueByte = Base64.decode(encrptValue, Base64.NO_WRAP);

        String deviceMac = decodeToString(encryptIvValueByte, encryptValueByte);
        if (deviceMac == null) {
            Log.e(TAG, "buildDeviceInfo fail, device mac is invalid ");
            return null;
        }
        int connectTypeValue;
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a record with no
            // connectType entry returns null here.
            connectTypeValue = Integer.parseInt(connectType);
        } catch (NumberFormatException e) {
            Log.e(TAG, "buildDeviceInfo fail, connectType is invalid : " + connectType);
            return null;
        }
        DeviceInfo dInfo = new DeviceInfo(deviceId, deviceName, deviceMac, connectTypeValue);

        Log.i(TAG, " builder deviceId is " + CommonUtils.toSecureStringDeviceID(deviceId) + " deviceName is "
            + deviceName + " deviceMac is " + CommonUtils.toSecureStringMAC(deviceMac)
            + " connectType is " + connectTypeValue);
        return dInfo;
    }
}
