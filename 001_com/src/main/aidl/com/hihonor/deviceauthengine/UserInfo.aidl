package com.hihonor.deviceauthengine;

parcelable UserInfo;
