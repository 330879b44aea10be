package com.hihonor.hwddmp.trustengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Tells the device monitor that the account logged in, once the trust engine has the account's
 * same-id group, so that discovery starts again for the account's devices. The listener is called
 * on the main thread.
 */
public final class DiscoveryHandler {
    private static final String TAG = "DiscoveryHandler";

    private static volatile TrustEngineHwIdLoginListener loginListener;

    private static volatile Handler handler;

    private DiscoveryHandler() {
    }

    /**
     * Hears the account login, with the id of the account's group.
     */
    public interface TrustEngineHwIdLoginListener {
        void onHwIdLogin(String hwId);
    }

    public static void initListener(Context context, TrustEngineHwIdLoginListener listener) {
        Looper looper = context == null ? Looper.getMainLooper() : context.getMainLooper();
        handler = new Handler(looper);
        loginListener = listener;
    }

    public static void postHwIdLogin(String groupId) {
        TrustEngineHwIdLoginListener listener = loginListener;
        Handler target = handler;
        if (listener == null || target == null) {
            LogUtil.w(TAG, "postHwIdLogin: no listener");
            return;
        }
        target.post(() -> listener.onHwIdLogin(groupId));
    }
}
