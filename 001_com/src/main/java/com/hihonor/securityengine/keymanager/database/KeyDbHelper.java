package com.hihonor.securityengine.keymanager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the key store database. It holds key_map_table, which maps a package name to its own key
 * table; KeyDataController creates the per-package tables.
 */
public class KeyDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "keystore.db";

    private static final int DB_VERSION = 1;

    private static final String CREATE_KEY_MAP_TABLE =
            "create table if not exists key_map_table (PkgName text primary key, TableName text)";

    public KeyDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_KEY_MAP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_KEY_MAP_TABLE);
    }
}
