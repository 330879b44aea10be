package com.hihonor.hwddmp.health.data;

parcelable DeviceParameter;
