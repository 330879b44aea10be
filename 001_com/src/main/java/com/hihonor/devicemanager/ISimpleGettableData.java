package com.hihonor.devicemanager;

import android.os.Parcelable;

/**
 * A value of a device (property, event) that travels to and from the device-manager service.
 */
public interface ISimpleGettableData extends Parcelable {
}
