package com.hihonor.hwddmp.discover;

parcelable DeviceInfo;
