/*
 * Holds one indexed session key and times its lifetime and idleness on
 * SystemClock.elapsedRealtime, which keeps counting through deep sleep. updateLastUseTime resets
 * the idle clock that canBeRemoved checks after 30 seconds. getNextAuthTime measures from the
 * fixed 10-hour lifetime starting at construction.
 */
package com.hihonor.hwddmp.authmanager.bluetooth;

import android.os.SystemClock;

import com.hihonor.hwddmp.authmanager.ISessionKey;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;
import java.util.Arrays;

public class SessionKey implements ISessionKey, Cloneable {
    /**
     * 10 h = 36,000,000 ms from generation.
     */
    private static long EFFECTIVE_TIME_MS = 10 * 60 * 60 * 1000; // in millisecond

    private static long AUTH_TIME_MS = 17400000L; // in millisecond

    private static long LAST_USE_THRESHOLD_MS = 30 * 1000; // 30s, in millisecond

    private int index;

    private byte[] key;

    private long generateTime;

    private long lastUseTime;

    public SessionKey(long index, byte[] key) {
        // Longer index values are narrowed to int, so anything outside the int range wraps.
        this.index = (int) index;
        this.key = key;
        long now = SystemClock.elapsedRealtime();
        lastUseTime = generateTime = now;
    }

    private long getRemaingTime() {
        long now = SystemClock.elapsedRealtime();
        return generateTime + EFFECTIVE_TIME_MS - now;
    }

    public boolean canBeRemoved() {
        long now = SystemClock.elapsedRealtime();
        // True only once more than 30 s have passed since last use. A key last used at 100,000 ms
        // becomes removable at 130,001 ms.
        return (lastUseTime + LAST_USE_THRESHOLD_MS) < now;
    }

    public void clear() {
        Arrays.fill(key, (byte) 0);
    }

    public void dump(PrintWriter writer) {
        writer.println(" >> " + toString());
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    /**
     * Right after generation this is 36,000,000 - 17,400,000 = 18,600,000 ms. It reaches zero when
     * 17,400,000 ms of lifetime remain and goes negative after that.
     */
    public long getNextAuthTime() {
        return getRemaingTime() - AUTH_TIME_MS;
    }

    @Override
    public String toString() {
        return ("[" + index + "] remain " + getRemaingTime());
    }

    public void updateLastUseTime() {
        lastUseTime = SystemClock.elapsedRealtime();
    }

    @Override
    public SessionKey clone() {
        SessionKey copy = null;
        try {
            copy = (SessionKey) super.clone();
            copy.index = index;
            copy.generateTime = generateTime;
            copy.lastUseTime = lastUseTime;
            copy.key = new byte[key.length];
            System.arraycopy(key, 0, copy.key, 0, key.length);
            return copy;
        } catch (CloneNotSupportedException e) {
            LogUtil.e("SessionKey", "Clone not support");
        }
        return copy;
    }
}
