/*
 * Stand-in for the vendor framework's IntentExEx: the vendor's extra intent flags are kept in the
 * intent's extras under "hw_flags" and OR-ed together.
 */
package com.hihonor.android.content;

import android.content.Intent;

public class IntentExEx {
    private static final String EXTRA_HW_FLAGS = "hw_flags";

    private IntentExEx() {
    }

    public static void addHwFlags(Intent intent, int flags) {
        intent.putExtra(EXTRA_HW_FLAGS, intent.getIntExtra(EXTRA_HW_FLAGS, 0) | flags);
    }
}
