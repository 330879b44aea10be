package com.hihonor.hwddmp.deviceinfo;

parcelable BasicInfo;
