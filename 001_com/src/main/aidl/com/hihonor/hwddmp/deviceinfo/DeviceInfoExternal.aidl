package com.hihonor.hwddmp.deviceinfo;

parcelable DeviceInfoExternal;
