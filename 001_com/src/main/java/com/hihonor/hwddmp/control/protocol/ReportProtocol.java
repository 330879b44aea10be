package com.hihonor.hwddmp.control.protocol;

/**
 * A report this device sends: written as bytes (JSON).
 */
public interface ReportProtocol extends Protocol {
    byte[] translateToBytes();
}
