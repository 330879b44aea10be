package com.hihonor.hwddmp.servicebus;

parcelable SessionAttribute;
