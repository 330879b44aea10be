/*
 * Error codes for network configuration, each offset from a base of 600042: SSID not found is
 * 600045, a parameter error is 600046 and a device missing after config is 600047.
 */
package com.hihonor.hwddmp.printer.constant;

public class ErrorCodeConstants {
	public static final int CANON_CONFIG_NETWORK_ERROR_CODE_BASE = 600000 + 42;
	public static final int CONFIG_NETWORK_SSID_NOT_FOUND = CANON_CONFIG_NETWORK_ERROR_CODE_BASE + 3;
	public static final int CONFIG_NETWORK_PARAM_ERROR = CANON_CONFIG_NETWORK_ERROR_CODE_BASE + 4;
	public static final int DEVICE_NOT_FOUND_AFTER_CONFIG = CANON_CONFIG_NETWORK_ERROR_CODE_BASE + 5;

}
