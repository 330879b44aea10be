package com.hihonor.hwddmp.deviceinfo;

parcelable ConnectResult;
