package com.hihonor.hwddmp.printer.status;

parcelable ScanStatus;
