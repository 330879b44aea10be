/*
 * Exposes health device operations to other processes through a bound Android service. Binding
 * returns a HealthServiceImpl, the IHealthService binder stub, which holds a HealthDeviceManager
 * obtained with the application context. Each remote call first checks its required arguments and
 * returns -1 if one is null. Otherwise it wraps the caller's binder callback in the matching local
 * callback type, hands that to the manager, and returns the manager's int unchanged. Results
 * travel back the other way: the manager calls the local callback, which forwards the same
 * arguments across the binder to the client. A RemoteException on that return trip is caught and
 * logged with a label naming the operation, so a client that has gone away does not throw into the
 * manager's caller.
 */
package com.hihonor.hwddmp.health;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.hwddmp.health.callback.ClearCallback;
import com.hihonor.hwddmp.health.callback.ConnectCallback;
import com.hihonor.hwddmp.health.callback.ControlCmdCallback;
import com.hihonor.hwddmp.health.callback.DataCallback;
import com.hihonor.hwddmp.health.callback.DeviceCapacityCallback;
import com.hihonor.hwddmp.health.callback.DeviceStateListener;
import com.hihonor.hwddmp.health.callback.EquipmentInfoCallback;
import com.hihonor.hwddmp.health.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthClearCallback;
import com.hihonor.hwddmp.health.callback.HealthConnectCallback;
import com.hihonor.hwddmp.health.callback.HealthControlCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthDataCallback;
import com.hihonor.hwddmp.health.callback.HealthDeviceCapacityCallback;
import com.hihonor.hwddmp.health.callback.HealthDeviceStateListener;
import com.hihonor.hwddmp.health.callback.HealthEquipmentInfoCallback;
import com.hihonor.hwddmp.health.callback.HealthExtendCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthHistoryDataCallback;
import com.hihonor.hwddmp.health.callback.HealthInfoManageCallback;
import com.hihonor.hwddmp.health.callback.HealthUserManageCallback;
import com.hihonor.hwddmp.health.callback.HistoryDataCallback;
import com.hihonor.hwddmp.health.callback.InfoManageCallback;
import com.hihonor.hwddmp.health.callback.UserManageCallback;
import com.hihonor.hwddmp.health.data.DeviceCapacity;
import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.EquipmentInfo;
import com.hihonor.hwddmp.health.data.ExtUserInfo;
import com.hihonor.hwddmp.health.data.HealthData;
import com.hihonor.hwddmp.health.data.UserInfo;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;

/**
 * Bound service whose only job is to hand out the binder. It keeps no state of its own and does
 * not override onStartCommand, so clients use it through bindService and the IHealthService
 * interface.
 */
public class HealthService extends Service {
    /**
     * Log tag shared by every forwarding wrapper below, so all delivery failures appear under one
     * tag and are told apart by the operation label in the message text.
     */
    private static final String TAG = "HealthService";

    /**
     * Android normally calls onBind once per distinct intent and reuses the returned binder for
     * later clients of that intent. The application context is passed on because it lives for the
     * whole process, while this Service instance does not.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new HealthServiceImpl( getApplicationContext() );
    }

    /**
     * AIDL stub whose methods run on the binder thread pool of this process, so several client
     * calls can reach the manager at the same time. Every public method follows the same pattern:
     * validate the arguments, build an adapter, then delegate.
     */
    class HealthServiceImpl extends IHealthService.Stub {
        /**
         * Target of every delegated call; it is set once in the constructor and never reassigned.
         */
        private HealthDeviceManager healthDeviceManager;

        public HealthServiceImpl(Context context) {
            healthDeviceManager = HealthDeviceManager.getInstance(context);
        }

        /**
         * Adapts a binder HealthConnectCallback into the local ConnectCallback, and is shared by
         * connect and disConnect. The description argument is used only in log text, so failures
         * of the two operations can be told apart. Both methods forward their arguments untouched
         * and swallow a RemoteException after logging it, so a dead client does not disturb the
         * manager's flow.
         */
        @NonNull
        private ConnectCallback getConnectCallback(HealthConnectCallback healthConnectCallback,
                                                   String description) {
            return new ConnectCallback() {
                @Override
                public void onFailed(int errorCode, String extensionInfo) {
                    try {
                        healthConnectCallback.onFailed(errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG,  description + " RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onSuccess() {
                    try {
                        healthConnectCallback.onSuccess();
                    } catch (RemoteException e) {
                        LogUtil.e(TAG,  description + " RemoteException: " + e.getMessage());
                    }
                }
            };
        }

        /**
         * Adapter shared by manageParameter and manageUser. Both therefore answer through the same
         * three paths: a DeviceParameter result, a UserInfo list result, or a failure. Each
         * carries the channel key the manager reports, which need not be the one the client sent.
         */
        @NonNull
        private InfoManageCallback getInfoManageCallback(HealthInfoManageCallback healthInfoManageCallback,
                                                         String description) {
            return new InfoManageCallback() {
                @Override
                public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                    try {
                        healthInfoManageCallback.onFailed(channelKey, errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG,  description + " RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onParaInfoSuccess(String channelKey, DeviceParameter deviceParameter) {
                    try {
                        healthInfoManageCallback.onParaInfoSuccess(channelKey,deviceParameter);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG,  description + " RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onUserInfoSuccess(String channelKey, List<UserInfo> userList) {
                    try {
                        healthInfoManageCallback.onUserInfoSuccess(channelKey,userList);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG,  description + " RemoteException: " + e.getMessage());
                    }
                }
            };
        }

        /**
         * Adapter shared by startMeasure and stopMeasure. onDataChanged and onProgressChanged both
         * carry a HealthData object and go to the same-named client methods. Which of the two
         * fires is decided entirely by the manager, not here.
         */
        @NonNull
        private DataCallback getHealthDataCallback(HealthDataCallback healthDataCallback,
                                                   String description) {
            return new DataCallback() {
                @Override
                public void onDataChanged(String channelKey, HealthData healthData) {
                    try {
                        healthDataCallback.onDataChanged(channelKey, healthData);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG,  description + " RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                    try {
                        healthDataCallback.onFailed(channelKey, errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG,  description + " RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onProgressChanged(String channelKey, HealthData healthData) {
                    try {
                        healthDataCallback.onProgressChanged(channelKey,healthData);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG,  description + " RemoteException: " + e.getMessage());
                    }
                }
            };
        }

        /**
         * connect
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthConnectCallback healthConnectCallback
         * @return int
         */
        @Override
        public int connect(String channelKey, String deviceCfgFile, HealthConnectCallback healthConnectCallback) {
            // Only channelKey and the callback are required; deviceCfgFile may be null and is
            // passed on as is. For example, connect(null, "cfg", cb) returns -1 at once, the
            // manager is never called, and cb never fires, so a -1 from here means the call was
            // rejected before any device work.
            if (channelKey == null || healthConnectCallback == null) {
                return -1;
            }
            // A fresh adapter is built on each call, so the manager sees a different
            // ConnectCallback object every time, even when the client reuses one binder callback.
            return healthDeviceManager.connect(channelKey, deviceCfgFile,
                    getConnectCallback(healthConnectCallback, "connect"));
        }

        /**
         * disConnect
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthConnectCallback healthConnectCallback
         * @return int
         */
        @Override
        public int disConnect(String channelKey, String deviceCfgFile,
                              HealthConnectCallback healthConnectCallback) {
            // Same rule as connect: channelKey and the callback must be non-null, while
            // deviceCfgFile may be null.
            if (channelKey == null || healthConnectCallback == null) {
                return -1;
            }

            // Reuses the connect adapter; only the log label differs.
            return healthDeviceManager.disConnect(channelKey, deviceCfgFile,
                    getConnectCallback(healthConnectCallback, "disConnect"));
        }

        /**
         * startMeasure
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthDataCallback healthDataCallback
         * @return int
         */
        @Override
        public int startMeasure(String channelKey, String deviceCfgFile, HealthDataCallback healthDataCallback) {
            // channelKey and the data callback are required; deviceCfgFile is not checked.
            if (channelKey == null || healthDataCallback == null) {
                return -1;
            }

            // Readings come back through the shared data adapter labelled startMeasure.
            return healthDeviceManager.startMeasure(channelKey,deviceCfgFile,
                    getHealthDataCallback(healthDataCallback, "startMeasure"));
        }

        /**
         * stopMeasure
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthDataCallback healthDataCallback
         * @return int
         */
        @Override
        public int stopMeasure(String channelKey, String deviceCfgFile, HealthDataCallback healthDataCallback) {
            // stopMeasure takes a data callback of its own and builds a new adapter for it.
            // Whatever the manager reports for the stop goes to that adapter, which is a separate
            // object from the one built by startMeasure.
            if (channelKey == null || healthDataCallback == null) {
                return -1;
            }

            return healthDeviceManager.stopMeasure(channelKey,deviceCfgFile,
                    getHealthDataCallback(healthDataCallback,"stopMeasure"));
        }

        /**
         * getHistoryData
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthHistoryDataCallback healthHistoryDataCallback
         * @return int
         */
        @Override
        public int getHistoryData(String channelKey, String deviceCfgFile, HealthHistoryDataCallback healthHistoryDataCallback) {
            // channelKey and the history callback are required; deviceCfgFile may be null.
            if (channelKey == null || healthHistoryDataCallback == null) {
                return -1;
            }
            // The history adapter forwards failures with their channel key, and forwards
            // successful replies as a whole list in one onHistoryData call.
            HistoryDataCallback callback = new HistoryDataCallback() {
                @Override
                public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                    try {
                        healthHistoryDataCallback.onFailed(channelKey, errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "getHistoryData onFailed RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onHistoryData(String channelKey, List<HealthData> historyData) {
                    try {
                        // The count is logged before forwarding, so the log line appears even when
                        // the forward then fails with a RemoteException.
                        LogUtil.i(TAG, "getHistoryData historyData size: " + historyData.size());
                        healthHistoryDataCallback.onHistoryData(channelKey, historyData);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "getHistoryData onHistoryData RemoteException: " + e.getMessage());
                    }
                }
            };
            return healthDeviceManager.getHistoryData(channelKey, deviceCfgFile, callback);
        }

        /**
         * getEquipmentInfo
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthEquipmentInfoCallback healthEquipmentInfoCallback
         * @return int
         */
        @Override
        public int getEquipmentInfo(String channelKey, String deviceCfgFile, HealthEquipmentInfoCallback healthEquipmentInfoCallback) {
            // channelKey and the callback are required. Unlike the channel-keyed callbacks,
            // equipment-info results carry no channelKey, so the client can match a reply to its
            // request only by the callback object it passed.
            if (channelKey == null || healthEquipmentInfoCallback == null) {
                return -1;
            }
            EquipmentInfoCallback callback = new EquipmentInfoCallback() {
                @Override
                public void onFailed(int errorCode, String extensionInfo) {
                    try {
                        healthEquipmentInfoCallback.onFailed(errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "getEquipmentInfo RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onSuccess(EquipmentInfo equipmentInfo) {
                    try {
                        healthEquipmentInfoCallback.onSuccess(equipmentInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "getEquipmentInfo RemoteException: " + e.getMessage());
                    }
                }
            };
            return healthDeviceManager.getEquipmentInfo(channelKey, deviceCfgFile, callback);
        }

        /**
         * manageParameter
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param cmdType cmdType
         * @param deviceParameter deviceParameter
         * @param healthInfoManageCallback healthInfoManageCallback
         * @return int
         */
        @Override
        public int manageParameter(String channelKey, String deviceCfgFile, String cmdType,
                                   DeviceParameter deviceParameter, HealthInfoManageCallback healthInfoManageCallback) {
            // Here the required arguments are deviceCfgFile and the callback, not channelKey. A
            // null channelKey, cmdType or deviceParameter is passed through to the manager, while
            // a call with a valid key but a null deviceCfgFile returns -1.
            if (deviceCfgFile == null || healthInfoManageCallback == null) {
                return -1;
            }

            // The manageParameter label separates these log lines from those of manageUser, which
            // shares the same adapter type.
            return healthDeviceManager.manageParameter(channelKey, deviceCfgFile, cmdType, deviceParameter,
                    getInfoManageCallback(healthInfoManageCallback, "manageParameter"));
        }

        /**
         * manageUser
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param cmdType cmdType
         * @param userInfo userInfo
         * @param healthInfoManageCallback healthInfoManageCallback
         * @return int
         */
        @Override
        public int manageUser(String channelKey, String deviceCfgFile, String cmdType, UserInfo userInfo, HealthInfoManageCallback healthInfoManageCallback) {
            // Same rule as manageParameter: deviceCfgFile and the callback must be non-null;
            // channelKey, cmdType and userInfo are passed on unchecked.
            if (deviceCfgFile == null || healthInfoManageCallback == null) {
                return -1;
            }
            return healthDeviceManager.manageUser(channelKey, deviceCfgFile, cmdType, userInfo,
                    getInfoManageCallback(healthInfoManageCallback, "manageUser"));
        }

        /**
         * manageUserList
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param cmdType cmdType
         * @param userList userList
         * @param healthUserManageCallback healthUserManageCallback
         * @return int
         */
        @Override
        public int manageUserList(String channelKey, String deviceCfgFile, String cmdType, List<ExtUserInfo> userList, HealthUserManageCallback healthUserManageCallback) {
            // deviceCfgFile and the callback are required. userList may be null or empty and is
            // handed to the manager without inspection.
            if (deviceCfgFile == null || healthUserManageCallback == null) {
                return -1;
            }
            // Success reports cmdType with the resulting ExtUserInfo list and no channel key,
            // while failure reports the channel key. A client must therefore correlate the two
            // paths differently.
            UserManageCallback callback = new UserManageCallback() {
                @Override
                public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                    try {
                        healthUserManageCallback.onFailed(channelKey, errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "manageUserList RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onSuccess(String cmdType, List<ExtUserInfo> resultInfo) {
                    try {
                        healthUserManageCallback.onSuccess(cmdType, resultInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "manageUserList RemoteException: " + e.getMessage());
                    }
                }
            };
            return healthDeviceManager.manageUserList(channelKey, deviceCfgFile, cmdType, userList,
                    callback);
        }

        /**
         * 状态监听注册
         *
         * @param channelKey    通道
         * @param deviceCfgFile RES配置文件
         * @param healthDeviceStateListener healthDeviceStateListener
         * @return int
         */
        @Override
        public int registerDeviceStateListener(String channelKey, String deviceCfgFile,
                                               HealthDeviceStateListener healthDeviceStateListener) {
            // channelKey and the listener are required; deviceCfgFile may be null.
            if (channelKey == null || healthDeviceStateListener == null) {
                return -1;
            }
            // The lambda compiles because DeviceStateListener has a single abstract method taking
            // an int status and extension text; both are forwarded as received.
            DeviceStateListener deviceStateListener = (int status, String extensionInfo) -> {
                try {
                    healthDeviceStateListener.onStateChange(status, extensionInfo);
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "registerDeviceStateListener RemoteException: " + e.getMessage());
                }
            };
            // A new wrapper is made on each call, so registering twice with the same binder
            // listener gives the manager two distinct local listeners.
            return healthDeviceManager.registerDeviceStateListener(channelKey, deviceCfgFile,
                    deviceStateListener);
        }

        /**
         * 状态监听注销
         *
         * @param channelKey    通道
         * @param deviceCfgFile RES配置文件
         * @return int
         */
        @Override
        public int unregisterDeviceStateListener(String channelKey, String deviceCfgFile) {
            // No listener is passed, so the manager must choose what to remove from channelKey and
            // deviceCfgFile alone. Only channelKey is required here.
            if (channelKey == null) {
                return -1;
            }
            return healthDeviceManager.unregisterDeviceStateListener(channelKey, deviceCfgFile);
        }

        /**
         * extendCmd
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param cmdType cmdType
         * @param cmdData cmdData
         * @param healthExtendCmdCallback healthExtendCmdCallback
         * @return int
         */
        @Override
        public int extendCmd(String channelKey, String deviceCfgFile, String cmdType, String cmdData, HealthExtendCmdCallback healthExtendCmdCallback) {
            // deviceCfgFile and the callback are required; channelKey, cmdType and cmdData pass
            // through even when null.
            if (deviceCfgFile == null || healthExtendCmdCallback == null) {
                return -1;
            }
            // ExtendCmdCallback has one method, so a lambda is enough. Its single onResponse
            // carries a code, the command and a result string named resultJson, so success and
            // failure arrive through the same call and are told apart by the code.
            ExtendCmdCallback callback = (int code, String cmd, String resultJson) -> {
                try {
                    healthExtendCmdCallback.onResponse(code, cmd, resultJson);
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "extendCmd RemoteException: " + e.getMessage());
                }
            };
            return healthDeviceManager.extendCmd(channelKey, deviceCfgFile,
                    cmdType, cmdData, callback);
        }

        /**
         * controlCmd
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param cmdType cmdType
         * @param cmdData cmdData
         * @param healthControlCmdCallback healthControlCmdCallback
         * @return int
         */
        @Override
        public int controlCmd(String channelKey, String deviceCfgFile, String cmdType, String cmdData, HealthControlCmdCallback healthControlCmdCallback) {
            // deviceCfgFile and the callback are required; the other arguments pass through
            // unchecked.
            if (deviceCfgFile == null || healthControlCmdCallback == null) {
                return -1;
            }
            // onProcess and onFailed carry a reqId, but onSuccess carries only cmdType and
            // resultInfo. A client with several commands in flight can therefore match a success
            // only by cmdType, not by request id.
            ControlCmdCallback callback = new ControlCmdCallback() {
                @Override
                public void onProcess(int reqId, String cmdType, String process) {
                    try {
                        healthControlCmdCallback.onProcess(reqId, cmdType, process);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "controlCmd RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onFailed(int reqId, String cmdType, String extensionInfo) {
                    try {
                        healthControlCmdCallback.onFailed(reqId, cmdType, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "controlCmd RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onSuccess(String cmdType, String resultInfo) {
                    try {
                        healthControlCmdCallback.onSuccess(cmdType, resultInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "controlCmd RemoteException: " + e.getMessage());
                    }
                }
            };
            return healthDeviceManager.controlCmd(channelKey,deviceCfgFile,cmdType,cmdData,callback);
        }

        /**
         * clearHistoryData
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthClearCallback healthClearCallback
         * @return int
         */
        @Override
        public int clearHistoryData(String channelKey, String deviceCfgFile, HealthClearCallback healthClearCallback) {
            // channelKey and the callback are required; deviceCfgFile may be null.
            if (channelKey == null || healthClearCallback == null) {
                return -1;
            }
            // Failure carries the channel key, error code and extension text; success carries no
            // data at all.
            ClearCallback callback = new ClearCallback() {
                @Override
                public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                    try {
                        healthClearCallback.onFailed(channelKey, errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "extendCmd RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onSuccess() {
                    try {
                        healthClearCallback.onSuccess();
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "extendCmd RemoteException: " + e.getMessage());
                    }
                }
            };
            return healthDeviceManager.clearHistoryData(channelKey, deviceCfgFile, callback);
        }

        /**
         * Get the device capacity
         * @param channelKey    channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthDeviceCapacityCallback healthDeviceCapacityCallback
         * @return int
         */
        @Override
        public int getDeviceCapacity(String channelKey, String deviceCfgFile, HealthDeviceCapacityCallback healthDeviceCapacityCallback){
            // channelKey and the callback are required. As with equipment info, neither result
            // path carries a channel key.
            if (channelKey == null || healthDeviceCapacityCallback == null) {
                return -1;
            }
            DeviceCapacityCallback deviceCapacityCallback  = new DeviceCapacityCallback() {
                @Override
                public void onFailed(int errorCode, String extensionInfo) {
                    try {
                        healthDeviceCapacityCallback.onFailed(errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "getDeviceCapacity RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onSuccess(DeviceCapacity deviceCapacity) {
                    try {
                        healthDeviceCapacityCallback.onSuccess(deviceCapacity);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "getDeviceCapacity RemoteException: " + e.getMessage());
                    }
                }
            };
            return healthDeviceManager.getDeviceCapacity(channelKey,deviceCfgFile,deviceCapacityCallback);
        }

        @Override
        public int getHistoryDataWithCondition(String channelKey, String deviceCfgFile,
                                               HealthHistoryDataCallback healthHistoryDataCallback,
                                               String condition) {
            // Same checks as getHistoryData. condition is not checked and may be null; it goes to
            // the manager as the last argument.
            if (channelKey == null || healthHistoryDataCallback == null) {
                return -1;
            }
            // Behaves like the adapter in getHistoryData, but with its own log labels, so plain
            // and conditional history queries can be told apart in the log.
            HistoryDataCallback callback = new HistoryDataCallback() {
                @Override
                public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                    try {
                        healthHistoryDataCallback.onFailed(channelKey, errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "getHistoryDataWithCondition onFailed RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onHistoryData(String channelKey, List<HealthData> historyData) {
                    try {
                        LogUtil.i(TAG, "getHistoryDataWithCondition historyData size: " + historyData.size());
                        healthHistoryDataCallback.onHistoryData(channelKey, historyData);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "getHistoryDataWithCondition onHistoryData RemoteException: " + e.getMessage());
                    }
                }
            };
            return healthDeviceManager.getHistoryDataWithCondition(channelKey, deviceCfgFile, callback, condition);
        }

        /**
         * clearHistoryDataWithCondition
         *
         * @param channelKey channelKey
         * @param deviceCfgFile deviceCfgFile
         * @param healthClearCallback healthClearCallback
         * @param condition condition
         * @return int
         */
        @Override
        public int clearHistoryDataWithCondition(String channelKey, String deviceCfgFile,
                                                 HealthClearCallback healthClearCallback, String condition) {
            // channelKey and the callback are required; deviceCfgFile and condition may be null
            // and are passed on as is.
            if (channelKey == null || healthClearCallback == null) {
                return -1;
            }
            // Mirrors the clearHistoryData adapter, with log lines labelled
            // clearHistoryDataWithCondition.
            ClearCallback callback = new ClearCallback() {
                @Override
                public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                    try {
                        healthClearCallback.onFailed(channelKey, errorCode, extensionInfo);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "clearHistoryDataWithCondition RemoteException: " + e.getMessage());
                    }
                }

                @Override
                public void onSuccess() {
                    try {
                        healthClearCallback.onSuccess();
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, "clearHistoryDataWithCondition RemoteException: " + e.getMessage());
                    }
                }
            };
            // The manager's return value is passed straight back to the client, so -1 can come
            // either from the checks above or from the manager itself.
            return healthDeviceManager.clearHistoryDataWithCondition(channelKey, deviceCfgFile,
                    callback, condition);
        }
    }
}
