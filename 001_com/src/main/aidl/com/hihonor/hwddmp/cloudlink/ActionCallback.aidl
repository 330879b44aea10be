package com.hihonor.hwddmp.cloudlink;

/** Result of one cloud link action (connect, publish, subscribe, ...). */
interface ActionCallback {
    void onActionSuccess();

    void onActionFailure(String message, int reasonCode);
}
