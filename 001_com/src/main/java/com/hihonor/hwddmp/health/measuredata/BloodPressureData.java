/*
 * Carries one blood pressure measurement (diastolic and systolic pressure, pulse rate and three
 * boolean warning flags) alongside the inherited start time, end time and record index.
 * toHealthData turns it into a HealthData tagged BLOOD_PRESSURE by appending, field by field, a
 * name, a type label and a string value to three parallel lists, so position i in each list refers
 * to the same field. toString prints the same nine fields in the same order.
 */
package com.hihonor.hwddmp.health.measuredata;

import com.hihonor.hwddmp.health.data.HealthData;

import java.util.ArrayList;

/**
 * 血压测量数据
 */
public class BloodPressureData
        extends BaseMeasureData
{
    /**
     * 舒张压
     */
    private int diastolic;

    /**
     * 收缩压
     */
    private int systolic;

    /**
     * 脉率
     */
    private int pulse;

    /**
     * 脉象是否异常
     */
    private boolean pulseIrregular;

    /**
     * 是否错误操作
     */
    private boolean misoperation;

    /**
     * 是否臂带松动
     */
    private boolean armbandLoose;

    public int getDiastolic()
    {
        return diastolic;
    }

    public int getPulse()
    {
        return pulse;
    }

    public int getSystolic()
    {
        return systolic;
    }

    public boolean isArmbandLoose()
    {
        return armbandLoose;
    }

    public boolean isMisoperation()
    {
        return misoperation;
    }

    public boolean isPulseIrregular()
    {
        return pulseIrregular;
    }

    public void setArmbandLoose(boolean armbandLoose)
    {
        this.armbandLoose = armbandLoose;
    }

    public void setDiastolic(int diastolic)
    {
        this.diastolic = diastolic;
    }

    public void setMisoperation(boolean misoperation)
    {
        this.misoperation = misoperation;
    }

    public void setPulse(int pulse)
    {
        this.pulse = pulse;
    }

    public void setPulseIrregular(boolean pulseIrregular)
    {
        this.pulseIrregular = pulseIrregular;
    }

    public void setSystolic(int systolic)
    {
        this.systolic = systolic;
    }

    @Override
    public HealthData toHealthData()
    {
        // The three lists are built in lockstep: each block below appends exactly once to each, so
        // they end with nine entries apiece, and a new field needs all three adds in the same
        // block.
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

        // Ints are turned into text by concatenation, so a diastolic of 80 is sent as "80" with
        // type label "int"; the setters do no range checks, so zero or negative values pass
        // through unchanged.
        list.add("diastolic");
        types.add("int");
        values.add(diastolic + "");

        list.add("systolic");
        types.add("int");
        values.add(systolic + "");

        list.add("pulse");
        types.add("int");
        values.add(pulse + "");

        // Booleans become the text "true" or "false" under the label "boolean".
        list.add("pulseIrregular");
        types.add("boolean");
        values.add(pulseIrregular + "");

        list.add("misoperation");
        types.add("boolean");
        values.add(misoperation + "");

        list.add("armbandLoose");
        types.add("boolean");
        values.add(armbandLoose + "");

        return new HealthData("BLOOD_PRESSURE", list, types, values);
    }

    @Override
    public String toString()
    {
        return "BloodPressureData{" +
                "startTime=" + getStartTime() +
                ", endTime=" + getEndTime() +
                ", recordIndex=" + getRecordIndex() +
                ", diastolic=" + diastolic +
                ", systolic=" + systolic +
                ", pulse=" + pulse +
                ", pulseIrregular=" + pulseIrregular +
                ", misoperation=" + misoperation +
                ", armbandLoose=" + armbandLoose +
                '}';
    }
}
