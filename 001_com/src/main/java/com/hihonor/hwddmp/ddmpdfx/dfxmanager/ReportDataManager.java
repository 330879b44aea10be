/*
 * Process-wide, thread-safe store of pending DFX records keyed by string. One call site records a
 * stage's start here, and another fetches or removes that record when the stage ends.
 */
package com.hihonor.hwddmp.ddmpdfx.dfxmanager;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.ddmpdfx.data.BaseDfxData;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportDataManager {

    private static final String TAG = "ReportDataManager";

    private static final class InstanceHolder {
        static final ReportDataManager INSTANCE = new ReportDataManager();
    }

    public static ReportDataManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * ConcurrentHashMap rejects null keys and values; the checks in each method screen out null
     * and empty keys, and null values, before the map is touched.
     */
    private final Map<String, BaseDfxData> dataMap = new ConcurrentHashMap<>();

    /**
     * Reads without removing. An empty or null key gives null, as does a key with no record.
     */
    public BaseDfxData getData(@NonNull String indexKey) {
        if (TextUtils.isEmpty(indexKey)) {
            LogUtil.e(TAG, "getData: dataKey is empty");
            return null;
        }

        return dataMap.get(indexKey);
    }

    /**
     * Returns and deletes the record in one step, so two callers racing for the same key cannot
     * both get it.
     */
    public BaseDfxData removeData(@NonNull String indexKey) {
        if (TextUtils.isEmpty(indexKey)) {
            LogUtil.e(TAG, "removeData: dataKey is empty");
            return null;
        }

        return dataMap.remove(indexKey);
    }

    /**
     * A null value or an empty key is logged and ignored; a key that already exists is
     * overwritten.
     */
    public void setData(String key, BaseDfxData value) {
        if (value == null) {
            LogUtil.e(TAG, "data is null");
            return;
        }

        if (TextUtils.isEmpty(key)) {
            LogUtil.e(TAG, "indexKey is empty");
            return;
        }
        dataMap.put(key, value);
    }
}
