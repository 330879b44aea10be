/*
 * Turns a generic HealthData record into one of three typed measurement objects, chosen by its
 * category string: blood pressure, blood glucose or body fat. convertHealthData dispatches on the
 * category and hands the record to the matching getter. Each getter checks the category again,
 * creates a new result object and copies named keys from the record into it one at a time. The
 * only state is the lazily created shared instance, so the methods can be called in any order and
 * any number of times.
 */
package com.hihonor.hwddmp.health;

import com.hihonor.hwddmp.health.data.HealthData;
import com.hihonor.hwddmp.health.measuredata.BaseMeasureData;
import com.hihonor.hwddmp.health.measuredata.BloodGlucoseData;
import com.hihonor.hwddmp.health.measuredata.BloodPressureData;
import com.hihonor.hwddmp.health.measuredata.BodyFatData;

public class HealthDataConvertUtil {

    /**
     * Shared instance, created by the first getInstance call and returned by every later call; the
     * class holds no other state.
     */
    private static HealthDataConvertUtil instance;

    /**
     * getInstance
     *
     * @return HealthDataConvertUtil
     */
    public static HealthDataConvertUtil getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check, made while
        // holding the class lock, stops two threads that both saw null from each creating an
        // instance.
        if (instance == null) {
            synchronized (HealthDataConvertUtil.class) {
                if (instance == null) {
                    instance = new HealthDataConvertUtil();
                }
            }
        }
        return instance;
    }

    /**
     * convertHealthData
     *
     * @param data data
     * @return BaseMeasureData
     */
    public BaseMeasureData convertHealthData(HealthData data) {
        // Both data and its category must be non-null: switching on a null String throws
        // NullPointerException before any case is tested.
        String category = data.getCategory();
        switch (category) {
            case "BLOOD_PRESSURE":
                return getBloodPressureData(data);
            case "BLOOD_GLUCOSE":
                return getBloodGlucoseData(data);
            case "BODY_FAT":
                return getBodyFatData(data);
            // Any category other than the three literals gives null, so callers must treat null as
            // an unsupported record type.
            default:
                break;
        }
        return null;
    }

    /**
     * getBloodGlucoseData
     *
     * @param data data.
     * @return BloodGlucoseData
     */
    public BloodGlucoseData getBloodGlucoseData(HealthData data) {
        // equals is called on the literal, so a null category returns null here instead of
        // throwing; this check also lets the getter be called directly with a record of another
        // category.
        if (!"BLOOD_GLUCOSE".equals(data.getCategory())) {
            return null;
        }
        BloodGlucoseData result = new BloodGlucoseData();
        // 起始时间
        result.setStartTime(data.getLong("startTime", -1));
        // 结束时间
        result.setEndTime(data.getLong("endTime", -1));
        // 记录号
        result.setRecordIndex(data.getInt("recordIndex", -1));
        // 血糖值
        result.setBloodGlucose(data.getDouble("bloodGlucose", -1));
        return result;
    }

    /**
     * getBloodPressureData
     *
     * @param data data.
     * @return BloodPressureData
     */
    public BloodPressureData getBloodPressureData(HealthData data) {
        if (!"BLOOD_PRESSURE".equals(data.getCategory())) {
            return null;
        }
        // The blood pressure result copies the shared start time, end time and record index, then
        // the pressure, pulse and three flag values.
        BloodPressureData result = new BloodPressureData();
        // 起始时间
        result.setStartTime(data.getLong("startTime", -1));
        // 结束时间
        result.setEndTime(data.getLong("endTime", -1));
        // 记录号
        result.setRecordIndex(data.getInt("recordIndex", -1));
        // 舒张压
        result.setDiastolic(data.getInt("diastolic", -1));
        // 收缩压
        result.setSystolic(data.getInt("systolic", -1));
        // 脉率
        result.setPulse(data.getInt("pulse", -1));
        // 脉搏不齐标识位
        result.setPulseIrregular(data.getBoolean("pulseIrregular", false));
        // 误动作标识位
        result.setMisoperation(data.getBoolean("misoperation", false));
        // 袖带松动标识位
        result.setArmbandLoose(data.getBoolean("armbandLoose", false));
        return result;
    }

    /**
     * getBodyFatData
     *
     * @param data data.
     * @return BodyFatData
     */
    public BodyFatData getBodyFatData(HealthData data) {
        if (!"BODY_FAT".equals(data.getCategory())) {
            return null;
        }
        // Body fat has the most keys; the user id, member id and extra info are read with
        // getString, which takes no second argument, unlike the numeric and boolean reads.
        BodyFatData result = new BodyFatData();
        // 起始时间
        result.setStartTime(data.getLong("startTime", -1));
        // 结束时间
        result.setEndTime(data.getLong("endTime", -1));
        // 记录号
        result.setRecordIndex(data.getInt("recordIndex", -1));
        // 用户序号
        result.setUserIndex(data.getInt("userIndex", -1));
        // 用户ID
        result.setUserId(data.getString("userId"));
        // 成员Id
        result.setMemberId(data.getString("memberId"));
        // 体重
        result.setWeight(data.getDouble("weight", -1));
        // 体重 单位：公斤(KG)
        result.setWeightKg(data.getDouble("weightKg", -1));
        // BMI指数
        result.setBMI(data.getDouble("BMI", -1));
        // 脂肪重量
        result.setFatKg(data.getDouble("fatKg", -1));
        // 体脂率
        result.setBodyFatRate(data.getDouble("bodyFatRate", -1));
        // 皮下脂肪率
        result.setSubFatRate(data.getDouble("subFatRate", -1));
        // 去脂体重
        result.setLeanBodyWeightKg(data.getDouble("leanBodyWeightKg", -1));
        // 内脏脂肪等级
        result.setVisceralFatIndex(data.getDouble("visceralFatIndex", -1));
        // 水含量
        result.setWaterContentKg(data.getDouble("waterContentKg", -1));
        // 含水量百分比
        result.setBodyWaterRate(data.getDouble("bodyWaterRate", -1));
        // 骨骼肌率
        result.setSkeletalMuscleRate(data.getDouble("skeletalMuscleRate", -1));
        // 骨含量
        result.setBoneKg(data.getDouble("boneKg", -1));
        // 骨盐含量
        result.setBoneSaltKg(data.getDouble("boneSaltKg", -1));
        // 基础代谢
        result.setBasalMetabolism(data.getDouble("basalMetabolism", -1));
        // 主动代谢量
        result.setActiveMetabolism(data.getDouble("activeMetabolism", -1));
        // 蛋白质含量Kg
        result.setProteinKg(data.getDouble("proteinKg", -1));
        // 蛋白质率
        result.setProteinRate(data.getDouble("proteinRate", -1));
        // 肌肉含量
        result.setMuscleKg(data.getDouble("muscleKg", -1));
        // 肌肉率
        result.setMuscleRate(data.getDouble("muscleRate", -1));
        // 身体年龄
        result.setPhysicalAge(data.getInt("physicalAge", -1));
        // 评测得分
        result.setScore(data.getDouble("score", -1));
        // 心率
        result.setHeartRate(data.getInt("heartRate", -1));
        // 心脏负荷指数
        result.setHeartIndex(data.getDouble("heartIndex", -1));
        // 肥胖度
        result.setObesityDegree(data.getDouble("obesityDegree", -1));
        // 阻抗
        result.setImpedance(data.getDouble("impedance", -1));
        // 扩展信息
        result.setExtInfo(data.getString("extInfo"));
        return result;
    }

}
