package com.hihonor.hwddmp.servicebus;

parcelable DirectChannel;
