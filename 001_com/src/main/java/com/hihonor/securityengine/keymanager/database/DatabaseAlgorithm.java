/*
 * Enumeration of database algorithm identifiers; its only constant is ED25519.
 */
package com.hihonor.securityengine.keymanager.database;

public enum DatabaseAlgorithm {
    ED25519
}
