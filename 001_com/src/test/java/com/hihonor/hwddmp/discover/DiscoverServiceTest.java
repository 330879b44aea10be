package com.hihonor.hwddmp.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * J01: a client binds DiscoverService by its action, starts a Bluetooth discovery and receives the
 * classic device that the adapter finds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoverServiceTest {
    @Test
    public void classicDeviceFoundByTheAdapterReachesTheClient() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        DiscoverService service = Robolectric.buildService(DiscoverService.class).create().get();
        IBinder binder = service.onBind(new Intent("com.hihonor.hwddmp.DiscoverService"));
        IDiscoverService discover = IDiscoverService.Stub.asInterface(binder);
        List<DeviceInfo> found = new ArrayList<>();
        IDiscoveryCallback callback = new IDiscoveryCallback.Stub() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                found.add(deviceInfo);
            }

            @Override
            public void onDiscoverFailed(int subscribeId, String failReason) {
            }

            @Override
            public void onDiscoverySuccess(int subscribeId) {
            }
        };
        SubscribeInfo info = new SubscribeInfo.Builder().setSubscribeId(1)
            .setDiscoverMode(DiscoverMode.ACTIVE).setExchangeMedium(ExchangeMedium.BT)
            .setExchangeFreq(ExchangeFreq.LOW).setCapability(Capability.CAST_PLUS).build();

        discover.startDiscovery("test", info, callback);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
        shadowOf(device).setName("Speaker");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!found.isEmpty());
        assertEquals("Speaker", found.get(0).getDeviceName());
        assertEquals(ConnectType.BR, found.get(0).getConnectAddrs().get(0).getConnectType());
    }
}
