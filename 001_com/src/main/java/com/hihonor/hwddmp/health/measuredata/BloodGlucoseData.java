/*
 * Holds one blood glucose reading on top of the inherited start time, end time and record index,
 * and flattens it into a HealthData tagged BLOOD_GLUCOSE. The conversion builds three parallel
 * lists of field names, type labels and string values, so entry i of each list describes the same
 * field; toString prints the same four fields.
 */
package com.hihonor.hwddmp.health.measuredata;

import com.hihonor.hwddmp.health.data.HealthData;

import java.util.ArrayList;

/**
 * 血糖测量数据
 */
public class BloodGlucoseData
        extends BaseMeasureData
{
    /**
     * 血糖
     */
    private double bloodGlucose;

    public double getBloodGlucose()
    {
        return bloodGlucose;
    }

    public void setBloodGlucose(double bloodGlucose)
    {
        this.bloodGlucose = bloodGlucose;
    }

    @Override
    public HealthData toHealthData()
    {
        // Every block below adds one entry to each list, so all three stay the same length.
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        list.add("startTime");
        types.add("long");
        values.add(getStartTime() + "");
        list.add("endTime");
        types.add("long");
        values.add(getEndTime() + "");
        list.add("recordIndex");
        types.add("int");
        values.add(getRecordIndex() + "");

        list.add("bloodGlucose");
        types.add("double");
        values.add(bloodGlucose + "");
        return new HealthData("BLOOD_GLUCOSE", list, types, values);
    }

    @Override
    public String toString()
    {
        return "BloodGlucoseData{" +
                "startTime=" + getStartTime() +
                ", endTime=" + getEndTime() +
                ", recordIndex=" + getRecordIndex() +
                ", bloodGlucose=" + bloodGlucose +
                '}';
    }
}
