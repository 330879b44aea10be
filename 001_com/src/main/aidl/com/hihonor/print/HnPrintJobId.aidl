package com.hihonor.print;

parcelable HnPrintJobId;
