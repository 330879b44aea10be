package com.hihonor.hwddmp.printer.utils;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import sellania.printer.canon.m.e;
import sellania.printer.canon.m.q;
import sellania.printer.canon.o.c;
import sellania.printer.canon.t.i;
import sellania.printer.canon.t.j;
import sellania.printer.canon.t.o;
import sellania.printer.canon.t.r;
import sellania.printer.canon.u.b;

/**
 * snmp相关管理器
 */
public class SnmpManager {

    public static final String TAG = "CanonSnmpManager";

    /**
     * volatile lets double-checked locking in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile SnmpManager instance;

    ExecutorService snmpMessageExecutor;

    private SnmpManager() {
        // One thread, so async requests run one at a time in the order they were submitted.
        snmpMessageExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "canon-snmp-pool"));
    }

    public static SnmpManager getInstance() {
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
     * response.a() is null.
     */
    public String snmpv1GetString(String ip, int port, String getOid) {

        e targetInOut = new e();
        targetInOut.a(new j("public"));
        try {
            targetInOut.a(new o(InetAddress.getByName(ip), port));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        targetInOut.a(0);
        targetInOut.a(5000L);

        sellania.printer.canon.m.j pdu = new sellania.printer.canon.m.j();
        // 需要获取的内容
        pdu.a(new r(new i(getOid)));
        pdu.d(-96);

        try {
            q snmp = new q(new b());
            snmp.a();
            c response = snmp.a(pdu, targetInOut, null);
            if (response.a() == null) {
                Log.e(TAG, "get response null");
                return null;
            }
            String outValue = response.a().a(new i(getOid)).toString();
            return outValue;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String snmpv1GetSn(String ip) {
        // 161 is the standard SNMP port.
        return snmpv1GetString(ip, 161, "1.3.6.1.4.1.1602.1.2.1.8.1.3.1.1");
    }

    /**
     * The listener runs on the canon-snmp-pool thread, not the caller's thread. It receives null
     * whenever the lookup returns null.
     */
    public void snmpv1GetSnAsync(String ip, Consumer<String> listener) {
        snmpMessageExecutor.execute(() -> {
            String sn = snmpv1GetSn(ip);
            listener.accept(sn);
        });
    }
}
