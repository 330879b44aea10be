/*
 * Service that only puts itself in the foreground with a minimal notification when started, and
 * refuses binding.
 */
package com.hihonor.print.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.hihonor.print.util.HnPrintSdkLog;

/**
 * 系统print服务去bind我方服务，需要保活，我方需要生成前台服务，里面没有做其他功能
 *
 */
public class HnPrintForegroundService extends Service {
    private static final String TAG = "HnPrintForegroundService";
    /**
     * Passed to startForeground, which needs a non-zero notification id.
     */
    private static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 1;
    private static final String FOREGROUND_SERVICE_CHANNEL = "foreground_service";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses any bind request.
        return null;
    }

    @Override
    public void onCreate() {
        HnPrintSdkLog.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HnPrintSdkLog.i(TAG, "onDestroy");
        // Leaves the foreground and removes its notification when the service ends.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HnPrintSdkLog.i(TAG, "onStartCommand command");
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationChannel channel =
                notificationManager.getNotificationChannel(FOREGROUND_SERVICE_CHANNEL);
        // The channel is created on the first start and reused after that, with a blank name and
        // minimum importance.
        if (channel == null) {
            channel =
                    new NotificationChannel(
                            FOREGROUND_SERVICE_CHANNEL, " ", NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification =
                new Notification.Builder(this, FOREGROUND_SERVICE_CHANNEL).build();
        // Declares the connected-device foreground type for this service.
        startForeground(
                FOREGROUND_SERVICE_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        // Returns the default restart mode chosen by Service.onStartCommand.
        return super.onStartCommand(intent, flags, startId);
    }
}
