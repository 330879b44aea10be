/*
 * Opens DiscoveredDevice.db at version 1 and creates its table with whatever statement the caller
 * passes in, so the schema lives with that caller. SQLiteOpenHelper runs onCreate the first time
 * getWritableDatabase makes the file.
 */
package com.hihonor.hwddmp.database.discover;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.hihonor.hwddmp.utils.LogUtil;

/**
 * The database of discovered printers, DiscoveredDevice.db; the table is created with the
 * statement its manager hands in.
 */
public class DiscoveredDeviceDBOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "DiscoveredDeviceDBOpenHelper";

    private static final String DATABASE_NAME = "DiscoveredDevice.db";

    private static final int DATABASE_VERSION = 1;

    private final String createTableSql;

    public DiscoveredDeviceDBOpenHelper(Context context, String createTableSql) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.createTableSql = createTableSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(createTableSql);
    }

    /**
     * The writable database; null when it cannot be opened.
     */
    public SQLiteDatabase getDbWritable() {
        try {
            // getWritableDatabase can throw SQLiteException, for example on a full disk or a file
            // it cannot open; callers must check the result for null.
            return getWritableDatabase();
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "can't open database");
            return null;
        }
    }
}
