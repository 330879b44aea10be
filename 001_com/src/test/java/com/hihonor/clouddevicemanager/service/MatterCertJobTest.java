package com.hihonor.clouddevicemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.IBinder;
import android.os.Parcel;
import android.security.keystore.KeyGenParameterSpec;

import com.hihonor.clouddevicemanager.LoopbackCloud;
import com.hihonor.hwddmp.matter.MatterDeviceManager;
import com.hihonor.hwddmp.matter.callback.MatterCloudRequestListener;
import com.hihonor.hwddmp.matter.cert.MatterCertDb;
import com.hihonor.securityengine.keymanager.sdk.FakeAndroidKeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A signed-in caller asks CloudLoginService for the Matter certificates of a home;
 * the app makes a key pair and a signed request (CSR) for it, the cloud checks the CSR's signature and
 * answers the home's operational certificate, which the app keeps: asked again, it needs no request and
 * the home keeps its certificate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MatterCertJobTest {
    private final LoopbackCloud cloud = new LoopbackCloud();
    /**
     * Counts only syncAppNoc requests, not root-certificate fetches or 404s, so the test can tell
     * whether a certificate was requested again.
     */
    private final AtomicInteger certRequests = new AtomicInteger();

    @Before
    public void startCloud() throws Exception {
        FakeAndroidKeyStore.install();
        // Maps KeyPairGenerator.EC on the AndroidKeyStore provider to EcGenerator by class name;
        // the provider creates it reflectively, which is why EcGenerator is a public class with a
        // no-argument constructor.
        Security.getProvider("AndroidKeyStore").put("KeyPairGenerator.EC", EcGenerator.class.getName());
        cloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("/device/mgmt/v1/matter/dcl/root-certificates".equals(request.getPath())) {
                    // Every root-certificate request gets one empty certificate object; the PAA
                    // request at the end of the test gets this answer and reports a failure
                    // because the entry has no certificate.
                    return new MockResponse().setBody("{\"errorCode\":\"0\",\"data\":{\"certificates\":[{}]}}");
                }
                if (!"/device/mgmt/v1/syncAppNoc".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                certRequests.incrementAndGet();
                try {
                    // Only the first entry of homeCsrList is read. The request must name device
                    // app-dev-1 and carry a base64 DER CSR whose signature verifies; otherwise the
                    // answer is an error body with code 400, still sent with HTTP 200.
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    JSONObject homeCsr = body.getJSONArray("homeCsrList").getJSONObject(0);
                    if (!"app-dev-1".equals(body.getString("deviceId"))
                            || !verifyCsr(Base64.getDecoder().decode(homeCsr.getString("csr")))) {
                        return new MockResponse().setBody("{\"errorCode\":\"400\",\"errorDesc\":\"bad csr\"}");
                    }
                    // The answer echoes the homeId from the request, so the kept certificate is
                    // filed under home-1; the other values are fixed test strings and numbers.
                    JSONObject noc = new JSONObject().put("homeId", homeCsr.getString("homeId"))
                            .put("seniorCert", "icac-1").put("noc", "noc-1").put("fabricId", 1).put("nodeId", 2)
                            .put("ipk", "ipk-1");
                    return new MockResponse().setBody(new JSONObject().put("errorCode", "0").put("data",
                            new JSONObject().put("homeNocInfoList", new JSONArray().put(noc))).toString());
                } catch (Exception e) {
                    // Any parse or crypto failure, such as a missing field or a malformed CSR,
                    // becomes HTTP 500 instead of an exception leaving the dispatcher.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
        // Removing the entry lets the next test's setup start from the same provider state.
        Security.getProvider("AndroidKeyStore").remove("KeyPairGenerator.EC");
    }

    @Test
    public void homeCertificateIsRequestedWithSignedCsrAndKept() throws Exception {
        IBinder binder = LoopbackCloud.bindSignedIn(0, "uid-3", "at-3");

        assertEquals("{\"errorCode\":0}", setHomeMatterCert(binder));
        assertEquals(1, certRequests.get());
        // The certificate of the home is kept: asking again makes no request, and the home still holds it.
        assertEquals("{\"errorCode\":0}", setHomeMatterCert(binder));
        assertEquals(1, certRequests.get());
        assertTrue(MatterCertDb.getInstance(RuntimeEnvironment.getApplication())
                .isExistCertWithHomeId("home-1", "app-dev-1"));

        // The Matter controller then asks for a PAA that the cloud answers without its cert: it hears a failure.
        MatterCloudRequestListener listener = ReflectionHelpers.getField(
                MatterDeviceManager.getInstance(RuntimeEnvironment.getApplication()), "mCloudListener");
        // Capacity one, because the callback is expected to fire once with its result code; the
        // poll below waits up to 10 seconds for it.
        BlockingQueue<Integer> paa = new ArrayBlockingQueue<>(1);
        listener.onPAARequestNeeded("skid-1", (code, cert) -> paa.add(code));
        assertEquals(Integer.valueOf(-1), paa.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Writes the arguments in the order the service's stub reads them: interface token, an empty
     * string, the home id list, the device id, then the callback binder. Another order would be
     * misread on the other side.
     */
    private static String setHomeMatterCert(IBinder binder) throws Exception {
        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        IRequestCallback callback = CloudLoginServiceTest.callback(results);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.ICloudLoginService");
        data.writeString("");
        data.writeStringList(Collections.singletonList("home-1"));
        data.writeString("app-dev-1");
        data.writeStrongBinder(callback.asBinder());
        // Transaction 28: setHomeMatterCert.
        assertTrue(binder.transact(28, data, Parcel.obtain(), 0));
        // The answer arrives through the callback, so it is awaited for up to 30 seconds; a null
        // means no answer, and the assertion turns that into a failure.
        String result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    /** The cloud's check of a PKCS#10 request: its signature verifies with the public key it carries. */
    private static boolean verifyCsr(byte[] csr) throws Exception {
        // Walks the DER tree of the request. outer is the whole request sequence, info is the
        // request info at outer's content start, algorithm follows info, and bits, the signature
        // bit string, follows algorithm.
        int[] outer = tlv(csr, 0);
        int[] info = tlv(csr, outer[1]);
        int[] algorithm = tlv(csr, info[2]);
        int[] bits = tlv(csr, algorithm[2]);
        // Inside info come the version, the subject name and the public key info in turn; each
        // element starts where the previous one ends, at index 2 of its triple.
        int[] version = tlv(csr, info[1]);
        int[] name = tlv(csr, version[2]);
        int[] publicKey = tlv(csr, name[2]);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // The public key info element, from its tag to its end, is exactly an X.509-encoded public
        // key, so it is decoded as is.
        signature.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Arrays.copyOfRange(csr, publicKey[0], publicKey[2]))));
        // The signed data is the whole encoded request info, tag and length included, from info[0]
        // to info[2].
        signature.update(csr, info[0], info[2] - info[0]);
        // The bit string starts with the count of unused bits (0).
        return signature.verify(Arrays.copyOfRange(csr, bits[1] + 1, bits[2]));
    }

    /** DER element at offset: {start, content start, end}. */
    private static int[] tlv(byte[] der, int offset) {
        // Short form: the byte after the tag is the content length itself, e.g. 30 0A at offset 0
        // gives {0, 2, 12}; a one-byte tag is assumed.
        int length = der[offset + 1] & 0xFF;
        int content = offset + 2;
        // Long form: the low seven bits count the length bytes that follow, e.g. 30 81 C8 gives
        // count 1, length 200 and {0, 3, 203}; 30 82 01 00 gives length 256 and {0, 4, 260}.
        if (length >= 0x80) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (der[content + i] & 0xFF);
            }
            content += count;
        }
        return new int[] {offset, content, content + length};
    }

    /** The key store's EC key pairs for the test: P-256 keys made by the platform's EC generator. */
    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator delegate;

        /**
         * The provider builds a new instance for each generator request, and each instance wraps
         * its own platform EC generator.
         */
        public EcGenerator() throws Exception {
            delegate = KeyPairGenerator.getInstance("EC");
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            delegate.initialize(keysize, random);
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidAlgorithmParameterException {
            // The app passes a KeyGenParameterSpec; only its algorithm parameter spec, such as the
            // curve, is handed on, and the other key store options are not applied. A spec of
            // another type makes this cast throw.
            delegate.initialize(((KeyGenParameterSpec) params).getAlgorithmParameterSpec(), random);
        }

        @Override
        public KeyPair generateKeyPair() {
            return delegate.generateKeyPair();
        }
    }
}
