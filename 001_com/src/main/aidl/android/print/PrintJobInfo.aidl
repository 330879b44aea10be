package android.print;

parcelable PrintJobInfo;
