package com.hihonor.hwddmp.devicemonitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.hihonor.hwddmp.utils.LogUtil;

/**
 * Follows whether the phone is being moved, from the accelerometer: while it moves, discovery is
 * stopped; once it has been still for STILL_TIME_MS, discovery starts again. A device without an
 * accelerometer is taken as still.
 */
public final class MovementMonitor implements SensorEventListener {
    private static final String TAG = "MovementMonitor";

    /**
     * Deviation from gravity, in m/s^2, above which a reading counts as movement.
     */
    private static final float MOVE_THRESHOLD = 2.0f;

    private static final long STILL_TIME_MS = 10_000L;

    private static volatile MovementMonitor instance;

    private final OnMovementChanged listener;

    private boolean isMoving;

    private long lastMoveTime;

    /**
     * Told when discovery should stop (the phone moves) or start again (it is still).
     */
    public interface OnMovementChanged {
        void startDiscovery();

        void stopDiscovery();
    }

    private MovementMonitor(Context context, OnMovementChanged listener) {
        this.listener = listener;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            LogUtil.w(TAG, "no accelerometer, movement is not followed");
            return;
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static MovementMonitor getInstance(Context context, OnMovementChanged listener) {
        if (instance == null) {
            synchronized (MovementMonitor.class) {
                if (instance == null) {
                    instance = new MovementMonitor(context, listener);
                }
            }
        }
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double deviation = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        onReading(deviation > MOVE_THRESHOLD, SystemClock.elapsedRealtime());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    synchronized void onReading(boolean isMove, long now) {
        if (isMove) {
            lastMoveTime = now;
            if (!isMoving) {
                isMoving = true;
                LogUtil.i(TAG, "moving, stop discovery");
                listener.stopDiscovery();
            }
        } else if (isMoving && now - lastMoveTime >= STILL_TIME_MS) {
            isMoving = false;
            LogUtil.i(TAG, "still, start discovery");
            listener.startDiscovery();
        }
    }
}
