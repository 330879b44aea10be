/*
 * Serves a small key/value store through the ContentProvider interface, kept as a Java properties
 * file named link_config.properties in the app's cache directory. query loads the whole file and
 * returns a two-column key/value cursor, narrowed to the keys in selectionArgs when they are
 * given. insert merges ContentValues into the file by loading it, adding or overwriting keys, then
 * rewriting it whole. Both methods are synchronized on the provider instance, so a query and an
 * insert on the same instance never interleave. delete, update and getType do nothing.
 */
package com.hihonor.hwddmp.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.hwddmp.utils.LogUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import unnamed.CommonHelpers;

/**
 * 以属性文件形式读写连接配置信息的服务
 */
public class LinkConfigProvider extends ContentProvider {
    private static final String TAG = "LinkConfigProvider";

    /**
     * Resolved against getCacheDir on every call rather than held as a File, so the path follows
     * the current context.
     */
    private static final String CONFIG_FILE_NAME = "link_config.properties";

    @Override
    public boolean onCreate() {

        return false;
    }

    @Nullable
    @Override
    public synchronized Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // A missing file gives an empty cursor that still has its key and value columns, never
        // null.
        File file = new File(getContext().getCacheDir(), CONFIG_FILE_NAME);
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        Properties properties = new Properties();
        if (!file.exists()) {
            LogUtil.e(TAG, "query: create file fail");
            return cursor;
        }
        // If loading fails, the error is logged and the cursor goes back with no rows.
        try (FileReader reader = new FileReader(file)) {
            properties.load(reader);
            LogUtil.i(TAG, new String[]{"query: properties: " + properties});
            // 写入数据
            writePropertiesToCursor(properties, cursor, selectionArgs);
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("io exception: ")));
        }
        return cursor;
    }

    // 辅助方法：将Properties内容写入Cursor
    private void writePropertiesToCursor(Properties properties, MatrixCursor cursor, String[] queryKeys) {
        if (queryKeys == null) {
            // 返回全量键值对
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                cursor.addRow(new String[]{key, value});
            }
        } else {
            // 仅返回指定键的数据
            for (String queryKey : queryKeys) {
                String value = properties.getProperty(queryKey);
                if (value != null) {
                    cursor.addRow(new String[]{queryKey, value});
                }
            }
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {

        return null;
    }

    @Nullable
    @Override
    public synchronized Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        if (values == null) {
            LogUtil.e(TAG, "insert: values is null");
            return null;
        }
        LogUtil.i(TAG, new String[]{"insert: values: " + values});
        File file = new File(getContext().getCacheDir(), CONFIG_FILE_NAME);
        // The empty file is created on first insert so that the load below has something to read.
        if (!file.exists()) {
            try {
                boolean isSuccess = file.createNewFile();
                if (!isSuccess) {
                    LogUtil.i(TAG, new String[]{"insert: create file fail"});
                    return null;
                }
            } catch (IOException e) {
                LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("create file exception: ")));
                return null;
            }
        }
        Properties properties = new Properties();
        // Loading first keeps existing keys: only keys present in values change, and all others
        // are written back unchanged.
        try (FileReader reader = new FileReader(file)) {
            properties.load(reader);
            for (String key : values.keySet()) {
                properties.setProperty(key, values.getAsString(key));
            }
            // 读取已有内容后再打开写入流，避免文件在读取前被清空
            try (FileWriter writer = new FileWriter(file)) {
                // store rewrites the entire file, including a timestamp comment line even though
                // the comment argument is null.
                properties.store(writer, null);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("io exception: ")));
        }
        // No row Uri is produced, so callers get null whether or not the write succeeded.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {

        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {

        return 0;
    }
}
