/*
 * Keeps device identifier pairs in one SQLite table through Android's SQLiteOpenHelper. Each
 * public operation first gets the writable database through getDbWritable and checks it with
 * invalidDb, so an unopenable database gives an empty list, false or -1 rather than an exception.
 * insertToDb calls queryDbByUdid to find an existing row for the same udid and reuses that row's
 * _id, so the replace-on-conflict insert overwrites it instead of adding a second row.
 * queryAllDeviceId turns every row back into a DeviceInfo whose other fields are fixed
 * placeholders.
 */
package com.hihonor.hwddmp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.ExceptionFormatter;

public class DbOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes the helper call onUpgrade, which is empty, so a changed schema would not
     * reach databases that already exist.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "DeviceInfo.db";

    private static final String TAG = "DbOpenHelper";

    /**
     * _id INTEGER PRIMARY KEY aliases the SQLite rowid and is assigned automatically when an
     * insert omits it. device_udid has no unique constraint, so one row per udid holds only
     * because insertToDb reuses the _id.
     */
    private static final String SQL_CREATE_TABLE_DEVICE_INFO =
            "CREATE TABLE IF NOT EXISTS DeviceInfo "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "device_udid TEXT,"
                    + "device_uuid TEXT)";

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * getWritableDatabase may create or reopen the file. On SQLiteException this returns null, so
     * every caller must pass the result through invalidDb before use.
     */
    private SQLiteDatabase getDbWritable() {
        SQLiteDatabase dbWritable = null;
        Log.i(TAG, "getWriteableDatabase");
        try {
            dbWritable = getWritableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG, "DatabaseHelper, can't open database!");
        }
        return dbWritable;
    }

    private boolean invalidDb(SQLiteDatabase database) {
        if (null == database || !database.isOpen()) {
            Log.e(TAG, "DbOperationManager: Database is not open");
            return true;
        }
        return false;
    }

    /**
     * Collects the _id of every row with this udid. Index 0 is _id because a null column list
     * returns all columns in table order. The list is empty on no match, on an unopenable database
     * or on SQLException.
     */
    private List<Integer> queryDbByUdid(String deviceUdid) {
        Log.i(TAG, "query all device id");
        SQLiteDatabase dbWritable = getDbWritable();
        if (invalidDb(dbWritable)) {
            Log.e(TAG, "DbOperationManager: Database is not open");
            return new ArrayList<>();
        }
        Cursor cursor = null;
        List<Integer> keyList = new ArrayList<>();
        try {
            cursor = dbWritable.query("DeviceInfo", null, "device_udid=?",
                    new String[] {deviceUdid}, null, null, null);
            while (cursor.moveToNext()) {
                keyList.add(cursor.getInt(0));
            }
        } catch (SQLException e) {
            Log.e(TAG, "Query datas :" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "Get key list size :" + keyList.size());
        return keyList;
    }

    /**
     * Opens the database only to close it. A later call reopens it through getWritableDatabase.
     */
    public void closeDB() {
        SQLiteDatabase dbWritable = getDbWritable();
        if (invalidDb(dbWritable)) {
            Log.e(TAG, "DbOperationManager: Database is not open");
            return;
        }
        Log.i(TAG, "closeDB()");

        dbWritable.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        if (null == database) {
            Log.e(TAG, "SqliteDatabase onCreate error");
            return;
        }
        Log.i(TAG, "Database onCreate");
        try {
            database.execSQL(SQL_CREATE_TABLE_DEVICE_INFO);
        } catch (SQLException e) {
            Log.e(TAG, "DbOpenHelper oncreate sqlexception");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public boolean insertToDb(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            Log.w(TAG, "insert to db null deviceInfo");
            return false;
        }
        SQLiteDatabase dbWritable = getDbWritable();
        Log.i(TAG, "insert to db " + deviceInfo.toSecureString());
        if (invalidDb(dbWritable)) {
            Log.e(TAG, "DbOperationManager: Database is not open");
            return false;
        }
        // Example: a row with _id 3 already holds udid "A". Inserting udid "A" puts _id 3 into the
        // values, the primary-key clash triggers REPLACE, and row 3 is rewritten rather than a row
        // 4 being added.
        List<Integer> keyList = queryDbByUdid(deviceInfo.getDeviceUdid());

        ContentValues values = new ContentValues();
        if (!keyList.isEmpty()) {
            values.put("_id", keyList.get(0));
        }
        values.put("device_udid", deviceInfo.getDeviceUdid());
        values.put("device_uuid", deviceInfo.getDeviceId());

        // insertWithOnConflict returns the row id, or -1 on error, which becomes the boolean
        // result.
        long result = dbWritable.insertWithOnConflict("DeviceInfo", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d(TAG, "Insert to database :" + result);

        return result != -1;
    }

    public List<DeviceInfo> queryAllDeviceId() {
        Log.i(TAG, "query all device id");
        SQLiteDatabase dbWritable = getDbWritable();
        if (invalidDb(dbWritable)) {
            Log.e(TAG, "DbOperationManager: Database is not open");
            return new ArrayList<>();
        }
        Cursor cursor = null;
        List<DeviceInfo> deviceInfos = new ArrayList<>();
        String[] columns = {
                "_id",
                "device_udid",
                "device_uuid",
        };
        try {
            cursor = dbWritable.query("DeviceInfo", columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                cursor.getColumnCount();
                cursor.getColumnName(0);
                String deviceUdid = cursor.getString(1);
                String deviceId = cursor.getString(2);
                // Only the two stored ids come from the row. The other constructor arguments are
                // empty strings and the UNKNOW type name, and every row gets the same group-type
                // value 512.
                DeviceInfo deviceInfo = new DeviceInfo(deviceId,
                        deviceUdid, "", DeviceInfoUtils.DeviceTypeEnum.UNKNOW.name(), "");
                deviceInfo.setGroupTypeTrusted(512);
                deviceInfos.add(deviceInfo);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Query datas :" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "Get all device infos size :" + deviceInfos.size());
        return deviceInfos;
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has this udid, or -1 when the
     * database can't be opened.
     */
    public int deleteFromDb(String deviceUdid) {
        Log.i(TAG, "DbOperationManager: delete from Db");
        SQLiteDatabase dbWritable = getDbWritable();
        if (invalidDb(dbWritable)) {
            Log.e(TAG, "DbOperationManager: Database is not open");
            return -1;
        }
        int res = dbWritable.delete("DeviceInfo", "device_udid=?", new String[] {deviceUdid});
        ExceptionFormatter.describeInt("Delete from db result :", res, TAG);
        return res;
    }
}
