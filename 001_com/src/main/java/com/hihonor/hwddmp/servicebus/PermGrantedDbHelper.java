/*
 * Stores one permission grant per bus name in an SQLite table whose primary key is session_name,
 * so a new grant for the same name overwrites the old uid, pid and package. A single instance is
 * created on first use from DataBusService's context and then shared. Each operation opens a
 * database handle, runs one replace, query or delete and closes the handle before returning.
 * addEntry and checkPermission report 0 on success and -1 otherwise, and a check succeeds only
 * when all four stored columns match.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;

class PermGrantedDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "PermGrantedDbHelper";

    private static final String DATABASE_NAME = "perm_granted.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "granted";

    /**
     * Created by the first getInstance call and then reused for every later call.
     */
    private static PermGrantedDbHelper dbHelper = null;

    private PermGrantedDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * DataBusService's context is read only on the first call, so it must already be set before
     * any grant is stored or checked.
     */
    protected static PermGrantedDbHelper getInstance() {
        if (dbHelper == null) {
            Context context = DataBusService.getContext();
            dbHelper = new PermGrantedDbHelper(context);
        }
        return dbHelper;
    }

    protected int addEntry(String busName, int uid, int pid, String pkgName) {
        if (TextUtils.isEmpty(busName)) {
            LogUtil.e(TAG, "addEntry: invalid param");
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("session_name", busName);
        values.put("uid", uid);
        values.put("pid", pid);
        values.put("package_name", pkgName);

        SQLiteDatabase db = getWritableDatabase();
        // replace inserts a row or, when the session_name key already exists, overwrites it; it
        // returns the new row id, or -1 on failure.
        long ret = db.replace("granted", null, values);
        db.close();
        LogUtil.i(TAG, new String[]{"addEntry: result=" + ret});

        // Any row id collapses to 0 and only -1 passes through, e.g. row id 5 becomes 0.
        return (int)(ret != -1 ? 0 : ret);
    }

    protected int checkPermission(String sessionName, int uid, int pid, String pkgName) {
        if (TextUtils.isEmpty(sessionName)) {
            LogUtil.e(TAG, "checkPermission: invalid param");
            return -1;
        }
        String[] columns = {"session_name"};
        // A grant matches only if bus name, uid, pid and package are all equal; uid and pid are
        // turned into strings because the selection arguments are a string array.
        String selection = "session_name=? and uid=? and pid=? and package_name=?";
        String[] selectionArgs = {sessionName, String.valueOf(uid), String.valueOf(pid), pkgName};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "granted", columns, selection, selectionArgs, null, null, null);

        // ret stays -1 when no cursor comes back, so that case is denied like an empty result; any
        // positive row count becomes 0.
        int ret = -1;
        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }
        db.close();
        LogUtil.i(TAG, new String[]{"checkPermission: result=" + ret});

        return (ret > 0 ? 0 : -1);
    }

    /**
     * Writes every stored grant as one line under a heading, in the order the query returns them.
     */
    protected void dump(PrintWriter writer) {
        writer.println("----Granted Permissions------");
        String[] columns = {"session_name", "uid", "pid", "package_name"};
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "granted", columns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String sessionName = cursor.getString(0);
                int uid = cursor.getInt(1);
                int pid = cursor.getInt(2);
                String pkgName = cursor.getString(3);
                writer.println("busName=" + sessionName + " uid=" + uid
                        + " pid=" + pid + " pkgName=" + pkgName);
            }
            cursor.close();
        }
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.i(TAG, new String[]{"onCreate enter"});
        // Making session_name the primary key is what turns replace in addEntry into an overwrite
        // per bus name.
        String sql = "CREATE TABLE IF NOT EXISTS granted ("
                + "session_name TEXT, "
                + "uid INTEGER, "
                + "pid INTEGER, "
                + "package_name TEXT, "
                + "primary key(session_name)"
                + ")";
        db.execSQL(sql);
        LogUtil.i(TAG, new String[]{"onCreate leave"});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.i(TAG, new String[]{"onUpgrade enter, oldVersion=" + oldVersion
                + " newVersion=" + newVersion});
        // Moving to a new schema version discards every stored grant and rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS granted");
        onCreate(db);
        LogUtil.i(TAG, new String[]{"onUpgrade leave"});
    }

    protected void removeAllEntries() {
        LogUtil.i(TAG, new String[]{"removeAllEntries enter"});
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row.
        db.delete(TABLE_NAME, null, null);
        db.close();
        LogUtil.i(TAG, new String[]{"removeAllEntries leave"});
    }

    protected int removeEntry(String busName) {
        if (TextUtils.isEmpty(busName)) {
            LogUtil.e(TAG, "removeEntry: invalid param");
            return -1;
        }
        String whereClause = "session_name=?";
        String[] whereArgs = {busName};
        SQLiteDatabase db = getWritableDatabase();
        // The deleted row count is only logged; for any non-empty busName the method returns 0,
        // even when no row matched.
        int ret = db.delete(TABLE_NAME, whereClause, whereArgs);
        db.close();
        LogUtil.i(TAG, new String[]{"removeEntry: result=" + ret});

        return 0;
    }
}
