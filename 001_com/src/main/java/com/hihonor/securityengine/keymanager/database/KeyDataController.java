/*
 * Stores key records in SQLite, with one table per calling package, and reads them back as KeyData
 * objects. getInstance must run first, because it creates the shared static helper that every
 * later database call goes through. A mapping table, key_map_table, links each package name to its
 * own table. createTable adds that mapping row and builds the package table. Every public read or
 * write first resolves the package's table through getTableName, gets the database from
 * getKeyStoreDb, and then binds caller values as "?" arguments. insert updates the row in place if
 * the alias already exists, so it acts as an upsert.
 */
package com.hihonor.securityengine.keymanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;

import com.hihonor.securityengine.keymanager.utils.BundleUtils;
import com.hihonor.securityengine.keymanager.utils.HashUtils;
import com.hihonor.securityengine.keymanager.utils.HnLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.CommonHelpers;

/**
 * KeyDataController database operation class
 */
public class KeyDataController {
    /**
     * Insert failed error code
     */
    public static final int INSERT_FAIL = -1;
    /**
     * Insert success code
     */
    public static final int INSERT_SUCCESS = 1;
    private static final String TAG = "KeyDataController";
    private static final String DROP_TABLE = "drop table if exists '%s'";
    /**
     * Guards only the lazy creation of sDbHelper. The public methods, apart from createTable, do
     * not hold it.
     */
    private static final Object LOCK = new Object();
    /**
     * The table name is filled in with String.format and quoted. alias is the primary key, so a
     * table holds at most one row per alias, and keyType cannot be null.
     */
    private static final String CREATE_KEY_STORE_TABLE = "create table if not exists '%s' (alias text primary key," +
            "keyAttr text,dataOwner text,dataOwnerPubKey text,keyType INTEGER not null,serviceType text," +
            "authId text,privateKey text,publicKey text,extInfo text,keyAlg int,keySize int,keyDigest int," +
            "keyPurpose int,algExtInfo text,dataCreator text)";
    /**
     * Maps query option names to column names and also acts as a whitelist. Only these mapped
     * column names are written into the SQL text; the option values are always bound as arguments.
     */
    private static Map<String, String> sQueryColumns = new HashMap<>();

    private static KeyDbHelper sDbHelper;

    static {
        sQueryColumns.put("dataCreator", "dataCreator");
        sQueryColumns.put("dataOwner", "dataOwner");
        sQueryColumns.put("dataOwnerPubKey", "dataOwnerPubKey");
        sQueryColumns.put("alias", "alias");
        sQueryColumns.put("keyType", "keyType");
        sQueryColumns.put("serviceType", "serviceType");
        sQueryColumns.put("authId", "authId");
        sQueryColumns.put("keyAttr", "keyAttr");
        // The option name differs from its column here: the option "digestAlgo" filters the
        // keyDigest column.
        sQueryColumns.put("digestAlgo", "keyDigest");
        sQueryColumns.put("keyPurpose", "keyPurpose");
        sQueryColumns.put("algExtInfo", "algExtInfo");
    }

    /**
     * Get a instance of {@link KeyDataController}
     *
     * @param context the context passed in from KeyService
     * @return keyManager Database operation instance
     */
    public static final KeyDataController getInstance(Context context) {
        // The helper is created once, from the first caller's context. Later calls with a
        // different context reuse it, and the controller itself comes lazily from the holder
        // class.
        synchronized (LOCK) {
            if (sDbHelper == null) {
                HnLog.info(TAG, "init dbHelper");
                sDbHelper = new KeyDbHelper(context);
            }
        }
        return DbHelperHolder.INSTANCE;
    }

    // Instance holder
    private static class DbHelperHolder {
        private static final KeyDataController INSTANCE = new KeyDataController();
    }

    /**
     * Fills every table column except nothing, so an update through insert overwrites all sixteen
     * stored fields with the new KeyData values.
     */
    private ContentValues generateContentValues(KeyData keyData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("alias", keyData.getKeyAlias());
        contentValues.put("keyAttr", keyData.getKeyAttribute());
        contentValues.put("dataOwner", keyData.getOwnerPkgName());
        contentValues.put("dataOwnerPubKey", keyData.getStringOwnerPubKey());
        contentValues.put("serviceType", keyData.getServiceType());
        contentValues.put("authId", keyData.getAuthId());
        contentValues.put("privateKey", keyData.getStringPrivateKey());
        contentValues.put("publicKey", keyData.getStringPublicKey());
        contentValues.put("extInfo", keyData.getExtInfo());
        contentValues.put("keyType", keyData.getKeyType());
        contentValues.put("keyAlg", keyData.getKeyAlg());
        contentValues.put("keySize", keyData.getKeySize());
        contentValues.put("keyDigest", keyData.getKeyDigest());
        contentValues.put("keyPurpose", keyData.getKeyPurpose());
        contentValues.put("algExtInfo", keyData.getAlgExtInfo());
        contentValues.put("dataCreator", keyData.getDataCreator());
        return contentValues;
    }

    /**
     * Builds a "selection" string and a parallel "selectionArgs" array. Each clause and its
     * argument are added in the same loop pass, so the placeholders and the arguments stay in
     * step. Example: options {keyType=2, alias="k1", foo="x"} give two clauses joined by " and ",
     * with arguments ["2","k1"] in the same order. foo is skipped. The clause order follows the
     * Bundle's key iteration. A null options value returns an empty Bundle.
     */
    private Bundle generateQueryCriteria(Bundle options) {
        Bundle bundle = new Bundle();
        if (options == null) {
            return bundle;
        }

        StringBuffer selection = new StringBuffer();
        List<String> selectionArgsList = new ArrayList<>();
        for (String option : options.keySet()) {
            String subSelection = getSubSelection(option, options, selectionArgsList);
            if (subSelection == null) {
                continue;
            }
            // The first clause gets no " and " prefix. Later clauses are appended after one.
            if ("".equals(selection.toString())) {
                selection.append(subSelection);
            } else {
                selection.append(" and ");
                selection.append(subSelection);
            }
        }
        bundle.putString("selection", selection.toString());
        bundle.putStringArray("selectionArgs", selectionArgsList.toArray(new String[0]));
        return bundle;
    }

    /**
     * Returns null, not an empty list, when the cursor has no rows, and the public query methods
     * pass that null on. The queries use a null projection, so every column name read below is
     * present in the cursor.
     */
    private List<KeyData> getKeyDataList(Cursor cursor) {
        List<KeyData> keyDataList;
        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            HnLog.error(TAG, "KeyStoreData not found");
            return null;
        }
        keyDataList = new ArrayList<>();
        do {
            KeyData keyData =
                    new KeyData.Builder(cursor.getString(cursor.getColumnIndex("alias"))).setKeyAttribute(
                            cursor.getString(cursor.getColumnIndex("keyAttr")))
                            .setOwnerPkgName(cursor.getString(cursor.getColumnIndex("dataOwner")))
                            .setStringOwnerPubKey(
                                    cursor.getString(cursor.getColumnIndex("dataOwnerPubKey")))
                            .setKeyType(cursor.getInt(cursor.getColumnIndex("keyType")))
                            .setServiceType(cursor.getString(cursor.getColumnIndex("serviceType")))
                            .setAuthId(cursor.getString(cursor.getColumnIndex("authId")))
                            .setStringPrivateKey(cursor.getString(cursor.getColumnIndex("privateKey")))
                            .setStringPublicKey(cursor.getString(cursor.getColumnIndex("publicKey")))
                            .setExtInfo(cursor.getString(cursor.getColumnIndex("extInfo")))
                            .setKeyAlg(cursor.getInt(cursor.getColumnIndex("keyAlg")))
                            .setKeySize(cursor.getInt(cursor.getColumnIndex("keySize")))
                            .setKeyDigest(cursor.getInt(cursor.getColumnIndex("keyDigest")))
                            .setKeyPurpose(cursor.getInt(cursor.getColumnIndex("keyPurpose")))
                            .setAlgExtInfo(cursor.getString(cursor.getColumnIndex("algExtInfo")))
                            .setDataCreator(cursor.getString(cursor.getColumnIndex("dataCreator"))).build();
            keyDataList.add(keyData);
        } while (cursor.moveToNext());
        return keyDataList;
    }

    /**
     * getWritableDatabase can throw SQLiteException. That case is turned into a null return, which
     * each caller checks. Reads use this writable handle as well.
     */
    private SQLiteDatabase getKeyStoreDb() {
        SQLiteDatabase db;
        try {
            if (sDbHelper == null) {
                HnLog.error(TAG, "DbHelper is null.");
                return null;
            }
            db = sDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            HnLog.error(TAG, "Catch SQLiteException when get db");
            return null;
        }
        return db;
    }

    /**
     * Adds at most one argument to selectionArgsList and returns the matching clause, or null if
     * the option is not whitelisted or its value is missing. In that case no argument is added, so
     * the list stays aligned with the clauses.
     */
    private String getSubSelection(String option, Bundle options, List<String> selectionArgsList) {
        String subSelection = null;
        if (options == null) {
            return null;
        }
        if (!sQueryColumns.containsKey(option)) {
            return null;
        }
        switch (option) {
            case "keyType":
                // Bundle.getInt returns 0 when the stored value is not an int, so a wrongly typed
                // keyType filters on keyType 0.
                selectionArgsList.add(Integer.toString(options.getInt(option)));
                subSelection = CommonHelpers.appendTwo(new StringBuilder(), sQueryColumns.get(option), " = ? ");
                break;
            case "dataOwnerPubKey":
                byte[] value = BundleUtils.getByteArray(options, option);
                if (value == null) {
                    return null;
                }
                // ISO-8859-1 maps each byte from 0 to 255 to exactly one char, so the argument
                // string has one char per byte of the key.
                selectionArgsList.add(new String(value, StandardCharsets.ISO_8859_1));
                subSelection = CommonHelpers.appendTwo(new StringBuilder(), sQueryColumns.get(option), " = ? ");
                break;
            default:
                String optionArg = options.getString(option);
                if (optionArg == null) {
                    return null;
                }
                selectionArgsList.add(optionArg);
                subSelection = CommonHelpers.appendTwo(new StringBuilder(), sQueryColumns.get(option), " = ? ");
                break;
        }
        return subSelection;
    }

    /**
     * Looks up the package's table name in key_map_table and uses only the first matching row. It
     * returns null if the package is null, the database is unavailable, or no mapping exists.
     */
    private String getTableName(String pkgName) {
        if (pkgName == null) {
            HnLog.error(TAG, "pkgName is null!");
            return null;
        }
        SQLiteDatabase db = getKeyStoreDb();
        if (db == null) {
            HnLog.error(TAG, "KeyStoreDb is null");
            return null;
        }
        String tableName = null;
        try (Cursor cursor = db.query("key_map_table", null, "PkgName = ?",
                new String[] {pkgName}, null, null, null)) {
            if (cursor == null) {
                HnLog.error(TAG, "queryTableName failed! cursor is null!");
                return null;
            }
            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                HnLog.error(TAG, "tableName not found");
            } else {
                tableName = cursor.getString(cursor.getColumnIndex("TableName"));
            }
        }
        return tableName;
    }

    /**
     * Create a table for the caller package name.
     *
     * @param pkgName the package name of the caller
     * @return true if create successfully, or false if error
     */
    public synchronized boolean createTable(String pkgName) {
        if (pkgName == null) {
            HnLog.error(TAG, "pkgName is null!");
            return false;
        }
        // An existing mapping counts as success, and the method leaves the existing table and its
        // rows untouched.
        if (getTableName(pkgName) != null) {
            HnLog.debug(TAG, "Table already exists.");
            return true;
        }
        String value = HashUtils.sha256InString(pkgName);
        if (value == null) {
            HnLog.error(TAG, "generate table name failed");
            return false;
        }
        // The name is "T" plus the SHA-256 string of the package name. The same package therefore
        // always derives the same table name.
        String tableName = "T".concat(value);
        SQLiteDatabase db = getKeyStoreDb();
        if (db == null) {
            HnLog.error(TAG, "KeyStoreDb is null");
            return false;
        }
        // The mapping insert, the drop and the create run in one transaction. If any statement
        // throws, the transaction is never marked successful, so endTransaction rolls all of them
        // back.
        db.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("PkgName", pkgName);
            contentValues.put("TableName", tableName);
            db.insert("key_map_table", null, contentValues);
            String createIndexStr = String.format(Locale.ENGLISH, CREATE_KEY_STORE_TABLE, tableName);
            // Drops any leftover table with the derived name before creating it. The new mapping
            // then always points at a freshly created, empty table.
            db.execSQL(String.format(Locale.ENGLISH, DROP_TABLE, tableName));
            db.execSQL(createIndexStr);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            HnLog.error(TAG, "createTable transaction failed");
            // The finally block still runs after this return, so the transaction is closed on
            // failure too.
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Delete KeyData information of the specified keyAlias.
     *
     * @param keyAlias the identification of key
     * @param pkgName the package name of caller
     * @return deleted number if delete successes, or 0 if delete failed
     */
    public int deleteByKeyAlias(String keyAlias, String pkgName) {
        HnLog.info(TAG, "deleteByKeyAlias start");
        if (keyAlias == null || pkgName == null) {
            HnLog.error(TAG, "Params is null!");
            return 0;
        }
        String tableName = getTableName(pkgName);
        if (tableName == null) {
            HnLog.error(TAG, "The table of package is not exist!");
            return 0;
        }
        SQLiteDatabase db = getKeyStoreDb();
        if (db == null) {
            HnLog.error(TAG, "KeyStoreDb is null");
            return 0;
        }
        try {
            // Returns the number of rows deleted, which is at most 1 because alias is the primary
            // key. A return of 0 can mean either that no row matched or that an error occurred.
            return db.delete(tableName, "alias = ? ", new String[] {keyAlias});
        } catch (SQLiteException e) {
            HnLog.error(TAG, "delete failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Insert keyData information
     *
     * @param keyData the keyData to insert
     * @param pkgName the package name of caller
     * @return INSERT_FAIL: Insert failed; INSERT_SUCCESS: Insert success; the number of updated rows
     *         if the alias already exists; 0 if the params, table or database are unavailable.
     */
    public int insert(KeyData keyData, String pkgName) {
        HnLog.info(TAG, "insert start");
        if (keyData == null || pkgName == null) {
            HnLog.error(TAG, "Params is null!");
            return 0;
        }
        ContentValues contentValues = generateContentValues(keyData);
        String tableName = getTableName(pkgName);
        if (tableName == null) {
            HnLog.error(TAG, "Table name is not exist!");
            return 0;
        }
        SQLiteDatabase db = getKeyStoreDb();
        if (db == null) {
            HnLog.error(TAG, "KeyStoreDb is null");
            return 0;
        }
        // Checks for an existing row with this alias to choose between insert and update. The
        // cursor is only used for its row count.
        try (Cursor cursor = db.query(tableName, null, "alias = ?",
                new String[] {keyData.getKeyAlias()}, null, null, null)) {
            if (cursor == null) {
                HnLog.error(TAG, "Cursor is null!");
                return 0;
            }
            if (cursor.getCount() == 0) {
                try {
                    // SQLiteDatabase.insert reports failure by returning -1. The catch below
                    // handles the exceptions it may still throw.
                    if (db.insert(tableName, null, contentValues) == -1) {
                        HnLog.error(TAG, "insert failed");
                        return INSERT_FAIL;
                    }
                    return INSERT_SUCCESS;
                } catch (SQLException e) {
                    HnLog.error(TAG, "insert failed, " + e.getMessage());
                    return INSERT_FAIL;
                }
            } else {
                try {
                    // Returns the updated row count, normally 1 since alias is unique. This is the
                    // same value as INSERT_SUCCESS, so callers cannot tell an update from a fresh
                    // insert.
                    return db.update(tableName, contentValues, "alias = ?",
                            new String[] {keyData.getKeyAlias()});
                } catch (SQLException e) {
                    HnLog.error(TAG, "insert failed, " + e.getMessage());
                    return INSERT_FAIL;
                }
            }
        }
    }

    /**
     * Query KeyData information of the specified keyAlias.
     *
     * @param keyAlias the identification of key
     * @param pkgName the package name of caller
     * @return list of keyData
     */
    public List<KeyData> queryByKeyAlias(String keyAlias, String pkgName) {
        if (keyAlias == null || pkgName == null) {
            HnLog.error(TAG, "Params is null!");
            return null;
        }
        String tableName = getTableName(pkgName);
        if (tableName == null) {
            HnLog.error(TAG, "The table of package is not exist!");
            return null;
        }
        SQLiteDatabase db = getKeyStoreDb();
        if (db == null) {
            HnLog.error(TAG, "KeyStoreDb is null");
            return null;
        }
        // The filter uses the alias primary key, so the list holds at most one KeyData.
        try (Cursor cursor = db.query(tableName, null, "alias = ?", new String[] {keyAlias}, null,
                null, null)) {
            if (cursor == null) {
                HnLog.error(TAG, "queryByKeyAlias failed! cursor is null!");
                return null;
            }
            return getKeyDataList(cursor);
        }
    }

    /**
     * Query KeyData information of the specified query conditions,
     * query conditions includes dataCreator, dataOwner, dataOwnerPubKey, alias, keyType,
     * serviceType, authId, keyAttr, digestAlgo, keyPurpose, algExtInfo
     *
     * @param options the query conditions
     * @param pkgName the package name of caller
     * @return list of keyData
     */
    public List<KeyData> queryByUnionFields(Bundle options, String pkgName) {
        if (options == null || pkgName == null) {
            HnLog.error(TAG, "Params is null");
            return null;
        }
        String tableName = getTableName(pkgName);
        if (tableName == null) {
            HnLog.error(TAG, "The table of package is not exist!");
            return null;
        }
        // Options with no whitelisted key produce an empty selection. Example: a Bundle holding
        // only "keySize" returns null here instead of matching every row.
        Bundle queryBundle = generateQueryCriteria(options);
        String selection = queryBundle.getString("selection");
        if (TextUtils.isEmpty(selection)) {
            HnLog.error(TAG, "No query criteria");
            return null;
        }
        String[] selectionArgs = BundleUtils.getStringArray(queryBundle, "selectionArgs");
        // Both checks are needed: the selection text and the arguments come from separate Bundle
        // entries, and the query must not run without bound values.
        if (selectionArgs == null || selectionArgs.length == 0) {
            HnLog.error(TAG, "No query criteria");
            return null;
        }
        SQLiteDatabase db = getKeyStoreDb();
        if (db == null) {
            HnLog.error(TAG, "KeyStoreDb is null");
            return null;
        }
        // Reads the argument array from the Bundle again rather than reusing selectionArgs. The
        // contents are the same array entry that was checked above.
        try (Cursor cursor = db.query(tableName, null, selection,
                BundleUtils.getStringArray(queryBundle, "selectionArgs"), null, null, null)) {
            if (cursor == null) {
                HnLog.error(TAG, "queryByUnionFields failed! cursor is null!");
                return null;
            }
            return getKeyDataList(cursor);
        }
    }
}
