/*
 * Stand-in for the vendor framework's NotificationEx: a vendor feature of a notification (such as
 * the status-bar capsule) is stored in the notification's extras under its key.
 */
package com.hihonor.android.app;

import android.app.Notification;
import android.os.Bundle;

public class NotificationEx {
    public void setHnFeature(Notification notification, String key, CapsuleData data) {
        if (notification == null || key == null) {
            return;
        }
        if (notification.extras == null) {
            notification.extras = new Bundle();
        }
        notification.extras.putBundle(key, data == null ? null : data.toBundle());
    }
}
