package com.hihonor.hwddmp.deviceinfo;

parcelable DeviceInfoST;
