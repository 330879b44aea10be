package com.hihonor.print;

parcelable HnPrintJobInfo;
