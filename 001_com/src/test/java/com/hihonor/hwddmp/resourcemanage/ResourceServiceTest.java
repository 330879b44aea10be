/*
 * Checks ResourceService's plug-in download against a loopback cloud, and checks two housekeeping
 * rules of LocalResourceManager directly. Before each test a small zip is built and a dispatcher
 * serves the shelf config, the plug-in platform's answer and two files: P1's file as built and
 * P2's file with one byte flipped. bindResourceService signs in, waits for the access token to
 * reach ResourceEnvConfig, binds the service and registers a callback that feeds two queues.
 * download then drives the offer, command and result steps. After each test the callback is
 * unregistered if one was registered, and the cloud is stopped.
 */
package com.hihonor.hwddmp.resourcemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.hihonor.clouddevicemanager.LoopbackCloud;
import com.hihonor.hwddmp.dexmanage.LocalResourceManager;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.Buffer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * With a signed-in account, a client binds ResourceService and downloads a product's plug-in: the
 * service takes the product's resource (name, size, version, digest) from the cloud's shelf config,
 * asks the plug-in platform for the download address, fetches the file, checks its digest and keeps
 * it as the product's local resource.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceServiceTest {
    /**
     * Served unchanged, so its file matches the digest and size that the shelf lists for it.
     */
    private static final String PRODUCT = "P1";

    /**
     * Listed with the same digest and size as P1, but served with a changed byte, so only the
     * digest check can catch it.
     */
    private static final String TAMPERED = "P2";

    private final LoopbackCloud cloud = new LoopbackCloud();

    /**
     * Holds the onState events; add throws IllegalStateException once four entries are waiting
     * unpolled.
     */
    private final BlockingQueue<DownloadInfo> states = new ArrayBlockingQueue<>(4);

    private final BlockingQueue<int[]> results = new ArrayBlockingQueue<>(4);

    /**
     * Source of both the served files and the size and digest that protocol writes into the shelf,
     * so it must be set before protocol runs.
     */
    private byte[] plugin;

    private IResourceService service;

    private String pkg;

    @Before
    public void startCloud() throws Exception {
        // One entry, assets/plugin.json, gives a valid zip of a few hundred bytes or less.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("assets/plugin.json"));
            out.write("{\"name\":\"printer\"}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        plugin = zip.toByteArray();
        // P2's file comes with one byte changed on the way: same size, other digest.
        byte[] tampered = plugin.clone();
        // XOR with 1 flips the lowest bit of the middle byte, for example index 75 of a 150-byte
        // file, so the length stays the same and the MD5 changes.
        tampered[tampered.length / 2] ^= 1;
        JSONArray protocols = new JSONArray().put(protocol(PRODUCT)).put(protocol(TAMPERED));
        // errorCode is a string "0", not a number, and each shelf entry lists both products.
        String shelf = new JSONObject().put("errorCode", "0")
                .put("data", new JSONObject().put("protocolList", protocols)).toString();

        cloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                try {
                    // A null path would throw NullPointerException in the switch; the catch below
                    // turns it into a 500.
                    switch (request.getPath()) {
                        case "/device/mgmt/v1/queryProtocolInfo":
                            // Only the token that bindResourceService signs in with, at-2, gets
                            // the shelf; any other token gets 401.
                            return "Bearer at-2".equals(request.getHeader("authorization"))
                                    ? new MockResponse().setBody(shelf) : new MockResponse().setResponseCode(401);
                        case "/api/plugin/plugin-version-service/v1/getPluginByVersionInfo":
                            // Only the first entry of pluginVersionInfoList is read, and removing
                            // the ProtocolShelfKit prefix from its pluginNO gives the product id,
                            // so ProtocolShelfKitP2 yields P2.
                            JSONObject asked = new JSONObject(request.getBody().readUtf8());
                            JSONObject version = asked.getJSONArray("pluginVersionInfoList").getJSONObject(0);
                            String product = version.getString("pluginNO").replace("ProtocolShelfKit", "");
                            // A platformName other than PrintAssistant gets 400.
                            return "PrintAssistant".equals(asked.getString("platformName"))
                                    ? new MockResponse().setBody(pluginInfo(product))
                                    : new MockResponse().setResponseCode(400);
                        case "/files/P1.zip":
                            return new MockResponse().setBody(new Buffer().write(plugin));
                        case "/files/P2.zip":
                            return new MockResponse().setBody(new Buffer().write(tampered));
                        default:
                            return new MockResponse().setResponseCode(404);
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing key in the request ends here as a 500 rather
                    // than as an exception in the server thread.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
    }

    private JSONObject protocol(String productId) throws Exception {
        // BigInteger(1, ...) reads the digest as a positive number and %032x zero-pads it to 32
        // lowercase hex digits, so a digest with leading zero bytes keeps its full width.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(plugin)));
        JSONObject communication = new JSONObject().put("discovery_type", 1).put("match_type", 0)
                .put("match_pattern", new JSONArray().put("PRN")).put("match_rule", "name").put("bind_type", 0);
        JSONObject product = new JSONObject().put("product_id", productId).put("shelf_type", "printer")
                .put("business_type", 1).put("register_type", 0)
                .put("communication", new JSONArray().put(communication));
        // resource_size equals the length of both served files, so a size check alone passes even
        // for P2.
        JSONObject resource = new JSONObject().put("product_id", productId).put("resource_id", "r1")
                .put("resource_name", productId + ".zip").put("resource_size", plugin.length).put("version", "1.0")
                .put("version_id", "v1").put("digest", md5).put("entry_class", "com.example.PrinterKit");
        // protocolContent holds the checked object as a JSON string, not as a nested object.
        String content = new JSONObject()
                .put("checked", new JSONObject().put("index_all", product).put("resource", resource)).toString();
        return new JSONObject().put("prdId", productId).put("protocolType", "shelf").put("timestamp", 1)
                .put("protocolContent", content);
    }

    private static String pluginInfo(String productId) throws Exception {
        // resultCode 20 comes with a downloadUrl of files/<product>.zip on the loopback server,
        // which matches the file cases in the dispatcher.
        return new JSONObject().put("code", 0).put("data", new JSONArray().put(new JSONObject()
                .put("resultCode", 20).put("updatePluginVersionInfo", new JSONObject()
                        .put("latestPluginVersionNO", "v1").put("fullPluginVersionInfo", new JSONObject()
                                .put("downloadUrl", LoopbackCloud.BASE_URL + "files/" + productId + ".zip")))))
                .toString();
    }

    @After
    public void stopCloud() throws Exception {
        // service stays null in the tests that never bind, so unregistering is skipped there.
        if (service != null) {
            service.unregisterResourceCallback(pkg);
        }
        cloud.stop();
    }

    /** Signs in through CloudLoginService, then binds ResourceService and registers for its events. */
    private void bindResourceService() throws Exception {
        // Token propagation runs asynchronously, so this polls up to 100 times at 50 ms intervals,
        // about five seconds in all.
        LoopbackCloud.bindSignedIn(3, "uid-2", "at-2");
        for (int i = 0; i < 100 && !"at-2".equals(ResourceEnvConfig.getInstance().getAT()); i++) {
            Thread.sleep(50);
        }
        Intent intent = new Intent("com.hihonor.hwddmp.resourcemanage.ResourceService");
        service = IResourceService.Stub.asInterface(
                Robolectric.buildService(ResourceService.class, intent).create().get().onBind(intent));
        pkg = RuntimeEnvironment.getApplication().getPackageName();
        // registerResourceCallback returns 0 when it accepts the callback; onProcess is ignored.
        assertEquals(0, service.registerResourceCallback(pkg, new IResourceCallback.Stub() {
            @Override
            public void onProcess(int downloadId, int bytesTotal, int bytesWritten) {
            }

            @Override
            public void onResult(int downloadId, int result) {
                results.add(new int[] {downloadId, result});
            }

            @Override
            public void onState(DownloadInfo info) {
                states.add(info);
            }
        }));
    }

    /** Starts the download of the product and returns the service's result for it. */
    private int download(String productId) throws Exception {
        // The service first offers the resource as NEED_DOWNLOAD with the shelf's size. Command 1
        // on that downloadId then starts the fetch, and the matching onResult carries the outcome.
        assertEquals(0, service.startDownloadTask(pkg, productId));
        DownloadInfo offer = states.poll(30, TimeUnit.SECONDS);
        assertNotNull(offer);
        assertEquals(ResourceState.NEED_DOWNLOAD, offer.getResourceState());
        assertEquals(plugin.length, offer.getBytesTotal());
        assertEquals(0, service.sendCommand(offer.getDownloadId(), 1));
        int[] result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull(result);
        // The result must belong to the offered download id, not to some other task.
        assertEquals(offer.getDownloadId(), result[0]);
        return result[1];
    }

    @Test
    public void downloadsProductPluginAndKeepsIt() throws Exception {
        bindResourceService();
        // A digest-checked, kept download reports ALREADY_UPDATED's value as its result.
        assertEquals(ResourceState.ALREADY_UPDATED.getValue(), download(PRODUCT));

        // The kept file is the product's resource now: asking again needs no download.
        assertEquals(0, service.startDownloadTask(pkg, PRODUCT));
        // A repeated request is answered with an onState event alone; no command is sent here.
        DownloadInfo again = states.poll(10, TimeUnit.SECONDS);
        assertNotNull(again);
        assertEquals(ResourceState.ALREADY_UPDATED, again.getResourceState());
    }

    /** A new version of a plug-in removes the old one, but not the unchecked environment's files in it. */
    @Test
    public void newVersionKeepsTheUncheckedEnvironmentsFiles() throws Exception {
        SystemUtils.setMyContext(RuntimeEnvironment.getApplication());
        LocalResourceManager local = LocalResourceManager.getInstance(RuntimeEnvironment.getApplication());
        // Builds the old version's folder under the files dir of the manager's own context, read
        // by reflection, as dex/P3/v1.
        File old = new File(((Context) ReflectionHelpers.getField(local, "context")).getFilesDir(), "dex/P3/v1");
        File unchecked = new File(old, "unchecked/P3.zip");
        Files.createDirectories(unchecked.getParentFile().toPath());
        assertTrue(unchecked.createNewFile() && new File(old, "P3.zip").createNewFile());
        // The record is created at v1 and then moved to v2, so the v1 files become the old version
        // that the delete task clears.
        local.setVersionId("P3", "v1");
        local.create("P3");
        local.setVersionId("P3", "v2");
        local.update("P3", ResourceState.ALREADY_UPDATED, true);

        // Runs the delete task synchronously, so the file checks below see its effect.
        LocalResourceManager.runDeleteTask(local);
        assertFalse(new File(old, "P3.zip").exists());
        assertTrue(unchecked.exists());
    }

    /** Deleting all devices keeps a product's record in each environment, checked and unchecked. */
    @Test
    public void deletingAllDevicesKeepsTheRecordOfEachEnvironment() throws Exception {
        SystemUtils.setMyContext(RuntimeEnvironment.getApplication());
        LocalResourceManager local = LocalResourceManager.getInstance(RuntimeEnvironment.getApplication());
        ResourceEnvConfig env = ResourceEnvConfig.getInstance();
        local.setVersionId("P4", "v1");
        local.create("P4");
        // A second record for P4 is created in the UAT environment with channel 2, next to the
        // release one.
        env.setWebEnvValue(ResourceEnvConfig.WEB_UAT_ENV);
        env.setAppChannel(2);
        local.create("P4");
        local.deleteAll();
        // Channel 1 and the release environment are set again before the lookup, so get reads the
        // first record.
        env.setAppChannel(1);
        env.setWebEnvValue(ResourceEnvConfig.WEB_RELEASE_ENV);

        assertNotNull(local.get("P4"));
    }

    @Test
    public void pluginWithWrongDigestIsNotKept() throws Exception {
        bindResourceService();
        // The digest mismatch makes the download fail, and the file is not kept.
        assertEquals(ResourceState.DOWNLOAD_FAIL.getValue(), download(TAMPERED));

        // Nothing was kept: the product still needs its download.
        assertEquals(0, service.startDownloadTask(pkg, TAMPERED));
        DownloadInfo again = states.poll(30, TimeUnit.SECONDS);
        assertNotNull(again);
        // Since nothing was kept, the product is still offered as NEED_DOWNLOAD.
        assertEquals(ResourceState.NEED_DOWNLOAD, again.getResourceState());
    }
}
