/*
 * Tracks the binding state of a remote service for subclasses that supply the bind, the existence
 * check and the teardown. ensureBound starts at most one bind at a time and posts a 5000 ms check
 * tagged with mServiceCheckObj; if no connection arrives by then, mBinding is cleared so a later
 * ensureBound can retry. onServiceConnected marks the wrapper connected and runs queued commands
 * first-in first-out, while onServiceDisconnected resets the flags and rebinds unless destroyed or
 * isStopRetry. After destroy, which cancels the check, drops queued commands and nulls the
 * context, ensureBound does nothing.
 */
package com.hihonor.print.service.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.print.util.HnPrintSdkLog;

import java.util.ArrayList;
import java.util.List;


public abstract class NearbyWrapper {
    public static final String MODULE_NAME_HONOR_PRINT = "HONOR_PRINT_ASSISTANT";
    public static final String MODULE_NAME_HONOR_PRINT_CANON_AP = "HONOR_PRINT_ASSISTANT_CANON_AP";
    public static final String MODULE_NAME_HONOR_PRINT_CANON_SDK = "HONOR_PRINT_ASSISTANT_CANON_SDK";
    public static final String MODULE_NAME_HONOR_PRINT_LINK_ALL = "HONOR_PRINT_ASSISTANT_LINK_ALL";
    public static final String MODULE_NAME_HONOR_PRINT_MDNS = "HONOR_PRINT_ASSISTANT_MDNS";
    public static final String TAG = "NearbyWrapper";

    private static final long TIME_DELAY_SERVICE_CHECK = 5000;

    /**
     * Created lazily on first use and then shared by every wrapper instance.
     */
    private static Handler sMainHandler;

    private Context mContext;
    private boolean mBinding;
    private boolean mDestroyed;
    private boolean mConnected = false;
    /**
     * Used as the message obj, so removeCallbacksAndMessages(mServiceCheckObj) cancels only this
     * instance's pending timeout check.
     */
    private final Object mServiceCheckObj = new Object();

    protected final List<Runnable> mPendingCommands = new ArrayList<>();

    public NearbyWrapper(Context context) {
        mContext = context;
    }

    protected abstract void bindServiceInner(Context context);

    protected abstract boolean checkService();

    protected abstract void destroyInner(Context context);

    public void destroy() {
        HnPrintSdkLog.i(TAG, "destroy(), isBound =  " + isBound() + ", mBinding = " + mBinding);
        mDestroyed = true;
        getMainHandler().removeCallbacksAndMessages(mServiceCheckObj);
        mBinding = false;
        mConnected = false;
        mPendingCommands.clear();
        destroyInner(mContext);
        mContext = null;
    }

    protected void ensureBound() {
        HnPrintSdkLog.i(TAG, "ensureBound(), mDestroyed = " + mDestroyed + ", isBound =  " + isBound()
                + ", mBinding = " + mBinding + ", mContext = " + mContext);
        // Skips when destroyed, already connected, a bind is in flight, or the context is gone.
        if (mDestroyed || isBound() || mBinding || mContext == null) {
            return;
        }
        mBinding = true;
        bindServiceInner(mContext);

        Message message = Message.obtain(getMainHandler(), () -> checkServiceBound(this));
        message.obj = mServiceCheckObj;
        getMainHandler().sendMessageDelayed(message, TIME_DELAY_SERVICE_CHECK);
    }

    private void handleCheckServiceBound() {
        HnPrintSdkLog.i(TAG, "handleCheckServiceBound");
        // Clears only a stale bind, so the next ensureBound may try again; a connected wrapper is
        // left alone.
        if (!isBound() && mBinding) {
            mBinding = false;
        }
    }

    public static void checkServiceBound(NearbyWrapper wrapper) {
        wrapper.handleCheckServiceBound();
    }

    protected abstract boolean isStopRetry();

    protected Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    public void init() {
        ensureBound();
    }

    public boolean isBound() {
        return checkService() && mConnected;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    protected void onServiceConnected() {
        HnPrintSdkLog.i(TAG, "onServiceConnected, mDestroyed= " + mDestroyed + ", mBinding = " + mBinding);
        getMainHandler().removeCallbacksAndMessages(mServiceCheckObj);
        if (mDestroyed) {
            // A connection completing after destroy is torn down at once and its queued commands
            // were already dropped.
            destroyInner(mContext);
            mBinding = false;
            return;
        }
        // A repeated connect callback while already connected and not binding does nothing. Each
        // command is removed from the head before it runs, and since mConnected is already true, a
        // replayed handle method calls the service directly instead of queuing itself again.
        if (mBinding || !mConnected) {
            mBinding = false;
            mConnected = true;
            while (!mPendingCommands.isEmpty()) {
                Runnable runnable = mPendingCommands.remove(0);
                runnable.run();
            }
        }
    }

    protected void onServiceDisconnected() {
        HnPrintSdkLog.i(TAG, "onServiceDisconnected");
        getMainHandler().removeCallbacksAndMessages(mServiceCheckObj);
        mBinding = false;
        mConnected = false;
        if (!mDestroyed && !isStopRetry()) {
            ensureBound();
        }
    }
}
