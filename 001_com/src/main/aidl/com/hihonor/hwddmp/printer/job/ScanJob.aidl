package com.hihonor.hwddmp.printer.job;

parcelable ScanJob;
