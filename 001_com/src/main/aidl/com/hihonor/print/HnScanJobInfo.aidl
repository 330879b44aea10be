package com.hihonor.print;

parcelable HnScanJobInfo;
