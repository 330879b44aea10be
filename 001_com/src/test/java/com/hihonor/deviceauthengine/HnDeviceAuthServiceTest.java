/*
 * Tests bind, authenticate and unbind between two caller packages served by one
 * HnDeviceAuthService binder in the same process. Each End is the callback of one side and also
 * its transport: data it is asked to send goes straight into processReceivedData under its peer's
 * package and session, so the two sides run the protocol against each other. setUp lets the test
 * uid claim both packages and registers each one with its own id. isTrustPeer is checked after
 * each operation.
 */
package com.hihonor.deviceauthengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.RemoteException;

import com.hihonor.deviceauthengine.constants.OperationCode;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two ends of the device auth service in one process, each a caller package with its own
 * registered key; what one end's request sends is handed to the other end's service.
 */
@RunWith(RobolectricTestRunner.class)
public class HnDeviceAuthServiceTest {
    private static final String PKG_A = "com.example.enda";

    private static final String PKG_B = "com.example.endb";

    private static final String SERVICE = "printer";

    /**
     * Expected return of every start call, and also the confirmation status each End gives to
     * incoming requests.
     */
    private static final int ACCEPTED = -2147483642;

    private static final byte[] ID_A = "end-a".getBytes(StandardCharsets.UTF_8);

    private static final byte[] ID_B = "end-b".getBytes(StandardCharsets.UTF_8);

    private IHichainService service;

    /** One end of a session: its package, session info and callback, and what it was told. */
    private final class End extends ICallbackMethods.Stub {
        final String pkg;

        /**
         * Both ends of one exchange share the session id, and each has its own binder token.
         */
        final SessionInfo session;

        /**
         * PIN this end offers when a request reaches it; the client end has none, and the server
         * end gets the PIN under test.
         */
        final String pin;

        /**
         * Set by session once both ends exist; it must be set before any data is generated, or the
         * handoff below would fail.
         */
        End peer;

        final CountDownLatch done = new CountDownLatch(1);

        /**
         * Holds the last result and the session key; a concurrent map because the callbacks may
         * arrive on other threads while the test reads it.
         */
        final Map<String, Object> seen = new ConcurrentHashMap<>();

        End(String pkg, String sessionId, String pin) {
            this.pkg = pkg;
            this.session = new SessionInfo(sessionId, SERVICE, new Binder());
            this.pin = pin;
        }

        @Override
        public void onOperationFinished(String sessionId, int operationCode, int result) {
            seen.put("result", result);
            done.countDown();
        }

        @Override
        public void onOperationFinishedWithData(String sessionId, int operationCode, int result, byte[] data) {
            // A result with data counts as a plain result, and the data is ignored.
            onOperationFinished(sessionId, operationCode, result);
        }

        @Override
        public boolean onPassthroughDataGenerated(String sessionId, byte[] data) throws RemoteException {
            // Hands the data to the peer's side as if it came from the network, under the peer's
            // package and session with the peer as callback; returning true reports it as sent.
            service.processReceivedData(peer.pkg, peer.session, peer, data);
            return true;
        }

        @Override
        public ConfirmParams onReceiveRequest(String sessionId, int operationCode) {
            // Accepts every request with this end's PIN; 16 is the same value the authenticate
            // call passes.
            return new ConfirmParams(ACCEPTED, pin, 16);
        }

        @Override
        public void onSessionKeyReturned(String sessionId, byte[] sessionKey) {
            seen.put("key", sessionKey);
        }

        int await() throws InterruptedException {
            // Waits up to 20 seconds for the result, then drains the main looper so that work
            // posted there finishes before the assertions.
            assertTrue("no result at " + pkg, done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            return (Integer) seen.get("result");
        }
    }

    private End[] session(String sessionId, String serverPin) {
        End client = new End(PKG_A, sessionId, null);
        End server = new End(PKG_B, sessionId, serverPin);
        client.peer = server;
        server.peer = client;
        return new End[] {client, server};
    }

    @Before
    public void setUp() throws RemoteException {
        // Maps the test's calling uid to both packages, so calls that name either package come
        // from a uid that owns it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(Binder.getCallingUid(), PKG_A, PKG_B);
        HnDeviceAuthService host = Robolectric.buildService(HnDeviceAuthService.class).create().get();
        service = IHichainService.Stub.asInterface(host.onBind(new Intent()));
        // Unregistering first clears any registration an earlier test left, so register starts
        // from a known state and is expected to return 0.
        service.unregister(PKG_A, new UserInfo(SERVICE, ID_A));
        service.unregister(PKG_B, new UserInfo(SERVICE, ID_B));
        assertEquals(0, service.register(PKG_A, new UserInfo(SERVICE, ID_A)));
        assertEquals(0, service.register(PKG_B, new UserInfo(SERVICE, ID_B)));
    }

    @Test
    public void bindAuthenticateUnbind() throws Exception {
        End[] bind = session("bind-1", "246810");
        // The client starts with PIN 246810 and the server end answers with the same PIN, so the
        // bind succeeds on both ends.
        assertEquals(ACCEPTED, service.bind(PKG_A, bind[0].session, bind[0], "246810", 0));
        assertEquals(0, bind[0].await());
        assertEquals(0, bind[1].await());
        assertTrue(service.isTrustPeer(PKG_A, new UserInfo(SERVICE, ID_B)));
        assertTrue(service.isTrustPeer(PKG_B, new UserInfo(SERVICE, ID_A)));

        End[] auth = session("auth-1", null);
        assertEquals(ACCEPTED, service.authenticate(PKG_A, auth[0].session, auth[0], 16));
        assertEquals(0, auth[0].await());
        assertEquals(0, auth[1].await());
        // Both ends must report the same 16-byte session key.
        byte[] key = (byte[]) auth[0].seen.get("key");
        assertEquals(16, key.length);
        assertArrayEquals(key, (byte[]) auth[1].seen.get("key"));

        End[] unbind = session("unbind-1", null);
        assertEquals(ACCEPTED, service.unBind(PKG_A, unbind[0].session, unbind[0]));
        assertEquals(0, unbind[0].await());
        assertEquals(0, unbind[1].await());
        assertFalse(service.isTrustPeer(PKG_A, new UserInfo(SERVICE, ID_B)));
        assertFalse(service.isTrustPeer(PKG_B, new UserInfo(SERVICE, ID_A)));
    }

    @Test
    public void wrongPinFailsBindAndTrustsNoOne() throws Exception {
        // The server answers with 999999 against the client's 246810, so the bind fails, and both
        // ends must see the same nonzero result.
        End[] bind = session("bind-2", "999999");
        assertEquals(ACCEPTED, service.bind(PKG_A, bind[0].session, bind[0], "246810", 0));
        int result = bind[0].await();
        assertTrue(result != 0);
        assertEquals(result, bind[1].await());
        assertFalse(service.isTrustPeer(PKG_A, new UserInfo(SERVICE, ID_B)));
        assertFalse(service.isTrustPeer(PKG_B, new UserInfo(SERVICE, ID_A)));

        End[] auth = session("auth-2", null);
        // The return value is not checked; with no trust between the packages, the client's result
        // must be nonzero and no key is handed out.
        service.authenticate(PKG_A, auth[0].session, auth[0], 16);
        assertTrue(auth[0].await() != 0);
        assertFalse(auth[0].seen.containsKey("key"));
    }
}
