package com.hihonor.hwddmp.fitness.common;

import com.hihonor.hwddmp.fitness.callback.ConnectCallback;
import com.hihonor.hwddmp.fitness.callback.DataCallback;
import com.hihonor.hwddmp.fitness.callback.ExtendCmdCallback;

/**
 * A manager of one kind of fitness device (machine, heart-rate strap, rope): connecting, the
 * callbacks of the apps that use it, and the commands sent to it.
 */
public interface BaseDeviceManagerApi {
    boolean connect(String address, String type);

    boolean disconnect(String address, String type);

    void setConnectCallback(String key, ConnectCallback connectCallback);

    void removeConnectCallback(String key);

    void setDataCallback(String key, DataCallback dataCallback);

    void removeDataCallback(String key);

    void sendExtendCmdToEquip(String extendCmd, String param, ExtendCmdCallback callback);

    void setFitnessMachineControl(int cmdType, int opCode, int[] params);
}
