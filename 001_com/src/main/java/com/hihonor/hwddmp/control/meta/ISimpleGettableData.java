package com.hihonor.hwddmp.control.meta;

import android.os.Parcelable;

/**
 * A value of a device with an id (such as a property).
 */
public interface ISimpleGettableData extends Parcelable {
    String obtainId();

    Object obtainValue();

    boolean equal(ISimpleGettableData other);
}
