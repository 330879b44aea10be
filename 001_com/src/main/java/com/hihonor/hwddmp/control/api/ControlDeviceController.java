/*
 * Defines what a device backend must provide. It covers discovery keyed by a pin, connect and
 * disconnect with a listener, and three request kinds (run an action, write a property, read a
 * property), each aimed at a DeviceInfo and returning an int status. The three config methods are
 * concrete and report success to their callback at once.
 */
package com.hihonor.hwddmp.control.api;

import com.hihonor.hwddmp.control.execaction.ExecActionReq;
import com.hihonor.hwddmp.control.getproperty.GetPropertyReq;
import com.hihonor.hwddmp.control.setproperty.SetPropertyReq;

public abstract class ControlDeviceController {

    public abstract int startDiscovery(String pin, ConfigCallback callback);

    public abstract int stopDiscovery(String pin);

    public abstract int connect(DeviceInfo deviceInfo, IListener listener);

    public abstract int disconnect(DeviceInfo deviceInfo, IListener listener);

    public abstract int execAction(DeviceInfo deviceInfo, ExecActionReq actionReq);

    public abstract int setServiceProperty(DeviceInfo deviceInfo, SetPropertyReq propertyReq);

    public abstract int getServiceProperty(DeviceInfo deviceInfo, GetPropertyReq propertyReq);

    /**
     * By default this reports success without using deviceInfo or netInfo, so a subclass that does
     * not override it never performs real configuration.
     */
    public void configDevice(DeviceInfo deviceInfo, String netInfo, ConfigCallback callback) {
        callback.onConfigSuccess();
    }

    public void verifyDevice(DiscoverInfo discoverInfo, String netConfig, ConfigCallback callback) {
        callback.onVerifySuccess();
    }

    public void deleteDevice(DeviceInfo deviceInfo, ConfigCallback callback) {
        callback.onDeleteSuccess();
    }
}
