package com.hihonor.print;

parcelable HnPrinterInfo;
