package com.hihonor.hwddmp.deviceinfo;

parcelable NodeBasicInfoList;
