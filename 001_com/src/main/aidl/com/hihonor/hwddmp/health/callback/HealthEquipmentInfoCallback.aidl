package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.EquipmentInfo;

interface HealthEquipmentInfoCallback {
    void onSuccess(in EquipmentInfo equipmentInfo);

    void onFailed(int errorCode, String extensionInfo);
}
