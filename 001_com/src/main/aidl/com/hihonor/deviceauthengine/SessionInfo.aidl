package com.hihonor.deviceauthengine;

parcelable SessionInfo;
