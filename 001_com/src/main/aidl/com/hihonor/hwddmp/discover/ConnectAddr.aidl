package com.hihonor.hwddmp.discover;

parcelable ConnectAddr;
