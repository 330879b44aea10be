/*
 * Holds one device's Wi-Fi P2P facts as mutable fields with defaults, and turns them into and back
 * from a UTF-8 JSON message. getP2pInfoMsg writes every field under a fixed key, and
 * setP2pInfoByMsg reads the same keys back, using a default for any key that is absent.
 * setP2pInfo, getP2pInfoMsg and setP2pInfoByMsg are synchronized on the instance, so none of them
 * runs while another is part way through. The single getters and setters take no lock.
 */
package com.hihonor.hwddmp.deviceinfo;

import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Wi-Fi P2P facts of a device: its P2P MAC and role, and the group it owns (GO MAC, IP, SSID,
 * password, listening port, channels, station frequency, wide band). The message form that
 * device info sync sends is the JSON text of these facts, with the keys MsgVerifyIp uses.
 */
public class P2pInfo {
    private static final String TAG = "P2pInfo";

    /**
     * These initial values match the fallbacks in setP2pInfoByMsg: version 1, role 5, port 0,
     * frequency -1, empty strings and false. A message missing a key therefore yields the same
     * value a fresh object has.
     */
    private int version = 1;

    private String p2pMac = "";

    private int p2pRole = 5;

    private String goMac = "";

    private String p2pIp = "";

    private String ssid = "";

    private String password = "";

    private int listeningPort;

    private String channelList = "";

    private int stationFrequency = -1;

    private boolean wideBandSupported;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getP2pMac() {
        return p2pMac;
    }

    public void setP2pMac(String p2pMac) {
        this.p2pMac = p2pMac;
    }

    public int getP2pRole() {
        return p2pRole;
    }

    public void setP2pRole(int p2pRole) {
        this.p2pRole = p2pRole;
    }

    public String getGoMac() {
        return goMac;
    }

    public void setGoMac(String goMac) {
        this.goMac = goMac;
    }

    public String getP2pIp() {
        return p2pIp;
    }

    public void setP2pIp(String p2pIp) {
        this.p2pIp = p2pIp;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getListeningPort() {
        return listeningPort;
    }

    public void setListeningPort(int listeningPort) {
        this.listeningPort = listeningPort;
    }

    public String getChannelList() {
        return channelList;
    }

    public void setChannelList(String channelList) {
        this.channelList = channelList;
    }

    public int getStationFrequency() {
        return stationFrequency;
    }

    public void setStationFrequency(int stationFrequency) {
        this.stationFrequency = stationFrequency;
    }

    public boolean getWideBandSupported() {
        return wideBandSupported;
    }

    public void setWideBandSupported(boolean wideBandSupported) {
        this.wideBandSupported = wideBandSupported;
    }

    /**
     * Copies every fact of info; a null info changes nothing.
     */
    public synchronized void setP2pInfo(P2pInfo info) {
        // Returning early keeps all current facts rather than resetting them to defaults.
        if (info == null) {
            return;
        }
        // Strings are copied as references, and the ints and the boolean by value. Only this
        // object's lock is held while info is read.
        version = info.version;
        p2pMac = info.p2pMac;
        p2pRole = info.p2pRole;
        goMac = info.goMac;
        p2pIp = info.p2pIp;
        ssid = info.ssid;
        password = info.password;
        listeningPort = info.listeningPort;
        channelList = info.channelList;
        stationFrequency = info.stationFrequency;
        wideBandSupported = info.wideBandSupported;
    }

    public synchronized byte[] getP2pInfoMsg() {
        JSONObject json = new JSONObject();
        // The JSON becomes bytes after the catch, so if a put throws, the keys already written are
        // still sent.
        try {
            json.put("P2P_VERSION", version);
            json.put("P2P_MAC_ADDR", p2pMac);
            json.put("P2P_ROLE", p2pRole);
            json.put("P2P_GO_MAC", goMac);
            json.put("P2P_IP", p2pIp);
            json.put("P2P_SSID", ssid);
            json.put("P2P_PASSWORD", password);
            json.put("P2P_LISTEN_PORT", listeningPort);
            json.put("P2P_CHANNEL_LIST", channelList);
            json.put("P2P_STA_FREQ", stationFrequency);
            json.put("P2P_WIDE_BAND", wideBandSupported);
        } catch (JSONException e) {
            LogUtil.e(TAG, "getP2pInfoMsg: " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the message form of getP2pInfoMsg. A null or invalid message changes nothing.
     */
    public synchronized void setP2pInfoByMsg(byte[] msg) {
        if (msg == null) {
            // A null message is logged and ignored, so every fact stays as it was.
            LogUtil.e(TAG, "setP2pInfoByMsg null");
            return;
        }
        try {
            // Text that is not a JSON object throws here, before any field is assigned, so the old
            // facts stay whole. Once parsing succeeds, every field is overwritten. A key that is
            // missing, or whose value cannot be converted, gets its default rather than keeping
            // the earlier value.
            JSONObject json = new JSONObject(new String(msg, StandardCharsets.UTF_8));
            version = json.optInt("P2P_VERSION", 1);
            p2pMac = json.optString("P2P_MAC_ADDR", "");
            p2pRole = json.optInt("P2P_ROLE", 5);
            goMac = json.optString("P2P_GO_MAC", "");
            p2pIp = json.optString("P2P_IP", "");
            ssid = json.optString("P2P_SSID", "");
            password = json.optString("P2P_PASSWORD", "");
            listeningPort = json.optInt("P2P_LISTEN_PORT", 0);
            channelList = json.optString("P2P_CHANNEL_LIST", "");
            stationFrequency = json.optInt("P2P_STA_FREQ", -1);
            wideBandSupported = json.optBoolean("P2P_WIDE_BAND", false);
        } catch (JSONException e) {
            LogUtil.e(TAG, "setP2pInfoByMsg: invalid message");
        }
    }
}
