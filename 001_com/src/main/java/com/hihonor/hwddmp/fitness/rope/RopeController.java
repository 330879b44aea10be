package com.hihonor.hwddmp.fitness.rope;

import android.os.Bundle;

import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.fitness.callback.CallbackForManagerAndController;
import com.hihonor.hwddmp.fitness.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.fitness.rope.dataparser.RopeDataParser;
import com.hihonor.hwddmp.fitness.rope.dataparser.RopeRealDataCleaner;
import com.hihonor.hwddmp.fitness.rope.datastruct.BaseRopeData;
import com.hihonor.hwddmp.fitness.rope.datastruct.DeviceInformation;
import com.hihonor.hwddmp.fitness.rope.datastruct.RopeRealData;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityCallbackRunnable;
import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * It is used to communicate with rope device and provide service to upper module.
 */
public class RopeController {
    private static final String TAG = "RopeController";

    private static final String SERVICE_ROPE = "0000fff0-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_ROPE_DATA = "0000fff1-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_ROPE_CONTROL = "0000fff2-0000-1000-8000-00805f9b34fb";

    private static final int BYTE_DIGITS_8 = 8;

    private static final int BYTE_DIGITS_16 = 16;

    private static final int BYTE_DIGITS_24 = 24;

    private static final int CHARACTERISTIC_START = 4;

    private static final int CHARACTERISTIC_END = 8;

    private static final int DELAY_TIME_BEFORE_WRITE = 200;

    private static final int DELAY_TIME_AFTER_WRITE = 300;

    private static final int SLEEP_100MS = 100;

    private static final int LOOP_MAX = 10;

    private static final int BATTERY_STATUS_WRITE_COUNT = 2;

    private static final int DATE_TIME_WRITE_COUNT = 1;

    private static final int DEVICE_INFO_WRITE_COUNT = 3;

    private static final int HISTORY_DATA_WRITE_COUNT = 4;

    private static final int INIT_WRITE_COUNT = 0;

    private static final int BYTE_0X00 = 0x00;

    // 0xFF
    private static final int BYTE_0XFF = 0xff;

    // rope controller's callback object
    private final CallbackForManagerAndController mCallbackForManagerAndController;

    // rope data parser.
    private final RopeDataParser mRopeDataParser;

    private Session mSession;

    private String mNodeId;

    private DeviceInformation mDeviceInformation;

    private boolean isWriteComplete = false;

    /**
     * Reset to 0 at the start of each setup pass. It is raised once for each write acknowledgement
     * (message type 2) and once for each setup command whose build fails, so it counts finished
     * setup steps.
     */
    private int writeCount = 0;

    /**
     * Session setup sleeps for hundreds of milliseconds per attempt, so it is handed to this
     * cached pool instead of running on the caller's thread.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * A constructor of the fitness controller.
     *
     * @param callbackForController callback
     */
    public RopeController(CallbackForManagerAndController callbackForController) {
        LogUtil.d(TAG, "RopeController constructor");
        mRopeDataParser = new RopeDataParser();
        this.mCallbackForManagerAndController = callbackForController;
    }

    /**
     * Runs the session setup of the given controller; called from the background task.
     */
    public static void runSessionTask(RopeController controller) {
        controller.completeSessionSetup();
    }

    private boolean checkWriteCount(int writeOpcode) {
        LogUtil.d(TAG, "writeCharacter: writeCount " + writeCount);
        int count;
        for (count = 0; writeCount != writeOpcode && count < LOOP_MAX; count++) {
            sleep(SLEEP_100MS);
        }
        if (count < LOOP_MAX) {
            return false;
        }
        LogUtil.d(TAG, CommonHelpers.joinWithInt("before writeCharacter(): type = ",
                writeOpcode, ", return true"));
        return true;
    }

    /**
     * Returns true only for a non-null record whose isAllSet() holds. Real-time data goes to the
     * cleaner and device information is stored. Any other complete subtype is forwarded without
     * either step.
     */
    private boolean clearData(BaseRopeData data) {
        boolean setSucc = data != null && data.isAllSet();

        // data not complete, nothing to clear
        if (!setSucc) {
            LogUtil.d(TAG, "clearData, no need to clear");
            return setSucc;
        }

        // clear
        if (data instanceof RopeRealData) {
            RopeRealDataCleaner.clearData((RopeRealData) data);
        } else if (data instanceof DeviceInformation) {
            setDeviceInformation((DeviceInformation) data);
        }
        return true;
    }

    private DeviceInformation getDeviceInformation() {
        return mDeviceInformation;
    }

    /**
     * Waits 200 ms before the first pass, and each pass adds its own 300 ms wait. A pass that
     * reports failure is retried, up to six more times. Status 2 follows a successful pass; status
     * 3 and a connect-failed report follow exhaustion of the retries.
     */
    private void completeSessionSetup() {
        sleep(DELAY_TIME_BEFORE_WRITE);
        isWriteComplete = false;
        int count = 0;
        boolean writeRet = writeCharacteristic();
        do {
            if (writeRet) {
                break;
            }
            writeRet = writeCharacteristic();
            count++;
        } while (count <= 5);
        LogUtil.d(TAG, "is read completed: " + isWriteComplete + " count: " + count);
        if (count > 5) {
            mCallbackForManagerAndController.notifyStatusChanged(3);
            DeviceInfo devInfo = DeviceIdInterface.getDeviceInfo(mNodeId);
            // The report is sent only when device info is known for mNodeId, and the UDID goes
            // through setAndHideUdid.
            if (devInfo != null) {
                LinkedHashMap<String, String> reportCommonMap =
                        new BigDataReporter.ReportMapBuilder()
                                .setModule("p_shelf")
                                .setFuncResult(BigDataErrorCodeMapper
                                        .getErrorCode("p_shelf", 403401))
                                .setAndHideUdid(devInfo.getDeviceUdid())
                                .setConnectType("shelf_3rd")
                                .setDeviceName("")
                                .setHonorPrdId(devInfo.getProductId())
                                .setErrorCode(String.valueOf(403401))
                                .build();
                BigDataReporter.reportConnectFailed(SystemUtils.getMyContext(), reportCommonMap);
                LogUtil.i(TAG, "report connect failed success.");
            }
        } else {
            mCallbackForManagerAndController.notifyStatusChanged(2);
        }
    }

    private void onRopeCharacteristicChanged(String uuid, byte[] data) {
        // fff1: rope data
        if (CHARACTERISTIC_ROPE_DATA.toUpperCase(Locale.ENGLISH).equals(uuid)) {
            BaseRopeData ropeData = mRopeDataParser.parseRopeDataCharacteristic(data);
            if (clearData(ropeData)) {
                Bundle msg = new Bundle();
                msg.putSerializable("com.hihonor.hwddmp.fitness.KEY_MESSAGE_FITNESS_DATA",
                        ropeData.getFitnessHashMap());
                mCallbackForManagerAndController.notifyDataChange(
                        mNodeId,
                        uuid.substring(CHARACTERISTIC_START, CHARACTERISTIC_END),
                        msg);
            }
        }
        LogUtil.d(TAG, "onFitnessCharacteristicChanged");
    }

    private void onRopeCharacteristicWrite(String uuid, byte[] data) {
        LogUtil.d(TAG, "onRopeCharacteristicWrite, uuid:" + uuid + Arrays.toString(data));
        writeCount++;
    }

    private void onSessionCreated(Session session) {
        LogUtil.d(TAG, "onSessionCreated, begin to get device information and ability");
        threadPool.execute(new ActivityCallbackRunnable(5, this));
    }

    private void setDeviceInformation(DeviceInformation deviceInformation) {
        mDeviceInformation = deviceInformation;
    }

    /**
     * An interrupt only logs and ends this wait early; the caller continues as if the full delay
     * had passed.
     */
    private void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "InterruptedException");
        }
    }

    /**
     * Sends four commands in this order: set date, battery status, device info, then the control
     * command with opcode 7. writeCount is reset first so acknowledgements from an earlier pass
     * are not counted.
     */
    private boolean writeCharacteristic() {
        sleep(DELAY_TIME_AFTER_WRITE);
        LogUtil.d(TAG, "begin writeCharacteristic");
        writeCount = INIT_WRITE_COUNT;
        // set time
        long dataT = System.currentTimeMillis();
        // Milliseconds become whole epoch seconds truncated to int. For example, 1700000000123 ms
        // gives 1700000000.
        int dataTime = (int) (dataT / 1000);
        LogUtil.d(TAG, TextBuilders.concatInt("writeCharacteristic(dataTime) timeStamp:", dataTime));
        boolean res = setFitnessMachineControl(
                1,
                0,
                new int[]{dataTime});
        if (!res) {
            LogUtil.e(TAG, "writeCharacteristic: OP_COMMAND_SET_DATE failed");
            writeCount++;
        }

        LogUtil.d(TAG, "writeCharacteristic(OP_COMMAND_BATTERY_STATUS)");
        res = setFitnessMachineControl(2,
                0, null);
        if (!res) {
            LogUtil.e(TAG, "writeCharacteristic: OP_COMMAND_BATTERY_STATUS failed");
            writeCount++;
        }

        LogUtil.d(TAG, "writeCharacteristic(OP_COMMAND_DEVICE_INFO)");
        res = setFitnessMachineControl(4,
                0, null);
        if (!res) {
            LogUtil.e(TAG, "writeCharacteristic: OP_COMMAND_DEVICE_INFO failed");
            writeCount++;
        }

        LogUtil.d(TAG, "writeCharacteristic(OP_CODE_START_SYNC_HISTORY)");
        res = setFitnessMachineControl(3,
                7,
                new int[]{0});
        if (!res) {
            LogUtil.e(TAG, "writeCharacteristic: OP_CODE_START_SYNC_HISTORY failed");
            writeCount++;
        }

        isWriteComplete = !checkWriteCount(HISTORY_DATA_WRITE_COUNT);
        return isWriteComplete;
    }

    /**
     * This function is used to close bluetooth session.
     */
    public void closeSession() {
        LogUtil.i(TAG, "closeSessionBle");
        if (SessionService.closeSession(mSession) == -1) {
            LogUtil.e(TAG, "closeSessionBle failed");
            return;
        }

        // notify the closed state
        mCallbackForManagerAndController.notifyStatusChanged(3);
    }

    /**
     * CreateSession with the specified nodeId.Communication channel between client and service.
     *
     * @param nodeId peer node ID
     */
    public void openSession(String nodeId) {
        // Status 1 is reported before anything is opened. It is followed by status 3 if no session
        // comes back, or by the setup outcome otherwise.
        mCallbackForManagerAndController.notifyStatusChanged(1);
        // Node id sent with every data notification.
        mNodeId = nodeId;
        SessionListener listener = new SessionListener();
        SessionService.createSessionServer(RopeController.class.getPackage().getName(),
                RopeController.class.getName(), listener);

        SessionAttribute attribute = new SessionAttribute(1);
        attribute.setAttribute(1, new int[]{
                11});
        // Only the rope data characteristic is registered with type 3. Incoming messages of that
        // type are routed to onRopeCharacteristicChanged.
        MLCharacteristic mlCharacteristic = new MLCharacteristic(SERVICE_ROPE,
                CHARACTERISTIC_ROPE_DATA.toLowerCase(Locale.ENGLISH),
                3);
        ArrayList<MLCharacteristic> mlCharacteristicList = new ArrayList<>();
        mlCharacteristicList.add(mlCharacteristic);
        mSession = SessionService.openSession(RopeController.class.getName(),
                RopeController.class.getName(), nodeId, "", mlCharacteristicList, attribute);
        LogUtil.i(TAG, "openSessionBle: finish");
        if (mSession != null) {
            onSessionCreated(mSession);
            return;
        }
        mCallbackForManagerAndController.notifyStatusChanged(3);
    }

    /**
     * sendExtendCmdToEquip.
     *
     * @param cmdCode  cmdCode
     * @param cmdValue cmdValue
     * @param callback callback
     */
    public void sendExtendCmdToEquip(String cmdCode, String cmdValue, ExtendCmdCallback callback) {
        // The code and value are joined and sent as UTF-8 bytes to the control characteristic.
        // With no session, nothing is sent and the callback is not invoked.
        String cmd = CommonHelpers.concat(cmdCode, cmdValue);
        byte[] value = cmd.getBytes(StandardCharsets.UTF_8);

        MLCharacteristic mlCharacteristic = new MLCharacteristic(SERVICE_ROPE,
                CHARACTERISTIC_ROPE_CONTROL.toLowerCase(Locale.ENGLISH),
                2);
        long writeResult;
        if (mSession != null) {
            writeResult = mSession.sendMessage(mlCharacteristic, value);
            if (writeResult != 0) {
                LogUtil.e(TAG, "setFitnessMachineControl, send message failed!");
                if (callback != null) {
                    // The callback receives -1 when sendMessage returns non-zero and 0 otherwise.
                    callback.onResponse(-1, null);
                }
            } else {
                LogUtil.d(TAG, "rope controller, send Extend Cmd To Rope Equip");
                if (callback != null) {
                    callback.onResponse(0, null);
                }
            }
        }
    }

    /**
     * Write value to given Fitness control point.
     *
     * @param type   flag value.
     * @param opCode flag value.
     * @param para   flag value.
     * @return boolean the result.
     */
    public boolean setFitnessMachineControl(int type, int opCode, int[] para) {
        // Returns false only for an out-of-range or unknown type or opcode. A null session or a
        // failed send still returns true.
        if ((type > 255) || (type < 0)) {
            LogUtil.e(TAG, "setFitnessMachineControl, invalid opCommand!");
            return false;
        }
        if ((opCode > 255) || (opCode < 0)) {
            LogUtil.e(TAG, "setFitnessMachineControl, invalid opcode!");
            return false;
        }

        byte[] value;
        if (type == 1) {
            // Frame is [type, 0, then para[0] as four bytes, least significant first]; para must
            // hold at least one value. For example, 1700000000 (0x6553F100) gives [01, 00, 00, F1,
            // 53, 65].
            value = new byte[6];
            value[0] = (byte) (type & BYTE_0XFF);
            value[1] = (byte) (BYTE_0X00);
            value[2] = (byte) (para[0] & BYTE_0XFF);
            value[3] = (byte) ((para[0] >> BYTE_DIGITS_8) & BYTE_0XFF);
            value[4] = (byte) ((para[0] >> BYTE_DIGITS_16) & BYTE_0XFF);
            value[5] = (byte) ((para[0] >> BYTE_DIGITS_24) & BYTE_0XFF);

        } else if (type == 2) {
            // Types 2 and 4 are bare two-byte frames [type, 0]; para is not read.
            value = new byte[2];
            value[0] = (byte) (type & BYTE_0XFF);
            value[1] = (byte) (BYTE_0X00);
        } else if (type == 3) {
            return setFitnessMachineControl(opCode, para);
        } else if (type == 4) {
            value = new byte[2];
            value[0] = (byte) (type & BYTE_0XFF);
            value[1] = (byte) (BYTE_0X00);
        } else {
            LogUtil.e(TAG, "setFitnessMachineControl, invalid cmd");
            return false;
        }

        if (mSession != null) {
            LogUtil.d(TAG, "setFitnessMachineControl, value is " + Arrays.toString(value));
            MLCharacteristic mlCharacteristic = new MLCharacteristic(SERVICE_ROPE,
                    CHARACTERISTIC_ROPE_CONTROL.toLowerCase(Locale.ENGLISH),
                    2);
            long writeResult = mSession.sendMessage(mlCharacteristic, value);
            if (writeResult != 0) {
                LogUtil.e(TAG, "setFitnessMachineControl, send message failed!");
            }
        }
        return true;
    }

    /**
     * Builds the four-byte frame [3, opCode, lo, hi] for command type 3.
     */
    private boolean setFitnessMachineControl(int opCode, int[] para) {
        byte[] value;
        // sends a control command (command type 3) to the device
        if ((opCode > 255) || (opCode < 0)) {
            LogUtil.e(TAG, "setFitnessMachineControl, invalid opcode!");
            return false;
        }

        switch (opCode) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                // these opcodes carry no data
                value = new byte[4];
                value[0] = (byte) 3;
                value[1] = (byte) (opCode & BYTE_0XFF);
                value[2] = (byte) (BYTE_0X00);
                value[3] = (byte) (BYTE_0X00);
                LogUtil.d(TAG, TextBuilders.concatInt("setFitnessMachineControl: ", opCode));
                break;
            case 2:
            case 3:
            case 8: {
                // para must hold at least one value. Only its low 16 bits are sent, least
                // significant first: 300 becomes 2C 01.
                int len = 4;
                value = new byte[len];
                value[0] = (byte) 3;
                value[1] = (byte) (opCode & BYTE_0XFF);
                value[2] = (byte) (para[0] & BYTE_0XFF);
                value[3] = (byte) ((para[0] >> BYTE_DIGITS_8) & BYTE_0XFF);
                LogUtil.d(TAG, TextBuilders.newBuilderIntString("setFitnessMachineControl: ",
                        opCode, ",para:")
                        .append(para[0]).toString());
            }
            break;
            default:
                LogUtil.w(TAG, "setFitnessMachineControl invalid opcode for cmd "
                        + "OP_COMMAND_CONTROL");
                return false;
        }

        if (mSession != null) {
            LogUtil.d(TAG, "setFitnessMachineControl, value is " + Arrays.toString(value));
            MLCharacteristic mlCharacteristic = new MLCharacteristic(SERVICE_ROPE,
                    CHARACTERISTIC_ROPE_CONTROL.toLowerCase(Locale.ENGLISH),
                    2);
            long writeResult = mSession.sendMessage(mlCharacteristic, value);
            if (writeResult != 0) {
                LogUtil.e(TAG, "setFitnessMachineControl, send message failed!");
            } else {
                // for fitness real data clean
                if (opCode == 1
                        || opCode == 2
                        || opCode == 3) {
                    RopeRealDataCleaner.start();
                } else if (opCode == 6) {
                    RopeRealDataCleaner.stop();
                }
            }
        }
        return true;
    }

    private class SessionListener implements ISessionListener,
            ISessionListenerExBle {
        @Override
        public void onBytesReceived(Session session, byte[] bytes) {
            LogUtil.i(TAG, "onBytesReceived, not in use");
        }

        @Override
        public boolean onDataAvailable(Session session, int dataSize) {
            LogUtil.i(TAG, "onDataAvailable, not in use");
            return true;
        }

        @Override
        public void onMessageReceived(Session session, byte[] bytes) {
            LogUtil.i(TAG, "onMessageReceived, not in use");
        }

        @Override
        public void onSendMessageResult(Session session, long messageId, int sendResult) {
            LogUtil.i(TAG, "onSendMessageResult HrpController not in use");
        }

        @Override
        public void onSessionClosed(Session session) {
            mCallbackForManagerAndController.notifyStatusChanged(3);
            LogUtil.i(TAG, "onSessionClosed");
        }

        @Override
        public int onSessionOpened(Session session) {
            LogUtil.i(TAG, "onSessionOpened");
            return 0;
        }

        @Override
        public void onMessageReceived(Session session, MLCharacteristic characteristics,
                                      byte[] data) {
            if (characteristics == null || data == null) {
                LogUtil.e(TAG, "onBytesReceived: input para null");
                return;
            }

            // Both UUIDs are upper-cased so comparisons downstream do not depend on the case the
            // peer reports.
            String serviceUuid = characteristics.getSUUID().toUpperCase(Locale.ENGLISH);
            String characteristic = characteristics.getCUUID().toUpperCase(Locale.ENGLISH);
            LogUtil.i(TAG, "onBytesReceived: service UUID: " + serviceUuid
                    + ", characteristic UUID: " + characteristic
                    + ", UUID type: " + characteristics.getType());
            // Types 0 and 4 are only logged, 3 carries characteristic changes, and 2 carries write
            // acknowledgements. Any other type is dropped without a log.
            if (0 == characteristics.getType()
                    || 4 == characteristics.getType()) {
                LogUtil.w(TAG, "onMessageReceived: NOT SUPPORT OPERATION");
            } else if (3 == characteristics.getType()) {
                onRopeCharacteristicChanged(characteristic, data);
            } else if (2 == characteristics.getType()) {
                onRopeCharacteristicWrite(characteristic, data);
            }
        }
    }
}
