package com.hihonor.print;

parcelable HnPrinterStatus;
