/*
 * Base of measurement records, sharing a start time, an end time and a record index, all zero
 * until set. Each concrete subclass must supply toHealthData to turn itself into the common
 * HealthData type.
 */
package com.hihonor.hwddmp.health.measuredata;

import com.hihonor.hwddmp.health.data.HealthData;

/**
 * 测量数据基类：测量的起止时间与记录序号
 */
public abstract class BaseMeasureData
{
    private long startTime;

    private long endTime;

    private int recordIndex;

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public int getRecordIndex()
    {
        return recordIndex;
    }

    public void setRecordIndex(int recordIndex)
    {
        this.recordIndex = recordIndex;
    }

    /**
     * 转换为跨进程传递的通用数据
     *
     * @return HealthData
     */
    public abstract HealthData toHealthData();
}
