package com.hihonor.hwddmp.connection;

/**
 * A BLE connection that several users share: counted references and its connect type.
 */
public interface IConnectionExBle {
    void addRefCount();

    int getConnectType();
}
