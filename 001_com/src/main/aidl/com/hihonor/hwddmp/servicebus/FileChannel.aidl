package com.hihonor.hwddmp.servicebus;

parcelable FileChannel;
