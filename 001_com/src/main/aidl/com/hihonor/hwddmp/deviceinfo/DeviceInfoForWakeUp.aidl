package com.hihonor.hwddmp.deviceinfo;

parcelable DeviceInfoForWakeUp;
