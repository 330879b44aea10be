package com.hihonor.hwddmp.control.protocol;

/**
 * A profile message: method, protocol version and the id of the request it belongs to.
 */
public interface ProfileProtocol extends Protocol {
    String getMethod();

    int getRequestId();

    String getVersion();

    void setMethod(String method);

    void setRequestId(int requestId);

    void setVersion(String version);
}
