/*
 * Stand-in for the vendor framework's HiEvent: one event for the system event log (HiView).
 */
package com.hihonor.android.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiEvent {
    private final int id;

    private final Map<String, String> values = new LinkedHashMap<>();

    public HiEvent(int id) {
        this.id = id;
    }

    public HiEvent putString(String key, String value) {
        values.put(key, value);
        return this;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "HiEvent{" + id + " " + values + "}";
    }
}
