package com.hihonor.hwddmp.control.protocol;

/**
 * Marks a protocol message as a request.
 */
public interface ReqProtocol extends Protocol {
}
