package com.hihonor.print;

parcelable PrinterId;
