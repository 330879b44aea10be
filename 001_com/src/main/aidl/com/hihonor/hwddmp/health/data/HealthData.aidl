package com.hihonor.hwddmp.health.data;

parcelable HealthData;
