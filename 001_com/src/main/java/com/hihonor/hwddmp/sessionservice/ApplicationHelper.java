/*
 * Reports to SessionManager when the hosting app moves between foreground and background, using
 * activity lifecycle callbacks and reflection into the framework's ActivityThread.
 * registerForeBackSwitchCallback finds the current Application and registers one shared callback
 * object once per package name. On each activity start or stop the callback counts the activities
 * not yet stopped; a start seen with exactly one such activity is reported as foreground, a stop
 * seen with exactly one as background. Most reflection failures yield a count of 0, so no switch
 * is reported then.
 */
package com.hihonor.hwddmp.sessionservice;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 支持服务支持处理的类
 *
 */
public class ApplicationHelper {
    private static final String TAG = "ApplicationHelper";

    /**
     * Package names that already have the callbacks registered; read and written only inside the
     * synchronized register method.
     */
    private static Set<String> registerSet = new HashSet<>();

    /**
     * Shared by every registration; it keeps no state of its own and reads the count afresh on
     * each event.
     */
    private static Application.ActivityLifecycleCallbacks callbacks = new Application
            .ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Reported only when the count is exactly one; with two or more running activities a
            // start is not treated as a switch.
            if (getActiveActivityNum() == 1) {
                String packageName = activity.getPackageName();
                Log.i(TAG, "onActivityStarted: switch to foreground " + packageName);
                SessionManager.getInstance().onGroundSwitch(true, packageName);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Same exactly-one rule as for starts, applied to the count read while the stop
            // callback runs.
            if (getActiveActivityNum() == 1) {
                String packageName = activity.getPackageName();
                Log.i(TAG, "onActivityStopped: switch to background " + packageName);
                SessionManager.getInstance().onGroundSwitch(false, packageName);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Reads ActivityThread.currentActivityThread() and its mActivities field by reflection and
     * passes that map to the counting overload. Returns 0 when a reflective step throws or the
     * field is not a Map.
     */
    private static int getActiveActivityNum() {
        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread =
                activityThreadClass.getMethod("currentActivityThread").invoke(null);
            final Field activitiesField = activityThreadClass.getDeclaredField(
                    "mActivities");
            activitiesField.setAccessible(true);
            final Object activitiesObj = activitiesField.get(activityThread);
            if (activitiesObj instanceof Map) {
                return getActiveActivityNum((Map<Object, Object>) activitiesObj);
            } else {
                Log.e(TAG, "get current thread error: not Map");
                return 0;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchFieldException e) {
            Log.e(TAG, "get current application error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Fetches the process's Application from ActivityThread by reflection, or null when a step
     * throws or the result is not an Application.
     */
    public static Application getCurrentApplication() {
        Application application = null;
        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread =
                    activityThreadClass.getMethod("currentActivityThread").invoke(null);
            final Object app = activityThreadClass.getMethod("getApplication").invoke(activityThread);
            if (app instanceof Application) {
                application = (Application) app;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "get current application error: " + e.getMessage());
            return null;
        }
        return application;
    }

    /**
     * 注册前后台监听回调
     */
    public static synchronized void registerForeBackSwitchCallback() {
        Application application = getCurrentApplication();
        // Nothing is recorded on failure, so a later call tries again.
        if (application == null) {
            Log.e(TAG, "registerActivityLifecycleCallback: getCurrentApplication failed");
            return;
        }
        String packageName = application.getPackageName();
        // Keyed by package name, so repeated calls in the same process register the callbacks only
        // once.
        if (registerSet.contains(packageName)) {
            return;
        }
        application.registerActivityLifecycleCallbacks(callbacks);
        registerSet.add(packageName);
    }

    /**
     * Counts activity records whose activity field holds an Activity with mStopped false. Example:
     * three records with mStopped false, true, false give 2. A record without an Activity, or a
     * flag that is not a Boolean, drops the partial count and returns 0.
     */
    private static int getActiveActivityNum(Map<Object, Object> activities) {
        int counts = 0;
        // 反射失败时停止统计，返回已统计的数量
        try {
            for (Map.Entry<Object, Object> entry : activities.entrySet()) {
                Object object = entry.getValue();
                Field pausedField = object.getClass().getDeclaredField("activity");
                pausedField.setAccessible(true);
                Object objectAz = pausedField.get(object);
                if (objectAz instanceof Activity) {
                    Activity activity = (Activity) objectAz;
                    Field field = Activity.class.getDeclaredField("mStopped");
                    field.setAccessible(true);
                    Object objectFlag = field.get(activity);
                    if (objectFlag instanceof Boolean) {
                        if (!(Boolean) objectFlag) {
                            counts++;
                        }
                    } else {
                        Log.e(TAG, "get boolean error: not Boolean");
                        return 0;
                    }
                } else {
                    Log.e(TAG, "get activity error: not Activity");
                    return 0;
                }
            }
        } catch (SecurityException | NoSuchFieldException | IllegalArgumentException
                | IllegalAccessException e) {
            Log.e(TAG, "get current application error: " + e.getMessage());
        }
        return counts;
    }
}
