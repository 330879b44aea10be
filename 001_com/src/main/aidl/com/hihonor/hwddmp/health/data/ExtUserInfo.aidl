package com.hihonor.hwddmp.health.data;

parcelable ExtUserInfo;
