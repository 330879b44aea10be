/*
 * Stand-in for the vendor framework's NoExtAPIException: thrown where a vendor API is absent.
 */
package com.hihonor.android.util;

public class NoExtAPIException extends RuntimeException {
    public NoExtAPIException(String message) {
        super(message);
    }
}
