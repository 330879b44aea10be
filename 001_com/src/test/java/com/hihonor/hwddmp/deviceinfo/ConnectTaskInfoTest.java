/*
 * Checks ConnectTaskInfo for a connect that expects three link results. The task is not finished
 * after two and finishes with the third. Results are grouped by device id: node-a first with its
 * two links, then node-b with one.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectTaskInfoTest {
    @Test
    public void multiLinkConnectFinishesWhenEveryLinkReportedAndGroupsByDevice() {
        // Three is the number of link results that must arrive before the task counts as finished.
        ConnectTaskInfo task = new ConnectTaskInfo(3);
        task.addConnectResult("node-a", new DeviceConnectInfo(1, "c1", "l", "r"));
        task.addConnectResult("node-b", new DeviceConnectInfo(1, "c2", "l", "r"));
        assertFalse(task.isConnectTaskFinished());

        // A second result for the same device still counts toward the three.
        task.addConnectResult("node-a", new DeviceConnectInfo(2, "c3", "l", "r"));
        assertTrue(task.isConnectTaskFinished());

        // Two entries, one per distinct device id, although three results were added.
        List<ConnectResult> results = task.getConnectResultList();
        assertEquals(2, results.size());
        assertEquals("node-a", results.get(0).getDeviceId());
        assertEquals(2, results.get(0).getConnectInfos().size());
        assertEquals(1, results.get(1).getConnectInfos().size());
    }
}
