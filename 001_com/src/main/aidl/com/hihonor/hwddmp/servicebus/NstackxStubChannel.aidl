package com.hihonor.hwddmp.servicebus;

parcelable NstackxStubChannel;
