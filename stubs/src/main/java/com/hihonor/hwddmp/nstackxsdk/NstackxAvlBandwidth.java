/*
 * Stand-in for the nstackx session SDK's bandwidth report (the SDK is a native library).
 * The native code fills one value per connection type.
 */
package com.hihonor.hwddmp.nstackxsdk;

import java.util.HashMap;
import java.util.Map;

public class NstackxAvlBandwidth {
    private final Map<Integer, Integer> bandwidths = new HashMap<>();

    void setAvlBandwidth(int connType, int bandwidth) {
        bandwidths.put(connType, bandwidth);
    }

    public int getAvlBandwidth(int connType) {
        Integer value = bandwidths.get(connType);
        return value == null ? -1 : value;
    }
}
