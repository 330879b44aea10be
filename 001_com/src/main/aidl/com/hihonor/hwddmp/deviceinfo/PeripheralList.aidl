package com.hihonor.hwddmp.deviceinfo;

parcelable PeripheralList;
