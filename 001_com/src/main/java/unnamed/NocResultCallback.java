package unnamed;

/**
 * A NocCallback for the device NOC of a Matter commissioning (DeviceConfig.getDeviceNoc).
 */
public interface NocResultCallback extends NocCallback {
}
