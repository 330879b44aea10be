/*
 * Stand-in for the built-in print service's job wrapper (obfuscated name "e"): the document that a
 * print job sends.
 */
package com.android.bips.ipp;

public class e {
    final Object document;

    public e(Object document) {
        this.document = document;
    }
}
