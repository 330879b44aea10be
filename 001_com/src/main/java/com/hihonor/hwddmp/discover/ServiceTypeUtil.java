package com.hihonor.hwddmp.discover;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings the service types that NsdManager reports ("._ipp._tcp", "_ipp._tcp.",
 * "_ipp._tcp.local.") to the form discoveries are registered under ("_ipp._tcp").
 */
public final class ServiceTypeUtil {
    private static final Pattern SERVICE_TYPE = Pattern.compile("\\.?(_[^.]+\\._(?:tcp|udp))(?:\\.(?:local)?\\.?)?");

    private ServiceTypeUtil() {
    }

    /**
     * @param serviceType a service type as NsdManager reports it
     * @return "_name._tcp" or "_name._udp", or null when the type has another form
     */
    public static String matchServiceType(String serviceType) {
        if (serviceType == null) {
            return null;
        }
        Matcher matcher = SERVICE_TYPE.matcher(serviceType.trim());
        return matcher.matches() ? matcher.group(1) : null;
    }
}
