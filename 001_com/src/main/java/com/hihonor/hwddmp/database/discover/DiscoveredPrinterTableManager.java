/*
 * Stores discovered printers in a printer_info SQLite table through a DiscoveredDeviceDBOpenHelper
 * built with this class's CREATE statement. Before storage, the uuid, mac and sn values are
 * encrypted with CommonUtils.encrypt and kept as Base64 ciphertext next to a Base64 key column.
 * getSensitiveInfo reverses this on read. Capability flags are written as 1 or 0 and read back as
 * booleans. Every public method that touches the database locks on the class object, so all
 * instances share one lock. Each then checks the writable handle and returns false, an empty list
 * or -1 when it is unavailable.
 */
package com.hihonor.hwddmp.database.discover;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;

public class DiscoveredPrinterTableManager {
    /**
     * On read only the value 1 maps to true; any other stored integer, including NOT_SUPPORTED,
     * reads as false.
     */
    private static final int SUPPORTED = 1;
    private static final int NOT_SUPPORTED = 0;
    private static final String TAG = "DiscoveredPrinterTableManager";
    /**
     * Measured in seconds, 30 × 24 × 60 × 60 = 2,592,000. It is compared with record timestamps
     * that are also in seconds.
     */
    private static final long EXPIRED_TIME = 30 * 24 * 60 * 60; // one month
    /**
     * Divides System.currentTimeMillis() into seconds so it matches last_update_time_stamp.
     */
    private static final int MS_TO_SECOND = 1000;
    private static volatile DiscoveredPrinterTableManager sInstance;
    private static final String TABLE_NAME = "printer_info";
    /**
     * No column has a primary key or unique constraint, so the REPLACE conflict mode in insertToDb
     * has nothing to clash on and each insert adds a new row.
     */
    private static final String SQL_CREATE_TABLE_DEVICE_INFO =
            "CREATE TABLE IF NOT EXISTS printer_info ("
                    + "device_name TEXT,"
                    + "uuid TEXT,"
                    + "sn TEXT,"
                    + "mac TEXT,"
                    + "mac_encrypt_iv_key TEXT,"
                    + "UUID_encrypt_iv_key TEXT,"
                    + "sn_encrypt_iv_key TEXT,"
                    + "support_mdns_discover INTEGER,"
                    + "support_sdk_discover INTEGER,"
                    + "support_mopria_protocol INTEGER,"
                    + "support_mopria_mdns_service INTEGER,"
                    + "support_sdk_protocol INTEGER,"
                    + "support_join_magic_ring INTEGER,"
                    + "last_update_time_stamp INTEGER)";
    /**
     * One helper is owned by each instance. The lock taken in the public methods is class-wide, so
     * it serialises access across instances too.
     */
    private final DiscoveredDeviceDBOpenHelper mDBOpenHelper;

    public DiscoveredPrinterTableManager(Context context) {
        mDBOpenHelper = new DiscoveredDeviceDBOpenHelper(context, SQL_CREATE_TABLE_DEVICE_INFO);
    }

    private boolean invalidDb(SQLiteDatabase database) {
        if (null == database || !database.isOpen()) {
            LogUtil.e(TAG, "DbOperationManager: Database is not open");
            return true;
        }
        return false;
    }

    /**
     * Takes the key first and the ciphertext second, matching the order getSensitiveInfo passes
     * them. Returns null when decryption fails. The bytes become a String with the default
     * charset, the same one getBytes() uses in encodeToByteArr.
     */
    private String decodeToString(byte[] ivKey, byte[] data) {
        byte[] decrptData = CommonUtils.decrypt(data, ivKey);
        if (decrptData == null) {
            LogUtil.e(TAG, "decodeToString in , decrpt fail");
            return null;
        }
        String resultData = new String(decrptData);
        LogUtil.i(TAG, new String[]{"decodeToString out"});
        return resultData;
    }

    /**
     * Reads only the cursor's current row. getColumnIndexOrThrow throws IllegalArgumentException
     * if a named column is absent.
     */
    private LocalPrinterInfo buildPrinterInfo(Cursor cursor) {
        String deviceName = cursor.getString(cursor.getColumnIndexOrThrow("device_name"));
        String mac = getSensitiveInfo(cursor, "mac", "mac_encrypt_iv_key");
        String uuid = getSensitiveInfo(cursor, "uuid", "UUID_encrypt_iv_key");
        String sn = getSensitiveInfo(cursor, "sn", "sn_encrypt_iv_key");

        int supportMdnsDiscover = cursor.getInt(cursor.getColumnIndexOrThrow("support_mdns_discover"));
        int supportSdkDiscover = cursor.getInt(cursor.getColumnIndexOrThrow("support_sdk_discover"));
        int supportMopriaProtocol = cursor.getInt(cursor.getColumnIndexOrThrow("support_mopria_protocol"));
        int supportSdkProtocol = cursor.getInt(cursor.getColumnIndexOrThrow("support_sdk_protocol"));
        int supportJoinMagicRing = cursor.getInt(cursor.getColumnIndexOrThrow("support_join_magic_ring"));
        int supportMopriaMdnsService = cursor.getInt(cursor.getColumnIndexOrThrow("support_mopria_mdns_service"));
        long lastUpdateTimeStamp = cursor.getInt(cursor.getColumnIndexOrThrow("last_update_time_stamp"));


        LocalPrinterInfo localPrinterInfo = new LocalPrinterInfo();
        localPrinterInfo.setDeviceName(deviceName);
        localPrinterInfo.setMacAddress(mac);
        localPrinterInfo.setUuid(uuid);
        localPrinterInfo.setSn(sn);
        localPrinterInfo.setSupportMdnsDiscover(supportMdnsDiscover == SUPPORTED);
        localPrinterInfo.setSupportSdkDiscover(supportSdkDiscover == SUPPORTED);
        localPrinterInfo.setSupportMopriaProtocol(supportMopriaProtocol == SUPPORTED);
        localPrinterInfo.setSupportSdkProtocol(supportSdkProtocol == SUPPORTED);
        localPrinterInfo.setSupportJoinMagicRing(supportJoinMagicRing == SUPPORTED);
        // Unlike the other capabilities, this one is handed over as the raw stored integer rather
        // than compared with SUPPORTED.
        localPrinterInfo.setSupportMopriaMdnsService(supportMopriaMdnsService);
        // Marks every record built from the table as coming from local storage.
        localPrinterInfo.setSavedLocal(true);
        localPrinterInfo.setLastUpdateTimeStamp(lastUpdateTimeStamp);
        return localPrinterInfo;
    }

    /**
     * Both the value column and its key column must be non-empty. If either is empty or NULL, for
     * example because putSensitiveInfo skipped it, the result is null without any decrypt attempt.
     * NO_WRAP decoding mirrors the encoding in putSensitiveInfo.
     */
    private String getSensitiveInfo(Cursor cursor, String infoColumn, String encryptKeyColumn) {
        String encryptInfoStr = cursor.getString(cursor.getColumnIndexOrThrow(infoColumn));
        String encryptKeyStr = cursor.getString(cursor.getColumnIndexOrThrow(encryptKeyColumn));
        if (TextUtils.isEmpty(encryptInfoStr)
                || TextUtils.isEmpty(encryptKeyStr)) {
            LogUtil.e(TAG, infoColumn + " or " + encryptKeyColumn + " is null");
            return null;
        }
        byte[] encryptInfo = Base64.decode(encryptInfoStr, Base64.NO_WRAP);
        byte[] encryptKey = Base64.decode(encryptKeyStr, Base64.NO_WRAP);
        return decodeToString(encryptKey, encryptInfo);
    }

    /**
     * CommonUtils.encrypt returns a pair of byte arrays. putSensitiveInfo treats index 0 as the
     * key and index 1 as the ciphertext. A null result is passed on as null.
     */
    private byte[][] encodeToByteArr(String srcData) {
        LogUtil.d(TAG, ExceptionFormatter.appendAndBuild(srcData,
                new StringBuilder("encodeToByteArr in , srcData is ")));
        byte[][] result = CommonUtils.encrypt(srcData.getBytes());
        if (result == null) {
            LogUtil.e(TAG, ExceptionFormatter.appendAndBuild(srcData,
                    new StringBuilder("encodeToByteArr fail, data is ")));
            return null;
        }
        return result;
    }

    /**
     * An empty value or a failed encryption leaves both columns out of values, so the row stores
     * NULL there and getSensitiveInfo later returns null for that field.
     */
    private void putSensitiveInfo(ContentValues values, String info,
                                  String infoColumn, String encryptKeyColumn) {
        if (TextUtils.isEmpty(info)) {
            LogUtil.i(TAG, new String[]{CommonHelpers.concat(infoColumn, " is null, not need to encrypt")});
            return;
        }
        byte[][] salt = encodeToByteArr(info);
        if (salt == null) {
            LogUtil.e(TAG, ExceptionFormatter.concat("buildStorageInfo but encrypt ", infoColumn,
                    " fail, stop build"));
            return;
        }
        // Index 1, the ciphertext, goes to the value column and index 0, the key, goes to the key
        // column; decodeToString expects them in exactly this pairing.
        String encryptInfo = Base64.encodeToString(salt[1], Base64.NO_WRAP);
        String saltKey = Base64.encodeToString(salt[0], Base64.NO_WRAP);
        values.put(infoColumn, encryptInfo);
        values.put(encryptKeyColumn, saltKey);
    }

    public void closeDB() {
        synchronized (DiscoveredPrinterTableManager.class) {
            SQLiteDatabase dbWritable = mDBOpenHelper.getDbWritable();
            if (invalidDb(dbWritable)) {
                LogUtil.e(TAG, "Database is not open");
                return;
            }
            LogUtil.i(TAG, new String[]{"closeDB()"});
            dbWritable.close();
        }
    }

    /**
     * Returns true for an empty set. Inserts run one by one with no transaction, so the first
     * failed insert returns false while rows written before it stay in the table. Expired records
     * are skipped silently and don't count as failures.
     */
    public boolean insertToDb(Set<LocalPrinterInfo> printrInfoSet) {
        if (printrInfoSet == null) {
            LogUtil.w(TAG, "insert to db null printerInfo");
            return false;
        }
        synchronized (DiscoveredPrinterTableManager.class) {
            SQLiteDatabase dbWritable = mDBOpenHelper.getDbWritable();
            if (invalidDb(dbWritable)) {
                LogUtil.e(TAG, "DbOperationManager: Database is not open");
                return false;
            }
            for (LocalPrinterInfo localPrinterInfo : printrInfoSet) {
                long currentTime = System.currentTimeMillis() / MS_TO_SECOND;
                // Example: with a current time of 1,700,000,000 s and a stored stamp of
                // 1,697,000,000 s, the age of 3,000,000 exceeds 2,592,000, so the record is
                // dropped. An age of exactly 2,592,000 is still kept.
                if ((currentTime - localPrinterInfo.getLastUpdateTimeStamp()) > EXPIRED_TIME) {
                    LogUtil.i(TAG, new String[]{"data expired, drop it"});
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("device_name", localPrinterInfo.getDeviceName());
                putSensitiveInfo(values, localPrinterInfo.getUuid(),
                        "uuid", "UUID_encrypt_iv_key");
                putSensitiveInfo(values, localPrinterInfo.getMacAddress(),
                        "mac", "mac_encrypt_iv_key");
                putSensitiveInfo(values, localPrinterInfo.getSn(),
                        "sn", "sn_encrypt_iv_key");
                values.put("support_mdns_discover", (localPrinterInfo.isSupportMdnsDiscover() ? 1 : 0));
                values.put("support_sdk_discover", (localPrinterInfo.isSupportSdkDiscover() ? 1 : 0));
                values.put("support_mopria_protocol", (localPrinterInfo.isSupportMopriaProtocol() ? 1 : 0));
                values.put("support_sdk_protocol", (localPrinterInfo.isSupportSdkProtocol() ? 1 : 0));
                values.put("support_join_magic_ring", (localPrinterInfo.isSupportJoinMagicRing() ? 1 : 0));
                // Stored as the raw integer, matching how buildPrinterInfo reads it back.
                values.put("support_mopria_mdns_service", localPrinterInfo.getSupportMopriaMdnsService());
                values.put("last_update_time_stamp", localPrinterInfo.getLastUpdateTimeStamp());

                long result = dbWritable.insertWithOnConflict("printer_info", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                LogUtil.d(TAG, "Insert to database :" + result);
                if (result == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns every row decoded by buildPrinterInfo with no ordering requested. An SQLException
     * stops the loop and keeps the records built so far; an unopenable database gives an empty
     * list.
     */
    public List<LocalPrinterInfo> queryAll() {
        synchronized (DiscoveredPrinterTableManager.class) {
            LogUtil.i(TAG, new String[]{"query all device"});
            SQLiteDatabase dbWritable = mDBOpenHelper.getDbWritable();
            if (invalidDb(dbWritable)) {
                LogUtil.e(TAG, "DbOperationManager: Database is not open");
                return new ArrayList<>();
            }
            Cursor cursor = null;
            List<LocalPrinterInfo> localPrinterInfoList = new ArrayList<>();
            try {
                cursor = dbWritable.query(TABLE_NAME, null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    LocalPrinterInfo discoveredPrinterInfo = buildPrinterInfo(cursor);
                    LogUtil.d(TAG, "discoveredPrinterInfo=" + discoveredPrinterInfo);
                    localPrinterInfoList.add(discoveredPrinterInfo);
                }
            } catch (SQLException e) {
                LogUtil.e(TAG, "Query datas :" + e.getLocalizedMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            LogUtil.d(TAG, "Get all device infos size :" + localPrinterInfoList.size());
            return localPrinterInfoList;
        }
    }

    /**
     * With a null where clause every row is removed. The return is the number of rows deleted, or
     * -1 when the database is unavailable.
     */
    public int deleteAll() {
        synchronized (DiscoveredPrinterTableManager.class) {
            LogUtil.i(TAG, new String[]{"DbOperationManager: delete from Db"});
            SQLiteDatabase dbWritable = mDBOpenHelper.getDbWritable();
            if (invalidDb(dbWritable)) {
                LogUtil.e(TAG, "DbOperationManager: Database is not open");
                return -1;
            }
            int res = dbWritable.delete("printer_info", null, null);
            LogUtil.d(TAG, "Delete from db result :" + res);
            return res;
        }
    }
}
