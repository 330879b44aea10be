package com.hihonor.hwddmp.ddmpdfx;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * A trace id that follows one channel or message across devices: made here, or taken from the
 * peer's handshake, and written in front of the trace logs of the thread that started it.
 */
public class HiTraceWrapper {
    private static final String TAG = "HiTrace";

    private static final int TRACE_ID_LEN = 8;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ThreadLocal<HiTraceWrapper> CURRENT = new ThreadLocal<>();

    private byte[] traceId;

    private String name = "";

    /**
     * A new trace with a fresh id.
     */
    public HiTraceWrapper() {
        traceId = new byte[TRACE_ID_LEN];
        RANDOM.nextBytes(traceId);
    }

    /**
     * The trace a peer started; its id as the peer sent it.
     */
    public HiTraceWrapper(byte[] traceId) {
        this.traceId = traceId == null ? null : traceId.clone();
    }

    /**
     * Names the trace and makes it the current one of this thread.
     */
    public void beginTrace(String name) {
        this.name = name == null ? "" : name;
        startTrace();
    }

    /**
     * Makes this trace the current one of this thread.
     */
    public void startTrace() {
        CURRENT.set(this);
    }

    /**
     * Ends this trace on this thread.
     */
    public void endTrace() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    public byte[] getTraceid() {
        return traceId == null ? null : traceId.clone();
    }

    /**
     * Logs the formatted message with the trace id; level follows android.util.Log (4 is info).
     */
    public void tracelog(int level, String format, Object... args) {
        String message;
        try {
            message = String.format(Locale.ROOT, format, args);
        } catch (java.util.IllegalFormatException e) {
            message = format;
        }
        String line = "[" + name + " " + CommonUtils.bytesToHexString(traceId) + "] " + message;
        switch (level) {
            case 2:
                LogUtil.v(TAG, line);
                break;
            case 3:
                LogUtil.d(TAG, line);
                break;
            case 5:
                LogUtil.w(TAG, line);
                break;
            case 6:
                LogUtil.e(TAG, line);
                break;
            default:
                LogUtil.i(TAG, line);
                break;
        }
    }
}
