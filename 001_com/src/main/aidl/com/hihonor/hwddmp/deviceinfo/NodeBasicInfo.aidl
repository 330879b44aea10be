package com.hihonor.hwddmp.deviceinfo;

parcelable NodeBasicInfo;
