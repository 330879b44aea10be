package com.hihonor.hwddmp.health.data;

parcelable DeviceCapacity;
