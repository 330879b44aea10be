/*
 * Sets up the package manager and the shadow application so that binding the device-manager action
 * reaches StandInDeviceManagerService. It also marks the package as a system app and the user as
 * unlocked, then runs DeviceManager2 through connect, getUdid, registerProxy and disconnect. The
 * second test checks the error codes of a manager that never connected, with errorOf turning a
 * thrown DeviceException into its code.
 */
package com.hihonor.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.devicemanager.StandInDeviceManagerService;

/**
 * The device-manager client SDK finds and binds the device-manager service (another
 * program, here the stand-in), reports it ready, asks it for a node's udid and registers a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManager2JobTest {

    @Test
    public void clientBindsServiceAndRegistersProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app.getPackageName(),
                StandInDeviceManagerService.class.getName());
        Intent intent = new Intent(StandInDeviceManagerService.ACTION);
        // The device-manager service ships in a system app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter(StandInDeviceManagerService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(intent).setComponent(component), component,
                Robolectric.buildService(StandInDeviceManagerService.class).create().get().onBind(intent));

        // The SDK connects only once the calling user is unlocked.
        shadowOf(app.getSystemService(UserManager.class)).setUserState(
                UserHandle.getUserHandleForUid(Process.myUid()), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        DeviceManager2 manager = new DeviceManager2(app);
        CountDownLatch ready = new CountDownLatch(1);
        assertFalse(manager.hasConnected());
        // connect returns true once the bind starts; the ready callback comes only after the main
        // looper delivers the service connection, hence the idle below.
        assertTrue(manager.connect(ready::countDown));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        assertTrue(manager.hasConnected());
        assertEquals("node-1", manager.getUdid("node-1"));

        CountDownLatch registered = new CountDownLatch(1);
        // onFailed leaves the latch untouched, so a failure shows up as the five-second timeout.
        manager.registerProxy("proxy-device", new DeviceManager2.RegisterCallback() {
            @Override
            public void onSuccess() {
                registered.countDown();
            }

            @Override
            public void onFailed(int errorCode, String message) {
            }
        });
        assertTrue(registered.await(5, TimeUnit.SECONDS));
        manager.disconnect();
        // The release runs on the manager's executor, which disconnect shuts down.
        assertTrue(manager.executorService.awaitTermination(5, TimeUnit.SECONDS));
        assertFalse(manager.hasConnected());
    }

    /**
     * Before the service is bound every remote call is refused as not connected; bad arguments are
     * refused before that.
     */
    @Test
    public void callsBeforeBindingAreRefused() {
        DeviceManager2 manager = new DeviceManager2(RuntimeEnvironment.getApplication());
        // An empty node id is refused as an invalid argument before the connection is checked.
        assertEquals(ErrorCode.INVALID_ARGUMENT, errorOf(() -> manager.getUdid("")));
        assertEquals(ErrorCode.SERVICE_NOT_CONNECT, errorOf(() -> manager.getUdid("node-1")));
        // A null argument to getDevices still yields not connected rather than invalid argument.
        assertEquals(ErrorCode.SERVICE_NOT_CONNECT, errorOf(() -> manager.getDevices(null)));
        assertEquals(ErrorCode.SERVICE_NOT_CONNECT, errorOf(() -> manager.registerProxy("proxy-device", null)));
    }

    /**
     * A call that may throw the checked DeviceException, which a Runnable cannot do.
     */
    private interface Call {
        void run() throws DeviceException;
    }

    /**
     * Returns null when the call completes normally, so comparing the result with an error code
     * then fails.
     */
    private static ErrorCode errorOf(Call call) {
        try {
            call.run();
        } catch (DeviceException e) {
            return e.getErrorCode();
        }
        return null;
    }
}
