package android.net;

parcelable Network;
