package com.hihonor.hwddmp.discover;

/**
 * ACTIVE: the side that looks (scans / sends discovery requests); PASSIVE: the side that only
 * answers or advertises.
 */
public enum DiscoverMode {
    ACTIVE,
    PASSIVE
}
