package com.hihonor.hwddmp.printer.data;

parcelable PrinterDeviceInfo;
