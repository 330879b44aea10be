package com.hihonor.hwddmp.servicebus.waitTask;

/**
 * Waits while the CoAP (WLAN) authentication with the peer is under way.
 */
public class CoapAuthStatus extends InterfaceCheckStatus {
}
