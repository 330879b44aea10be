/*
 * Stand-in for the vendor framework's HiTraceId: a trace id kept as its byte form.
 */
package com.hihonor.android.app;

import java.util.Arrays;

public class HiTraceId {
    private final byte[] bytes;

    public HiTraceId(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        return "HiTraceId" + Arrays.toString(bytes);
    }
}
