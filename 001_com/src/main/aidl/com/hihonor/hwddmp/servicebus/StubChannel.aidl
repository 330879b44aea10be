package com.hihonor.hwddmp.servicebus;

parcelable StubChannel;
