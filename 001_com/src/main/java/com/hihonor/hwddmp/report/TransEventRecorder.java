/*
 * Holds one timed step: a start time fixed at construction, an end time set by finish, a size, and
 * a bit set of link flags built up by addFlag. The setters are package-private, so only the report
 * package fills a record, while the public getters derive the delay and test one flag bit each.
 */
package com.hihonor.hwddmp.report;

/**
 * One measured transfer step (open session, negotiation): when it started and ended, and flags
 * of the link it ran over.
 */
public class TransEventRecorder {
    public static final int FLAG_WLAN_24G = 1;
    public static final int FLAG_WLAN_5G = 2;
    public static final int FLAG_P2P_WLAN = 4;
    public static final int FLAG_NO_P2P_WLAN = 8;
    public static final int FLAG_P2P_BR = 16;
    public static final int FLAG_NO_P2P_BR = 32;
    /** A BR link had to be set up first. */
    public static final int FLAG_NO_BR = 64;
    public static final int FLAG_BR = 128;

    private final long startTime;

    private long endTime;

    private int flags;

    private int size;

    public TransEventRecorder(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Flags are combined with OR, so adding a flag twice changes nothing, passing 0 leaves the set
     * as it is, and no flag is ever cleared.
     */
    void addFlag(int flag) {
        flags |= flag;
    }

    void setSize(int size) {
        this.size = size;
    }

    void finish(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Milliseconds from start to finish; 0 while unfinished.
     */
    public int getDelayTime() {
        // endTime stays 0 until finish is called, so the check gives 0 instead of a negative
        // value. For example, start 1000 and end 1250 gives 250. The long difference is narrowed
        // to int.
        return endTime <= 0 ? 0 : (int) (endTime - startTime);
    }

    public boolean isWlan24G() {
        return (flags & FLAG_WLAN_24G) != 0;
    }

    public boolean isWlan5G() {
        return (flags & FLAG_WLAN_5G) != 0;
    }

    public boolean isP2pWlan() {
        return (flags & FLAG_P2P_WLAN) != 0;
    }

    public boolean isNoP2pWlan() {
        return (flags & FLAG_NO_P2P_WLAN) != 0;
    }

    public boolean isP2pBr() {
        return (flags & FLAG_P2P_BR) != 0;
    }

    public boolean isNoP2pBr() {
        return (flags & FLAG_NO_P2P_BR) != 0;
    }

    public boolean isBr() {
        return (flags & FLAG_BR) != 0;
    }

    public boolean isNoBr() {
        return (flags & FLAG_NO_BR) != 0;
    }

    @Override
    public String toString() {
        return "TransEventRecorder{flags=" + flags + ", delay=" + getDelayTime() + ", size=" + size + "}";
    }
}
