package com.hihonor.print.ui.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.hihonor.printassistant.R;

/**
 * Permission checks of the print screens. Once the user refused a permission for good, the
 * screens stop asking and offer the app's settings page instead; that state is kept here.
 */
public final class PermissionResolveUtils {
    private static final String SP_NAME = "permission_resolve";
    private static final String KEY_JUMP_SETTING_LOCATION = "need_jump_setting_location";
    private static final String KEY_JUMP_SETTING_STORAGE = "need_jump_setting_storage";

    private PermissionResolveUtils() {
    }

    /**
     * @param activity activity
     * @return whether the precise location permission is granted
     */
    public static boolean checkLocationPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param activity activity
     * @return whether the storage (on Android 13 and up: images) permission is granted
     */
    public static boolean checkStoragePermission(Activity activity) {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Records whether the location permission can only be given in the settings page.
     *
     * @param activity activity
     * @param isNeedJumpSetting true once the user refused for good
     */
    public static void setIfNeedJumpSettingForLocationPermission(Activity activity, boolean isNeedJumpSetting) {
        prefs(activity).edit().putBoolean(KEY_JUMP_SETTING_LOCATION, isNeedJumpSetting).apply();
    }

    /**
     * Records whether the storage permission can only be given in the settings page.
     *
     * @param activity activity
     * @param isNeedJumpSetting true once the user refused for good
     */
    public static void setIfNeedJumpSettingForStoragePermission(Activity activity, boolean isNeedJumpSetting) {
        prefs(activity).edit().putBoolean(KEY_JUMP_SETTING_STORAGE, isNeedJumpSetting).apply();
    }

    /**
     * @param activity activity
     * @return whether the location permission is missing and only the settings page can give it
     */
    public static boolean checkIfNeedJumpSettingForLocationPermission(Activity activity) {
        return !checkLocationPermission(activity)
                && prefs(activity).getBoolean(KEY_JUMP_SETTING_LOCATION, false);
    }

    /**
     * @param activity activity
     * @return whether the storage permission is missing and only the settings page can give it
     */
    public static boolean checkIfNeedJumpSettingForStoragePermission(Activity activity) {
        return !checkStoragePermission(activity)
                && prefs(activity).getBoolean(KEY_JUMP_SETTING_STORAGE, false);
    }

    /**
     * The dialog that sends the user to the settings page for the location permission.
     *
     * @param activity activity
     * @param isFinishOnCancel whether cancelling closes the activity
     * @return the dialog, not shown yet
     */
    public static Dialog createJumpSettingForLocationPermission(Activity activity, boolean isFinishOnCancel) {
        return createJumpSettingDialog(activity, R.string.location_permission_setting_title,
                R.string.location_permission_setting_context, isFinishOnCancel);
    }

    /**
     * The dialog that sends the user to the settings page for the storage permission.
     *
     * @param activity activity
     * @param isFinishOnCancel whether cancelling closes the activity
     * @return the dialog, not shown yet
     */
    public static Dialog createJumpSettingForStoragePermission(Activity activity, boolean isFinishOnCancel) {
        return createJumpSettingDialog(activity, R.string.storage_permission_setting_title,
                R.string.storage_permission_setting_context, isFinishOnCancel);
    }

    private static Dialog createJumpSettingDialog(Activity activity, int titleId, int messageId,
            boolean isFinishOnCancel) {
        return new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    com.hihonor.print.util.Util.startActivitySafely(activity, intent);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (isFinishOnCancel) {
                        activity.finish();
                    }
                })
                .create();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
