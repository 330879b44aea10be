package com.hihonor.hwddmp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternalList;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoType;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job J09: a client binds DeviceMonitorService, registers a device listener and queries the devices
 * through IDeviceMonitorService.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorServiceJobTest {

    @Test
    public void clientRegistersListenerAndQueriesDevicesThroughBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // The service binds the data bus and the nearby service of its own package on create.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.hwddmp.servicebus.DataBusService").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.hwddmp.servicebus.DataBusService"), new Binder());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.nearby.NearbyService"), new Binder());
        // ... and, through CloudLink, the app's own cloud link service.
        Intent cloudIntent = new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService").setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cloudIntent,
                new ComponentName(pkg, CloudLinkService.class.getName()),
                Robolectric.buildService(CloudLinkService.class).create().get().onBind(cloudIntent));
        DeviceMonitorService service = Robolectric.buildService(DeviceMonitorService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        assertNotNull(binder);
        IDeviceMonitorService monitor = IDeviceMonitorService.Stub.asInterface(binder);

        final int[] onlineCount = new int[1];
        IDeviceListener listener = new IDeviceListener.Stub() {
            @Override
            public void onDeviceOnline(NodeBasicInfo deviceInfo) {
                onlineCount[0]++;
            }

            @Override
            public void onDeviceOffline(NodeBasicInfo deviceInfo) {
            }

            @Override
            public void onDeviceInfoChanged(String networkId, DeviceInfoType type) {
            }
        };
        assertTrue(monitor.addDeviceChangeListener(listener));

        // No remote device has come online: the listener hears nothing and the list is empty.
        assertEquals(0, onlineCount[0]);
        DeviceInfoExternalList devices = monitor.getAllDevices();
        assertNotNull(devices);
        assertTrue(devices.getList().isEmpty());
        DeviceInfoExternal local = monitor.getLocalDevice();
        assertNotNull(local);
        // The local device is reported under the phone's model name.
        assertEquals(Build.MODEL, local.getDeviceName());
        monitor.removeDeviceChangeListener(listener);
    }
}
