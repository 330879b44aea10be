/*
 * Stand-in for the vendor soft-network framework's DataPayload: a stream payload (the stand-in
 * network carries bytes only, so none is ever delivered).
 */
package com.hihonor.android.softnet.connect;

public class DataPayload {
}
