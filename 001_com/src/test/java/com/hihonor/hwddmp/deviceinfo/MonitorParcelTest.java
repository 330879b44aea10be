package com.hihonor.hwddmp.deviceinfo;

import android.app.Application;
import android.os.Parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hihonor.hwddmp.discover.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorParcelTest {
    @Test
    public void nodeListAndChangeTypeCrossTheBinderIntact() {
        NodeBasicInfo phone = new NodeBasicInfo("net-1");
        phone.setDeviceType(DeviceType.SMART_PHONE);
        NodeBasicInfo unknownType = new NodeBasicInfo("net-2");
        Parcel parcel = Parcel.obtain();
        new NodeBasicInfoList(Arrays.asList(phone, unknownType)).writeToParcel(parcel, 0);
        DeviceInfoType.NETWORK.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        NodeBasicInfoList list = NodeBasicInfoList.CREATOR.createFromParcel(parcel);
        assertEquals(2, list.getList().size());
        assertEquals("net-1", list.getList().get(0).getNodeId());
        assertEquals("net-2", list.getList().get(1).getNodeId());
        assertEquals(DeviceInfoType.NETWORK, DeviceInfoType.CREATOR.createFromParcel(parcel));
        assertNull(DeviceInfoType.fromInt(42));
        parcel.recycle();
    }
}
