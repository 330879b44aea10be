package com.hihonor.clouddevicemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.IBinder;
import android.os.Parcel;

import com.hihonor.clouddevicemanager.LoopbackCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * J23: a signed-in caller binds CloudLoginService, hands over its account and deletes a device from
 * the account; the cloud sees the account's token and the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudLoginServiceTest {
    private final LoopbackCloud cloud = new LoopbackCloud();
    private final BlockingQueue<RecordedRequest> deletes = new ArrayBlockingQueue<>(4);

    @Before
    public void startCloud() throws Exception {
        cloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/device/mgmt/v1/delete".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                deletes.add(request);
                boolean signedIn = "Bearer at-1".equals(request.getHeader("authorization"))
                        && "uid-1".equals(request.getHeader("uid"));
                return new MockResponse().setBody(signedIn ? "{\"errorCode\":\"0\"}"
                        : "{\"errorCode\":\"401\",\"errorDesc\":\"not signed in\"}");
            }
        });
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    @Test
    public void signedInCallerDeletesDeviceInCloud() throws Exception {
        IBinder binder = LoopbackCloud.bindSignedIn(0, "uid-1", "at-1");

        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        IRequestCallback callback = new IRequestCallback.Stub() {
            {
                attachInterface(this, "com.hihonor.clouddevicemanager.service.RequestCallback");
            }

            @Override
            public void onRequestResult(String requestResult) {
                results.add(requestResult);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.ICloudLoginService");
        data.writeString("dev-42");
        data.writeString("home-7");
        data.writeStrongBinder(callback.asBinder());
        // Transaction 5: deleteDevice.
        assertTrue(binder.transact(5, data, Parcel.obtain(), 0));

        String result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull(result);
        assertEquals("0", new JSONObject(result).getString("errorCode"));
        RecordedRequest request = deletes.poll(1, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("dev-42", body.getString("devId"));
        assertEquals("home-7", body.getString("homeId"));
    }
}
