package com.hihonor.hwddmp.discover.protocolshelfmanager.midea;

import android.util.SparseArray;

import com.hihonor.hwddmp.discover.CommonAdvData;

import java.util.List;
import java.util.Locale;

/**
 * Reads the appliance fields of a BLE advertisement with the manufacturer specific data layout
 * used here: byte 0 the protocol version, byte 1 the product type (written as two hex digits,
 * e.g. "AC"), bit 0 of byte 2 set while the appliance waits nearby for network set-up, and an
 * optional signed byte 3 with the reference RSSI.
 */
public final class MideaBleAdvProtocal {
    private static final int MIN_LENGTH = 3;

    private static final int RSSI_POS = 3;

    private MideaBleAdvProtocal() {
    }

    /**
     * @param advData the parsed advertisement
     * @return the fields of the first manufacturer data entry that is long enough, or null
     */
    public static BleAdvInfo parseBleBroadcast(CommonAdvData advData) {
        if (advData == null || advData.getManufacturerSpecificData() == null) {
            return null;
        }
        SparseArray<List<byte[]>> data = advData.getManufacturerSpecificData();
        for (int i = 0; i < data.size(); i++) {
            List<byte[]> payloads = data.valueAt(i);
            if (payloads == null) {
                continue;
            }
            for (byte[] payload : payloads) {
                if (payload == null || payload.length < MIN_LENGTH) {
                    continue;
                }
                BleAdvInfo info = new BleAdvInfo(String.format(Locale.ROOT, "%02X", payload[1] & 0xFF),
                    (payload[2] & 0x01) != 0);
                info.setVersion(payload[0] & 0xFF);
                if (payload.length > RSSI_POS) {
                    info.setRssiReference(payload[RSSI_POS]);
                }
                return info;
            }
        }
        return null;
    }
}
