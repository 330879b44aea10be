/*
 * Stand-in for the built-in print service's LocalPrinterCapabilities: what a printer reported about
 * itself, turned into the app's PrintCapabilitiesInfo (created by name: the stand-ins cannot see the
 * app's classes at compile time).
 */
package com.android.bips.jni;

import android.print.PrintAttributes;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalPrinterCapabilities {
    private static final String INFO_CLASS = "com.hihonor.hwddmp.printer.data.PrintCapabilitiesInfo";

    private final String[] colorModes;

    private final String[] duplexModes;

    private final String[] mediaTypes;

    public LocalPrinterCapabilities(String[] colorModes, String[] duplexModes, String[] mediaTypes) {
        this.colorModes = colorModes;
        this.duplexModes = duplexModes;
        this.mediaTypes = mediaTypes;
    }

    @SuppressWarnings("unchecked")
    public <T> T toPrintCapabilitiesInfo() {
        try {
            Class<?> clazz = Class.forName(INFO_CLASS);
            Object info = clazz.getConstructor().newInstance();
            set(clazz, info, "setColorModes", colorModes);
            set(clazz, info, "setDuplexModes", duplexModes);
            set(clazz, info, "setMediaTypes", mediaTypes);
            // every printer has a paper size and a resolution: the plain ones
            clazz.getMethod("setMediaSizes", List.class).invoke(info, Arrays.asList(
                PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.NA_LETTER));
            clazz.getMethod("setResolutions", List.class).invoke(info, Collections.singletonList(
                new PrintAttributes.Resolution("300", "300 dpi", 300, 300)));
            return (T) info;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no " + INFO_CLASS, e);
        }
    }

    private static void set(Class<?> clazz, Object info, String setter, String[] value)
        throws ReflectiveOperationException {
        Method method = clazz.getMethod(setter, String[].class);
        method.invoke(info, (Object) value);
    }
}
