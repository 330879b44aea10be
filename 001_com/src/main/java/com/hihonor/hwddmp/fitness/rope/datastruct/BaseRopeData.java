package com.hihonor.hwddmp.fitness.rope.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;

/**
 * Base rope skipping data model.
 */
public class BaseRopeData extends AbstractFitnessData {
    static final int FLAG_INIT = 0;

    /**
     * @param dataType fitness data type
     */
    BaseRopeData(int dataType) {
        setFitnessDataType(dataType);
    }

    @Override
    public boolean isAllSet() {
        // Always reports itself complete; no rope field is required before use.
        return true;
    }
}
