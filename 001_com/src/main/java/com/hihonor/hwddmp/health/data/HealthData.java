package com.hihonor.hwddmp.health.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * parcelable HealthData class
 */
public class HealthData implements Parcelable {
    /**
     * TAG
     */
    private static final String TAG = "HealthData";

    /**
     * category
     */
    private String category;

    /**
     * key list
     */
    private List<String> keyList;

    /**
     * data type list
     */
    private List<String> dataTypeList;

    /**
     * value list
     */
    private List<String> valueList;

    /**
     * creator of parcelable
     */
    public static final Creator<HealthData> CREATOR = new Creator<HealthData>() {
        @Override
        public HealthData createFromParcel(Parcel in) {
            // Android finds this factory through the field name CREATOR. It relies on the parcel
            // constructor reading fields in the same order writeToParcel writes them.
            return new HealthData(in);
        }

        @Override
        public HealthData[] newArray(int size) {
            // This is the array factory Parcelable.Creator requires; every slot starts as null.
            return new HealthData[size];
        }
    };

    /**
     * describe contents
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * get value by key and default value
     *
     * @param key         key
     * @param defaultData default value
     */
    public boolean getBoolean(String key, boolean defaultData) {
        // All getters share one layout: keyList, dataTypeList and valueList are parallel, so entry
        // i has key keyList[i], type tag dataTypeList[i] and text valueList[i]. All three lists
        // must be non-null, and the other two at least as long as keyList, or the lookup throws.
        // With duplicate keys, indexOf picks the first match.
        if (!keyList.contains(key)) {
            return defaultData;
        }
        int index = keyList.indexOf(key);
        // The tag must equal "boolean" exactly. A key stored under any other tag returns the
        // default, with no conversion attempted.
        if (!"boolean".equals(dataTypeList.get(index))) {
            return defaultData;
        }
        // Only exact lowercase "true" or "false" match; "TRUE" or "1" falls through to
        // defaultData.
        if ("false".equals(valueList.get(index))) {
            return false;
        } else if ("true".equals(valueList.get(index))) {
            return true;
        }
        return defaultData;
    }

    /**
     * get boolean list from health data
     *
     * @param key         key
     * @param defaultData default value
     * @return list of boolean
     */
    public List<Boolean> getBooleanList(String key, boolean defaultData) {
        List<Boolean> value = new ArrayList<>();
        // For list and map getters, a missing key or a wrong tag gives an empty collection, never
        // null. defaultData only fills single elements.
        if (!keyList.contains(key)) {
            return value;
        }
        int index = keyList.indexOf(key);
        if (!"booleanList".equals(dataTypeList.get(index))) {
            return value;
        }
        String jsonStr = valueList.get(index);
        try {
            // Malformed JSON throws here before any element is added. The caller then gets an
            // empty list, and the error is only logged.
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is coerced on its own, and one that is not a boolean becomes
                // defaultData. For example, [true,7] with default false gives [true,false].
                Boolean booleanValue = jsonArray.optBoolean(i, defaultData);
                value.add(booleanValue);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getBooleanList, JSONException: " + exception.getMessage());
        }
        return value;
    }

    /**
     * get boolean map from health data
     *
     * @param key         key
     * @param defaultData default value
     * @return map of boolean
     */
    public Map<String, Boolean> getBooleanMap(String key, boolean defaultData) {
        Map<String, Boolean> map = new HashMap<>();
        if (!keyList.contains(key)) {
            return map;
        }
        int index = keyList.indexOf(key);
        if (!"booleanMap".equals(dataTypeList.get(index))) {
            return map;
        }
        String jsonStr = valueList.get(index);
        try {
            // The stored text must be a JSON object. A JSON array here throws, so the result is an
            // empty map.
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String mapKey = keyIterator.next();
                Boolean booleanValue = jsonObject.optBoolean(mapKey, defaultData);
                // HashMap keeps no order, so the key order of the JSON text is lost.
                map.put(mapKey, booleanValue);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getBooleanMap, JSONException: " + exception.getMessage());
        }
        return map;
    }

    /**
     * get value by key and default value
     *
     * @param key         key
     * @param defaultData default value
     * @return byte value
     */
    public byte getByte(String key, byte defaultData) {
        if (!keyList.contains(key)) {
            return defaultData;
        }
        int index = keyList.indexOf(key);
        if (!"byte".equals(dataTypeList.get(index))) {
            return defaultData;
        }
        try {
            // Byte range is -128 to 127. Text such as "200" or "1.0" throws NumberFormatException
            // and returns defaultData.
            return Byte.parseByte(valueList.get(index));
        } catch (NumberFormatException exception) {
            return defaultData;
        }
    }

    /**
     * getter of category
     */
    public String getCategory() {
        return category;
    }

    /**
     * getter of data type list
     */
    public List<String> getDataTypeList() {
        // This returns the stored list itself, so changes made by the caller alter later lookups.
        return dataTypeList;
    }

    /**
     * get value by key and default value
     *
     * @param key         key
     * @param defaultData default value
     */
    public double getDouble(String key, double defaultData) {
        if (!keyList.contains(key)) {
            return defaultData;
        }
        int index = keyList.indexOf(key);
        if (!"double".equals(dataTypeList.get(index))) {
            return defaultData;
        }
        try {
            // Text that is not a number returns defaultData. "NaN" and "Infinity" parse as those
            // double values.
            return Double.parseDouble(valueList.get(index));
        } catch (NumberFormatException exception) {
            return defaultData;
        }
    }

    /**
     * get double list from health data
     *
     * @param key         key
     * @param defaultData default value
     * @return list of double
     */
    public List<Double> getDoubleList(String key, double defaultData) {
        List<Double> value = new ArrayList<>();
        if (!keyList.contains(key)) {
            return value;
        }
        int index = keyList.indexOf(key);
        if (!"doubleList".equals(dataTypeList.get(index))) {
            return value;
        }
        String jsonStr = valueList.get(index);
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Numeric strings are coerced; anything else becomes defaultData. For example,
                // ["2.5",true] with default 0 gives [2.5, 0.0].
                Double doubleValue = jsonArray.optDouble(i, defaultData);
                value.add(doubleValue);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getDoubleList, JSONException: " + exception.getMessage());
        }
        return value;
    }

    /**
     * get double map from health data
     *
     * @param key         key
     * @param defaultData default value
     * @return map of double
     */
    public Map<String, Double> getDoubleMap(String key, double defaultData) {
        Map<String, Double> map = new HashMap<>();
        if (!keyList.contains(key)) {
            return map;
        }
        int index = keyList.indexOf(key);
        if (!"doubleMap".equals(dataTypeList.get(index))) {
            return map;
        }
        String jsonStr = valueList.get(index);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String mapKey = keyIterator.next();
                Double doubleValue = jsonObject.optDouble(mapKey, defaultData);
                map.put(mapKey, doubleValue);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getDoubleMap, JSONException: " + exception.getMessage());
        }
        return map;
    }

    /**
     * get value by key and default value
     *
     * @param key         key
     * @param defaultData default value
     */
    public float getFloat(String key, float defaultData) {
        if (!keyList.contains(key)) {
            return defaultData;
        }
        int index = keyList.indexOf(key);
        if (!"float".equals(dataTypeList.get(index))) {
            return defaultData;
        }
        try {
            return Float.parseFloat(valueList.get(index));
        } catch (NumberFormatException exception) {
            return defaultData;
        }
    }

    /**
     * get value by key and default value
     *
     * @param key         key
     * @param defaultData default value
     */
    public int getInt(String key, int defaultData) {
        if (!keyList.contains(key)) {
            return defaultData;
        }
        int index = keyList.indexOf(key);
        if (!"int".equals(dataTypeList.get(index))) {
            return defaultData;
        }
        try {
            // A value outside int range, such as "3000000000", or with a fraction, such as "1.5",
            // fails and returns defaultData.
            return Integer.parseInt(valueList.get(index));
        } catch (NumberFormatException exception) {
            return defaultData;
        }
    }

    /**
     * get integer list from health data
     *
     * @param key         key
     * @param defaultData default value
     * @return list of int
     */
    public List<Integer> getIntegerList(String key, int defaultData) {
        List<Integer> value = new ArrayList<>();
        if (!keyList.contains(key)) {
            return value;
        }
        int index = keyList.indexOf(key);
        // The tag this getter accepts is "intList", not "integerList".
        if (!"intList".equals(dataTypeList.get(index))) {
            return value;
        }
        String jsonStr = valueList.get(index);
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                // optInt truncates fractional numbers. For example, [1.9,"x"] with default -1
                // gives [1, -1].
                int intValue = jsonArray.optInt(i, defaultData);
                value.add(intValue);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getIntegerList, JSONException: " + exception.getMessage());
        }
        return value;
    }

    /**
     * get integer map from health data
     *
     * @param key         key
     * @param defaultData default data
     */
    public Map<String, Integer> getIntegerMap(String key, int defaultData) {
        Map<String, Integer> map = new HashMap<>();
        if (!keyList.contains(key)) {
            return map;
        }
        int index = keyList.indexOf(key);
        // The tag this getter accepts is "intMap".
        if (!"intMap".equals(dataTypeList.get(index))) {
            return map;
        }
        String jsonStr = valueList.get(index);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String mapKey = keyIterator.next();
                int intValue = jsonObject.optInt(mapKey, defaultData);
                map.put(mapKey, intValue);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getIntegerMap, JSONException: " + exception.getMessage());
        }
        return map;
    }

    /**
     * getter of key list
     */
    public List<String> getKeyList() {
        // This returns the stored list itself; editing it shifts the key-to-index pairing the
        // getters depend on.
        return keyList;
    }

    /**
     * get value by key and default value
     *
     * @param key         key
     * @param defaultData default value
     */
    public long getLong(String key, long defaultData) {
        if (!keyList.contains(key)) {
            return defaultData;
        }
        int index = keyList.indexOf(key);
        if (!"long".equals(dataTypeList.get(index))) {
            return defaultData;
        }
        try {
            // A value past the long range, such as "9223372036854775808", returns defaultData.
            return Long.parseLong(valueList.get(index));
        } catch (NumberFormatException exception) {
            return defaultData;
        }
    }

    /**
     * get long list from health data
     *
     * @param key         key
     * @param defaultData default value
     * @return list of long
     */
    public List<Long> getLongList(String key, long defaultData) {
        List<Long> value = new ArrayList<>();
        if (!keyList.contains(key)) {
            return value;
        }
        int index = keyList.indexOf(key);
        if (!"longList".equals(dataTypeList.get(index))) {
            return value;
        }
        String jsonStr = valueList.get(index);
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is coerced as in getIntegerList: a fraction is truncated, and a
                // non-numeric element becomes defaultData.
                Long longValue = jsonArray.optLong(i, defaultData);
                value.add(longValue);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getLongList, JSONException: " + exception.getMessage());
        }
        return value;
    }

    /**
     * get long map from health data
     *
     * @param key         key
     * @param defaultData default value
     * @return map of long
     */
    public Map<String, Long> getLongMap(String key, long defaultData) {
        Map<String, Long> map = new HashMap<>();
        if (!keyList.contains(key)) {
            return map;
        }
        int index = keyList.indexOf(key);
        if (!"longMap".equals(dataTypeList.get(index))) {
            return map;
        }
        String jsonStr = valueList.get(index);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String mapKey = keyIterator.next();
                Long longValue = jsonObject.optLong(mapKey, defaultData);
                map.put(mapKey, longValue);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getLongMap, JSONException: " + exception.getMessage());
        }
        return map;
    }

    /**
     * get value by key and default value
     *
     * @param key         key
     * @param defaultData default value
     * @return short value
     */
    public short getShort(String key, short defaultData) {
        if (!keyList.contains(key)) {
            return defaultData;
        }
        int index = keyList.indexOf(key);
        if (!"short".equals(dataTypeList.get(index))) {
            return defaultData;
        }
        try {
            // Short range is -32768 to 32767, and text outside it returns defaultData.
            return Short.parseShort(valueList.get(index));
        } catch (NumberFormatException exception) {
            return defaultData;
        }
    }

    /**
     * get string list
     *
     * @param key         key
     * @param defaultData default value
     * @return list of string
     */
    public List<String> getStrList(String key, String defaultData) {
        List<String> value = new ArrayList<>();
        if (!keyList.contains(key)) {
            return value;
        }
        int index = keyList.indexOf(key);
        // The tag this getter accepts is "strList".
        if (!"strList".equals(dataTypeList.get(index))) {
            return value;
        }
        String jsonStr = valueList.get(index);
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Non-string elements come back as their JSON text. For example, [1,"a"] gives
                // ["1","a"].
                value.add(jsonArray.optString(i, defaultData));
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getStringList, JSONException: " + exception.getMessage());
        }
        return value;
    }

    /**
     * get string map from health data
     *
     * @param key         key
     * @param defaultData default value
     * @return map of string
     */
    public Map<String, String> getStrMap(String key, String defaultData) {
        Map<String, String> map = new HashMap<>();
        if (!keyList.contains(key)) {
            return map;
        }
        int index = keyList.indexOf(key);
        if (!"strMap".equals(dataTypeList.get(index))) {
            return map;
        }
        String jsonStr = valueList.get(index);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String mapKey = keyIterator.next();
                map.put(mapKey, jsonObject.optString(mapKey, defaultData));
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getStrMap JSONException: " + exception.getMessage());
        }
        return map;
    }

    /**
     * get string from health data
     *
     * @param key key
     * @return string
     */
    public String getString(String key) {
        // Unlike the other getters, this one has no default. A missing key or a tag other than
        // "string" returns null.
        if (!keyList.contains(key)) {
            return null;
        }
        int index = keyList.indexOf(key);
        if (!"string".equals(dataTypeList.get(index))) {
            return null;
        }
        // The stored text is returned as is, without any JSON parsing.
        return valueList.get(index);
    }

    /**
     * getter of value list
     */
    public List<String> getValueList() {
        // This returns the stored list itself, so the caller sees and causes changes.
        return valueList;
    }

    /**
     * setter of category
     *
     * @param category category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * setter of data type list
     *
     * @param dataTypeList data type list
     */
    public void setDataTypeList(List<String> dataTypeList) {
        // This stores the reference passed in. The three lists must stay index-aligned after any
        // setter.
        this.dataTypeList = dataTypeList;
    }

    /**
     * setter of key list
     *
     * @param keyList key list
     */
    public void setKeyList(List<String> keyList) {
        // After the no-argument constructor, all three lists are null, and every typed getter
        // throws until they are set.
        this.keyList = keyList;
    }

    /**
     * setter of value
     *
     * @param valueList value list
     */
    public void setValueList(List<String> valueList) {
        this.valueList = valueList;
    }

    /**
     * write to parcel
     *
     * @param parcel parcel
     * @param flags  flags
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The field order here is the wire format and must match HealthData(Parcel) exactly. A
        // null list is written as a null marker and read back as null.
        parcel.writeString(this.category);
        parcel.writeStringList(this.keyList);
        parcel.writeStringList(this.dataTypeList);
        parcel.writeStringList(this.valueList);
    }

    /**
     * constructor of health data
     *
     * @param category     category
     * @param keyList      key list
     * @param dataTypeList data type list
     * @param valueList    value list
     */
    public HealthData(String category, List<String> keyList, List<String> dataTypeList, List<String> valueList) {
        // The lists are stored as given, not copied. They must be index-aligned for the getters to
        // resolve values.
        this.category = category;
        this.keyList = keyList;
        this.dataTypeList = dataTypeList;
        this.valueList = valueList;
    }

    /**
     * constructor of health data
     *
     * @param parcel parcel
     */
    protected HealthData(Parcel parcel) {
        // This reads in writeToParcel order: category, keys, types, then values.
        this.category = parcel.readString();
        this.keyList = parcel.createStringArrayList();
        this.dataTypeList = parcel.createStringArrayList();
        this.valueList = parcel.createStringArrayList();
    }

    /**
     * constructor of health data
     */
    public HealthData() {
    }
}
