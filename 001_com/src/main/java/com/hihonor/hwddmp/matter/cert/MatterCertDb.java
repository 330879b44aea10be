/*
 * Stores Matter certificates in a SQLite database through one shared helper instance. PAA
 * certificates live in a table keyed by subject key id, where saving an id that already exists
 * replaces its row. Controller certificates live in a table with no key, so saveAppCert deletes
 * the matching row before it inserts. The read and write methods are synchronized on the single
 * instance, so calls from different threads run one at a time. deleteCerts trims the controller
 * rows to the homes passed in and keeps the rows that have no home id.
 */
package com.hihonor.hwddmp.matter.cert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;

/**
 * Local store of the Matter certificates: PAA certificates by subject key id, and this app's
 * controller certificates per home or user.
 */
public final class MatterCertDb extends SQLiteOpenHelper {
    private static final String TAG = "MatterCertDb";

    private static final String DB_NAME = "matter_cert.db";

    private static final int DB_VERSION = 1;

    private static final String TABLE_PAA = "paa_cert";

    private static final String TABLE_APP = "app_cert";

    /**
     * volatile makes the double-checked locking in getInstance work, so another thread never sees
     * a half-built helper.
     */
    private static volatile MatterCertDb sInstance;

    private MatterCertDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static MatterCertDb getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MatterCertDb.class) {
                if (sInstance == null) {
                    // The application context is used when there is one. Later calls get this same
                    // instance whatever context they pass.
                    sInstance = new MatterCertDb(context.getApplicationContext() == null
                        ? context : context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // skid is the primary key, so the table holds at most one certificate per subject key id.
        db.execSQL("CREATE TABLE " + TABLE_PAA + " (skid TEXT PRIMARY KEY, paa TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_APP + " (app_dev_id TEXT, home_id TEXT, user_id TEXT, noc TEXT, "
            + "icac TEXT, ipk TEXT, ipk_iv TEXT, fabric_id INTEGER, node_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade throws away all stored certificates and recreates empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP);
        onCreate(db);
    }

    public synchronized boolean isExistPaa() {
        try (Cursor cursor = getReadableDatabase().query(TABLE_PAA, new String[] {"skid"}, null, null, null, null,
            null, "1")) {
            return cursor.moveToFirst();
        }
    }

    public synchronized MatterPaaCertEntity getPaaCertWithSkid(String skid) {
        if (skid == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE_PAA, new String[] {"skid", "paa"}, "skid = ?",
            new String[] {skid}, null, null, null)) {
            // An unknown skid gives null, the same as a null skid.
            if (!cursor.moveToFirst()) {
                return null;
            }
            MatterPaaCertEntity entity = new MatterPaaCertEntity();
            entity.mSkid = cursor.getString(0);
            entity.mPaa = cursor.getString(1);
            return entity;
        }
    }

    public synchronized void savePaaCertWithSkid(String skid, String paa) {
        if (skid == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("skid", skid);
        values.put("paa", paa);
        // CONFLICT_REPLACE overwrites the certificate already stored under the same skid.
        getWritableDatabase().insertWithOnConflict(TABLE_PAA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void saveAllPaaCerts(List<MatterPaaCertEntity> paaCerts) {
        if (paaCerts == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // The whole list is written in one transaction. If an insert throws, endTransaction runs
        // without setTransactionSuccessful and nothing from the list is kept.
        db.beginTransaction();
        try {
            for (MatterPaaCertEntity entity : paaCerts) {
                ContentValues values = new ContentValues();
                values.put("skid", entity.mSkid);
                values.put("paa", entity.mPaa);
                db.insertWithOnConflict(TABLE_PAA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores controller certificates; an entity replaces the stored one of the same app and home
     * (or user).
     */
    public synchronized void saveAppCert(List<MatterControllerCertEntity> certs) {
        if (certs == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (MatterControllerCertEntity entity : certs) {
                // The home id takes precedence: an entity with both ids replaces by home. An
                // entity with neither id deletes nothing and is added as a new row.
                if (entity.mHomeId != null) {
                    db.delete(TABLE_APP, "app_dev_id = ? AND home_id = ?",
                        new String[] {String.valueOf(entity.mAppDevId), entity.mHomeId});
                } else if (entity.mUserId != null) {
                    db.delete(TABLE_APP, "app_dev_id = ? AND user_id = ?",
                        new String[] {String.valueOf(entity.mAppDevId), entity.mUserId});
                }
                ContentValues values = new ContentValues();
                values.put("app_dev_id", entity.mAppDevId);
                values.put("home_id", entity.mHomeId);
                values.put("user_id", entity.mUserId);
                values.put("noc", entity.mNoc);
                values.put("icac", entity.mIcac);
                values.put("ipk", entity.mIpk);
                values.put("ipk_iv", entity.mIpkIv);
                values.put("fabric_id", entity.mFabricId);
                values.put("node_id", entity.mNodeId);
                // A plain insert; the only thing that keeps duplicate rows out is the delete
                // before it.
                db.insert(TABLE_APP, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized boolean isExistCertWithHomeId(String homeId, String appDevId) {
        return exists("home_id = ? AND app_dev_id = ?", homeId, appDevId);
    }

    public synchronized boolean isExistCertWithUserId(String userId, String appDevId) {
        return exists("user_id = ? AND app_dev_id = ?", userId, appDevId);
    }

    private boolean exists(String selection, String first, String second) {
        // A null id answers false without querying the database.
        if (first == null || second == null) {
            return false;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE_APP, new String[] {"noc"}, selection,
            new String[] {first, second}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Removes the controller certificates of every home that is not in homeIds (the homes the
     * user belongs to now); the user's own certificate stays.
     */
    public synchronized void deleteCerts(List<String> homeIds) {
        if (homeIds == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Lists each distinct home id. Rows with a null home id, such as a user's own certificate,
        // are never listed and so are never deleted.
        try (Cursor cursor = db.query(true, TABLE_APP, new String[] {"home_id"}, "home_id IS NOT NULL", null,
            null, null, null, null)) {
            while (cursor.moveToNext()) {
                String homeId = cursor.getString(0);
                // For example, with rows for homes A and B and homeIds [A], B's rows are removed;
                // an empty list removes the rows of every home.
                if (!homeIds.contains(homeId)) {
                    // Removes the home's rows for every app device id, not for one app only.
                    int count = db.delete(TABLE_APP, "home_id = ?", new String[] {homeId});
                    LogUtil.i(TAG, "deleteCerts: " + count);
                }
            }
        }
    }
}
