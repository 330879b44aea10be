package com.hihonor.hwddmp.servicebus;

parcelable StubMessage;
