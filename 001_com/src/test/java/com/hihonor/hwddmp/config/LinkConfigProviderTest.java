package com.hihonor.hwddmp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Link configuration key-values written and read through LinkConfigProvider, found by the
 * authority the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkConfigProviderTest {
    @Test
    public void clientFlagRoundTripsThroughTheProvider() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, LinkGlobalConfig.getClientFlag(context));

        LinkGlobalConfig.setClientFlag(context, 1);
        assertTrue(LinkGlobalConfig.isConfigAndWorkUnrelated(context, true));

        // A second key written later keeps the first one.
        assertEquals(1, LinkGlobalConfig.getClientFlag(context));
    }
}
