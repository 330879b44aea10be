package com.hihonor.deviceauthengine;

parcelable ConfirmParams;
