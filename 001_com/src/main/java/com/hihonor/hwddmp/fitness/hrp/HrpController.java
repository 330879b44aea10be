/*
 * Drives one BLE heart-rate sensor session. openSession opens a session subscribed to heart rate
 * measurement notifications. A handler thread then walks a fixed chain: battery level, seven
 * device information characteristics, body sensor location, and finally a battery level
 * subscription. Each step sends a request through the session and schedules the next step after a
 * timeout; a read response arriving through SessionListener is parsed, reported, and moves the
 * chain on at once. Parsed values, or placeholder records holding negative codes when a request
 * cannot be sent, go to the manager callback tagged with the node id and a short characteristic
 * id, while setFitnessMachineControl offers on-demand writes and reads outside the chain.
 */
package com.hihonor.hwddmp.fitness.hrp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.fitness.bas.dataparser.BasDataParser;
import com.hihonor.hwddmp.fitness.bas.datastruct.BasData;
import com.hihonor.hwddmp.fitness.callback.CallbackForManagerAndController;
import com.hihonor.hwddmp.fitness.common.AbstractFitnessData;
import com.hihonor.hwddmp.fitness.dis.dataparser.DisParser;
import com.hihonor.hwddmp.fitness.hrp.dataparser.HrpDataParser;
import com.hihonor.hwddmp.fitness.hrp.datastruct.HrpData;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.sessionservice.ISessionListener;
import com.hihonor.hwddmp.sessionservice.ISessionListenerExBle;
import com.hihonor.hwddmp.sessionservice.Session;
import com.hihonor.hwddmp.sessionservice.SessionService;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Heart Rate Controller
 */
public class HrpController {
    private static final String TAG = "HrpController";

    /**
     * These are the 128-bit forms of Bluetooth SIG 16-bit service UUIDs; the short id sits in
     * characters 4 to 7, which notifyDataChanged cuts out.
     */
    private static final String SERVICE_HRP = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE_DIS = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE_BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";

    /**
     * Characteristic UUIDs are matched by exact string equality in the switch statements below, so
     * the lowercase form here must match the string the session reports.
     */
    private static final String CHARACTERISTIC_HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_BODY_SENSOR_LOCATION = "00002a38-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_HEART_RATE_CONTROL_POINT = "00002a39-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTIC_DIS_MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_DIS_MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_DIS_SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_DIS_HARDWARE_REVISION = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_DIS_FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_DIS_SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_DIS_SYSTEM_ID = "00002a23-0000-1000-8000-00805f9b34fb";

    private static final int BYTE_0XFF = 0xFF;

    /**
     * Bounds for String.substring that pick the 16-bit short id out of a full UUID: for
     * "00002a37-0000-..." the result is "2a37".
     */
    private static final int CHARACTERISTIC_START = 0x04;
    private static final int CHARACTERISTIC_END = 0x08;

    /**
     * Negative placeholder values are written into a data record and reported when the matching
     * read, write or subscribe request could not be sent.
     */
    private static final int READ_UNSUPPORTED_VALUE = -1;
    private static final int WRITE_UNSUPPORTED_VALUE = -2;
    private static final int SUBSCRIBE_UNSUPPORTED_VALUE = -3;

    /**
     * Handler message codes, one per step of the start-up chain. The chain advances by adding 1,
     * so these values must stay consecutive and in this order.
     */
    private static final int READ_BATTERY_LEVEL = 0x01;     // 电量数据
    private static final int READ_MANUFACTURE_NAME = 0x02;  // 生产商
    private static final int READ_MODEL_NUMBER = 0x03;
    private static final int READ_SERIAL_NUMBER = 0x04;
    private static final int READ_HARDWARE_REVISION = 0x05;
    private static final int READ_FIRMWARE_REVISION = 0x06;
    private static final int READ_SOFTWARE_REVISION = 0x07;
    private static final int READ_SYSTEM_ID = 0x08;         // DIS 服务的最后一个
    private static final int READ_BODY_SENSOR_LOCATION = 0x09;

    private static final int SUBSCRIBE_BATTERY_LEVEL = 0x0A;

    /**
     * Delay before the next chain step is sent when a request went out but no read response has
     * yet moved the chain on.
     */
    private static final int NOTIFICATION_TIME_INTERVAL = 1000; // 1000 ms

    private final CallbackForManagerAndController mCallbackForManagerAndController;
    private final HrpDataParser mHrpDataParser;
    private final DisParser mDisDataParser;
    private final BasDataParser mBasDataParser;
    private final HrpData mHrpData = new HrpData();
    private final BasData mBasData = new BasData();
    /**
     * Address passed to openSession; it is reported as the node id with every data change.
     */
    private String mNodeId;
    /**
     * Current step of reading device information.
     * Set to the handled message's what value,
     * and reset to 0 once the battery level subscription step is done.
     */
    private int readStatus = 0;
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * Maps a chain step code to the DIS characteristic read at that step.
     */
    private final HashMap<Integer, String> serviceDisActionMap = new HashMap<>();
    /**
     * Maps a DIS characteristic to the code passed to DisParser to say which field the bytes hold.
     */
    private final HashMap<String, Integer> characteristicDisMap = new HashMap<>();

    private Session mSession;

    /**
     * Init
     *
     * @param callback callback
     */
    public HrpController(@NonNull CallbackForManagerAndController callback) {
        LogUtil.d(TAG, "hrpController constructor");
        mHrpDataParser = new HrpDataParser();
        mDisDataParser = new DisParser();
        mBasDataParser = new BasDataParser();
        initDisActionMap();
        initCharacteristicDisMap();
        // The handler thread starts here, but no message is posted until a session is open.
        initHandler();
        mCallbackForManagerAndController = callback;
    }

    private void initCharacteristicDisMap() {
        characteristicDisMap.put(CHARACTERISTIC_DIS_MANUFACTURER_NAME, 20006);
        characteristicDisMap.put(CHARACTERISTIC_DIS_MODEL_NUMBER, 20007);
        characteristicDisMap.put(CHARACTERISTIC_DIS_SERIAL_NUMBER, 20010);
        characteristicDisMap.put(CHARACTERISTIC_DIS_HARDWARE_REVISION, 20011);
        characteristicDisMap.put(CHARACTERISTIC_DIS_FIRMWARE_REVISION, 20015);
        characteristicDisMap.put(CHARACTERISTIC_DIS_SOFTWARE_REVISION, 20012);
        characteristicDisMap.put(CHARACTERISTIC_DIS_SYSTEM_ID, 20016);
    }

    private void initDisActionMap() {
        serviceDisActionMap.put(READ_MANUFACTURE_NAME, CHARACTERISTIC_DIS_MANUFACTURER_NAME);
        serviceDisActionMap.put(READ_MODEL_NUMBER, CHARACTERISTIC_DIS_MODEL_NUMBER);
        serviceDisActionMap.put(READ_SERIAL_NUMBER, CHARACTERISTIC_DIS_SERIAL_NUMBER);
        serviceDisActionMap.put(READ_HARDWARE_REVISION, CHARACTERISTIC_DIS_HARDWARE_REVISION);
        serviceDisActionMap.put(READ_FIRMWARE_REVISION, CHARACTERISTIC_DIS_FIRMWARE_REVISION);
        serviceDisActionMap.put(READ_SOFTWARE_REVISION, CHARACTERISTIC_DIS_SOFTWARE_REVISION);
        serviceDisActionMap.put(READ_SYSTEM_ID, CHARACTERISTIC_DIS_SYSTEM_ID);
    }

    private void initHandler() {
        // Chain steps run one at a time on this dedicated looper thread. openSession quits and
        // recreates it, which drops any steps still queued from an earlier session.
        mHandlerThread = new HandlerThread("readDeviceInfo");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {

            /**
             * Subclasses must implement this to receive messages.
             *
             * @param message the msg which includes the information of what to do
             */
            @Override
            public void handleMessage(@NonNull Message message) {

                // Recording the step lets onHrpCharacteristicRead know which step to send next
                // when a response arrives.
                readStatus = message.what;
                LogUtil.i(TAG, "handleMessage, message what: " + message.what);
                switch (message.what) {
                    case READ_BATTERY_LEVEL:
                        mBasData.clearData();
                        // Preset so that, if the read request cannot be sent, readInfo reports -1
                        // as the battery level.
                        mBasData.setBatteryLevel(READ_UNSUPPORTED_VALUE);

                        // On success the next step, manufacturer name, is queued after the
                        // timeout; on failure it runs at once.
                        readInfo(
                                SERVICE_BATTERY,
                                CHARACTERISTIC_BATTERY_LEVEL,
                                READ_MANUFACTURE_NAME,
                                mBasData);
                        break;
                    case READ_MANUFACTURE_NAME:
                    case READ_MODEL_NUMBER:
                    case READ_SERIAL_NUMBER:
                    case READ_HARDWARE_REVISION:
                    case READ_FIRMWARE_REVISION:
                    case READ_SOFTWARE_REVISION:
                    case READ_SYSTEM_ID:
                        // The map gives the characteristic for this step, and the next step is the
                        // following code: for example, 8 (system id) plus 1 leads to 9, body
                        // sensor location. No placeholder is passed, so a failed DIS read reports
                        // nothing.
                        readInfo(
                                SERVICE_DIS,
                                serviceDisActionMap.get(message.what),
                                message.what + 1,
                                null);
                        break;
                    // Last read of the chain; its next step is the battery subscription.
                    case READ_BODY_SENSOR_LOCATION:
                        mHrpData.clearData();
                        mHrpData.setLocation(READ_UNSUPPORTED_VALUE);

                        readInfo(
                                SERVICE_HRP,
                                CHARACTERISTIC_BODY_SENSOR_LOCATION,
                                SUBSCRIBE_BATTERY_LEVEL,
                                mHrpData);
                        break;
                    case SUBSCRIBE_BATTERY_LEVEL:
                        mBasData.clearData();
                        mBasData.setBatteryLevel(SUBSCRIBE_UNSUPPORTED_VALUE);
                        // Mode 3 asks for notifications, so later battery values arrive through
                        // onHrpCharacteristicChanged. Only a failed request is reported here, with
                        // -3 as the level.
                        if (mSession.sendMessage(
                                new MLCharacteristic(SERVICE_BATTERY,
                                        CHARACTERISTIC_BATTERY_LEVEL,
                                        3),
                                null) != 0) {
                            LogUtil.i(TAG, "subscribe battery level failed.");
                            notifyDataChanged(CHARACTERISTIC_BATTERY_LEVEL, mBasData);
                        }
                        // Clearing the step ends the chain, so read responses triggered by
                        // setFitnessMachineControl no longer queue further steps.
                        readStatus = 0;
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Sends the data record's map under a fixed bundle key, tagged with the node id and the short
     * characteristic id.
     */
    private void notifyDataChanged(String characteristic, AbstractFitnessData abstractFitnessData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.hihonor.hwddmp.fitness.KEY_MESSAGE_FITNESS_DATA", abstractFitnessData.getFitnessHashMap());
        mCallbackForManagerAndController.notifyDataChange(
                mNodeId, characteristic.substring(CHARACTERISTIC_START, CHARACTERISTIC_END), bundle);
        LogUtil.i(TAG, "notifyDataChanged.");
    }

    /**
     * Executed when a subscribed characteristic notifies a change.
     *
     * @param charUuid uuid of characteristic
     * @param data     value which changed
     */
    private void onHrpCharacteristicChanged(String charUuid, byte[] data) {
        // Handles notification pushes only for heart rate measurement and battery level; any other
        // characteristic, or a parser returning null, reports nothing.
        AbstractFitnessData abstractFitnessData = null;
        switch (charUuid) {
            case CHARACTERISTIC_HEART_RATE_MEASUREMENT:
                LogUtil.d(TAG, "CHARACTERISTIC_HEART_RATE_MEASUREMENT");
                abstractFitnessData = mHrpDataParser.parseHrpData(data);
                break;
            case CHARACTERISTIC_BATTERY_LEVEL:
                LogUtil.d(TAG, "CHARACTERISTIC_BATTERY_LEVEL");
                abstractFitnessData = mBasDataParser.parseBatteryLevelData(data);
                break;
            default:
                LogUtil.w(TAG, "onHrpCharacteristicRead, charUUID is NOT SUPPORT");
                break;
        }
        if (abstractFitnessData != null) {
            notifyDataChanged(charUuid, abstractFitnessData);
        }
    }

    /**
     * onHrpCharacteristicRead
     *
     * @param charUuid characteristicUUID
     * @param data     value returned to callback
     */
    private void onHrpCharacteristicRead(String charUuid, byte[] data) {
        // Handles read responses. The seven DIS characteristics share one parser, which
        // characteristicDisMap tells which field it is parsing.
        AbstractFitnessData abstractFitnessData = null;
        switch (charUuid) {
            case CHARACTERISTIC_DIS_SYSTEM_ID:
            case CHARACTERISTIC_DIS_SOFTWARE_REVISION:
            case CHARACTERISTIC_DIS_FIRMWARE_REVISION:
            case CHARACTERISTIC_DIS_HARDWARE_REVISION:
            case CHARACTERISTIC_DIS_SERIAL_NUMBER:
            case CHARACTERISTIC_DIS_MODEL_NUMBER:
            case CHARACTERISTIC_DIS_MANUFACTURER_NAME:
                abstractFitnessData = mDisDataParser.parseDeviceInfoData(data, characteristicDisMap.get(charUuid));
                break;
            case CHARACTERISTIC_BODY_SENSOR_LOCATION:
                abstractFitnessData = mHrpDataParser.parseBodySensorData(data);
                break;
            case CHARACTERISTIC_BATTERY_LEVEL:
                abstractFitnessData = mBasDataParser.parseBatteryLevelData(data);
                break;
            default:
                LogUtil.w(TAG, "onHrpCharacteristicRead, charUUID is NOT SUPPORT");
                break;
        }
        // Only a parsed result can move the chain on; a null result leaves the pending timeout
        // message to advance it.
        if (abstractFitnessData != null) {
            notifyDataChanged(charUuid, abstractFitnessData);
            if (readStatus != 0) {
                // Removing the queued timeout step first keeps a step from running twice. For
                // example, a response at step 3 cancels the delayed step 4 and sends step 4 now.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessage(readStatus + 1);
            }
        }
    }

    /**
     * onHrpCharacteristicWrite
     *
     * @param charUuid characteristic
     * @param data     the data to write
     */
    private void onHrpCharacteristicWrite(String charUuid, byte[] data) {
        LogUtil.d(TAG, "onHrpCharacteristicWrite, uuid:" + charUuid);
    }

    private void onSessionCreated() {
        LogUtil.i(TAG, "onSessionCreated, begin to get device information and ability");

        // Starts the read chain at its first step, battery level.
        this.mHandler.sendEmptyMessage(READ_BATTERY_LEVEL);
    }

    /**
     * Read information
     *
     * @param serviceUuid        serviceUuid of characteristic
     * @param characteristicUuid characteristicUuid characteristic
     * @param messageWhat        msg's what value
     * @param data               fitnessData
     */
    private void readInfo(
            String serviceUuid, String characteristicUuid, int messageWhat, AbstractFitnessData data) {
        // Mode 0 requests a read. A return of 0 means the request was accepted, not that a value
        // arrived.
        int result = mSession.sendMessage(
                new MLCharacteristic(
                        serviceUuid, characteristicUuid, 0), null);
        if (result == 0) {
            LogUtil.i(TAG, "readCharacteristic success");
            // The delayed step is a fallback; a read response normally replaces it sooner through
            // onHrpCharacteristicRead.
            this.mHandler.sendEmptyMessageDelayed(messageWhat, NOTIFICATION_TIME_INTERVAL);
        } else {
            LogUtil.e(TAG, "characteristic is null");
            // On failure the chain does not wait. The preset record, when one is given, is
            // reported so listeners still get an entry for this characteristic.
            this.mHandler.sendEmptyMessage(messageWhat);
            if (data != null) {
                notifyDataChanged(characteristicUuid, data);
            }
        }
    }

    /**
     * Receives session events. Only characteristic messages carry data; the byte, data-available
     * and send-result callbacks just log.
     */
    private class SessionListener implements ISessionListener, ISessionListenerExBle {
        @Override
        public void onBytesReceived(Session session, byte[] data) {
            LogUtil.i(TAG, "onBytesReceived, not in use");
        }

        /**
         * Data available from remote node.
         *
         * @param session  session
         * @param dataSize size of data
         * @return always true
         */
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
        public void onSendMessageResult(Session session, long messageId, int result) {
            LogUtil.i(TAG, "onSendMessageResult HrpController not in use");
        }

        /**
         * event for session destroyed
         *
         * @param session session
         */
        @Override
        public void onSessionClosed(Session session) {
            // Reports the same status code that closeSession sends after a successful close.
            mCallbackForManagerAndController.notifyStatusChanged(3);
            LogUtil.i(TAG, "onSessionClosed");
        }

        @Override
        public int onSessionOpened(Session session) {
            LogUtil.i(TAG, "onSessionOpened");
            return 0;
        }

        @Override
        public void onMessageReceived(Session session, MLCharacteristic characteristic, byte[] value) {
            // A null characteristic or value is dropped before any parsing.
            if (characteristic == null || value == null) {
                LogUtil.e(TAG, "onBytesReceived: input para null");
                return;
            }

            String charaUuid = characteristic.getCUUID();
            LogUtil.i(TAG, "onBytesReceived: service UUID: " + DeviceInfoUtils.toBehindHalfStrForPrint(characteristic.getSUUID())
                    + ", characteristic UUID: " + DeviceInfoUtils.toBehindHalfStrForPrint(charaUuid)
                    + ", UUID type: " + characteristic.getType());

            // type 3: notification, 0: read, 2: write
            switch (characteristic.getType()) {
                case 3:
                    onHrpCharacteristicChanged(charaUuid, value);
                    break;
                case 0:
                    onHrpCharacteristicRead(charaUuid, value);
                    break;
                case 2:
                    onHrpCharacteristicWrite(charaUuid, value);
                    break;
                // Types other than 3, 0 and 2 are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * closeSessionBle
     */
    public void closeSession() {
        LogUtil.i(TAG, "closeSessionBle");
        int result = SessionService.closeSession(mSession);
        // Quitting the looper drops any chain steps still queued, whether or not the close
        // succeeded.
        mHandlerThread.quit();
        // Only -1 counts as failure; any other result reports status 3 to the manager.
        if (result == -1) {
            LogUtil.e(TAG, "closeSessionBle failed");
        } else {
            mCallbackForManagerAndController.notifyStatusChanged(3);
        }
    }

    /**
     * openSessionBle
     *
     * @param mac mac address
     */
    public void openSession(String mac) {
        LogUtil.d(TAG, "start openSession.");
        // Replacing the handler thread discards steps left over from an earlier session before a
        // new one begins.
        mHandlerThread.quit();
        initHandler();
        mNodeId = mac;

        // Status is reported as 1 before the attempt, then as 5 on failure or 2 on success.
        mCallbackForManagerAndController.notifyStatusChanged(1);

        ISessionListener hrpSessionListener = new SessionListener();
        // The listener is registered under this class's package and class name before the session
        // is opened with the class name.
        SessionService.createSessionServer(
                HrpController.class.getPackage().getName(),
                HrpController.class.getName(),
                hrpSessionListener);

        SessionAttribute sessionAttribute = new SessionAttribute(1);
        sessionAttribute.setAttribute(1, new int[]{0x0b});

        // Heart rate measurement is subscribed (mode 3) as part of opening the session, so its
        // notifications need no chain step.
        MLCharacteristic characteristic =
                new MLCharacteristic(
                        SERVICE_HRP,
                        CHARACTERISTIC_HEART_RATE_MEASUREMENT,
                        3);

        ArrayList<MLCharacteristic> charList = new ArrayList<>();
        charList.add(characteristic);
        this.mSession = SessionService.openSession(
                HrpController.class.getName(),
                HrpController.class.getName(),
                mac,
                "", charList, sessionAttribute);

        LogUtil.i(TAG, "openSessionBle: finish");
        // A null session means the open failed. In that case no chain runs, and
        // setFitnessMachineControl returns early until a later open succeeds.
        if (this.mSession == null) {
            LogUtil.e(TAG, "openSession: connect failed");
            mCallbackForManagerAndController.notifyStatusChanged(5);
            return;
        }
        mCallbackForManagerAndController.notifyStatusChanged(2);
        // Connection created: start to get device information and ability.
        onSessionCreated();
    }

    /**
     * Opcode 1 requests a battery level read, and the value comes back through
     * onHrpCharacteristicRead. Other opcodes and the payload are ignored.
     */
    private void setBatteryMachineControl(int opcode, int[] payload) {
        if (opcode == 1) {

            int result = mSession.sendMessage(
                    new MLCharacteristic(SERVICE_BATTERY,
                            CHARACTERISTIC_BATTERY_LEVEL,
                            0),
                    null);

            if (result == 0) {
                LogUtil.i(TAG, "send read battery level success!");
            } else {
                LogUtil.i(TAG, "send read battery level failed!");
                mBasData.clearData();
                mBasData.setBatteryLevel(READ_UNSUPPORTED_VALUE);
                notifyDataChanged(CHARACTERISTIC_BATTERY_LEVEL, mBasData);
            }
        }
    }

    private void setHeartRateMachineControl(int opcode, int[] payload) {
        switch (opcode) {
            case 1:
                // Only the low byte of payload[0] is written, so 0x1A5 becomes 0xA5; payload must
                // hold at least one element.
                byte[] message = new byte[]{(byte) (payload[0] & BYTE_0XFF)};
                int result = mSession.sendMessage(
                        new MLCharacteristic(SERVICE_HRP,
                                CHARACTERISTIC_HEART_RATE_CONTROL_POINT,
                                2),
                        message);
                if (result == 0) {
                    LogUtil.i(TAG, "set FitnessMachineControl, send message success!");
                } else {
                    LogUtil.i(TAG, "set FitnessMachineControl, send message failed!");
                    mHrpData.clearData();
                    // A failed write is reported through the total energy field, set to -2, under
                    // the control point id.
                    mHrpData.setTotalEnergy(WRITE_UNSUPPORTED_VALUE);
                    notifyDataChanged(CHARACTERISTIC_HEART_RATE_CONTROL_POINT, mHrpData);
                }
                break;
            // Opcode 2 reads body sensor location on demand; a failed request reports -1 as the
            // location.
            case 2:
                int readResult = mSession.sendMessage(
                        new MLCharacteristic(SERVICE_HRP,
                                CHARACTERISTIC_BODY_SENSOR_LOCATION,
                                0),
                        null);
                if (readResult == 0) {
                    LogUtil.i(TAG, "set FitnessMachineControl, send message success!");
                } else {
                    LogUtil.i(TAG, "set FitnessMachineControl, send message failed!");
                    mHrpData.clearData();
                    mHrpData.setLocation(READ_UNSUPPORTED_VALUE);
                    notifyDataChanged(CHARACTERISTIC_BODY_SENSOR_LOCATION, mHrpData);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes an on-demand command to the heart rate or battery handler. Unknown types and opcodes
     * are ignored, and with no open session the call only logs.
     */
    public void setFitnessMachineControl(int type, int opcode, int[] payload) {
        if (mSession == null) {
            LogUtil.i(TAG, "mSession is null.");
            return;
        }
        // type 1: heart rate, 2: battery
        switch (type) {
            case 1:
                setHeartRateMachineControl(opcode, payload);
                break;
            case 2:
                setBatteryMachineControl(opcode, payload);
                break;
            default:
                break;
        }
    }
}
