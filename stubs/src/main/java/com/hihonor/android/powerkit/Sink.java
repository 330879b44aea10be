/*
 * Stand-in for the vendor power kit's Sink: the caller's state-event listener type.
 */
package com.hihonor.android.powerkit;

public interface Sink {
}
