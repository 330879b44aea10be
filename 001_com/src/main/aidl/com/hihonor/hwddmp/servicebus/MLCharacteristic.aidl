package com.hihonor.hwddmp.servicebus;

parcelable MLCharacteristic;
