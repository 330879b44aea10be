/*
 * Checks DiscoveredPrinterTableManager against a Robolectric database. A printer inserted with a
 * fresh timestamp reads back through queryAll with the same uuid, MAC, serial number and mDNS
 * flags. A record stamped 60 days ago is left out. Timestamps are in seconds, matching the printer
 * helper's parameter.
 */
package com.hihonor.hwddmp.database.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hihonor.hwddmp.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/**
 * The saved printers that discovery starts from: sensitive ids are stored encrypted and read back
 * in plain text, and records older than a month are not stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoveredPrinterTableManagerTest {
    /**
     * Builds one printer record with fixed fields; only the uuid and the last-update time in
     * seconds vary between tests.
     */
    private static LocalPrinterInfo printer(String uuid, long timeStampSeconds) {
        LocalPrinterInfo info = new LocalPrinterInfo();
        info.setDeviceName("Office printer");
        info.setUuid(uuid);
        info.setMacAddress("AA:BB:CC:DD:EE:FF");
        info.setSn("SN-0001");
        info.setSupportMdnsDiscover(true);
        info.setSupportMopriaMdnsService(2);
        info.setLastUpdateTimeStamp(timeStampSeconds);
        return info;
    }

    @Test
    public void savedPrinterReadsBackWithDecryptedIds() {
        Application app = RuntimeEnvironment.getApplication();
        SystemUtils.setMyContext(app);
        DiscoveredPrinterTableManager manager = new DiscoveredPrinterTableManager(app);
        // Milliseconds divided by 1000 to get seconds.
        long now = System.currentTimeMillis() / 1000;

        // insertToDb takes a collection and reports success as a boolean.
        assertTrue(manager.insertToDb(Collections.singleton(printer("uuid-1", now))));

        List<LocalPrinterInfo> saved = manager.queryAll();
        assertEquals(1, saved.size());
        LocalPrinterInfo read = saved.get(0);
        assertEquals("uuid-1", read.getUuid());
        assertEquals("AA:BB:CC:DD:EE:FF", read.getMacAddress());
        assertEquals("SN-0001", read.getSn());
        assertTrue(read.isSupportMdnsDiscover());
        assertEquals(2, read.getSupportMopriaMdnsService());
    }

    @Test
    public void expiredPrinterIsNotSaved() {
        Application app = RuntimeEnvironment.getApplication();
        SystemUtils.setMyContext(app);
        DiscoveredPrinterTableManager manager = new DiscoveredPrinterTableManager(app);
        // 60 days in seconds, 60 × 24 × 60 × 60 = 5,184,000, subtracted from now, which is well
        // past a month.
        long twoMonthsAgo = System.currentTimeMillis() / 1000 - 60L * 24 * 60 * 60;

        // The return value is ignored; only the table's contents after the call are checked.
        manager.insertToDb(Collections.singleton(printer("uuid-old", twoMonthsAgo)));

        assertTrue(manager.queryAll().isEmpty());
    }
}
