package com.hihonor.hwddmp.connection.bluetooth.mbb;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Service UUIDs of the MBB link over Bluetooth BR (SPP): the current one and the one older peers
 * offer.
 */
public final class MbbConstants {
    public static final UUID UUID_BR_SPP_UUID_HONOR = UUID.fromString("3c1f2a6e-8d54-4b0e-a7c9-51e2b6d0f493");

    public static final UUID UUID_BR_SPP_UUID_B3 = UUID.fromString("9b7d4e21-05c3-4f8a-b6e2-7a1c3d5f9e08");

    public static final ParcelUuid PARCEL_UUID_BR_SPP_UUID_HONOR = new ParcelUuid(UUID_BR_SPP_UUID_HONOR);

    public static final ParcelUuid PARCEL_UUID_BR_SPP_UUID_B3 = new ParcelUuid(UUID_BR_SPP_UUID_B3);

    private MbbConstants() {
    }
}
