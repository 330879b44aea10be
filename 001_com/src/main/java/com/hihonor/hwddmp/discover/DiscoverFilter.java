package com.hihonor.hwddmp.discover;

/**
 * Filter of a MagicLink CoAP discovery: a bit mask of the device ownerships to look for.
 */
public class DiscoverFilter {
    private final int mDeviceOwnership;

    /**
     * @param deviceOwnership OR of DeviceOwnership values
     */
    public DiscoverFilter(int deviceOwnership) {
        mDeviceOwnership = deviceOwnership;
    }

    public int getDeviceOwnership() {
        return mDeviceOwnership;
    }

    /**
     * Who made the device: the phone's own vendor or a third party.
     */
    public enum DeviceOwnership {
        Honor(1),
        Third(1 << 1);

        private final int mValue;

        DeviceOwnership(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
