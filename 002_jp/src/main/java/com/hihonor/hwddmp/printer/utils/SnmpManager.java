/*
 * Fetches a text value from a networked device over SNMP with the snmp4j library. snmpv1GetString
 * sends a request for one OID to a community target and blocks until the answer or the timeout,
 * returning the variable's text or null. snmpv1GetSn fixes the port and OID. snmpv1GetSnAsync runs
 * that lookup on a single background thread and passes the result, null included, to a Consumer.
 * One shared instance, created lazily, owns that thread.
 */
package com.hihonor.hwddmp.printer.utils;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * snmp相关管理器
 */
public class SnmpManager {

    public static final String TAG = "CanonSnmpManager";

    /**
     * volatile, so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile SnmpManager instance;

    ExecutorService snmpMessageExecutor;

    private SnmpManager() {
        // A single named worker thread, so async lookups run one after another in the order they
        // were submitted.
        snmpMessageExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "canon-snmp-pool"));
    }

    public static SnmpManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from creating two managers.
        if (instance == null) {
            synchronized (SnmpManager.class) {
                if (instance == null) {
                    instance = new SnmpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the value for getOid as a string. Returns null when an IOException is thrown or when
     * the response is null.
     */
    public String snmpv1GetString(String ip, int port, String getOid) {

        CommunityTarget<UdpAddress> targetInOut = new CommunityTarget<>();
        // The community string "public" is sent with the request.
        targetInOut.setCommunity(new OctetString("public"));
        try {
            targetInOut.setAddress(new UdpAddress(InetAddress.getByName(ip), port));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        targetInOut.setVersion(0);
        // snmp4j takes the timeout in milliseconds, so send waits up to five seconds. With no
        // reply by then, getResponse() is null and the method returns null.
        targetInOut.setTimeout(5000L);

        PDU pdu = new PDU();
        // 需要获取的内容
        pdu.add(new VariableBinding(new OID(getOid)));
        pdu.setType(-96);

        try {
            // Each call opens a new Snmp session on a fresh UDP transport. listen() must run
            // before send, or the reply cannot be received.
            Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            ResponseEvent<UdpAddress> response = snmp.send(pdu, targetInOut, null);
            if (response.getResponse() == null) {
                Log.e(TAG, "get response null");
                return null;
            }
            // The value is read back under the same OID that was requested and returned through
            // toString.
            return response.getResponse().getVariable(new OID(getOid)).toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String snmpv1GetSn(String ip) {
        return snmpv1GetString(ip, 161, "1.3.6.1.4.1.1602.1.2.1.8.1.3.1.1");
    }

    /**
     * listener runs on the worker thread, not the caller's, and receives null when the lookup
     * fails.
     */
    public void snmpv1GetSnAsync(String ip, Consumer<String> listener) {
        snmpMessageExecutor.execute(() -> {
            String sn = snmpv1GetSn(ip);
            listener.accept(sn);
        });
    }
}
