/*
 * Drives one Bluetooth fitness machine over a SessionService session, using the standard Fitness
 * Machine service and the Device Information service. openSession subscribes to the machine's
 * data, training status, control point and machine status characteristics, then queues a
 * TargetDispatchRunnable holding this controller on a cached pool and returns. The startup
 * sequence (runSessionInitialization, then initializeSession) reads feature, range and device
 * information characteristics in a fixed order. Each step waits on mReadCount, which the session
 * listener raises for every read reply, and the sequence ends in connect state 2, or in state 3
 * plus a big-data report. Notifications, indications and read replies are parsed into
 * AbstractFitnessData and passed to the manager callback, keyed by the characteristic's
 * four-hex-digit short ID. setFitnessMachineControl and sendExtendCmdToEquip write commands, and
 * local control failures return as synthetic control point responses.
 */
package com.hihonor.hwddmp.fitness.ftmp;

import android.os.Bundle;
import android.text.TextUtils;

import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.fitness.callback.CallbackForManagerAndController;
import com.hihonor.hwddmp.fitness.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;
import com.hihonor.hwddmp.fitness.dis.dataparser.DisParser;
import com.hihonor.hwddmp.fitness.ftmp.dataparser.CrossTrainerParser;
import com.hihonor.hwddmp.fitness.ftmp.dataparser.FtmsParser;
import com.hihonor.hwddmp.fitness.ftmp.datastruct.MachineControlPointRequest;
import com.hihonor.hwddmp.fitness.ftmp.datastruct.MachineControlPointResponse;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.sessionservice.ISessionListener;
import com.hihonor.hwddmp.sessionservice.ISessionListenerExBle;
import com.hihonor.hwddmp.sessionservice.Session;
import com.hihonor.hwddmp.sessionservice.SessionService;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CommonHelpers;
import unnamed.TargetDispatchRunnable;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * 功能描述：ftmp业务层控制类
 */
public class FtmpController {
    /**
     * Data characteristic of a treadmill. getDataMLCharacteristic subscribes to one of the four
     * data characteristics. onFitnessCharacteristicChanged matches replies against their
     * upper-case forms, because the listener upper-cases every incoming UUID.
     */
    public static final String CHARACTERISTIC_TREADMILL_DATA = "00002ACD-0000-1000-8000-00805f9b34fb";

    public static final String CHARACTERISTIC_CROSS_TRAINER_DATA = "00002ACE-0000-1000-8000-00805f9b34fb";

    public static final String CHARACTERISTIC_INDOOR_BIKE_DATA = "00002AD2-0000-1000-8000-00805f9b34fb";

    public static final String CHARACTERISTIC_ROWER_DATA = "00002AD1-0000-1000-8000-00805f9b34fb";

    /**
     * Extension characteristic that isNeedSend writes the opcode 160 to 164 payloads to, instead
     * of the standard control point.
     */
    private static final String CHARACTERISTIC_FITNESS_EXTENSION_DATA = "d18d2c10-c44c-11e8-a355-529269fb1459";

    /**
     * onFitnessCharacteristicRead parses replies from this characteristic with code 20014.
     * isReadCharacteristicSuccessful steps over its slot in the read count instead of sending a
     * read.
     */
    private static final String CHARACTERISTIC_DEVICE_BLUE_NAME_ID = "00002a00-0000-1000-8000-00805f9b34fb";

    /**
     * Device Information characteristics. checkReadDisInfo reads them one after another under
     * SERVICE_DIS, and each one is passed to parseDeviceInfoData with its own numeric code.
     */
    private static final String CHARACTERISTIC_DIS_MANUFACTURER_NAME = "00002A29-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_DIS_MODEL_NUMBER = "00002A24-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_DIS_SERIAL_NUMBER = "00002A25-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_DIS_HARDWARE_REVISION = "00002A27-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_DIS_FIRMWARE_REVISION = "00002A26-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_DIS_SOFTWARE_REVISION = "00002A28-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_DIS_SYSTEM_ID = "00002A23-0000-1000-8000-00805f9b34fb";

    /**
     * Service UUID for every Device Information read; all other reads and writes go under
     * SERVICE_FTMS.
     */
    private static final String SERVICE_DIS = "0000180a-0000-1000-8000-00805f9b34fb";

    private static final String SERVICE_FTMS = "00001826-0000-1000-8000-00805f9b34fb";

    /**
     * The range characteristics are read by checkCommonCharacteristic in this order: speed,
     * inclination, resistance, heart rate, power. Each read waits until the reply to the previous
     * read has been counted.
     */
    private static final String CHARACTERISTIC_SUPPORT_SPEED_RANGE = "00002AD4-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_SUPPORT_INCLINATION_RANGE = "00002AD5-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_SUPPORT_RESISTANCE_LEVEL_RANGE = "00002AD6-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_SUPPORT_HEART_RATE_RANGE = "00002AD7-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_SUPPORT_POWER_RANGE = "00002AD8-0000-1000-8000-00805f9b34fb";

    /**
     * Training status is read once in the startup chain and also subscribed in openSession, so
     * both the read handler and the change handler parse it.
     */
    private static final String CHARACTERISTIC_TRAINING_STATUS = "00002AD3-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_MACHINE_FEATURE = "00002ACC-0000-1000-8000-00805f9b34fb";

    /**
     * The control point is subscribed with type 4, which the listener routes to the change
     * handler. Both command methods write to it with type 2.
     */
    private static final String CHARACTERISTIC_MACHINE_CONTROL_POINT = "00002AD9-0000-1000-8000-00805f9b34fb";

    /**
     * Subscribed with type 3 in openSession; its notifications are parsed by
     * parseMachineControlPointIndication's sibling parseMachineStatusCharacteristic.
     */
    private static final String CHARACTERISTIC_MACHINE_STATUS = "00002ADA-0000-1000-8000-00805f9b34fb";

    private static final String SERVICE_BLUETOOTH_ADVERTISING = "00001800-0000-1000-8000-00805f9b34fb";

    /**
     * Device type strings from openSession's caller. Only 121, 123 and 126 change the subscribed
     * data characteristic. Treadmill and walking pad share 120, and 120, any other value or an
     * empty value all select treadmill data.
     */
    private static final String DEVICE_TYPE_INDOOR_BIKE = "121";

    private static final String DEVICE_TYPE_TREADMILL = "120";

    private static final String DEVICE_TYPE_WALKING_PAD = "120";

    private static final String DEVICE_TYPE_CROSS_TRAINER = "123";

    private static final String DEVICE_TYPE_ROWER = "126";

    private static final String INTERRUPTED_EXCEPTION = "InterruptedException";

    private static final String TAG = "FtmpController";

    /**
     * Each wait polls mReadCount at most 10 times with a sleep of NOTIFICATION_TIME_INTERVAL ms
     * between polls. One step therefore gives up after about 10 × 100 = 1000 ms.
     */
    private static final int LOOP_MAX = 10;

    /**
     * Bounds the retry counter in initializeSession. The read attempt runs before the counter is
     * compared, so up to seven attempts run, one for each counter value from 0 to 6.
     */
    private static final int LOOP_FIVE = 5;

    private static final int NOTIFICATION_TIME_INTERVAL = 100;

    private static final int DELAY_TIME_BEFORE_READ = 200;

    /**
     * Range bounds. Opcodes for the standard control point must fit in one byte. Extension opcodes
     * are screened against 0..0xFFFF first. Extension parameters use the one-byte or two-byte
     * bound, depending on the field.
     */
    private static final int PARA_MIN = 0;

    private static final int OP_CODE_MIN = 0;

    private static final int PARA_MAX1 = 0xFF;

    private static final int OP_CODE_MAX1 = 0xFF;

    private static final int PARA_MAX2 = 0xFFFF;

    private static final int PARA_MAX3 = 0xFFFFFF;

    /**
     * Response opcode placed in the synthetic failure replies built by reportControlFailed. The
     * three result codes below all exceed 0xFF and tell which local check failed: a failed send, a
     * bad parameter or a missing session.
     */
    private static final int RESPONSE_CODE = 128;

    private static final int RESULT_CODE_SEND_MESSAGE_FAILED = 256;

    private static final int RESULT_CODE_INVALID_PARAM = 257;

    private static final int RESULT_CODE_INVALID_SESSION = 258;

    /**
     * Minimum params length for opcode 164: one heart rate byte and one two-byte value.
     */
    private static final int DEFAULT_MULTI_DATA_LENGTH = 2;

    private static final int DELAY_TIME = 300;

    /**
     * Flags written as the first two little-endian bytes of each extension payload.
     * FLAG_MULTI_DATA 0x12 equals FLAG_HEART_RATE | FLAG_STEP_COUNT (0x02 | 0x10), which matches
     * the heart rate byte and two-byte value that opcode 164 sends.
     */
    private static final int FLAG_HEART_RATE = 0x02;

    private static final int FLAG_TOTAL_ENERGY = 0x04;

    private static final int FLAG_DYNAMIC_ENERGY = 0x08;

    private static final int FLAG_STEP_COUNT = 0x10;

    private static final int FLAG_MULTI_DATA = 0x12;

    /**
     * Values mReadCount must reach before each startup read. The step with count n waits until n
     * replies or failed sends have been counted, so the reply to that step's read moves the
     * counter to n + 1 and releases the next step. FINAL_READ_COUNT is the value after the system
     * ID reply.
     */
    private static final int INIT_READ_COUNT = 0;

    private static final int MACHINE_FEATURE_READ_COUNT = 1;

    private static final int SPEED_RANGE_READ_COUNT = 2;

    private static final int INCLINATION_RANGE_READ_COUNT = 3;

    private static final int RESISTANCE_RANGE_READ_COUNT = 4;

    private static final int HEART_RATE_RANGE_READ_COUNT = 5;

    private static final int POWER_RANGE_READ_COUNT = 6;

    private static final int DEVICE_BLUE_NAME_READ_COUNT = 7;

    private static final int MANUFACTURE_READ_COUNT = 8;

    private static final int MODEL_READ_COUNT = 9;

    private static final int SERIAL_READ_COUNT = 10;

    private static final int HARDWARE_READ_COUNT = 11;

    private static final int FIRMWARE_READ_COUNT = 12;

    private static final int SOFTWARE_READ_COUNT = 13;

    private static final int SYSTEM_ID_READ_COUNT = 14;

    private static final int FINAL_READ_COUNT = 15;

    private static final int BYTE_0XFF = 0xFF;

    private static final int BYTE_DIGITS_8 = 8;

    private static final int BYTE_DIGITS_16 = 16;

    /**
     * substring(4, 8) of a 36-character UUID gives its 16-bit short form; for example
     * "00002AD9-0000-..." gives "2AD9". This short form keys every data callback.
     */
    private static final int CHARACTERISTIC_START = 4;

    private static final int CHARACTERISTIC_END = 8;

    /**
     * Receives both connect state changes and parsed data. When it is null, both kinds of
     * notification are dropped silently.
     */
    protected CallbackForManagerAndController mCallbackForManagerAndController;

    /**
     * The parsers are created once in the constructor and reused for every reply on this
     * controller.
     */
    private DisParser mDisDataParser;

    private FtmsParser mFtmsDataParser;

    /**
     * Set only after openSession gets a non-null session. Used as the node key of every data
     * callback, including synthetic control point failures.
     */
    private String mNodeId;

    /**
     * Stays null until openSession succeeds. Both command methods check it before writing, but
     * closeSession does not clear it.
     */
    private Session mSession;

    private final CrossTrainerParser mCrossTrainerParser;

    /**
     * A single response object that reportControlFailed clears and refills for each reported
     * failure.
     */
    private final MachineControlPointResponse mMachineControlPointResponse;

    private final MachineControlPointRequest mMachineControlPointRequest;

    /**
     * Runs the startup read sequence off the caller's thread, because that sequence sleeps while
     * it waits for replies.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Shared between two threads. The startup thread polls it and resets it. The session listener
     * increments it for each read reply. Writes go through the synchronized helpers, and volatile
     * lets the polling loops see each new value.
     */
    private volatile int mReadCount = INIT_READ_COUNT;

    /**
     * Becomes true only at the end of a fully counted read sequence. initializeSession resets it
     * before the retries and tests it afterward.
     */
    private boolean mIsReadComplete = false;

    /**
     * 构造函数
     *
     * @param callbackForManagerAndController CallbackForManagerAndController
     */
    public FtmpController(CallbackForManagerAndController callbackForManagerAndController) {
        this.mCallbackForManagerAndController = callbackForManagerAndController;
        this.mDisDataParser = new DisParser();
        this.mFtmsDataParser = new FtmsParser();
        this.mCrossTrainerParser = new CrossTrainerParser();
        this.mMachineControlPointResponse = new MachineControlPointResponse();
        this.mMachineControlPointRequest = new MachineControlPointRequest();
    }

    /**
     * 关闭连接会话内部接口
     */
    public void closeSession() {
        // A -1 from closeSession counts as failure, and no state is sent. Any other result sends
        // state 3. The listener's onSessionClosed also sends state 3 when it is invoked.
        LogUtil.i(TAG, new String[]{"closeSessionBle"});
        if (-1 == SessionService.closeSession(mSession)) {
            LogUtil.e(TAG, "closeSessionBle failed");
        } else {
            notifyStateCallback(3);
        }
    }

    /**
     * 创建连接会话内部接口
     *
     * @param nodeId 指定了Ftmp蓝牙设备连接ID
     * @param deviceType 指定了Ftmp蓝牙设备类型参数
     */
    public void openSession(String nodeId, String deviceType) {
        // State 1 is sent before any session work. If opening then fails, state 3 follows.
        notifyStateCallback(1);
        SessionListener sessionListener = new SessionListener();
        // Registers a new SessionListener on each call. The listener routes every characteristic
        // message back into this controller.
        SessionService.createSessionServer(FtmpController.class.getPackage().getName(),
                FtmpController.class.getName(), sessionListener);
        SessionAttribute sessionAttribute = new SessionAttribute(1);
        sessionAttribute.setAttribute(1, new int[]{11});
        ArrayList<MLCharacteristic> characteristics = new ArrayList<MLCharacteristic>();
        // add subscribed data characteristic for sport data parse
        MLCharacteristic equipDataChar = getDataMLCharacteristic(deviceType);
        // Three more subscriptions. Training status and machine status use type 3, and the control
        // point uses type 4. The listener sends both types to onFitnessCharacteristicChanged,
        // which is where control point indications are parsed.
        MLCharacteristic ctrlPointChar = new MLCharacteristic(SERVICE_FTMS,
                CHARACTERISTIC_TRAINING_STATUS.toLowerCase(Locale.ENGLISH),
                3);
        MLCharacteristic ftmsCtrlPoint = new MLCharacteristic(SERVICE_FTMS,
                CHARACTERISTIC_MACHINE_CONTROL_POINT.toLowerCase(Locale.ENGLISH),
                4);
        MLCharacteristic ctrlStatusChar = new MLCharacteristic(SERVICE_FTMS,
                CHARACTERISTIC_MACHINE_STATUS.toLowerCase(Locale.ENGLISH),
                3);
        characteristics.add(equipDataChar);
        characteristics.add(ctrlPointChar);
        characteristics.add(ftmsCtrlPoint);
        characteristics.add(ctrlStatusChar);
        // Opens the session with the four subscriptions. A null result means the open failed, and
        // only state 3 is reported.
        mSession = SessionService.openSession(FtmpController.class.getName(),
                FtmpController.class.getName(), nodeId, "", characteristics, sessionAttribute);
        LogUtil.i(TAG, new String[]{"openSessionBle: finish"});
        // On success, onSessionCreated only queues the read sequence, so openSession returns
        // without waiting for any reads. mNodeId is stored for the data callbacks.
        if (mSession != null) {
            onSessionCreated();
            this.mNodeId = nodeId;
        } else {
            notifyStateCallback(3);
        }
    }

    /**
     * 发送FTMP扩展命令内部接口
     *
     * @param serviceUuid 指定了蓝牙扩展命令UUID
     * @param characterUuid 指定了蓝牙扩展命令UUID
     * @param extendCmdCallback extendCmdCallback
     */
    public void sendExtendCmdToEquip(String serviceUuid, String characterUuid,
                                     ExtendCmdCallback extendCmdCallback) {
        // The payload is the UTF-8 bytes of the text CommonHelpers.concat builds from the two UUID
        // arguments. It is written to the control point as is, with no opcode byte in front.
        byte[] value = CommonHelpers.concat(serviceUuid, characterUuid)
                .getBytes(StandardCharsets.UTF_8);
        // With no session, nothing is written and the callback is never called.
        if (mSession != null) {
            MLCharacteristic writeChar = new MLCharacteristic(SERVICE_FTMS,
                    CHARACTERISTIC_MACHINE_CONTROL_POINT.toLowerCase(Locale.ENGLISH),
                    2);
            // A sendMessage result of 0 counts as success, and the callback then gets 0. Any other
            // result gives -1. Both calls pass a null payload, so data from the device never
            // reaches this callback.
            int result = mSession.sendMessage(writeChar, value);
            if (result != 0) { // check result of sendMessage
                LogUtil.e(TAG, "setFitnessMachineControl, send message failed!");
                if (extendCmdCallback != null) {
                    extendCmdCallback.onResponse(-1, null);
                }
            } else {
                LogUtil.i(TAG, new String[]{"ftmp controller, send Extend Cmd To ftmp Equip"});
                if (extendCmdCallback != null) {
                    extendCmdCallback.onResponse(0, null);
                }
            }
        }
    }

    /**
     * 发送FTMS扩展命令内部接口
     *
     * @param opCode 指定了Ftms扩展命令参数
     * @param params 指定了Ftms扩展命令内容
     */
    public void setFitnessMachineControl(int opCode, int[] params) {
        LogUtil.i(TAG, new String[]{TextBuilders.builderWithInt("setFitnessMachineControl, opCode: ",
                opCode, " iArr: ").append(Arrays.toString(params)).toString()});
        Optional<byte[]> optionalValue;
        // A missing session is reported through the data callback as a control point reply with
        // result 258; nothing is thrown.
        if (mSession == null) {
            LogUtil.e(TAG, "setFitnessMachineControl, invalid session!");
            reportControlFailed(opCode, RESULT_CODE_INVALID_SESSION);
            return;
        }
        // Extension opcodes 160 to 164 with valid parameters end here once written and never
        // reach the control point switch.
        if (handleFitnessExtensionDataControl(opCode, params)) {
            return;
        }
        // Opcodes outside 0..255 get result 257. This includes 256..65535, which passed the
        // extension range check but matched no extension case. For example, opCode 300 is reported
        // with 257.
        if (opCode > OP_CODE_MAX1 || opCode < OP_CODE_MIN) {
            LogUtil.w(TAG, "setFitnessMachineControl, invalid opcode!");
            reportControlFailed(opCode, RESULT_CODE_INVALID_PARAM);
            return;
        }
        // Each case picks a payload layout: the opcode byte followed by parameters that
        // MachineControlPointRequest encodes in the width its method name gives. An empty Optional
        // from any of these methods is treated as invalid parameters.
        switch (opCode) {
            // These opcodes carry no parameters, so params is ignored here and may be null. For
            // example, opCode 7 sends the single byte 0x07.
            case 0:
            case 1:
            case 7:
                // case data len is 0 , only op_code
                optionalValue = Optional.of(new byte[]{(byte) (opCode & 0xFF)});
                break;
            case 4:
            case 6:
            case 8:
            case 19:
            case 21:
                // case data len is 1 , op_code + para0
                optionalValue = mMachineControlPointRequest
                        .getControlPointUnsignedInt8Data(opCode, params); // unsigned_int_8 data
                break;
            case 3:
            case 5:
                // case data len is 2 , op_code + para0+ para1
                optionalValue = mMachineControlPointRequest
                        .getControlPointSignedInt16Data(opCode, params); // signed_int_16 data
                break;
            case 2:
            case 9:
            case 10:
            case 11:
            case 13:
            case 18:
            case 20:
                // case data len is 2 , op_code + para0+ para1
                optionalValue = mMachineControlPointRequest
                        .getControlPointUnsignedInt16Data(opCode, params); // unsigned_int_16 data
                break;
            case 12:
                optionalValue = mMachineControlPointRequest.getControlPointUnsignedInt24Data(opCode,
                        params); // unsigned_int_24 data
                break;
            case 14:
                optionalValue = mMachineControlPointRequest.getTargetTwoHeartRateZoneData(opCode,
                        params);
                break;
            case 15:
                optionalValue = mMachineControlPointRequest.getTargetThreeHeartRateZoneData(opCode,
                        params);
                break;
            case 16:
                optionalValue = mMachineControlPointRequest.getTargetFiveHeartRateZoneData(opCode,
                        params);
                break;
            case 17:
                optionalValue = mMachineControlPointRequest.getBikeSimulationData(opCode, params);
                break;
            // Reached by the remaining one-byte opcodes, 22 to 255. This also covers 160 to 164
            // when their extension parameters failed validation. The empty value then leads to
            // result 257.
            default:
                optionalValue = Optional.empty();
                LogUtil.w(TAG, CommonHelpers.joinWithInt("op code ", opCode,
                        "do not support yet!"));
                break;
        }
        if (!optionalValue.isPresent()) {
            LogUtil.e(TAG, "setFitnessMachineControl, invalid para!");
            reportControlFailed(opCode, RESULT_CODE_INVALID_PARAM);
            return;
        }
        // 写控制点特征值
        byte[] value = optionalValue.get();
        LogUtil.i(TAG, new String[]{"setControlPoint, value is  " + Arrays.toString(value)});
        // Writes with type 2 on the control point. Any indication the device sends there is parsed
        // by onFitnessCharacteristicChanged. Here, only a failed send is reported, with result
        // 256.
        MLCharacteristic writeChar = new MLCharacteristic(SERVICE_FTMS,
                CHARACTERISTIC_MACHINE_CONTROL_POINT.toLowerCase(Locale.ENGLISH),
                2);
        int result = mSession.sendMessage(writeChar, value);
        if (result != 0) { // check result of sendMessage
            LogUtil.e(TAG, "send FitnessMachine Control message failed");
            reportControlFailed(opCode, RESULT_CODE_SEND_MESSAGE_FAILED);
        } else {
            LogUtil.i(TAG, new String[]{"send FitnessMachine Control message success"});
        }
    }

    /**
     * Runs the Fitness Machine part of the startup chain: training status, then the five ranges,
     * each gated on the counter value the previous step leaves. Training status waits for count 1,
     * which the machine feature reply produces. The method returns false at the first step that
     * times out, and later reads are skipped in that attempt.
     */
    private boolean checkCommonCharacteristic() {
        if (checkCommonCharacteristic(CHARACTERISTIC_TRAINING_STATUS.toLowerCase(Locale.ENGLISH),
                MACHINE_FEATURE_READ_COUNT, "trainingState")) {
            LogUtil.e(TAG, "checkCommonCharacteristic UUID_TRAINING_STATUS false");
            return false;
        }

        if (checkCommonCharacteristic(CHARACTERISTIC_SUPPORT_SPEED_RANGE.toLowerCase(Locale.ENGLISH),
                SPEED_RANGE_READ_COUNT, "supportSpeedRange")) {
            LogUtil.e(TAG, "checkCommonSupportRange UUID_SUPPORT_SPEED_RANGE false");
            return false;
        }

        if (checkCommonCharacteristic(CHARACTERISTIC_SUPPORT_INCLINATION_RANGE.toLowerCase(Locale.ENGLISH),
                INCLINATION_RANGE_READ_COUNT, "supportInclinationRange")) {
            LogUtil.e(TAG, "checkCommonSupportRange UUID_SUPPORT_INCLINATION_RANGE false");
            return false;
        }

        if (checkCommonCharacteristic(CHARACTERISTIC_SUPPORT_RESISTANCE_LEVEL_RANGE.toLowerCase(Locale.ENGLISH),
                RESISTANCE_RANGE_READ_COUNT, "supportResistanceLevelRange")) {
            LogUtil.e(TAG, "checkCommonSupportRange UUID_SUPPORT_RESISTANCE_LEVEL_RANGE false");
            return false;
        }

        if (checkCommonCharacteristic(CHARACTERISTIC_SUPPORT_HEART_RATE_RANGE.toLowerCase(Locale.ENGLISH),
                HEART_RATE_RANGE_READ_COUNT, "supportHeartRateRange")) {
            LogUtil.e(TAG, "checkCommonSupportRange UUID_SUPPORT_HEART_RATE_RANGE false");
            return false;
        }

        if (checkCommonCharacteristic(CHARACTERISTIC_SUPPORT_POWER_RANGE.toLowerCase(Locale.ENGLISH),
                POWER_RANGE_READ_COUNT, "supportPowerRange")) {
            LogUtil.e(TAG, "checkCommonSupportRange UUID_SUPPORT_POWER_RANGE false");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the wait times out, meaning the step failed. A failed send raises the
     * counter itself, so the next step does not wait for a reply that was never requested. A sent
     * read leaves that raise to onFitnessCharacteristicRead. For example, the speed range step
     * waits for 2, and its reply moves the counter to 3 for inclination.
     */
    private boolean checkCommonCharacteristic(String cuuid, int readCount, String readContentName) {
        int loop = 0;
        // 等待 mReadCount 达到 readCount
        while (mReadCount != readCount && loop < LOOP_MAX) {
            try {
                Thread.sleep(NOTIFICATION_TIME_INTERVAL);
            } catch (InterruptedException e) {
                LogUtil.w(TAG, INTERRUPTED_EXCEPTION);
            }
            loop++;
        }

        if (loop >= LOOP_MAX) {
            LogUtil.w(TAG, ExceptionFormatter
                    .formatMessage("before readCharacteristic( ", readContentName, "), return false"));
            return true;
        }

        if (null == mSession) {
            LogUtil.e(TAG, "session is null");
            return false;
        }

        MLCharacteristic machineFeatureChar = new MLCharacteristic(SERVICE_FTMS, cuuid,
                0);
        // Type 0 with a null payload marks a read request. The listener routes replies of type 0
        // to onFitnessCharacteristicRead.
        if (mSession.sendMessage(machineFeatureChar, null) != 0) {
            LogUtil.e(TAG, ExceptionFormatter
                    .formatMessage("readCharacteristic(", readContentName, ") is null"));
            incrementReadCount();
        } else {
            LogUtil.i(TAG, new String[]{ExceptionFormatter.formatMessage("readCharacteristic(",
                    readContentName, ")")});
        }

        return false;
    }

    /**
     * Returns true when the Device Information part failed. That happens when one of its seven
     * reads timed out waiting for its turn, or when the system ID reply did not move the counter
     * to 15 within about one second.
     */
    private boolean checkDisService() {
        if (checkReadDisInfo()) {
            return true;
        }

        int loop = 0;
        while (mReadCount != FINAL_READ_COUNT && loop < LOOP_MAX) {
            try {
                Thread.sleep(NOTIFICATION_TIME_INTERVAL);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, INTERRUPTED_EXCEPTION);
            }
            loop++;
        }

        if (loop < LOOP_MAX) {
            return false;
        } else {
            LogUtil.w(TAG, "finally cant wait read count to 14 return false");
            return true;
        }
    }

    /**
     * Reads the seven Device Information characteristics in order, from manufacturer at count 8
     * through system ID at count 14. It returns true, meaning failure, at the first step whose
     * wait timed out.
     */
    private boolean checkReadDisInfo() {
        if (!readDisInfo(MANUFACTURE_READ_COUNT,
                CHARACTERISTIC_DIS_MANUFACTURER_NAME.toLowerCase(Locale.ENGLISH),
                "hasManufactureChar")) {
            return true;
        }

        if (!readDisInfo(MODEL_READ_COUNT,
                CHARACTERISTIC_DIS_MODEL_NUMBER.toLowerCase(Locale.ENGLISH), "modelChar")) {
            return true;
        }

        if (!readDisInfo(SERIAL_READ_COUNT,
                CHARACTERISTIC_DIS_SERIAL_NUMBER.toLowerCase(Locale.ENGLISH), "Serial")) {
            return true;
        }

        if (!readDisInfo(HARDWARE_READ_COUNT,
                CHARACTERISTIC_DIS_HARDWARE_REVISION.toLowerCase(Locale.ENGLISH), "Hardware")) {
            return true;
        }

        if (!readDisInfo(FIRMWARE_READ_COUNT,
                CHARACTERISTIC_DIS_FIRMWARE_REVISION.toLowerCase(Locale.ENGLISH), "Firmware")) {
            return true;
        }

        if (!readDisInfo(SOFTWARE_READ_COUNT,
                CHARACTERISTIC_DIS_SOFTWARE_REVISION.toLowerCase(Locale.ENGLISH), "Software")) {
            return true;
        }

        return !readDisInfo(SYSTEM_ID_READ_COUNT,
                CHARACTERISTIC_DIS_SYSTEM_ID.toLowerCase(Locale.ENGLISH), "system");
    }

    /**
     * Chooses the subscribed data characteristic from the device type. For example, "123" gives
     * cross trainer data and "126" gives rower data. Null, empty, "120" or unknown values such as
     * "999" all give treadmill data.
     */
    private MLCharacteristic getDataMLCharacteristic(String deviceType) {
        String characteristic = CHARACTERISTIC_TREADMILL_DATA;
        if (!TextUtils.isEmpty(deviceType)) {
            if (deviceType.equals(DEVICE_TYPE_CROSS_TRAINER)) {
                characteristic = CHARACTERISTIC_CROSS_TRAINER_DATA;
            } else if (deviceType.equals(DEVICE_TYPE_INDOOR_BIKE)) {
                characteristic = CHARACTERISTIC_INDOOR_BIKE_DATA;
            } else if (deviceType.equals(DEVICE_TYPE_ROWER)) {
                characteristic = CHARACTERISTIC_ROWER_DATA;
            }
        }
        return new MLCharacteristic(SERVICE_FTMS, characteristic.toLowerCase(Locale.ENGLISH),
                3);
    }

    /**
     * Builds and writes payloads for extension opcodes 160 to 164. Opcode 160 carries a one-byte
     * heart rate value. Opcodes 161, 162 and 163 carry a two-byte value under different flags.
     * Opcode 164 carries both kinds of value. The method returns false early when parameters fail
     * validation.
     */
    private boolean handleFitnessExtensionDataControl(int opCode, int[] params) {
        boolean isNeedSend = false;
        byte[] value = null;
        // Any opcode above 0xFFFF or below 0 is passed back to the 0..0xFF check in the caller.
        if (opCode > PARA_MAX2 || opCode < PARA_MIN) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl para is invalid");
            return false;
        }

        switch (opCode) {
            // For example, opCode 160 with {150} becomes [0x02, 0x00, 0x96].
            case 160:
                if (isInvalidParasOfExtensionHeartRate(params)) {
                    return false;
                }

                value = parseParaOfExtensionHeartRate(params, FLAG_HEART_RATE);
                isNeedSend = true;
                break;
            // Opcodes 161 to 163 share one validator and one encoder and differ only in flag. For
            // example, 163 with {1000} becomes [0x10, 0x00, 0xE8, 0x03].
            case 161:
                if (isInvalidParasOfExtensionEnergyOrStepCount(params)) {
                    return false;
                }

                value = parseParaOfExtensionEnergyOrStepCount(params, FLAG_TOTAL_ENERGY);
                isNeedSend = true;
                break;
            case 162:
                if (isInvalidParasOfExtensionEnergyOrStepCount(params)) {
                    return false;
                }

                value = parseParaOfExtensionEnergyOrStepCount(params, FLAG_DYNAMIC_ENERGY);
                isNeedSend = true;
                break;
            case 163:
                if (isInvalidParasOfExtensionEnergyOrStepCount(params)) {
                    return false;
                }

                value = parseParaOfExtensionEnergyOrStepCount(params, FLAG_STEP_COUNT);
                isNeedSend = true;
                break;
            // For example, {120, 300} becomes [0x12, 0x00, 0x78, 0x2C, 0x01].
            case 164:
                if (isInvalidParasOfExtensionMultiData(params)) {
                    return false;
                }

                value = parseParaOfExtensionMultiData(params, FLAG_MULTI_DATA);
                isNeedSend = true;
                break;
            // Any other opcode in range leaves isNeedSend false, so nothing is written here and
            // the caller continues.
            default:
                break;
        }

        // True means the opcode was consumed here. Other opcodes return false and go on to
        // standard control point handling, as do extension opcodes with invalid parameters or a
        // failed send, which it reports as invalid.
        return isNeedSend(isNeedSend, value);
    }

    /**
     * Accepts a non-empty array whose first element is in 0..65535. Extra elements are ignored.
     */
    private boolean isInvalidParasOfExtensionEnergyOrStepCount(int[] params) {
        if (params == null) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl, para is null");
            return true;
        }

        if (params.length == 0 || params[0] > PARA_MAX2 || params[0] < PARA_MIN) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl, para is invalid");
            return true;
        }

        return false;
    }

    /**
     * Accepts an array whose first element is in 0..255. A null array and an empty array are
     * rejected with the same log line.
     */
    private boolean isInvalidParasOfExtensionHeartRate(int[] params) {
        if (params == null || params.length == 0) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl para is null");
            return true;
        }

        int res = params[0];
        if (res > PARA_MAX1 || res < PARA_MIN) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl, para is invalid");
            return true;
        }

        return false;
    }

    /**
     * Needs at least two elements: params[0] in 0..255 and params[1] in 0..65535. Further elements
     * are ignored.
     */
    private boolean isInvalidParasOfExtensionMultiData(int[] params) {
        if (params == null) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl, para is null");
            return true;
        }

        if (params.length < DEFAULT_MULTI_DATA_LENGTH) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl, para length is "
                    + params.length);
            return true;
        }

        if (params[0] > PARA_MAX1 || params[0] < PARA_MIN) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl, para[0] is invalid");
            return true;
        }

        if (params[1] > PARA_MAX2 || params[1] < PARA_MIN) {
            LogUtil.e(TAG, "handleFitnessExtensionDataControl, para[1] is invalid");
            return true;
        }
        return false;
    }

    /**
     * Returns true when an extension value was built, a session exists and sendMessage accepted it.
     */
    private boolean isNeedSend(boolean isNeedSend, byte[] value) {
        // Writes with type 2 to the extension characteristic. setFitnessMachineControl checks the
        // session before calling here, so from that path only a failed send makes this return
        // false.
        if (isNeedSend && null != mSession) {
            LogUtil.d(TAG, "handleFitnessExtensionDataControl, value is "
                    + Arrays.toString(value));
            MLCharacteristic writeChar = new MLCharacteristic(SERVICE_FTMS,
                    CHARACTERISTIC_FITNESS_EXTENSION_DATA.toLowerCase(Locale.ENGLISH),
                    2);
            int result = mSession.sendMessage(writeChar, value);
            // check result of sendMessage
            if (result != 0) {
                LogUtil.e(TAG, "send Fitness Extension Data Control Message failed!");
            }
            return result == 0;
        } else {
            return false;
        }
    }

    /**
     * Starts each attempt by reading the machine feature and resetting the counter. After a sent
     * read the counter is set to 0, so the reply brings it to 1. After a failed send it is set
     * straight to 1, so the training status step does not wait. This reset lets a retry run the
     * whole chain again.
     */
    private void readMachineFeatureCharacteristic() {
        // 读Machine Feature Characteristic
        MLCharacteristic machineFeatureChar = new MLCharacteristic(SERVICE_FTMS,
                CHARACTERISTIC_MACHINE_FEATURE.toLowerCase(Locale.ENGLISH),
                0);
        int result = mSession.sendMessage(machineFeatureChar, null);

        if (result != 0) { // check result of sendMessage
            LogUtil.e(TAG, "readCharacteristic: machineFeatureChar is null");
            setReadCount(MACHINE_FEATURE_READ_COUNT);
        } else {
            setReadCount(INIT_READ_COUNT);
            LogUtil.i(TAG, new String[]{"readCharacteristic(machineFeatureChar)"});
        }
    }

    /**
     * The same wait-then-read step as checkCommonCharacteristic, but for the Device Information
     * service and with the opposite return sense. It returns true when the read was sent or its
     * failed send was counted, and false on timeout.
     */
    private boolean readDisInfo(int readCount, String characteristicUuid,
                                String readContentName) {
        int loop = 0;
        // 等待上一个特征值读取完成
        while (mReadCount != readCount && loop < LOOP_MAX) {
            try {
                Thread.sleep(NOTIFICATION_TIME_INTERVAL);
            } catch (InterruptedException e) {
                LogUtil.w(TAG, INTERRUPTED_EXCEPTION);
            }
            loop++;
        }

        if (loop >= LOOP_MAX) {
            LogUtil.w(TAG, ExceptionFormatter
                    .formatMessage("before readCharacteristic( ", readContentName, "),return false"));
            return false;
        }

        MLCharacteristic manufacturerChar = new MLCharacteristic(SERVICE_DIS,
                characteristicUuid, 0);
        if (mSession.sendMessage(manufacturerChar, null) != 0) {
            LogUtil.e(TAG, ExceptionFormatter
                    .formatMessage("readCharacteristic(", readContentName, ") is null"));
            incrementReadCount();
        } else {
            LogUtil.i(TAG, new String[]{ExceptionFormatter.formatMessage("readCharacteristic(",
                    readContentName, ")")});
        }
        return true;
    }

    /**
     * Handles notifications and indications. These never touch mReadCount, so they cannot advance
     * the startup chain. Treadmill, rower and indoor bike data share parseFtmpData, which also
     * receives the UUID. Cross trainer data has its own parser.
     */
    private void onFitnessCharacteristicChanged(String charUUID, byte[] charValue) {
        LogUtil.d(TAG, "onFitnessCharacteristicChanged");
        AbstractFitnessData fitnessData = null;
        if (isSportData(charUUID)) {
            // 解析运动数据
            LogUtil.d(TAG, "CHARACTERISTIC_SPORT_DATA");
            fitnessData = mFtmsDataParser.parseFtmpData(charValue, charUUID);
        } else if (CHARACTERISTIC_CROSS_TRAINER_DATA.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            LogUtil.i(TAG, new String[]{"CHARACTERISTIC_CROSS_TRAINER_DATA"});
            // 解析交叉训练机数据
            fitnessData = mCrossTrainerParser.parseCrossTrainerDataCharacteristic(charValue);
        } else if (CHARACTERISTIC_TRAINING_STATUS.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            LogUtil.d(TAG, "CHARACTERISTIC_TRAINING_STATUS");
            fitnessData = mFtmsDataParser.parseTrainingStatusCharacteristic(charValue);
        } else if (CHARACTERISTIC_MACHINE_STATUS.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            // 解析设备状态
            LogUtil.d(TAG, "CHARACTERISTIC_MACHINE_STATUS");
            fitnessData = mFtmsDataParser.parseMachineStatusCharacteristic(charValue);
        } else if (CHARACTERISTIC_MACHINE_CONTROL_POINT.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            // 解析控制点指示
            LogUtil.d(TAG, "CHARACTERISTIC_MACHINE_CONTROL_POINT");
            fitnessData = mFtmsDataParser.parseMachineControlPointIndication(charValue);
        } else {
            LogUtil.w(TAG, "onFitnessCharacteristicRead, charUUID is NOT SUPPORT");
        }
        // An unmatched UUID or a null parse result sends nothing. Otherwise the short ID, such as
        // "2ACD" for treadmill data, keys the callback.
        if (null != fitnessData) {
            notifyDataCallback(mNodeId, charUUID.substring(CHARACTERISTIC_START, CHARACTERISTIC_END),
                    fitnessData);
        }
    }

    /**
     * Every read reply raises mReadCount first, whether its UUID matches or not and even if
     * parsing yields null. That raise releases the next waiting startup step.
     */
    private void onFitnessCharacteristicRead(String charUUID, byte[] charValue) {
        incrementReadCount();
        AbstractFitnessData fitnessData = null;
        if (CHARACTERISTIC_DIS_MANUFACTURER_NAME.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mDisDataParser.parseDeviceInfoData(charValue, 20006);
        } else if (CHARACTERISTIC_DIS_MODEL_NUMBER.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mDisDataParser.parseDeviceInfoData(charValue, 20007);
        } else if (CHARACTERISTIC_DIS_SERIAL_NUMBER.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mDisDataParser.parseDeviceInfoData(charValue, 20010);
        } else if (CHARACTERISTIC_DEVICE_BLUE_NAME_ID.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mDisDataParser
                    .parseDeviceInfoData(charValue, 20014);
        } else if (CHARACTERISTIC_DIS_HARDWARE_REVISION.toUpperCase(Locale.ENGLISH)
                .equals(charUUID)) {
            fitnessData = mDisDataParser
                    .parseDeviceInfoData(charValue, 20011);
        } else if (CHARACTERISTIC_DIS_FIRMWARE_REVISION.toUpperCase(Locale.ENGLISH)
                .equals(charUUID)) {
            fitnessData = mDisDataParser
                    .parseDeviceInfoData(charValue, 20015);
        } else if (CHARACTERISTIC_DIS_SOFTWARE_REVISION.toUpperCase(Locale.ENGLISH)
                .equals(charUUID)) {
            fitnessData = mDisDataParser
                    .parseDeviceInfoData(charValue, 20012);
        } else if (CHARACTERISTIC_DIS_SYSTEM_ID.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mDisDataParser
                    .parseDeviceInfoData(charValue, 20016);
        } else if (CHARACTERISTIC_MACHINE_FEATURE.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mFtmsDataParser.parseFitnessMachineFeatureCharacteristic(charValue);
        } else if (CHARACTERISTIC_TRAINING_STATUS.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mFtmsDataParser.parseTrainingStatusCharacteristic(charValue);
        } else if (CHARACTERISTIC_SUPPORT_SPEED_RANGE.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mFtmsDataParser.parseSupportSpeedRange(charValue);
        } else if (CHARACTERISTIC_SUPPORT_INCLINATION_RANGE.toUpperCase(Locale.ENGLISH)
                .equals(charUUID)) {
            fitnessData = mFtmsDataParser.parseSupportInclinationRange(charValue);
        } else if (CHARACTERISTIC_SUPPORT_RESISTANCE_LEVEL_RANGE.toUpperCase(Locale.ENGLISH)
                .equals(charUUID)) {
            fitnessData = mFtmsDataParser.parseSupportResistanceLevelRange(charValue);
        } else if (CHARACTERISTIC_SUPPORT_HEART_RATE_RANGE.toUpperCase(Locale.ENGLISH)
                .equals(charUUID)) {
            fitnessData = mFtmsDataParser.parseSupportHeartRateRange(charValue);
        } else if (CHARACTERISTIC_SUPPORT_POWER_RANGE.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            fitnessData = mFtmsDataParser.parseSupportPowerRange(charValue);
        } else {
            LogUtil.w(TAG, "onFitnessCharacteristicRead, charUUID is NOT SUPPORT");
        }

        // The callback key is the short ID of the replying characteristic; for example, a
        // manufacturer name reply is keyed "2A29".
        if (null != fitnessData) {
            notifyDataCallback(mNodeId, charUUID.substring(CHARACTERISTIC_START, CHARACTERISTIC_END),
                    fitnessData);
        }
    }

    /**
     * Write results are only logged, and only for the control point. No callback is made, and the
     * read counter is left untouched.
     */
    private void onFitnessCharacteristicWrite(String charUUID, byte[] charValue) {
        if (CHARACTERISTIC_MACHINE_CONTROL_POINT.toUpperCase(Locale.ENGLISH).equals(charUUID)) {
            LogUtil.d(TAG, "onFitnessCharacteristicWrite: fitness machine control point "
                    + "characteristic ");
        }
    }

    /**
     * Queues a TargetDispatchRunnable built with 3 and this controller on the cached pool, so
     * openSession does not block on the sleeping read sequence.
     */
    private void onSessionCreated() {
        LogUtil.d(TAG, "onSessionCreated, begin to get device information and ability");
        threadPool.execute(new TargetDispatchRunnable(3, this));
    }

    /**
     * Makes one full attempt at the startup chain. Machine feature, training status and the ranges
     * cover counts 0 to 7, and Device Information covers 8 to 15. The method returns true and sets
     * mIsReadComplete only when every wait was met. A timeout anywhere returns false, and
     * initializeSession can then retry from the feature read.
     */
    private boolean isReadCharacteristicSuccessful() {
        LogUtil.d(TAG, "just into readCharacteristic");
        readMachineFeatureCharacteristic();

        if (!checkCommonCharacteristic()) {
            return false;
        }
        // Counts the device name step, which this chain does not read, on top of the power range
        // step; the manufacturer read then waits for the counter to reach 8.
        incrementReadCount();

        // A true result here means a Device Information step timed out, so the attempt fails even
        // though all the ranges were read.
        if (checkDisService()) {
            LogUtil.e(TAG, "checkCommonSupportRange isSupportDisService false");
            return false;
        }
        mIsReadComplete = true;
        return true;
    }

    /**
     * Synchronized so that increments from listener callbacks and from failed sends on the startup
     * thread are not lost. setReadCount takes the same lock.
     */
    private synchronized void incrementReadCount() {
        mReadCount++;
    }

    private synchronized void setReadCount(int readCount) {
        mReadCount = readCount;
    }

    /**
     * Cross trainer data is not included here; the change handler sends it to CrossTrainerParser
     * instead.
     */
    private boolean isSportData(String charUUID) {
        return CHARACTERISTIC_TREADMILL_DATA.toUpperCase(Locale.ENGLISH).equals(charUUID)
                || CHARACTERISTIC_ROWER_DATA.toUpperCase(Locale.ENGLISH).equals(charUUID)
                || CHARACTERISTIC_INDOOR_BIKE_DATA.toUpperCase(Locale.ENGLISH).equals(charUUID);
    }

    /**
     * Reports a local failure as if it were a control point reply, under "2AD9", the control
     * point's short ID. The reply holds response opcode 128, the request opcode, and a result of
     * 256, 257 or 258. The shared object is cleared first so no field from an earlier report
     * remains. For example, opCode 4 sent with no session gives request opcode 4 and result 258.
     */
    private void reportControlFailed(int opCode, int resultCode) {
        mMachineControlPointResponse.clearData();
        mMachineControlPointResponse.setFmcpResponseOpCode(RESPONSE_CODE);
        mMachineControlPointResponse.setFmcpRequestOpCode(opCode);
        mMachineControlPointResponse.setFmcpResultCode(resultCode);
        notifyDataCallback(mNodeId, "2AD9",
                mMachineControlPointResponse);
    }

    /**
     * Forwards the state number unchanged. This class sends 1 when opening starts and 2 after a
     * complete read sequence. It sends 3 on a failed open, a successful close, a closed session or
     * a failed read sequence.
     */
    private void notifyStateCallback(int connectState) {
        if (mCallbackForManagerAndController != null) {
            LogUtil.i(TAG, new String[]{TextBuilders.concatInt("notifyStateCallback, connect state: ",
                    connectState)});
            mCallbackForManagerAndController.notifyStatusChanged(connectState);
        }
    }

    /**
     * Wraps the parser's field map in a Bundle under a single fixed key. Nothing is sent when
     * either the callback or the data is null.
     */
    private void notifyDataCallback(String nodeId, String cuuid,
                                    AbstractFitnessData fitnessData) {
        if (mCallbackForManagerAndController != null && fitnessData != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.hihonor.hwddmp.fitness.KEY_MESSAGE_FITNESS_DATA", fitnessData
                    .getFitnessHashMap());
            LogUtil.i(TAG, new String[]{"notifyDataCallback"});
            mCallbackForManagerAndController.notifyDataChange(nodeId, cuuid, bundle);
        }
    }

    /**
     * Builds four bytes: the flag, then the value, each little-endian. For example, flag 0x04 with
     * 1000 (0x03E8) gives [0x04, 0x00, 0xE8, 0x03]. The validator limits params[0] to 0..65535, so
     * no bits are dropped.
     */
    private byte[] parseParaOfExtensionEnergyOrStepCount(int[] params, int flag) {
        byte[] value = new byte[4];
        value[0] = (byte) (flag & 0xFF);
        value[1] = (byte) ((flag >> 8) & 0xFF);
        value[2] = (byte) (params[0] & 0xFF);
        value[3] = (byte) ((params[0] >> 8) & 0xFF);
        return value;
    }

    /**
     * Builds three bytes: the little-endian flag and one value byte. For example, 150 gives [0x02,
     * 0x00, 0x96].
     */
    private byte[] parseParaOfExtensionHeartRate(int[] params, int flag) {
        byte[] value = new byte[3];
        value[0] = (byte) (flag & 0xFF);
        value[1] = (byte) ((flag >> 8) & 0xFF);
        value[2] = (byte) (params[0] & 0xFF);
        return value;
    }

    /**
     * Builds five bytes: the flag, params[0] as one byte, then params[1] little-endian. For
     * example, {120, 300} gives [0x12, 0x00, 0x78, 0x2C, 0x01].
     */
    private byte[] parseParaOfExtensionMultiData(int[] params, int flag) {
        byte[] value = new byte[5];
        value[0] = (byte) (flag & 0xFF);
        value[1] = (byte) ((flag >> 8) & 0xFF);
        value[2] = (byte) (params[0] & 0xFF);
        value[3] = (byte) (params[1] & 0xFF);
        value[4] = (byte) ((params[1] >> 8) & 0xFF);
        return value;
    }

    /**
     * Static entry to the startup sequence for the given controller. The call blocks while the
     * sequence sleeps between polls, which can last about a second per step.
     */
    public static void runSessionInitialization(FtmpController controller) {
        controller.initializeSession();
    }

    /**
     * Retries the read chain and then reports the outcome once: state 2 on success, or state 3 and
     * a big-data connect-failure report.
     */
    private void initializeSession() {
        int count = 0;
        mIsReadComplete = false;
        // The attempt runs before count is compared, so counts 0 through 6 each allow one call.
        // The loop stops as soon as one attempt succeeds.
        while (!isReadCharacteristicSuccessful() && count <= LOOP_FIVE) {
            count++;
        }

        // The failure branch runs only when no attempt completed the read sequence.
        if (!mIsReadComplete) {
            // This branch reports state 3 before any reporting work. The big-data record is sent
            // only when DeviceIdInterface knows mNodeId. The record uses a fixed module, connect
            // type and error code, and passes the device UDID through setAndHideUdid.
            mIsReadComplete = false;
            LogUtil.w(TAG, "initCount large than LOOP_FIVE");
            notifyStateCallback(3);
            DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(mNodeId);
            if (null != deviceInfo) {
                LinkedHashMap<String, String> reportMap = new BigDataReporter
                        .ReportMapBuilder()
                        .setModule("p_shelf")
                        .setFuncResult(
                                BigDataErrorCodeMapper.getErrorCode("p_shelf", 403401))
                        .setAndHideUdid(deviceInfo.getDeviceUdid())
                        .setConnectType("shelf_3rd")
                        .setDeviceName("")
                        .setHonorPrdId(deviceInfo.getProductId())
                        .setErrorCode(String.valueOf(403401))
                        .build();
                BigDataReporter.reportConnectFailed(SystemUtils.getMyContext(), reportMap);
                LogUtil.i(TAG, new String[]{"report connect failed success."});
            }
        } else {
            LogUtil.d(TAG, "is read completed: " + mIsReadComplete);
            // State 2 is sent only after all fifteen read steps were counted in one attempt.
            notifyStateCallback(2);
        }
    }

    /**
     * 功能描述：会话连接监听器
     */
    public class SessionListener implements ISessionListener, ISessionListenerExBle {
        /**
         * Splits incoming characteristic messages by type and hands them to the read, change or
         * write handler.
         */
        @Override
        public void onMessageReceived(Session session, MLCharacteristic characteristic,
                                      byte[] payload) {
            // A null characteristic or payload is dropped before any handler runs, so the read
            // counter is not raised for it.
            if ((characteristic == null) || (payload == null)) {
                LogUtil.e(TAG, "onBytesReceived: input para null");
                return;
            }

            // Both UUIDs are upper-cased here, which is why every handler compares against
            // upper-cased constants.
            String suuid = characteristic.getSUUID();
            suuid = suuid.toUpperCase(Locale.ENGLISH);
            String cuuid = characteristic.getCUUID();
            cuuid = cuuid.toUpperCase(Locale.ENGLISH);
            LogUtil.i(TAG, new String[]{"onBytesReceived:UUID type: "
                    + characteristic.getType()});

            // Type 0 matches the read requests, types 3 and 4 match the subscription types, and
            // type 2 matches the writes. Any other type is ignored.
            if (0 == characteristic.getType()) {
                // 说明回调是服务读操作回复的数据
                onFitnessCharacteristicRead(cuuid, payload);
            } else if (3 == characteristic.getType()
                    || 4 == characteristic.getType()) {
                // 说明回调是订阅特征值的通知回调或者指示回调
                onFitnessCharacteristicChanged(cuuid, payload);
            } else if (2 == characteristic.getType()) {
                // 说明回调是服务写操作回复的数据
                onFitnessCharacteristicWrite(cuuid, payload);
            }
        }

        @Override
        public void onBytesReceived(Session session, byte[] buffer) {
            LogUtil.i(TAG, new String[]{"onBytesReceived, not in use"});
        }

        @Override
        public void onMessageReceived(Session session, byte[] buffer) {
            LogUtil.i(TAG, new String[]{"onMessageReceived, not in use"});
        }

        /**
         * Always accepts by returning true, with no other action.
         */
        @Override
        public boolean onDataAvailable(Session session, int maxBufferSize) {
            LogUtil.i(TAG, new String[]{"onDataAvailable, not in use"});
            return true;
        }

        /**
         * Returns 0 for every opened session; no state is sent here, since openSession reports
         * through its own return value.
         */
        @Override
        public int onSessionOpened(Session session) {
            LogUtil.i(TAG, new String[]{"onSessionOpened"});
            return 0;
        }

        /**
         * Sends state 3 for any session passed in, with no check against mSession.
         */
        @Override
        public void onSessionClosed(Session session) {
            notifyStateCallback(3);
            LogUtil.i(TAG, new String[]{"onSessionClosed"});
        }

        @Override
        public void onSendMessageResult(Session session, long identify, int result) {
            LogUtil.i(TAG, new String[]{"onSendMessageResult FtmpController not in use"});
        }
    }
}
