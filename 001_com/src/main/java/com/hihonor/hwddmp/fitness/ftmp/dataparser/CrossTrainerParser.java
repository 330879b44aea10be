/*
 * Decodes one cross trainer data notification into the inherited mFtmpData object and returns it.
 * A 3-byte flags value is read first. Each parse helper then tests its own flag bits and, when
 * they are set, consumes that field's bytes from the shared ByteArrayInputStream. The fields carry
 * no tags and are found only by position, so the helpers must run in the fixed order used by
 * parseCrossTrainerDataCharacteristic, which follows the flag bits from 0x01 up to 0x4000. Turning
 * each byte group into an int is left to the inherited getInt, keyed by a
 * BluetoothGattCharacteristic format constant.
 */
package com.hihonor.hwddmp.fitness.ftmp.dataparser;

import android.bluetooth.BluetoothGattCharacteristic;

import com.hihonor.hwddmp.fitness.ftmp.datastruct.FtmpData;
import com.hihonor.hwddmp.utils.BinaryUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class CrossTrainerParser extends FtmsParser {
  private static final String TAG = "CrossTrainerParser";

  private void parseDistance(ByteArrayInputStream stream, int intFlags) {
    // Consumes 3 bytes only when bit 0x04 is set; otherwise the stream is left where it is, so the
    // next field stays aligned.
    if ((intFlags & 0x04) != 0) {
      byte[] totalDistances = BinaryUtils.readByteArray(stream, 3); // 3 bytes
      int totalDistance = this.getInt(totalDistances, 19); // 24-bit value
      mFtmpData.setTotalDistance(totalDistance);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, totalDistance:", totalDistance));
    }
  }

  private void parseElevationGain(ByteArrayInputStream stream, int intFlags) {
    // The single bit 0x20 gates two consecutive unsigned 16-bit fields, so 4 bytes are consumed
    // together, positive gain first and negative gain second.
    if ((intFlags & 0x20) != 0) {
      byte[] positiveElevationGains = BinaryUtils.readByteArray(stream, 2); // 2 Unsigned 16-bit integer
      int positiveElevationGaint =
          this.getInt(positiveElevationGains, BluetoothGattCharacteristic.FORMAT_UINT16);

      mFtmpData.setPositiveElevationGain(positiveElevationGaint);
      LogUtil.d(
          TAG,
          TextBuilders.concatInt(
              "CrossTrainerDataCharacteristic, Positive_Elevation_Gain:",
              positiveElevationGaint));
      byte[] negativeElevationGains = BinaryUtils.readByteArray(stream, 2); // 2 Unsigned 16-bit integer
      int negativeElevationGain =
          this.getInt(negativeElevationGains, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setNegativeElevationGain(negativeElevationGain);
      LogUtil.d(
          TAG,
          TextBuilders.concatInt(
              "CrossTrainerDataCharacteristic, Negative_Elevation_Gain:", negativeElevationGain));
    }
  }

  private void parseEnergy(ByteArrayInputStream stream, int intFlags) {
    // Bit 0x400 gates three fields read back to back, 5 bytes in all: total energy and energy per
    // hour as unsigned 16-bit values, then energy per minute as one unsigned byte.
    if ((intFlags & 0x400) != 0) {
      byte[] totalEnenrgies = BinaryUtils.readByteArray(stream, 2);
      int totalEnenrg = this.getInt(totalEnenrgies, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setTotalEnergy(totalEnenrg);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Total_Energy:", totalEnenrg));
      byte[] energysPerHour = BinaryUtils.readByteArray(stream, 2);
      int energyPerHour =
          this.getInt(energysPerHour, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setEnergyPerHour(energyPerHour);
      LogUtil.d(
          TAG,
          TextBuilders.concatInt("CrossTrainerDataCharacteristic, Energy_Per_Hour:", energyPerHour));
      byte[] energysPerMinute = BinaryUtils.readByteArray(stream, 1);
      int energyPerMinute =
          this.getInt(energysPerMinute, BluetoothGattCharacteristic.FORMAT_UINT8);
      mFtmpData.setEnergyPerMin(energyPerMinute);
      LogUtil.d(
          TAG,
          TextBuilders.concatInt("CrossTrainerDataCharacteristic, Energy_Per_Minute:", energyPerMinute));
    }
  }

  private int parseFlags(ByteArrayInputStream stream) {
    // Must be the first read from the stream, because every other helper decides presence from the
    // value returned here; it is also stored in mFtmpData.
    byte[] flags = BinaryUtils.readByteArray(stream, 3); // 3 bytes
    int intFlags = this.getInt(flags, 19); // 24-bit value
    LogUtil.i(
        TAG, new String[] {TextBuilders.concatInt("CrossTrainerDataCharacteristic, intFlags:", intFlags)});
    mFtmpData.setFlags(intFlags);
    return intFlags;
  }

  private void parseHeartRate(ByteArrayInputStream stream, int intFlags) {
    // One unsigned byte, so the value falls in the range 0 to 255.
    if ((intFlags & 0x800) != 0) {
      byte[] heartRates = BinaryUtils.readByteArray(stream, 1);
      int heartRate = this.getInt(heartRates, BluetoothGattCharacteristic.FORMAT_UINT8);
      mFtmpData.setHeartRate(heartRate);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Heart_Rate:", heartRate));
    }
  }

  private void parseInclinationAndRampAngleSetting(ByteArrayInputStream stream, int intFlags) {
    // Both values use the signed 16-bit format, so they can decode as negative; 4 bytes are
    // consumed when bit 0x40 is set.
    if ((intFlags & 0x40) != 0) {
      byte[] inclinations = BinaryUtils.readByteArray(stream, 2);
      int inclination = this.getInt(inclinations, BluetoothGattCharacteristic.FORMAT_SINT16);
      mFtmpData.setInclination(inclination);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Inclination:", inclination));
      byte[] rampAngleSettings = BinaryUtils.readByteArray(stream, 2);
      int rampAngleSetting =
          this.getInt(rampAngleSettings, BluetoothGattCharacteristic.FORMAT_SINT16);

      mFtmpData.setRampAngleSetting(rampAngleSetting);
      LogUtil.d(
          TAG,
          TextBuilders.concatInt("CrossTrainerDataCharacteristic, Ramp_Angle_Setting:", rampAngleSetting));
    }
  }

  private void parseMetabolic(ByteArrayInputStream stream, int intFlags) {
    // A single unsigned byte, read only when bit 0x1000 is set.
    if ((intFlags & 0x1000) != 0) {
      byte[] metabolicEquivalents = BinaryUtils.readByteArray(stream, 1);
      int metabolicEquivalent =
          this.getInt(metabolicEquivalents, BluetoothGattCharacteristic.FORMAT_UINT8);
      mFtmpData.setMetabolicEquivalent(metabolicEquivalent);
      LogUtil.d(
          TAG,
          TextBuilders.concatInt("CrossTrainerDataCharacteristic, Metabolic_Equivalent:", metabolicEquivalent));
    }
  }

  private void parsePower(ByteArrayInputStream stream, int intFlags) {
    // Power uses signed 16-bit values. Bits 0x100 and 0x200 are tested separately, so zero, one or
    // both 2-byte fields are consumed, instantaneous power first.
    if ((intFlags & 0x100) != 0) {
      byte[] instantaneousPowers = BinaryUtils.readByteArray(stream, 2);
      int instantaneousPower =
          this.getInt(instantaneousPowers, BluetoothGattCharacteristic.FORMAT_SINT16);
      mFtmpData.setInstantaneousPower(instantaneousPower);
      LogUtil.d(
          TAG,
          TextBuilders.concatInt("CrossTrainerDataCharacteristic, Instantaneous_Power:", instantaneousPower));
    }
    if ((intFlags & 0x200) != 0) {
      byte[] averagePowers = BinaryUtils.readByteArray(stream, 2);
      int averagePower = this.getInt(averagePowers, BluetoothGattCharacteristic.FORMAT_SINT16);
      mFtmpData.setAveragePower(averagePower);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Average_Power:", averagePower));
    }
  }

  private void parseResistance(ByteArrayInputStream stream, int intFlags) {
    // One unsigned byte, read only when bit 0x80 is set.
    if ((intFlags & 0x80) != 0) {
      byte[] resistanceLevels = BinaryUtils.readByteArray(stream, 1);
      int resistanceLevel =
          this.getInt(resistanceLevels, BluetoothGattCharacteristic.FORMAT_UINT8);
      mFtmpData.setResistanceLevel(resistanceLevel);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Resistance_Level:", resistanceLevel));
    }
  }

  private void parseSpeed(ByteArrayInputStream stream, int intFlags) {
    if ((intFlags & 0x01) == 0) { // 0x01 位为1表示不存在，为0才存在
      // Example: with intFlags 0x000004, bit 0x01 is clear, so 2 speed bytes are read here;
      // parseDistance then reads 3 more, leaving the stream 8 bytes past its start, flags
      // included.
      byte[] instantaneousSpeeds = BinaryUtils.readByteArray(stream, 2); // 2 Unsigned 16-bit integer
      int instantaneousSpeed =
          this.getInt(instantaneousSpeeds, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setInstantaneousSpeed(instantaneousSpeed);

      LogUtil.d(
          TAG,
          TextBuilders.concatInt("CrossTrainerDataCharacteristic, Instantaneous_Speed:", instantaneousSpeed));
    }
    if ((intFlags & 0x02) != 0) { // 0x02 Average Speed present
      byte[] averageSpeeds = BinaryUtils.readByteArray(stream, 2); // 2 Unsigned 16-bit integer
      int averageSpeed = this.getInt(averageSpeeds, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setAverageSpeed(averageSpeed);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Average_Speed:", averageSpeed));
    }
  }

  private void parseStep(ByteArrayInputStream stream, int intFlags) {
    if ((intFlags & 0x08) != 0) { // 0x08 Step Count present
      // Although only one bit is tested, it gates two unsigned 16-bit fields, 4 bytes in total.
      byte[] stepPerMinutes = BinaryUtils.readByteArray(stream, 2); // 2 Unsigned 16-bit integer
      int stepPerMinute = this.getInt(stepPerMinutes, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setStepPerMinute(stepPerMinute);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Step_Per_Minute:", stepPerMinute));
      byte[] averageStepRates = BinaryUtils.readByteArray(stream, 2); // 2 Unsigned 16-bit integer
      int averageStepRate =
          this.getInt(averageStepRates, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setAverageStepRate(averageStepRate);
      LogUtil.d(
          TAG,
          TextBuilders.concatInt("CrossTrainerDataCharacteristic, Average_Step_Rate:", averageStepRate));
    }
  }

  private void parseStride(ByteArrayInputStream stream, int intFlags) {
    if ((intFlags & 0x10) != 0) { // 0x10 Stride Count present
      byte[] strideCounts = BinaryUtils.readByteArray(stream, 2); // 2 Unsigned 16-bit integer
      int strideCount = this.getInt(strideCounts, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setStrideCount(strideCount);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, STRIDE_COUNT:", strideCount));
    }
  }

  private void parseTime(ByteArrayInputStream stream, int intFlags) {
    // Elapsed time (bit 0x2000) and remaining time (bit 0x4000) are gated separately, and each
    // takes 2 unsigned bytes when present.
    if ((intFlags & 0x2000) != 0) {
      byte[] elapsedTimes = BinaryUtils.readByteArray(stream, 2);
      int elapsedTime = this.getInt(elapsedTimes, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setElapsedTime(elapsedTime);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Elapsed_Time:", elapsedTime));
    }
    if ((intFlags & 0x4000) != 0) {
      byte[] remainingTimes = BinaryUtils.readByteArray(stream, 2);
      int remainingTime = this.getInt(remainingTimes, BluetoothGattCharacteristic.FORMAT_UINT16);
      mFtmpData.setRemainingTime(remainingTime);
      LogUtil.d(
          TAG, TextBuilders.concatInt("CrossTrainerDataCharacteristic, Remaining_Time:", remainingTime));
    }
  }

  /**
   * Reads no bytes and always sets the direction: bit 0x8000 clear stores true (forward) and set
   * stores false (backward).
   */
  private void parseTimeAndDirection(int intFlags) {
    if ((intFlags & 0x8000) != 0) {
      mFtmpData.setMovementDirection(false);
      LogUtil.d("CrossTrainerParser", "CrossTrainerDataCharacteristic, MovementDirection: Backward");
    } else {
      mFtmpData.setMovementDirection(true);
      LogUtil.d("CrossTrainerParser", "CrossTrainerDataCharacteristic, MovementDirection: Forward");
    }
  }

  /**
   * A helper whose flag bits are clear leaves its fields in mFtmpData untouched, so they keep
   * whatever value they held before this call.
   */
  public FtmpData parseCrossTrainerDataCharacteristic(byte[] data) {
    // try-with-resources closes the stream on both the normal path and the exception path.
    try (ByteArrayInputStream stream = new ByteArrayInputStream(data)) {
      int intFlags = parseFlags(stream);
      parseSpeed(stream, intFlags);
      parseDistance(stream, intFlags);
      parseStep(stream, intFlags);
      parseStride(stream, intFlags);
      parseElevationGain(stream, intFlags);
      parseInclinationAndRampAngleSetting(stream, intFlags);
      parseResistance(stream, intFlags);
      parsePower(stream, intFlags);
      parseEnergy(stream, intFlags);
      parseHeartRate(stream, intFlags);
      parseMetabolic(stream, intFlags);
      parseTime(stream, intFlags);
      parseTimeAndDirection(intFlags);
      // Returns the parser's own mFtmpData field itself, not a new object.
      return mFtmpData;
    } catch (ArrayIndexOutOfBoundsException | IOException error) {
      LogUtil.e(
          TAG, CommonHelpers.appendError(error, new StringBuilder("parseCrossTrainerData failed. error:")));
    }
    // Reached only after one of the caught exceptions. Fields set before the failure remain in
    // mFtmpData, but the caller receives null.
    return null;
  }
}
