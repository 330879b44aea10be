/*
 * Stand-in for the vendor power kit's PowerKitConnection: the caller's connection listener type.
 */
package com.hihonor.android.powerkit;

public interface PowerKitConnection {
}
