/*
 * Stand-in for the vendor soft-network framework's Strategy: the medium of a discovery or connection.
 */
package com.hihonor.android.softnet.connect;

public enum Strategy {
    COAP
}
