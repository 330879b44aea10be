package com.hihonor.hwddmp.link.wifi.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/**
 * The group owner hands each client its own address of its subnet, and says so when none is left
 * (the assigning loop of P2pLinkManager stops on "").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P2pUtilsTest {
    @Test
    public void clientAddressesAreDistinctInTheOwnersSubnetUntilNoneIsLeft() {
        P2pUtils.resetIpList("192.168.49.1");
        Set<String> given = new HashSet<>();
        for (String ip = P2pUtils.generateGcIp(); !ip.isEmpty(); ip = P2pUtils.generateGcIp()) {
            assertTrue(ip, ip.startsWith("192.168.49."));
            assertNotEquals("192.168.49.1", ip);
            assertTrue("given twice: " + ip, given.add(ip));
        }
        // .2 to .254: every host address but the owner's and the broadcast address
        assertEquals(253, given.size());

        P2pUtils.resetIpList("192.168.49.1");
        assertNotEquals("", P2pUtils.generateGcIp());
    }
}
