package com.hihonor.hwddmp.fitness.common;

import java.util.HashMap;

/**
 * One record of fitness data. Every value set is kept by name in a map, which is what goes to
 * the listeners (as a Serializable in the message bundle).
 */
public abstract class AbstractFitnessData {
    private static final String KEY_FITNESS_DATA_TYPE = "fitnessDataType";

    private final HashMap<String, Object> fitnessHashMap = new HashMap<>();

    public void setFitnessDataType(int fitnessDataType) {
        putValue(KEY_FITNESS_DATA_TYPE, fitnessDataType);
    }

    public HashMap<String, Object> getFitnessHashMap() {
        return fitnessHashMap;
    }

    /**
     * Whether the record holds a value besides its data type
     *
     * @return true when a value is set
     */
    public boolean isAllSet() {
        for (String key : fitnessHashMap.keySet()) {
            if (!KEY_FITNESS_DATA_TYPE.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the values of the previous record; the data type stays.
     */
    public void clearData() {
        fitnessHashMap.keySet().removeIf(key -> !KEY_FITNESS_DATA_TYPE.equals(key));
    }

    protected void putValue(String key, Object value) {
        fitnessHashMap.put(key, value);
    }
}
