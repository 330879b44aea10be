/*
 * Collects one heart rate reading through putValue: flags, heart rate, sensor location, sensor
 * contact and total energy as integers, plus a list of RR intervals.
 */
package com.hihonor.hwddmp.fitness.hrp.datastruct;

import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;
import java.util.ArrayList;

/**
 * Heart rate data.
 */
public class HrpData extends AbstractFitnessData {
    public void setFlags(int flags) {
        putValue("flags", flags);
    }

    public void setHeartRate(int heartRate) {
        putValue("heartRate", heartRate);
    }

    public void setLocation(int location) {
        putValue("location", location);
    }

    /**
     * The parameter is typed ArrayList, so callers must pass an ArrayList rather than any List.
     */
    public void setRrInterval(ArrayList<Integer> rrInterval) {
        putValue("rrInterval", rrInterval);
    }

    public void setSensorContact(int sensorContact) {
        putValue("sensorContact", sensorContact);
    }

    public void setTotalEnergy(int totalEnergy) {
        putValue("totalEnergy", totalEnergy);
    }
}
