/*
 * Tests the log sharing service and its content provider under Robolectric. One test writes a zip
 * into the external cache's logs folder, gets its content URI through a raw binder call and reads
 * the file back through the provider. The other checks that an encoded path leading out of that
 * folder opens nothing.
 */
package com.hihonor.clouddevicemanager.sharelogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A caller binds IConnectLogService, gets a content URI for each log file, and reads the file
 * through the log provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IConnectLogServiceTest {
    @Test
    public void listedLogFileIsReadThroughProvider() throws Exception {
        IConnectLogService service = Robolectric.buildService(IConnectLogService.class).create().get();
        File logs = new File(service.getExternalCacheDir(), "logs");
        // mkdirs returns false when the folder already exists, so isDirectory accepts that case.
        assertTrue(logs.mkdirs() || logs.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(logs, "cloud_1.zip"))) {
            out.write("log".getBytes(StandardCharsets.UTF_8));
        }

        IBinder binder = service.onBind(new Intent("com.hihonor.clouddevicemanager.sharelogs.IConnectLogService"));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must match the descriptor the stub checks, which is not the bind action
        // string; the call uses the first transaction code.
        data.writeInterfaceToken("com.hihonor.clouddevicemanager.sharelogs.IIConnectLogService");
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        // readException throws if the service wrote an exception, and it must run before the
        // string array is read.
        reply.readException();
        String[] uris = reply.createStringArray();
        data.recycle();
        reply.recycle();

        // The URI is the package name plus .logprovider as authority, followed by the bare file
        // name without the logs folder.
        String expected = "content://" + service.getPackageName() + ".logprovider/cloud_1.zip";
        assertArrayEquals(new String[] {expected}, uris);
        // The provider is registered under that authority only now, so that the resolver can open
        // the URI.
        Robolectric.setupContentProvider(IConnectLogProvider.class, service.getPackageName() + ".logprovider");
        try (InputStream in = service.getContentResolver().openInputStream(Uri.parse(expected))) {
            assertEquals("log", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void providerServesNoFileOutsideTheLogFolder() throws Exception {
        IConnectLogProvider provider = Robolectric.setupContentProvider(IConnectLogProvider.class,
                "com.hihonor.printassistant.logprovider");
        File secret = new File(provider.getContext().getExternalCacheDir(), "secret.txt");
        assertTrue(secret.createNewFile());

        assertNull(provider.openFile(Uri.parse("content://com.hihonor.printassistant.logprovider/..%2Fsecret.txt"), "r"));
    }
}
