/*
 * Collects diagnostic event reporting behind static methods that forward to one DfxEvent chosen
 * when the class loads, and adds helpers for building the key-value payload. Callers fill a
 * ReportMapBuilder, whose setters write fixed keys into an insertion-ordered map. They then pass
 * the map from build() to a report method such as reportConnectSuccess. hideUdid turns a device id
 * into a SHA-256 hex digest and hands it to CommonUtils.toSecureUdid, and setAndHideUdid stores
 * that result under "udid_hash".
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Has only static members, and each report method forwards its arguments unchanged to DFX_EVENT.
 */
public class BigDataReporter {
    private static final String TAG = "BigDataReporter";

    /**
     * Mask that turns a signed byte into 0..255 before hex conversion. For example, byte -1
     * becomes 255 and prints as "ff" rather than a sign-extended "ffffffff".
     */
    private static final int BYTE_OPERATE_0XFF = 0xFF;

    private static final String SHA_256 = "SHA-256";

    /**
     * Left pad for single-digit hex, so every byte contributes exactly two characters.
     */
    private static final String LENGTH_COMPLEMENT_VALUE = "0";

    /**
     * Chosen once during class initialization from SystemUtils.isPreinstall(): a HiViewDfxEvent
     * when that returns true, otherwise a HaDfxEvent. Every report call and setHAStatus go through
     * this one instance, so the choice cannot change while the class stays loaded.
     */
    private static final DfxEvent DFX_EVENT = SystemUtils.isPreinstall() ?
        new HiViewDfxEvent() : new HaDfxEvent();

    /**
     * Renders bytes as lowercase hex, two characters per byte, and returns "" for null or empty
     * input. Example: {0x0A, (byte) 0xF3} gives "0af3", because 0x0A first becomes "a" and then
     * gets the leading zero.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // The capacity is only a starting size; the result is twice bytes.length long, so the
        // builder grows as needed.
        StringBuilder strBuilder = new StringBuilder(bytes.length);
        String hex;
        for (byte  dataByte : bytes) {
            hex = Integer.toHexString(dataByte & BYTE_OPERATE_0XFF);
            if (hex.length() == 1) {
                strBuilder.append(LENGTH_COMPLEMENT_VALUE);
            }
            strBuilder.append(hex);
        }
        return strBuilder.toString();
    }

    /**
     * Forwards the event type and map to the delegate without checking or changing either.
     */
    static public void doReport(Context context, EventType eventType,
        LinkedHashMap<String, String> map) {
        DFX_EVENT.reportBigData(context, eventType, map);
    }

    /**
     * udidHide
     *
     * @param udid data
     * @return the hashed and masked udid.
     */
    public static String hideUdid(String udid) {
        // A null or empty udid returns "" at once, skipping both the hash and toSecureUdid.
        if (TextUtils.isEmpty(udid)) {
            return "";
        }
        String udidHash = null;
        byte[] udidBytes = null;
        try {
            udidBytes = udid.getBytes(StandardCharsets.UTF_8);
            // Gets a new MessageDigest on each call, so concurrent callers share no digest state.
            MessageDigest algorithm = MessageDigest.getInstance(SHA_256);
            algorithm.update(udidBytes);
            byte[] messageDigest = algorithm.digest();
            udidHash = bytesToHex(messageDigest);
        } catch (NoSuchAlgorithmException algorithmError) {
            // If SHA-256 is unavailable, udidHash stays null and that null is passed unchanged to
            // toSecureUdid.
            LogUtil.e(TAG, algorithmError.toString());
        } finally {
            // Zeroes the local copy of the id's UTF-8 bytes whether hashing succeeded or threw.
            // The null check covers the case where the array was never assigned.
            if (udidBytes != null) {
                Arrays.fill(udidBytes, (byte) 0);
            }
        }
        // udidHash holds the 64-character lowercase hex SHA-256 of the udid's UTF-8 bytes, which
        // toSecureUdid processes further.
        return CommonUtils.toSecureUdid(udidHash);
    }

    /**
     * Passes the flag and developer string straight to the delegate; this class keeps no record of
     * the status.
     */
    public static void setHAStatus(boolean status, String developer) {
        DFX_EVENT.setHAStatus(status, developer);
    }

    /**
     * There are two overloads: this one takes separate fields plus a deviceinfo DeviceInfo, and
     * the other takes a prebuilt map. Each calls the delegate's matching overload.
     */
    public static void reportConnectFailed(Context context, String eventId, String reason,
        int errorcode, com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo) {
        DFX_EVENT.reportConnectFailed(context, eventId, reason, errorcode, deviceInfo);
    }

    public static void reportConnectFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportConnectFailed(context, builder);
    }

    public static void reportConnectSuccess(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportConnectSuccess(context, builder);
    }

    public static void reportConfigFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportConfigFailed(context, builder);
    }

    public static void reportConfigSuccess(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportConfigSuccess(context, builder);
    }

    public static void reportPrintFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportPrintFailed(context, builder);
    }

    public static void reportPrintSuccess(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportPrintSuccess(context, builder);
    }

    public static void reportScanFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportScanFailed(context, builder);
    }

    public static void reportScanSuccess(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportScanSuccess(context, builder);
    }

    public static void reportCancelScanFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportCancelScanFailed(context, builder);
    }

    public static void reportCancelScanSuccess(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportCancelScanSuccess(context, builder);
    }

    public static void reportCancelPrintFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportCancelPrintFailed(context, builder);
    }

    public static void reportCancelPrintSuccess(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportCancelPrintSuccess(context, builder);
    }

    public static void reportRegisterFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportRegisterFailed(context, builder);
    }

    public static void reportRegisterSuccess(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportRegisterSuccess(context, builder);
    }

    public static void reportRequestFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportRequestFailed(context, builder);
    }

    public static void reportVerifyFailed(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportVerifyFailed(context, builder);
    }

    public static void reportVerifySuccess(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportVerifySuccess(context, builder);
    }

    public static void reportEntrance(Context context, LinkedHashMap<String, String> builder) {
        DFX_EVENT.reportEntrance(context, builder);
    }

    /**
     * Takes the discover package's DeviceInfo, which is a different type from the deviceinfo
     * DeviceInfo used by reportConnectFailed.
     */
    public static void reportDeviceFound(Context context, DeviceInfo deviceInfo) {
        DFX_EVENT.reportDeviceFound(context, deviceInfo);
    }

    /**
     * Field-by-field variant of reportEntrance; the map variant above expects the caller to have
     * built the payload already.
     */
    public static void reportEntrance(Context context, String sessionName, String udid,
        String agent, String launchType) {
        DFX_EVENT.reportEntrance(context, sessionName, udid, agent, launchType);
    }
    /**
     * Fluent payload builder in which each setter writes one fixed key and returns this, so calls
     * chain. Setting the same key twice keeps the last value. Because the map is a LinkedHashMap,
     * the key stays at the position of its first insertion.
     */
    public static class ReportMapBuilder {
        /**
         * Package-private and mutable; build hands out this same map.
         */
        LinkedHashMap<String, String> map;

        public ReportMapBuilder() {
            map = new LinkedHashMap<>();
        }

        /**
         * Returns the live map, so setters called after build change the map already returned.
         */
        public LinkedHashMap<String, String> build() {
            return map;
        }

        /**
         * Hashes and masks the raw udid before storing it, and a null or empty udid stores "".
         * This shares the "udid_hash" key with setAlreadyHideUdid, so whichever runs later wins.
         */
        public ReportMapBuilder setAndHideUdid(String udid) {
            map.put("udid_hash", hideUdid(udid));
            return this;
        }

        /**
         * Stores the value unchanged, for callers that already hold the output of hideUdid.
         */
        public ReportMapBuilder setAlreadyHideUdid(String udidHash) {
            map.put("udid_hash", udidHash);
            return this;
        }

        public ReportMapBuilder setDeviceModel(String deviceModel) {
            map.put("device_model", deviceModel);
            return this;
        }

        public ReportMapBuilder setErrorCode(String errorCode) {
            map.put("errorcode", errorCode);
            return this;
        }

        public ReportMapBuilder setJobId(String jobId) {
            map.put("job_id", jobId);
            return this;
        }

        public ReportMapBuilder setStage(String stage) {
            map.put("stage", stage);
            return this;
        }

        public ReportMapBuilder setConnectType(String connectType) {
            map.put("connect_type", connectType);
            return this;
        }

        public ReportMapBuilder setConfigType(String configType) {
            map.put("config_type", configType);
            return this;
        }

        public ReportMapBuilder setRegisterType(String registerType) {
            map.put("register_type", registerType);
            return this;
        }

        public ReportMapBuilder setVerifyType(String verifyType) {
            map.put("verify_type", verifyType);
            return this;
        }

        public ReportMapBuilder setTimeCost(String timeCost) {
            map.put("time_cost", timeCost);
            return this;
        }

        /**
         * Stores the boolean as the text "true" or "false".
         */
        public ReportMapBuilder setIsNeedConfig(boolean isNeedConfig) {
            map.put("is_need_config", Boolean.toString(isNeedConfig));
            return this;
        }

        /**
         * Stores the int in decimal text; for example, -1 becomes "-1".
         */
        public ReportMapBuilder setConfigState(int configState) {
            map.put("config_state", Integer.toString(configState));
            return this;
        }

        public ReportMapBuilder setManufacturer(String manufacturer) {
            map.put("manufacturer", manufacturer);
            return this;
        }

        public ReportMapBuilder setPrintAbility(String printAbility) {
            map.put("print_ability", printAbility);
            return this;
        }

        public ReportMapBuilder setScanAbility(String scanAbility) {
            map.put("scan_ability", scanAbility);
            return this;
        }

        /**
         * A null name is stored as "", whereas setters without a null check store null as the
         * value.
         */
        public ReportMapBuilder setSessionName(String sessionName) {
            String value = "";
            if (sessionName != null) {
                value = sessionName;
            }
            map.put("sessionName", value);
            return this;
        }

        /**
         * A null shake time is stored as "0" rather than null.
         */
        public ReportMapBuilder setShakeTime(String shakeTime) {
            String value = "0";
            if (shakeTime != null) {
                value = shakeTime;
            }
            map.put("shake_time", value);
            return this;
        }

        public ReportMapBuilder setHonorPrdId(String honorPrdId) {
            map.put("device_honor_prd", honorPrdId);
            return this;
        }

        public ReportMapBuilder setMatterPid(String matterPid) {
            map.put("matter_pid", matterPid);
            return this;
        }

        public ReportMapBuilder setMatterVid(String matterVid) {
            map.put("matter_vid", matterVid);
            return this;
        }

        public ReportMapBuilder setDeviceName(String deviceName) {
            map.put("device_name", deviceName);
            return this;
        }

        public ReportMapBuilder setDiscoverySubType(String discoverySubType) {
            map.put("discovery_sub_type", discoverySubType);
            return this;
        }

        public ReportMapBuilder setDiscoveryType(String discoveryType) {
            map.put("discovery_type", discoveryType);
            return this;
        }

        public ReportMapBuilder setFuncResult(String result) {
            map.put("device_func_result", result);
            return this;
        }

        public ReportMapBuilder setModule(String module) {
            map.put("device_ability_module", module);
            return this;
        }

        public ReportMapBuilder setExceptionInfo(String exceptionInfo) {
            map.put("exception_info", exceptionInfo);
            return this;
        }
    }
}
