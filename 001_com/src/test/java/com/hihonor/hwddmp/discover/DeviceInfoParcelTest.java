package com.hihonor.hwddmp.discover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Found devices reach discovery clients as parcels through IDiscoveryCallback (J01-J03): what
 * the service writes must read back field for field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoParcelTest {
    @Test
    public void foundPrinterSurvivesTheBinder() {
        DeviceInfo sent = new DeviceInfo.Builder()
            .setDeviceIdHash("uuid-1")
            .setDeviceName("Office printer")
            .setProductId("IAQV")
            .setDeviceType(DeviceType.MAGIC_LINK_PRINTER_MOPRIA)
            .setSupportPrinterProtocols(1)
            .setHostName("192.168.1.20")
            .addConnectAddr(new ConnectAddr(ConnectType.MAGICLINK_IPP, "ipp://192.168.1.20:631/ipp/print"))
            .addConnectAddr(new ConnectAddr(ConnectType.MAGICLINK_COAP, "192.168.1.20", 5683))
            .addCapability(Capability.CONFIG_NETWORK)
            .addCustData(Capability.MAGICHOME, new byte[] {1, 2})
            .addExtraInfo(Collections.singletonMap("Scan", "T"))
            .build();

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DeviceInfo received = DeviceInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("uuid-1", received.getDevIdHash());
        assertEquals("Office printer", received.getDeviceName());
        assertEquals(DeviceType.MAGIC_LINK_PRINTER_MOPRIA, received.getDeviceType());
        assertEquals(1, received.getPrinterSupportProtocols());
        assertEquals("192.168.1.20", received.getHostName());
        assertEquals(2, received.getConnectAddrs().size());
        assertEquals(ConnectType.MAGICLINK_COAP, received.getConnectAddrs().get(1).getConnectType());
        assertEquals(5683, received.getConnectAddrs().get(1).getPort());
        assertEquals(Collections.singletonList(Capability.CONFIG_NETWORK), received.getCapabilityList());
        assertArrayEquals(new byte[] {1, 2}, received.getCustDataMap().get(Capability.MAGICHOME));
        assertEquals("T", received.getExtraInfo("Scan"));
    }
}
