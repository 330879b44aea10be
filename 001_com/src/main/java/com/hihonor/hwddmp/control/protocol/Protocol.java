package com.hihonor.hwddmp.control.protocol;

/**
 * A message of the device control protocol: named by its identifier (the JSON "method") and
 * read back from its bytes.
 */
public interface Protocol {
    /**
     * The identifier ("method") of this message type.
     */
    String obtainIdentifier();

    /**
     * The message in the bytes, or null when they hold another message type.
     */
    Protocol parse(byte[] data);
}
