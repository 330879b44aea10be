package com.hihonor.hwddmp.deviceinfo;

parcelable DeviceInfoExternalList;
