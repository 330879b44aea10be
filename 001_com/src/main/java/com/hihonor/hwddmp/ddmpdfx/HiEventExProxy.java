/*
 * Offers a fluent event-building API whose methods have empty bodies. Every setter ignores its
 * arguments and returns this, both reportHiView overloads do nothing, and getId returns 0. Calls
 * therefore compile and chain, but nothing is stored or sent.
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;

import java.util.Date;

/**
 * 日志、打点接口
 */
public class HiEventExProxy {
    /**
     * ReportableProxy
     */
    public interface ReportableProxy {
        /**
         * toHiEvent
         *
         * @return HiEventExProxy
         */
        HiEventExProxy toHiEvent();
    }

    /**
     * The id argument is not stored anywhere.
     */
    public HiEventExProxy(int id) {
    }

    /**
     * Returns 0 whatever id was given to the constructor.
     */
    public int getId() {
        return 0;
    }

    /**
     * Neither overload uses its argument, so passing a ReportableProxy never calls toHiEvent.
     */
    public static void reportHiView(ReportableProxy proxy) {
    }

    public static void reportHiView(HiEventExProxy event) {
    }

    public HiEventExProxy setTime(Date date) {
        return this;
    }

    public HiEventExProxy putInt(String key, int value) {
        return this;
    }

    public HiEventExProxy putIntArray(String key, int[] values) {
        return this;
    }

    public HiEventExProxy putFloat(String key, float value) {
        return this;
    }

    public HiEventExProxy putFloatArray(String key, float[] values) {
        return this;
    }

    public HiEventExProxy putBool(String key, boolean value) {
        return this;
    }

    public HiEventExProxy putBoolArray(String key, boolean[] values) {
        return this;
    }

    public HiEventExProxy putString(String key, String value) {
        return this;
    }

    public HiEventExProxy putStringArray(String key, String[] values) {
        return this;
    }

    public HiEventExProxy putByte(String key, byte value) {
        return this;
    }

    public HiEventExProxy putByteArray(String key, byte[] values) {
        return this;
    }

    public HiEventExProxy putLong(String key, long value) {
        return this;
    }

    public HiEventExProxy putLongArray(String key, long[] values) {
        return this;
    }

    public HiEventExProxy putShort(String key, short value) {
        return this;
    }

    public HiEventExProxy putShortArray(String key, short[] values) {
        return this;
    }

    /**
     * Reads nothing from the context and returns this.
     */
    public HiEventExProxy putAppInfo(Context context) {
        return this;
    }

    public HiEventExProxy addFilePath(String path) {
        return this;
    }

    /**
     * Returns this without clearing anything, since no values are kept.
     */
    public HiEventExProxy reset() {
        return this;
    }
}
