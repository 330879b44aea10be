package com.hihonor.deviceauthengine.status;

import com.hihonor.deviceauthengine.StatusBase;

/**
 * The steps of a request. A client starts at 0x0000 and, after its first message, waits for the
 * peer's version answer at 0xF000; a server starts at 0x0F00, where it negotiates the version.
 * Both then run at 0xFF00 until the last task ends (finished) or the request halts (cancelled).
 */
public class RequestStatus implements StatusBase {
    public static final int CLIENT_START = 0x0000;

    public static final int SERVER_START = 0x0F00;

    public static final int CLIENT_CHECK_VERSION = 0xF000;

    public static final int RUNNING = 0xFF00;

    public static final int FINISHED = 0xFFFF;

    public static final int HALTED = 0x8080;

    private final boolean mIsClient;

    private volatile int mStatus;

    public RequestStatus(boolean isClient) {
        mIsClient = isClient;
        mStatus = isClient ? CLIENT_START : SERVER_START;
    }

    public int getStatus() {
        return mStatus;
    }

    public synchronized void nextStatus() {
        switch (mStatus) {
            case CLIENT_START:
                mStatus = CLIENT_CHECK_VERSION;
                break;
            case SERVER_START:
            case CLIENT_CHECK_VERSION:
                mStatus = RUNNING;
                break;
            case RUNNING:
                mStatus = FINISHED;
                break;
            default:
                break;
        }
    }

    public synchronized void halt() {
        if (mStatus != FINISHED) {
            mStatus = HALTED;
        }
    }

    public boolean isClient() {
        return mIsClient;
    }

    @Override
    public boolean isCancelled() {
        return mStatus == HALTED;
    }

    @Override
    public boolean isFinished() {
        return mStatus == FINISHED;
    }
}
