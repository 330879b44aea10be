package com.hihonor.hwddmp.discover;

parcelable PublishInfo;
