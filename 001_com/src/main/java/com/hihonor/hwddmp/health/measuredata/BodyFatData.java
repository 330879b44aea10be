/*
 * Holds one body composition result (user identifiers, weight, fat, water, bone, protein, muscle,
 * metabolism, score, heart and impedance figures, plus a free-text extension) on top of the
 * inherited start time, end time and record index. Values are plain fields with getters and
 * setters that copy them in and out without validation. toHealthData flattens the record into a
 * HealthData tagged BODY_FAT as three parallel lists of field names, type labels and string
 * values, where index i of each list describes the same field. toString lists the same fields in
 * the same order.
 */
package com.hihonor.hwddmp.health.measuredata;

import com.hihonor.hwddmp.health.data.HealthData;

import java.util.ArrayList;

/**
 * Fields have no access modifier, so other classes in this package can read and write them
 * directly without the setters; toHealthData and toString read the fields themselves, so values
 * set either way show up in their output.
 */
public class BodyFatData
        extends BaseMeasureData
{
    /**
     * 用户索引
     */
    int userIndex;

    /**
     * 用户编号
     */
    String userId;

    /**
     * 成员编号
     */
    String memberId;

    /**
     * 体重
     */
    double weight;

    /**
     * 体重，单位：公斤
     */
    double weightKg;

    /**
     * BMI
     */
    double BMI;

    /**
     * 体脂肪重，单位：公斤
     */
    double fatKg;

    /**
     * 体脂率
     */
    double bodyFatRate;

    /**
     * 皮下脂肪率
     */
    double subFatRate;

    /**
     * 去脂体重，单位：公斤
     */
    double leanBodyWeightKg;

    /**
     * 内脏脂肪等级
     */
    double visceralFatIndex;

    /**
     * 水分重，单位：公斤
     */
    double waterContentKg;

    /**
     * 水分率
     */
    double bodyWaterRate;

    /**
     * 骨骼肌率
     */
    double skeletalMuscleRate;

    /**
     * 骨重，单位：公斤
     */
    double boneKg;

    /**
     * 骨盐量，单位：公斤
     */
    double boneSaltKg;

    /**
     * 基础代谢
     */
    double basalMetabolism;

    /**
     * 活动代谢
     */
    double activeMetabolism;

    /**
     * 蛋白质重，单位：公斤
     */
    double proteinKg;

    /**
     * 蛋白质率
     */
    double proteinRate;

    /**
     * 肌肉量，单位：公斤
     */
    double muscleKg;

    /**
     * 肌肉率
     */
    double muscleRate;

    /**
     * 人体年龄
     */
    int physicalAge;

    /**
     * 得分
     */
    double score;

    /**
     * 心率
     */
    int heartRate;

    /**
     * 心脏指数
     */
    double heartIndex;

    /**
     * 肥胖程度
     */
    double obesityDegree;

    /**
     * 阻抗
     */
    double impedance;

    /**
     * 扩展信息
     */
    String extInfo;

    /**
     * Getters return the stored field unchanged; an unset double reads 0.0 and an unset int 0,
     * which cannot be told apart from a measured zero.
     */
    public double getActiveMetabolism()
    {
        return activeMetabolism;
    }

    public double getBMI()
    {
        return BMI;
    }

    public double getBasalMetabolism()
    {
        return basalMetabolism;
    }

    public double getBodyFatRate()
    {
        return bodyFatRate;
    }

    public double getBodyWaterRate()
    {
        return bodyWaterRate;
    }

    public double getBoneKg()
    {
        return boneKg;
    }

    public double getBoneSaltKg()
    {
        return boneSaltKg;
    }

    /**
     * Returns null until setExtInfo is called, since String fields start as null; the same holds
     * for getUserId and getMemberId.
     */
    public String getExtInfo()
    {
        return extInfo;
    }

    public double getFatKg()
    {
        return fatKg;
    }

    public double getHeartIndex()
    {
        return heartIndex;
    }

    public int getHeartRate()
    {
        return heartRate;
    }

    public double getImpedance()
    {
        return impedance;
    }

    public double getLeanBodyWeightKg()
    {
        return leanBodyWeightKg;
    }

    public String getMemberId()
    {
        return memberId;
    }

    public double getMuscleKg()
    {
        return muscleKg;
    }

    public double getMuscleRate()
    {
        return muscleRate;
    }

    public double getObesityDegree()
    {
        return obesityDegree;
    }

    public int getPhysicalAge()
    {
        return physicalAge;
    }

    public double getProteinKg()
    {
        return proteinKg;
    }

    public double getProteinRate()
    {
        return proteinRate;
    }

    public double getScore()
    {
        return score;
    }

    public double getSkeletalMuscleRate()
    {
        return skeletalMuscleRate;
    }

    public double getSubFatRate()
    {
        return subFatRate;
    }

    public String getUserId()
    {
        return userId;
    }

    public int getUserIndex()
    {
        return userIndex;
    }

    public double getVisceralFatIndex()
    {
        return visceralFatIndex;
    }

    public double getWaterContentKg()
    {
        return waterContentKg;
    }

    public double getWeight()
    {
        return weight;
    }

    public double getWeightKg()
    {
        return weightKg;
    }

    public void setActiveMetabolism(double activeMetabolism)
    {
        this.activeMetabolism = activeMetabolism;
    }

    public void setBMI(double BMI)
    {
        this.BMI = BMI;
    }

    public void setBasalMetabolism(double basalMetabolism)
    {
        this.basalMetabolism = basalMetabolism;
    }

    public void setBodyFatRate(double bodyFatRate)
    {
        this.bodyFatRate = bodyFatRate;
    }

    public void setBodyWaterRate(double bodyWaterRate)
    {
        this.bodyWaterRate = bodyWaterRate;
    }

    public void setBoneKg(double boneKg)
    {
        this.boneKg = boneKg;
    }

    public void setBoneSaltKg(double boneSaltKg)
    {
        this.boneSaltKg = boneSaltKg;
    }

    public void setExtInfo(String extInfo)
    {
        this.extInfo = extInfo;
    }

    public void setFatKg(double fatKg)
    {
        this.fatKg = fatKg;
    }

    public void setHeartIndex(double heartIndex)
    {
        this.heartIndex = heartIndex;
    }

    public void setHeartRate(int heartRate)
    {
        this.heartRate = heartRate;
    }

    public void setImpedance(double impedance)
    {
        this.impedance = impedance;
    }

    public void setLeanBodyWeightKg(double leanBodyWeightKg)
    {
        this.leanBodyWeightKg = leanBodyWeightKg;
    }

    public void setMemberId(String memberId)
    {
        this.memberId = memberId;
    }

    public void setMuscleKg(double muscleKg)
    {
        this.muscleKg = muscleKg;
    }

    public void setMuscleRate(double muscleRate)
    {
        this.muscleRate = muscleRate;
    }

    public void setObesityDegree(double obesityDegree)
    {
        this.obesityDegree = obesityDegree;
    }

    public void setPhysicalAge(int physicalAge)
    {
        this.physicalAge = physicalAge;
    }

    public void setProteinKg(double proteinKg)
    {
        this.proteinKg = proteinKg;
    }

    public void setProteinRate(double proteinRate)
    {
        this.proteinRate = proteinRate;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    public void setSkeletalMuscleRate(double skeletalMuscleRate)
    {
        this.skeletalMuscleRate = skeletalMuscleRate;
    }

    public void setSubFatRate(double subFatRate)
    {
        this.subFatRate = subFatRate;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Nothing ties userIndex to userId or memberId; the three are stored and exported
     * independently.
     */
    public void setUserIndex(int userIndex)
    {
        this.userIndex = userIndex;
    }

    public void setVisceralFatIndex(double visceralFatIndex)
    {
        this.visceralFatIndex = visceralFatIndex;
    }

    public void setWaterContentKg(double waterContentKg)
    {
        this.waterContentKg = waterContentKg;
    }

    /**
     * weight and weightKg are separate fields with no conversion between them: setting one leaves
     * the other at its previous value, 0.0 if never set.
     */
    public void setWeight(double weight)
    {
        this.weight = weight;
    }

    public void setWeightKg(double weightKg)
    {
        this.weightKg = weightKg;
    }

    @Override
    public HealthData toHealthData()
    {
        // Each block below appends once to each of the three lists, so all three end with 32
        // entries (three inherited fields plus 29 of this class); inserting or reordering a field
        // must touch all three lists at the same spot.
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

        // Fields of this class start here; userIndex is labelled "int", so an index of 2 is sent
        // as "2".
        list.add("userIndex");
        types.add("int");
        values.add(userIndex + "");
        // userId, memberId and extInfo are added as they are rather than concatenated with "", so
        // an unset one enters the values list as a null element, whereas the numeric fields always
        // yield text; their type label is lower-case "string".
        list.add("userId");
        types.add("string");
        values.add(userId);
        list.add("memberId");
        types.add("string");
        values.add(memberId);
        // Doubles use Java's standard double-to-text form: 65.5 becomes "65.5", an unset field
        // "0.0", and magnitudes of ten million or more switch to scientific text such as "1.0E7".
        list.add("weight");
        types.add("double");
        values.add(weight + "");
        list.add("weightKg");
        types.add("double");
        values.add(weightKg + "");
        // Each key is a string literal spelled like its field, including the upper-case BMI, so
        // renaming a field in code does not rename its exported key.
        list.add("BMI");
        types.add("double");
        values.add(BMI + "");
        list.add("fatKg");
        types.add("double");
        values.add(fatKg + "");
        list.add("bodyFatRate");
        types.add("double");
        values.add(bodyFatRate + "");
        list.add("subFatRate");
        types.add("double");
        values.add(subFatRate + "");
        list.add("leanBodyWeightKg");
        types.add("double");
        values.add(leanBodyWeightKg + "");
        list.add("visceralFatIndex");
        types.add("double");
        values.add(visceralFatIndex + "");
        list.add("waterContentKg");
        types.add("double");
        values.add(waterContentKg + "");
        list.add("bodyWaterRate");
        types.add("double");
        values.add(bodyWaterRate + "");
        list.add("skeletalMuscleRate");
        types.add("double");
        values.add(skeletalMuscleRate + "");
        list.add("boneKg");
        types.add("double");
        values.add(boneKg + "");
        list.add("boneSaltKg");
        types.add("double");
        values.add(boneSaltKg + "");
        list.add("basalMetabolism");
        types.add("double");
        values.add(basalMetabolism + "");
        list.add("activeMetabolism");
        types.add("double");
        values.add(activeMetabolism + "");
        list.add("proteinKg");
        types.add("double");
        values.add(proteinKg + "");
        list.add("proteinRate");
        types.add("double");
        values.add(proteinRate + "");
        list.add("muscleKg");
        types.add("double");
        values.add(muscleKg + "");
        list.add("muscleRate");
        types.add("double");
        values.add(muscleRate + "");
        // Besides userIndex, physicalAge and heartRate are the only int fields of this class and
        // carry the "int" label; every other number of this class is labelled "double".
        list.add("physicalAge");
        types.add("int");
        values.add(physicalAge + "");
        list.add("score");
        types.add("double");
        values.add(score + "");
        list.add("heartRate");
        types.add("int");
        values.add(heartRate + "");
        list.add("heartIndex");
        types.add("double");
        values.add(heartIndex + "");
        list.add("obesityDegree");
        types.add("double");
        values.add(obesityDegree + "");
        list.add("impedance");
        types.add("double");
        values.add(impedance + "");
        // extInfo is the last entry, and like userId it can put a null straight into the values
        // list.
        list.add("extInfo");
        types.add("string");
        values.add(extInfo);
        // The lists hold text captured at this call, so setter calls made afterwards do not change
        // the strings inside an already returned result.
        return new HealthData("BODY_FAT", list, types, values);
    }

    @Override
    public String toString()
    {
        // String fields are wrapped in single quotes, so an unset userId prints as 'null'; numbers
        // print in the same text form that toHealthData uses.
        return "BodyFatData{" +
                "startTime=" + getStartTime() +
                ", endTime=" + getEndTime() +
                ", recordIndex=" + getRecordIndex() +
                ", userIndex=" + userIndex +
                ", userId='" + userId + '\'' +
                ", memberId='" + memberId + '\'' +
                ", weight=" + weight +
                ", weightKg=" + weightKg +
                ", BMI=" + BMI +
                ", fatKg=" + fatKg +
                ", bodyFatRate=" + bodyFatRate +
                ", subFatRate=" + subFatRate +
                ", leanBodyWeightKg=" + leanBodyWeightKg +
                ", visceralFatIndex=" + visceralFatIndex +
                ", waterContentKg=" + waterContentKg +
                ", bodyWaterRate=" + bodyWaterRate +
                ", skeletalMuscleRate=" + skeletalMuscleRate +
                ", boneKg=" + boneKg +
                ", boneSaltKg=" + boneSaltKg +
                ", basalMetabolism=" + basalMetabolism +
                ", activeMetabolism=" + activeMetabolism +
                ", proteinKg=" + proteinKg +
                ", proteinRate=" + proteinRate +
                ", muscleKg=" + muscleKg +
                ", muscleRate=" + muscleRate +
                ", physicalAge=" + physicalAge +
                ", score=" + score +
                ", heartRate=" + heartRate +
                ", heartIndex=" + heartIndex +
                ", obesityDegree=" + obesityDegree +
                ", impedance=" + impedance +
                ", extInfo='" + extInfo + '\'' +
                '}';
    }
}
