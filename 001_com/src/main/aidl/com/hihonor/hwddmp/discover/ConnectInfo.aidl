package com.hihonor.hwddmp.discover;

parcelable ConnectInfo;
