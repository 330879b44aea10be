package com.hihonor.hwddmp.servicebus;

parcelable TcpSession;
