package com.hihonor.hwddmp.deviceinfo;

parcelable DeviceInfoType;
