package com.hihonor.hwddmp.health.data;

parcelable EquipmentInfo;
