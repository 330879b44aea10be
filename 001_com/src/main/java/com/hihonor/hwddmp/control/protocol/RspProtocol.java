package com.hihonor.hwddmp.control.protocol;

/**
 * A response this device sends: written as bytes (JSON).
 */
public interface RspProtocol extends Protocol {
    byte[] translateToBytes();
}
