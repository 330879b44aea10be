package com.hihonor.print;

parcelable HnScanJobId;
