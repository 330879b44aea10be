/*
 * Stand-in for the vendor framework's SettingsEx: per-user secure settings through the platform's
 * Settings.Secure.
 */
package com.hihonor.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public class SettingsEx {
    private SettingsEx() {
    }

    public static final class Secure {
        private Secure() {
        }

        public static int getIntForUser(ContentResolver resolver, String name, int def, int userId) {
            return Settings.Secure.getIntForUser(resolver, name, def, userId);
        }
    }
}
