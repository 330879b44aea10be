/*
 * Content provider that serves read-only file descriptors for files sitting directly inside the
 * app's external cache logs directory, and returns null, 0 or false for every other operation.
 * openFile runs the same ordered access chain as ConnectLogStub. It then resolves the URI path
 * against that directory and refuses any file whose parent is not exactly that directory. The
 * public constants are shared with ConnectLogStub, which builds the URIs it hands out from them.
 */
package com.hihonor.clouddevicemanager.sharelogs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.ConfigManager;

public class IConnectLogProvider extends ContentProvider {
    /**
     * Appended to the package name to form the authority, so changing it changes the URIs that
     * ConnectLogStub hands out.
     */
    public static final String AUTHORITY_SUBFIX = ".logprovider";

    public static final String CACHE_LOG_FILE_PATH = "logs";

    public static final String LOG_PROVIDER_PREFIX = "content://";

    private static final String TAG = "IConnectLogProvider";

    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    /**
     * The provider keeps no state, so nothing is set up here.
     */
    @Override
    public final boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public final ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Same ordered chain as in ConnectLogStub: not own system, same process, either named
        // permission, then the uid whitelist.
        boolean allowAccess = false;
        if (!SystemUtils.isOwnSystem()) {
            LogUtil.i(TAG, new String[]{"out device permission"});
            allowAccess = true;
        } else if (SystemUtils.isSelfProcess()) {
            LogUtil.i(TAG, new String[]{"self process permission"});
            allowAccess = true;
        } else {
            // getContext is the provider's own context, and checkCallingPermission uses the
            // identity of the binder caller of the current request.
            Context context = getContext();
            int permissionCheck = 0;
            String permiss = "com.hihonor.iconnect.clouddevicemanager.BIND_SERVICE";
            permissionCheck = context.checkCallingPermission(permiss);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                LogUtil.i(TAG, new String[]{"system or signature permission"});
                allowAccess = true;
            } else {
                permiss = "com.hihonor.permission.DISTRIBUTED_DATASYNC";
                permissionCheck = context.checkCallingPermission(permiss);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.i(TAG, new String[]{"dangerous permission"});
                    allowAccess = true;
                } else {
                    boolean isInPackageWhiteList = ConfigManager.getInstance()
                        .isPackageInWhiteList(context, Binder.getCallingUid());
                    if (!isInPackageWhiteList) {
                        LogUtil.e(TAG, "permission denied");
                        allowAccess = false;
                    } else {
                        LogUtil.i(TAG, new String[]{"granted white list"});
                        allowAccess = true;
                    }
                }
            }
        }
        if (!allowAccess) {
            Log.e(TAG, "check permission failed.");
            return null;
        }
        File cacheDir = getContext().getExternalCacheDir();
        File file = new File(cacheDir, CACHE_LOG_FILE_PATH);
        File targetFile = new File(file, uri.getPath().substring(1));
        // A file is served only when its direct parent is the logs directory, compared by absolute
        // path. a.log passes, while sub/a.log has parent logs/sub and ../x.log has parent logs/..,
        // so both are rejected.
        if ((targetFile.getParentFile() == null) ||
            !targetFile.getParentFile().getAbsolutePath().equals(file.getAbsolutePath())) {
            // 正常请求直接return，增加一条异常打印并不处理
            Log.e(TAG, "invalid file uri");
            return null;
        }
        // The requested mode is ignored and the file is always opened read-only. open throws
        // FileNotFoundException if the file does not exist.
        return ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Nullable
    @Override
    public final Cursor query(@NonNull Uri uri,
        @Nullable String[] projection,
        @Nullable String selection,
        @Nullable String[] selectionArgs,
        @Nullable String sortOrder) {
        return null;
    }

    @Override
    public final int update(@NonNull Uri uri,
        @Nullable ContentValues values,
        @Nullable String selection,
        @Nullable String[] selectionArgs) {
        return 0;
    }
}
