package com.hihonor.hwddmp.discover;

/**
 * How often a discovery scans or a publish advertises, lowest first: the managers compare
 * ordinals and keep the highest one asked for.
 */
public enum ExchangeFreq {
    LOW,
    MID,
    HIGH,
    SUPER_HIGH
}
