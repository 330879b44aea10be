package com.hihonor.hwddmp.matter.callback;

/**
 * Events of a connection to a Matter node; each response method answers 0 when it took the
 * response.
 */
public interface MatterListener {
    void onConnected();

    void onDisconnected();

    int onExecActionRsp(String actionRsp);

    int onGetPropertyRsp(String propertyRsp);

    int onSetPropertyRsp(String propertyRsp);
}
