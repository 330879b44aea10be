/*
 * Robolectric test of a share-service request made through HnPrintShareManager. The request must
 * not reach the service until the main looper runs, and the service's answer must then come back
 * to the caller's callback. A fake service is registered with the shadow application for one bind
 * intent. Its anonymous subclass records each call in a shared list, which the test checks once
 * before idling the looper and once after.
 */
package com.hihonor.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;


import com.hihonor.print.service.IHnPrintShareService;
import com.hihonor.print.service.IHnPrinterSelfFoundCallback;
import com.hihonor.print.service.IHnRequestSelfFoundPrintersCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A caller asks the share API for the online shared printers; the request waits for the
 * share service to be bound and then reaches it, and the answer comes back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HnPrintShareManagerTest {
    @Test
    public void onlinePrintersRequestIsQueuedUntilBoundAndAnswered() {
        Application app = RuntimeEnvironment.getApplication();
        // Only this object's equality with what the callback delivers is checked; type 4 simply
        // marks it as a shared printer.
        HnPrinterInfo printer = new HnPrinterInfo.Builder(new PrinterId("udid-1"), "Shared", null, "")
                .setPrinterType(4).build();
        List<String> calls = new ArrayList<>();
        // The subclass supplies the one abstract call under test. It records its name in calls and
        // answers at once through the callback with a one-element list.
        IHnPrintShareService.Stub shareService = new FakeShareService() {
            @Override
            public void getOnlineSelfFoundPrinters(IHnRequestSelfFoundPrintersCallback callback)
                    throws RemoteException {
                calls.add("getOnlineSelfFoundPrinters");
                List<HnPrinterInfo> printers = new ArrayList<>();
                printers.add(printer);
                callback.getOnlineSelfFoundPrintersResult(printers);
            }
        };
        // Robolectric hands shareService to any bindService whose intent equals this one, by
        // action and package; a bind with a different intent would get nothing.
        Intent bindIntent = new Intent("com.hihonor.print.service.share.HnPrintShareService")
                .setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, "com.hihonor.print.service.share.HnPrintShareService"), shareService);

        List<List<HnPrinterInfo>> results = new ArrayList<>();
        HnPrintShareManager.getInstance(app).getOnlineSelfFoundPrinters(
                new HnPrintShareManager.RequestSelfFoundPrintersCallback() {
                    @Override
                    public void onGetAllOnlineSelfFoundPrintersResult(List<HnPrinterInfo> printers) {
                        results.add(printers);
                    }
                });
        // Zero calls here shows the request is held: Robolectric posts the bind's connection to
        // the main looper, so nothing reaches the service yet.
        assertEquals(0, calls.size());
        // Idling delivers the connection, then the held request runs against the fake service,
        // which calls back synchronously.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one call and one result show that the request was sent once and answered once.
        assertEquals(List.of("getOnlineSelfFoundPrinters"), calls);
        assertEquals(1, results.size());
        assertEquals(printer, results.get(0).get(0));
    }

    /**
     * The share service's other calls are not part of this job.
     */
    private abstract static class FakeShareService extends IHnPrintShareService.Stub {
        /**
         * Empty bodies satisfy the Stub's other abstract methods; the class stays abstract so each
         * test supplies getOnlineSelfFoundPrinters itself.
         */
        @Override
        public void addPrinterToTrustCircle(PrinterId printerId) {
        }

        @Override
        public void deletePrinterFromTrustCircle(PrinterId printerId) {
        }

        @Override
        public void getConnectedToCtrlCenterPrinter(IHnRequestSelfFoundPrintersCallback callback) {
        }

        @Override
        public void onReceiveCtrlCenterOperate(int operate) {
        }

        @Override
        public void onReceivePrinterConnectedToCtrlCenter(String printerId, boolean result) {
        }

        @Override
        public void onReceivePrinterDisconnectedToCtrlCenter(String printerId) {
        }

        @Override
        public void registerPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) {
        }

        @Override
        public void setPrinterConnectStatus(int state, String printerId) {
        }

        @Override
        public void unregisterPrinterSelfFoundListener(IHnPrinterSelfFoundCallback callback) {
        }
    }
}
