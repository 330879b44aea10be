package com.hihonor.print.ui.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import com.hihonor.print.util.HnLog;

/**
 * Asks the launcher to pin a shortcut of the app to the home screen.
 */
public final class ShortCutHelper {
    private static final String TAG = "ShortCutHelper";

    private ShortCutHelper() {
    }

    /**
     * Requests the pinned shortcut; nothing happens when the launcher does not support pinning.
     *
     * @param context context
     * @param request the shortcut to pin
     * @return whether the request was handed to the launcher
     */
    public static boolean createPinnedShortcuts(Context context, ShortCutCreateRequest request) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
            HnLog.i(TAG, "pinned shortcuts not supported");
            return false;
        }
        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, request.mId)
                .setShortLabel(request.mName)
                .setIcon(Icon.createWithBitmap(request.mIcon))
                .setIntent(request.mIntent)
                .setActivity(request.mActivity)
                .build();
        return shortcutManager.requestPinShortcut(shortcutInfo, null);
    }

    /**
     * What to pin: id, label, icon, the intent it starts and the activity it belongs to.
     */
    public static final class ShortCutCreateRequest {
        private final String mId;
        private final String mName;
        private final Bitmap mIcon;
        private final Intent mIntent;
        private final ComponentName mActivity;

        public ShortCutCreateRequest(String id, String name, Bitmap icon, Intent intent,
                ComponentName activity) {
            mId = id;
            mName = name;
            mIcon = icon;
            mIntent = intent;
            mActivity = activity;
        }
    }
}
