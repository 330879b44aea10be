package com.hihonor.hwddmp.discover;

parcelable CommonDeviceInfo;
