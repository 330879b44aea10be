/*
 * Stand-in for the analytics SDK's device id kind (obfuscated name "l").
 */
package com.hihonor.hianalytics;

public enum l {
    EMPTY, UDID, IMEI, SN
}
