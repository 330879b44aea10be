/*
 * A singleton that times transfer steps. Open-session records are keyed by a long channel id and
 * negotiation records by a string id. A record is created by the addRecord methods, gains link
 * flags and a size from the flag and size calls, and leaves its map in the finish methods, which
 * pass successful records to the event aggregates. Flags given before a record exists wait in
 * pendingFlags for the next record. Every public method synchronizes on the instance, so the maps
 * and counters change only under that lock.
 */
package com.hihonor.hwddmp.report;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.ddmpdfx.HiEventExProxy;
import com.hihonor.hwddmp.report.event.DFileSendRateEvent;
import com.hihonor.hwddmp.report.event.NegotiateDelayEvent;
import com.hihonor.hwddmp.report.event.OpenSessionEvent;
import com.hihonor.hwddmp.servicebus.StubMessage;
import com.hihonor.hwddmp.servicebus.proxychannel.DeviceAddress;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures the data bus: open-session and negotiation delays per link kind, file send rates and
 * the message counts, and reports them when ReportHandler asks.
 */
public final class TransEventWrapper {
    private static final String TAG = "TransEventWrapper";

    private static final int DMSG_EVENT_ID = 991910104;

    private static final int ROUTE_WLAN = 1;
    private static final int ROUTE_BR = 3;
    private static final int ROUTE_P2P = 5;

    private static final int RATE_TYPE_24G = 1;

    /**
     * WLAN frequency in MHz at or above which the current connection counts as 5 GHz.
     */
    private static final int FREQUENCY_5G_MIN = 4900;

    private static final TransEventWrapper INSTANCE = new TransEventWrapper();

    /**
     * A second addRecord with the same id replaces the earlier record.
     */
    private final Map<Long, TransEventRecorder> records = new HashMap<>();

    private final Map<String, TransEventRecorder> negoRecords = new HashMap<>();

    private final OpenSessionEvent openSessionEvent = new OpenSessionEvent();

    private final NegotiateDelayEvent negotiateDelayEvent = new NegotiateDelayEvent();

    private final DFileSendRateEvent dFileSendRateEvent = new DFileSendRateEvent();

    /** Flags set before the channel id is known; they go to the next record. */
    private int pendingFlags;

    private long ipcMessages;

    private long ipcBytes;

    private TransEventWrapper() {
    }

    public static TransEventWrapper getInstance() {
        return INSTANCE;
    }

    public synchronized void addRecord(long id) {
        addRecordWithTime(id, System.currentTimeMillis());
    }

    public synchronized void addRecordWithTime(long id, long startTime) {
        TransEventRecorder recorder = new TransEventRecorder(startTime);
        // pendingFlags is consumed and cleared here, so flags set through a listener go to exactly
        // the next record created, whatever its id.
        recorder.addFlag(pendingFlags);
        pendingFlags = 0;
        records.put(id, recorder);
    }

    public synchronized void addRecordOfNego(String id) {
        negoRecords.put(id, new TransEventRecorder(System.currentTimeMillis()));
    }

    /**
     * Flags a session that is still being opened for the given listener.
     */
    public synchronized void addConnectFlagByListener(Object listener, int flag) {
        // The listener is only checked for null. Its identity is not used, so flags from different
        // listeners merge into one pending set.
        if (listener != null) {
            pendingFlags |= flag;
        }
    }

    public synchronized void addConnectFlagByConnectType(long id, ConnectionInfo connectionInfo) {
        if (connectionInfo != null) {
            // records.get gives null for an unknown or already finished id, and flag() then does
            // nothing. A type that maps to no flag gives 0 and is skipped as well.
            flag(records.get(id), flagOfType(connectionInfo.getType()));
        }
    }

    public synchronized void addConnectFlagByAddress(long id, DeviceAddress address) {
        if (address != null) {
            flag(records.get(id), flagOfType(address.getType()));
        }
    }

    public synchronized void addConnectFlagForAddress(long id, DeviceAddress address) {
        addConnectFlagByAddress(id, address);
    }

    public synchronized void addConnectFlagWithAppInfo(long id, AppInfo appInfo) {
        if (appInfo != null) {
            flag(records.get(id), flagOfRoute(appInfo.getRouteType()));
        }
    }

    public synchronized void addNegoFlag(String id, AppInfo appInfo) {
        if (appInfo != null) {
            flag(negoRecords.get(id), flagOfRoute(appInfo.getRouteType()));
        }
    }

    public synchronized void addSizeFlagBySize(long id, int size) {
        TransEventRecorder recorder = records.get(id);
        if (recorder != null) {
            recorder.setSize(size);
        }
    }

    /**
     * Ends the measurement; a successful one counts in the open-session delays.
     */
    public synchronized void finishRecord(long id, boolean success) {
        // The record is removed even on failure, so a failed or unknown id drops out and never
        // reaches the averages.
        TransEventRecorder recorder = records.remove(id);
        if (recorder == null || !success) {
            return;
        }
        recorder.finish(System.currentTimeMillis());
        openSessionEvent.addDelay(recorder);
    }

    public synchronized void finishRecordOfNeg(String id, boolean success) {
        TransEventRecorder recorder = negoRecords.remove(id);
        if (recorder == null || !success) {
            return;
        }
        recorder.finish(System.currentTimeMillis());
        negotiateDelayEvent.addDelay(recorder);
    }

    public synchronized void addRecordOfDFileRate(int rate, int bytesLen) {
        LogUtil.d(TAG, "dfile rate " + rate + " for " + bytesLen + " bytes");
        // bytesLen is only logged, and every rate is filed with RATE_TYPE_24G whatever link
        // carried it.
        dFileSendRateEvent.addDelay(rate, RATE_TYPE_24G);
    }

    public synchronized void addRecordOfIpc(StubMessage msg) {
        if (msg != null) {
            ipcMessages++;
            // ipcBytes sums getLength of each non-null message; null messages count in neither
            // total.
            ipcBytes += msg.getLength();
        }
    }

    /**
     * Sends the collected delays and rates and starts new averages.
     */
    public synchronized void reportData() {
        openSessionEvent.report();
        negotiateDelayEvent.report();
        dFileSendRateEvent.report();
    }

    /**
     * Sends the message counts and starts new ones.
     */
    public synchronized void reportDmsg() {
        // With no messages since the last report, nothing is sent.
        if (ipcMessages == 0) {
            return;
        }
        HiEventExProxy.reportHiView(new HiEventExProxy(DMSG_EVENT_ID)
                .putLong("MSG_COUNT", ipcMessages)
                .putLong("MSG_BYTES", ipcBytes));
        // The counters are reset after the event is handed off, inside the same lock, so messages
        // counted meanwhile wait and land in the next report.
        ipcMessages = 0;
        ipcBytes = 0;
    }

    private static void flag(TransEventRecorder recorder, int flag) {
        if (recorder != null && flag != 0) {
            recorder.addFlag(flag);
        }
    }

    private static int flagOfType(int type) {
        // Only the BR and STA address types map to flags; any other type gives 0, which flag()
        // ignores.
        if (type == DeviceAddress.TYPE_BR) {
            return TransEventRecorder.FLAG_BR;
        }
        if (type == DeviceAddress.TYPE_STA) {
            return wlanFlag();
        }
        return 0;
    }

    private static int flagOfRoute(int routeType) {
        // Route 1 maps to a WLAN band flag, 3 to BR and 5 to P2P WLAN; any other route gives 0 and
        // adds nothing.
        switch (routeType) {
            case ROUTE_WLAN:
                return wlanFlag();
            case ROUTE_BR:
                return TransEventRecorder.FLAG_BR;
            case ROUTE_P2P:
                return TransEventRecorder.FLAG_P2P_WLAN;
            default:
                return 0;
        }
    }

    private static int wlanFlag() {
        // Asks the WifiManager on every call. A missing context, service or connection info falls
        // back to the 2.4G flag. For example, a frequency of 5180 gives FLAG_WLAN_5G and 2437
        // gives FLAG_WLAN_24G.
        Context context = SystemUtils.getMyContext();
        WifiManager wifi = context == null ? null
                : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info != null && info.getFrequency() >= FREQUENCY_5G_MIN) {
            return TransEventRecorder.FLAG_WLAN_5G;
        }
        return TransEventRecorder.FLAG_WLAN_24G;
    }
}
