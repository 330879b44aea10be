/*
 * Creates and starts the service, then uses its shadow to check that it entered the foreground
 * with notification id 1 and created the "foreground_service" channel. It then destroys the
 * service and checks that foreground mode was stopped.
 */
package com.hihonor.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * The keep-alive service runs in the foreground while started and leaves it when destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HnPrintForegroundServiceTest {
    @Test
    public void startRunsInForegroundAndDestroyStopsIt() {
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1; foreground mode
        // is checked only after this call.
        ServiceController<HnPrintForegroundService> controller =
                Robolectric.buildService(HnPrintForegroundService.class).create().startCommand(0, 1);
        HnPrintForegroundService service = controller.get();
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        assertEquals(1, shadow.getLastForegroundNotificationId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup returns null unless the service created the channel.
        assertNotNull(manager.getNotificationChannel("foreground_service"));

        controller.destroy();
        // The same shadow is read after destroy, since it outlives onDestroy.
        assertTrue(shadow.isForegroundStopped());
    }
}
