/*
 * Checks that a bound log service lists a file placed in the external cache's "logs" folder as a
 * URI of the app's log provider.
 */
package com.hihonor.hwddmp.sharelogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * A caller binds NearbyLogService and gets a content URI for each log file in the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NearbyLogServiceTest {
    @Test
    public void listsEachLogFileAsProviderUri() throws Exception {
        NearbyLogService service = Robolectric.buildService(NearbyLogService.class).create().get();
        File logs = new File(service.getExternalCacheDir(), "logs");
        // mkdirs returns false when the folder already exists, so either result is accepted.
        assertTrue(logs.mkdirs() || logs.isDirectory());
        assertTrue(new File(logs, "ddmp_1.zip").createNewFile());

        INearbyLogService binder = INearbyLogService.Stub.asInterface(service.onBind(new Intent()));
        String[] uris = binder.getLogUris();

        // The URI's authority is the package name plus ".logprovider", and its path is the file
        // name alone, without the logs folder.
        assertArrayEquals(new String[] {"content://" + service.getPackageName() + ".logprovider/ddmp_1.zip"}, uris);
    }
}
