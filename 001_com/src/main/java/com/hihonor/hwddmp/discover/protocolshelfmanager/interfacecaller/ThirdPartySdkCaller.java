package com.hihonor.hwddmp.discover.protocolshelfmanager.interfacecaller;

/**
 * Entry to third-party device SDKs for DeviceDiscoveryByThirdParty. The discovery itself runs
 * through ProtocolShelfManager, which loads the SDK plug-in of the product's protocol shelf, so
 * this caller holds no state of its own.
 */
public class ThirdPartySdkCaller {
    public ThirdPartySdkCaller() {
    }
}
