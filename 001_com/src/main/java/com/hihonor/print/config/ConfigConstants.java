/*
 * Lower-case vendor names for the HP and Canon vendors.
 */
package com.hihonor.print.config;

public class ConfigConstants {
    public static final String VENDOR_HP = "hp";
    public static final String VENDOR_CANON = "canon";
}
