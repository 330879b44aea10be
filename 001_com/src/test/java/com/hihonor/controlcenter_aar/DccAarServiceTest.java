/*
 * Registers a business callback with DccAarApi.init, then drives DccAarService through its
 * IDccAarService binder with remote callInnerBusiness bundles. The callback records connected
 * device ids in connected, and the test compares them with what queryRunningServiceInfo reports. A
 * second test unregisters the business first and expects the command to be refused.
 */
package com.hihonor.controlcenter_aar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.bean.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The control centre calls DccAarService; the command reaches the business registered with
 * DccAarApi.init, and the connected device is listed by queryRunningServiceInfo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DccAarServiceTest {
    /**
     * Device ids the business has been told about; connect adds an id and disConnect removes it by
     * value.
     */
    private final List<String> connected = new ArrayList<>();

    private final ControlCenterCallBack business = new ControlCenterCallBack() {
        @Override
        public boolean connect(CallBusinessCmd cmd) {
            connected.add(cmd.getRemoteDeviceId());
            return true;
        }

        @Override
        public boolean disConnect(CallBusinessCmd cmd) {
            connected.remove(cmd.getRemoteDeviceId());
            return true;
        }
    };

    /**
     * Builds a remote call whose message runs from printer-1 to the phone for business printShare;
     * the tests use operation 1 for a connect and 0 for a disconnect.
     */
    private static Bundle command(int operation) {
        Bundle bundle = new Bundle();
        bundle.putString("method", "callInnerBusiness");
        bundle.putBoolean("isCalledByRemote", true);
        // The JSON is built by string concatenation, so operation is the only value that changes
        // between commands.
        bundle.putString("CallBusinessMessage", "{\"operation\":" + operation + ",\"sourceDeviceId\":\"printer-1\","
                + "\"destDeviceId\":\"phone\",\"sourceBusinessId\":\"printShare\",\"destBusinessId\":\"printShare\"}");
        return bundle;
    }

    @Test
    public void connectAndDisconnectReachTheBusiness() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DccAarApi.init(context, "printShare", business);
        DccAarService service = Robolectric.buildService(DccAarService.class).create().get();
        IDccAarService binder = IDccAarService.Stub.asInterface(service.onBind(new Intent()));

        assertTrue(binder.executeCommand(command(1)));
        assertEquals(1, connected.size());
        assertEquals("printer-1", connected.get(0));
        // Expects one running entry whose connected device map holds the source device of the
        // command.
        List<ServiceInfo> running = DccAarApi.queryRunningServiceInfo(context, true, null);
        assertEquals(1, running.size());
        assertTrue(running.get(0).getConnectedDevIdNameMap().containsKey("printer-1"));

        assertTrue(binder.executeCommand(command(0)));
        assertTrue(connected.isEmpty());
        assertTrue(DccAarApi.queryRunningServiceInfo(context, true, null).isEmpty());
    }

    @Test
    public void commandWithoutBusinessIsRefused() throws Exception {
        // unInit removes the registration, so no business receives the command, whatever ran
        // before.
        DccAarApi.unInit(RuntimeEnvironment.getApplication());
        DccAarService service = Robolectric.buildService(DccAarService.class).create().get();
        IDccAarService binder = IDccAarService.Stub.asInterface(service.onBind(new Intent()));

        assertFalse(binder.executeCommand(command(1)));
    }
}
