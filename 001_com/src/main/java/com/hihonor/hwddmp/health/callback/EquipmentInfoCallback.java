package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.EquipmentInfo;

/**
 * Information about a piece of equipment.
 */
public interface EquipmentInfoCallback {
    void onSuccess(EquipmentInfo equipmentInfo);

    void onFailed(int errorCode, String extensionInfo);
}
