/*
 * Unchecked exception for vision code that carries only a message.
 */
package com.hihonor.aipluginengine.vision.common;

public class VisionRuntimeException extends RuntimeException {
    /**
     * A fixed serial version keeps serialized instances compatible.
     */
    private static final long serialVersionUID = -4250749313452304587L;

    /**
     * constructor, msg
     *
     * @param msg msg.
     */
    public VisionRuntimeException(String msg) {
        super(msg);
    }
}
