// Stand-in for a vendor's health measurement kit (the per-product MeasureKit the app downloads and dex-loads): a blood-pressure monitor on the standard Bluetooth GATT Blood Pressure service; only the members MeasureHelper calls. Built against the app's classes, not part of the stubs jar: a test compiles it into the kit file the loopback cloud serves.
package com.hihonor.hwddmp.health;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.hihonor.hwddmp.health.api.HealthDeviceController;
import com.hihonor.hwddmp.health.callback.ClearCallback;
import com.hihonor.hwddmp.health.callback.ConnectCallback;
import com.hihonor.hwddmp.health.callback.DataCallback;
import com.hihonor.hwddmp.health.callback.DeviceCapacityCallback;
import com.hihonor.hwddmp.health.callback.DeviceStateListener;
import com.hihonor.hwddmp.health.callback.EquipmentInfoCallback;
import com.hihonor.hwddmp.health.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthDiscoveryCallback;
import com.hihonor.hwddmp.health.callback.HistoryDataCallback;
import com.hihonor.hwddmp.health.callback.InfoManageCallback;
import com.hihonor.hwddmp.health.callback.InitCallback;
import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.HealthData;
import com.hihonor.hwddmp.health.data.HealthDeviceInfo;
import com.hihonor.hwddmp.health.data.UserInfo;
import com.hihonor.hwddmp.health.measuredata.BloodPressureData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class MeasureKit {
    private static final String MODEL = "BPM";

    private Context context;

    private BloodPressureController controller;

    public void init(Context context, InitCallback callback) {
        this.context = context;
        controller = new BloodPressureController();
        callback.onSuccess();
    }

    public boolean isInitialized() {
        return controller != null;
    }

    /** Every device of this product is the one blood-pressure model. */
    public String getDevModel(String deviceName) {
        return MODEL;
    }

    public HealthDeviceController getHealthDeviceController(String devModel) {
        return controller;
    }

    /** One monitor: a GATT link, its measurements since the link came up (history) and its users. */
    private final class BloodPressureController extends HealthDeviceController {
        private final UUID bpService = uuid16(0x1810);

        private final UUID bpMeasurement = uuid16(0x2A35);

        private final List<HealthData> history = new ArrayList<>();

        private final List<UserInfo> users = new ArrayList<>();

        private BluetoothGatt gatt;

        private ConnectCallback connectCallback;

        private DataCallback dataCallback;

        private DeviceStateListener stateListener;

        private String uniqueId;

        private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    report(2, "disconnected");
                    if (connectCallback != null) {
                        connectCallback.onFailed(status, "disconnected");
                        connectCallback = null;
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (connectCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && g.getService(bpService) != null) {
                    report(1, "connected");
                    connectCallback.onSuccess();
                } else {
                    connectCallback.onFailed(1, "no blood pressure service");
                }
                connectCallback = null;
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                if (bpMeasurement.equals(c.getUuid()) && dataCallback != null) {
                    BloodPressureData data = parse(value);
                    if (data == null) {
                        dataCallback.onFailed(uniqueId, 3, "bad measurement");
                        return;
                    }
                    HealthData healthData = data.toHealthData();
                    history.add(healthData);
                    dataCallback.onDataChanged(uniqueId, healthData);
                }
            }
        };

        private void report(int state, String msg) {
            if (stateListener != null) {
                stateListener.onStateChange(state, msg);
            }
        }

        @Override
        public int registerDeviceStateListener(DeviceStateListener callback) {
            stateListener = callback;
            return 0;
        }

        @Override
        public int unregisterDeviceStateListener() {
            stateListener = null;
            return 0;
        }

        @Override
        public int startDiscovery(String discoverType, HealthDiscoveryCallback callback) {
            callback.onDiscoverResult(5, "discovery is not supported");
            return -1;
        }

        @Override
        public int stopDiscovery() {
            return -1;
        }

        @Override
        public int connect(HealthDeviceInfo info, ConnectCallback callback) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(info.getAddress())) {
                callback.onFailed(1, "no bluetooth or bad address");
                return -1;
            }
            uniqueId = info.getUniqueId();
            connectCallback = callback;
            gatt = adapter.getRemoteDevice(info.getAddress()).connectGatt(context, false, gattCallback);
            return gatt == null ? -1 : 0;
        }

        @Override
        public int disConnect(HealthDeviceInfo info, ConnectCallback callback) {
            if (gatt == null) {
                callback.onFailed(2, "not connected");
                return -1;
            }
            gatt.disconnect();
            gatt.close();
            gatt = null;
            callback.onSuccess();
            return 0;
        }

        /** operType "add" keeps the user (replacing one of the same index), "delete" drops it; any other lists them. */
        @Override
        public int manageUser(String operType, HealthDeviceInfo info, UserInfo userInfo, InfoManageCallback callback) {
            if (("add".equals(operType) || "delete".equals(operType)) && userInfo == null) {
                callback.onFailed(info.getUniqueId(), 1, "no user");
                return -1;
            }
            if ("add".equals(operType) || "delete".equals(operType)) {
                users.removeIf(u -> u.getUserIndex() == userInfo.getUserIndex());
            }
            if ("add".equals(operType)) {
                users.add(userInfo);
            }
            callback.onUserInfoSuccess(info.getUniqueId(), new ArrayList<>(users));
            return 0;
        }

        @Override
        public int manageParameter(String operType, HealthDeviceInfo info, DeviceParameter parameter,
                InfoManageCallback callback) {
            callback.onFailed(info.getUniqueId(), 5, "manageParameter is not supported");
            return 0;
        }

        /** Subscribes to the Blood Pressure Measurement characteristic; each value is one measurement. */
        @Override
        public int startMeasure(HealthDeviceInfo info, DataCallback callback) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(bpService);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(bpMeasurement);
            if (c == null || !gatt.setCharacteristicNotification(c, true)) {
                callback.onFailed(info.getUniqueId(), 2, "not connected");
                return -1;
            }
            dataCallback = callback;
            return 0;
        }

        @Override
        public int stopMeasure(HealthDeviceInfo info, DataCallback callback) {
            dataCallback = null;
            BluetoothGattService service = gatt == null ? null : gatt.getService(bpService);
            if (service != null && service.getCharacteristic(bpMeasurement) != null) {
                gatt.setCharacteristicNotification(service.getCharacteristic(bpMeasurement), false);
            }
            return 0;
        }

        @Override
        public int getHistoryData(HealthDeviceInfo info, HistoryDataCallback callback) {
            callback.onHistoryData(info.getUniqueId(), new ArrayList<>(history));
            return 0;
        }

        @Override
        public int getEquipmentInfo(EquipmentInfoCallback callback) {
            callback.onFailed(5, "getEquipmentInfo is not supported");
            return 0;
        }

        @Override
        public int getDeviceCapacity(DeviceCapacityCallback callback) {
            callback.onFailed(5, "getDeviceCapacity is not supported");
            return 0;
        }

        @Override
        public int extendCmd(String cmdJson, String uniqueId, ExtendCmdCallback callback) {
            return -1;
        }

        @Override
        public int clearHistoryData(HealthDeviceInfo info, ClearCallback callback) {
            history.clear();
            callback.onSuccess();
            return 0;
        }

        /**
         * Blood Pressure Measurement value: flags, systolic, diastolic, mean arterial pressure (SFLOAT),
         * then as the flags say a time stamp, the pulse rate (SFLOAT), a user id and the measurement status.
         */
        private BloodPressureData parse(byte[] v) {
            if (v == null || v.length < 7) {
                return null;
            }
            int flags = v[0] & 0xFF;
            int offset = 7;
            BloodPressureData data = new BloodPressureData();
            data.setSystolic(Math.round(toMmHg(sfloat(v, 1), flags)));
            data.setDiastolic(Math.round(toMmHg(sfloat(v, 3), flags)));
            long time = System.currentTimeMillis();
            if ((flags & 0x02) != 0) {
                if (v.length < offset + 7) {
                    return null;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set((v[offset] & 0xFF) | (v[offset + 1] & 0xFF) << 8, (v[offset + 2] & 0xFF) - 1,
                        v[offset + 3] & 0xFF, v[offset + 4] & 0xFF, v[offset + 5] & 0xFF, v[offset + 6] & 0xFF);
                time = calendar.getTimeInMillis();
                offset += 7;
            }
            if ((flags & 0x04) != 0) {
                if (v.length < offset + 2) {
                    return null;
                }
                data.setPulse(Math.round(sfloat(v, offset)));
                offset += 2;
            }
            if ((flags & 0x08) != 0) {
                offset += 1;
            }
            if ((flags & 0x10) != 0) {
                if (v.length < offset + 2) {
                    return null;
                }
                int status = (v[offset] & 0xFF) | (v[offset + 1] & 0xFF) << 8;
                data.setMisoperation((status & 0x01) != 0 || (status & 0x10) != 0);
                data.setArmbandLoose((status & 0x02) != 0);
                data.setPulseIrregular((status & 0x04) != 0);
            }
            data.setStartTime(time);
            data.setEndTime(time);
            data.setRecordIndex(history.size());
            return data;
        }

        private float toMmHg(float value, int flags) {
            // unit flag set: kPa (1 kPa = 7.50062 mmHg)
            return (flags & 0x01) != 0 ? value * 7.50062f : value;
        }

        /** IEEE 11073 16-bit float: 12-bit signed mantissa, 4-bit signed exponent (base 10), little endian. */
        private float sfloat(byte[] v, int offset) {
            int raw = (v[offset] & 0xFF) | (v[offset + 1] & 0xFF) << 8;
            int mantissa = raw & 0x0FFF;
            int exponent = raw >> 12;
            if (mantissa >= 0x0800) {
                mantissa -= 0x1000;
            }
            if (exponent >= 0x8) {
                exponent -= 0x10;
            }
            return (float) (mantissa * Math.pow(10, exponent));
        }
    }

    private static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
