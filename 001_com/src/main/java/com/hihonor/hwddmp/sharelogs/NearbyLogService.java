/*
 * Bound Android service whose binder lists the app's log files under the external cache "logs"
 * directory as content URI strings. Each call first runs checkPermission, which tries its checks
 * in order and grants on the first that passes: non-own system, caller is this process, either
 * calling permission, then the calling uid's whitelist. A denied caller gets null, and so does a
 * missing or unreadable directory.
 */
package com.hihonor.hwddmp.sharelogs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class NearbyLogService extends Service {
    private static final String DANGER_APP_PERMISSION = "com.hihonor.permission.DISTRIBUTED_DATASYNC";

    private static final String SYSTEM_APP_PERMISSION = "com.hihonor.hwddmp.servicebus.BIND_SERVICE";
    private static final String TAG = "NearbyLogService";

    /**
     * Outer service context, kept so the inner binder class can pass it to the whitelist lookup.
     */
    private final Context mContext = this;

    private NearbyLogServiceInterface nearbyLogServiceInterface;

    public NearbyLogService() {
        // One binder is created per service instance and handed back to every bind.
        nearbyLogServiceInterface = new NearbyLogServiceInterface();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "Service onbind");
        return nearbyLogServiceInterface;
    }

    private class NearbyLogServiceInterface extends INearbyLogService.Stub {
        /**
         * Verify application permissions
         *
         * @return true if the application has permission; otherwise, false.
         */
        private boolean checkPermission() {
            // When this check passes, everything else is skipped and any caller is granted.
            if (!SystemUtils.isOwnSystem()) {
                // if it is a third-party device, allow it to have permission
                LogUtil.i(TAG, "out device permission");
                return true;
            }

            // own process
            if (SystemUtils.isSelfProcess()) {
                LogUtil.i(TAG, "self process permission");
                return true;
            }

            // Verify permissions
            if (checkCallingPermission(DANGER_APP_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                LogUtil.i(TAG, "dangerous permission");
                return true;
            }

            // Verify the signature permission
            if (checkCallingPermission(SYSTEM_APP_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                LogUtil.i(TAG, "system permission");
                return true;
            }

            // verify the whitelist
            if (CommonUtils.isPackageInWhiteList(mContext, Binder.getCallingUid())) {
                LogUtil.i(TAG, "granted white list");
                return true;
            }
            LogUtil.e(TAG, "permission denied");
            return false;
        }


        @Override
        public String[] getLogUris() {
            if (!checkPermission()) {
                LogUtil.i(TAG, "getLogUris failed, permission denied, " + "caller invalidate");
                // Callers must handle null here, as a denial returns null rather than an empty
                // array.
                return null;
            }
            ArrayList<String> providerLogUris = new ArrayList<>();
            String prefixUriString = "content://";
            String filePath = "/";
            final File ddmpLogsDir = new File(getExternalCacheDir(), "logs");
            LogUtil.i(TAG, "dir is " + ddmpLogsDir.getAbsolutePath());
            final File[] paths = ddmpLogsDir.listFiles();
            LogUtil.i(TAG, "files: " + Arrays.toString(paths));
            // listFiles gives null when the directory is absent, is not a directory or cannot be
            // read.
            if (paths == null) {
                return null;
            }
            for (final File zipFile : paths) {
                if (zipFile == null) {
                    continue;
                }
                final String zipUriPath = prefixUriString + getPackageName() + ".logprovider" + filePath
                    + zipFile.getName();
                providerLogUris.add(zipUriPath);
            }
            return providerLogUris.toArray(new String[0]);
        }
    }
}
