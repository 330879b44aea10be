package com.hihonor.hwddmp.discover;

parcelable SubscribeInfo;
