/*
 * Tracks the signed-in account's numeric user id and reacts to login, logout and token-invalid
 * broadcasts. getCurUserId keeps the id in a static cache and reads it from
 * SystemUtils.getTcisInfo only when asked to refresh or when the cache still holds the default 0.
 * registerHwIdReceiver installs the receiver for all users and primes the cache. Each accepted
 * broadcast refreshes the id first and then forwards to TcisSameIdGroup, so the group code sees
 * the new id. Throughout, an id of 0 means no logged-in account.
 */
package com.hihonor.hwddmp.trustengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.util.Log;

import com.hihonor.hwddmp.utils.SystemUtils;

public class HwIdHandler {
    private static final String TAG = "HwIdHandler";

    /**
     * Guards curUserId: every read and write of the cache happens inside getCurUserId under this
     * lock, so a refresh and a cached read cannot interleave.
     */
    private static final Object CUR_USER_ID_LOCK = new Object();
    private static final String ACTION_TRUSTCIRCLE_LOGIN_SUCCEESS = "com.hihonor.trustcircle.intent.action.TCIS_LOGIN";
    private static final String ACTION_TRUSTCIRCLE_LOGOUT = "com.hihonor.trustcircle.intent.action.TCIS_LOGOUT";

    private static final String ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID =
            "com.hihonor.trustcircle.intent.action.TCIS_SERVICE_TOKEN_INVALID";
    private static final String TRUSTCIRCLE_BROADCAST_PERMISSION = "com.hihonor.permission.TRUST_CIRCLE_BROADCAST_SEND";

    /**
     * 0 stands for both "unknown" and "logged out", so a cache holding 0 is re-read on every call
     * even when refresh is false.
     */
    private static long curUserId = 0;
    private static final long DEFAULT_USER_ID_INT = 0;

    private static final HwIdReceiver hwIdReceiver = new HwIdReceiver();

    /**
     * With refresh false and a nonzero cache, returns the cache without touching system state.
     * Otherwise it re-reads hwUserId. Each failure path (no bundle, no key, non-numeric text)
     * resets the cache to 0, so a failed refresh never returns the previous account's id. Example:
     * "12345" caches and returns 12345; "abc" caches and returns 0.
     */
    public static long getCurUserId(boolean refresh) {
        Log.i(TAG, "getCurUserId: " + refresh);
        synchronized(CUR_USER_ID_LOCK) {
            if (!refresh && curUserId != DEFAULT_USER_ID_INT) {
                return curUserId;
            }

            BaseBundle bundle = SystemUtils.getTcisInfo();
            if (bundle == null) {
                Log.e(TAG, "getCurUserId: get bundle fail");
                curUserId = DEFAULT_USER_ID_INT;
                return DEFAULT_USER_ID_INT;
            }

            String userId = bundle.getString("hwUserId");
            if (userId == null) {
                Log.e(TAG, "getCurUserId: hwUserId is empty");
                curUserId = DEFAULT_USER_ID_INT;
                return DEFAULT_USER_ID_INT;
            }

            long myUserId = 0;
            try {
                myUserId = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                Log.e(TAG, "getCurUserId: userId parsed failed: " + e.getMessage());
                curUserId = DEFAULT_USER_ID_INT;
                return DEFAULT_USER_ID_INT;
            }

            Log.i(TAG, "getCurUserId: get userId ok");
            curUserId = myUserId;
            return myUserId;
        }
    }

    /**
     * Refreshes before notifying the group because TcisSameIdGroup.handleHwIdLogin hashes the
     * cached id read with refresh false. Without this refresh it would build the group id from the
     * previous account.
     */
    private static void handleHwIdLogin() {
        Log.i(TAG, "handleHwIdLogin");

        /* refresh current user id */
        getCurUserId(true);

        TcisSameIdGroup.getInstance().handleHwIdLogin();
    }

    /**
     * Refreshes first so later cached reads reflect the logged-out state. The group teardown works
     * from its remembered curGroupId, not from this id.
     */
    private static void handleHwIdLogout() {
        Log.i(TAG, "handleHwIdLogout");

        /* refresh current user id */
        getCurUserId(true);

        TcisSameIdGroup.getInstance().handleHwIdLogout();
    }

    public static boolean isDefaultId(long myUserId) {
        Log.i(TAG, "isDefaultId");

        if (myUserId == DEFAULT_USER_ID_INT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always forces a refresh, so each call reaches SystemUtils.getTcisInfo; any failure there
     * reports not logged in.
     */
    public static boolean isHwIdLogin() {
        Log.i(TAG, "isHwIdLogin");

        long userId = getCurUserId(true);
        if (userId == DEFAULT_USER_ID_INT) {
            return false;
        } else {
            return true;
        }
    }

    public static void registerHwIdReceiver() {
        Log.i(TAG, "registerHwIdReceiver");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TRUSTCIRCLE_LOGIN_SUCCEESS);
        intentFilter.addAction(ACTION_TRUSTCIRCLE_LOGOUT);
        intentFilter.addAction(ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID);

        // Oversea builds pass a null permission argument. Other builds pass
        // TRUSTCIRCLE_BROADCAST_PERMISSION as the required sender permission.
        if (SystemUtils.isOverseaVersion()) {
            SystemUtils.registerReceiverForAllUsers(TrustUtils.getMyContext(), hwIdReceiver, intentFilter, null, null);
        } else {
            SystemUtils.registerReceiverForAllUsers(TrustUtils.getMyContext(), hwIdReceiver, intentFilter,
                    TRUSTCIRCLE_BROADCAST_PERMISSION, null);
        }

        // Primes the cache so the first getCurUserId(false) after registration does not fall back
        // to a system read.
        getCurUserId(true);
    }

    private static class HwIdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive");
            if (context == null || intent == null) {
                Log.e(TAG, "onReceive: no context or intent");
                return;
            }

            // Drops broadcasts when this process's user is not the current foreground user, so
            // only the active user's account changes group state.
            if (SystemUtils.myUserId() != SystemUtils.getCurrentUser()) {
                Log.e(TAG, "onReceive: not current user, return!");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "onReceive: get action return null!");
                return;
            }

            Log.i(TAG, "onReceive: onReceive action:" + action);
            switch (action) {
                case ACTION_TRUSTCIRCLE_LOGIN_SUCCEESS:
                    Log.i(TAG, "ACTION_TRUSTCIRCLE_LOGIN_SUCCEESS");
                    handleHwIdLogin();
                    break;
                // Token invalidation is handled exactly like logout: the id is refreshed and the
                // same-id group is torn down.
                case ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID:
                case ACTION_TRUSTCIRCLE_LOGOUT:
                    Log.i(TAG, "ACTION_TRUSTCIRCLE_LOGOUT or ACTION_TRUSTCIRCLE_SERVICE_TOKEN_INVALID");
                    handleHwIdLogout();
                    break;
                default:
                    Log.e(TAG, "onReceive: onReceive: unknown action:" + action);
                    break;
            }
        }
    }
}
