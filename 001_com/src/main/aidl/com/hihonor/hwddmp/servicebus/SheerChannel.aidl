package com.hihonor.hwddmp.servicebus;

parcelable SheerChannel;
