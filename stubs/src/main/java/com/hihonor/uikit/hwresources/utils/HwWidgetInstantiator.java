/*
 * Stand-in for the vendor UI kit's HwWidgetInstantiator: picks a widget class by device type and
 * creates it by reflection. Type 0 is a phone, 1 a tablet (smallest width of at least 600 dp).
 */
package com.hihonor.uikit.hwresources.utils;

import android.content.Context;

public class HwWidgetInstantiator {
    private HwWidgetInstantiator() {
    }

    public static int getCurrentType(Context context, int divisor, int multiplier) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;
    }

    /**
     * The phone class is the given class; a tablet looks for the same name with the "phone" package
     * part replaced by "tablet", and keeps the given class when none exists.
     */
    public static String getDeviceClassName(Context context, Class<?> clazz, int type) {
        String name = clazz.getName();
        if (type == 1 && name.contains(".phone.")) {
            String tablet = name.replace(".phone.", ".tablet.");
            try {
                Class.forName(tablet, false, clazz.getClassLoader());
                return tablet;
            } catch (ClassNotFoundException e) {
                return name;
            }
        }
        return name;
    }

    public static Object instantiate(Context context, String className, Class<?> expected) {
        try {
            Class<?> clazz = Class.forName(className, true, expected.getClassLoader());
            if (!expected.isAssignableFrom(clazz)) {
                return null;
            }
            return clazz.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
