/*
 * Holds the state of one authentication with one peer. It records the connection used (an
 * IAuthConnection or a Bluetooth IBTAuthConn, depending on which constructor was called), the peer
 * id, address and port, auth form, scanner flag, join owner name and peer auth state. Instances
 * are stored in AuthSessionMap under a request id and filled in through setters by the interface
 * classes that create them.
 */
package com.hihonor.hwddmp.trustengine;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.bluetooth.IBTAuthConn;

import java.util.List;

public class AuthSession {
    private static final String TAG = "AuthSession";

    /**
     * Each constructor sets exactly one of these two connection fields and leaves the other null,
     * so readers must check which one belongs to the session.
     */
    private IAuthConnection authConnection = null;
    private IBTAuthConn btAuthConn;
    /**
     * Fixed at construction; the interface classes pass false.
     */
    private boolean isDiscoveryAuth;
    private long requestId = 0;
    private int authForm = 0;
    private String peerId = null; // just peer deviceID
    private boolean isScanner = false;
    private String peerIp = null;
    private int peerPort = 0;
    private List<String> candidateGroup = null;
    private String joinOwnerName = null;
    private String peerAuthState = null;

    /**
     * Session for an IAuthConnection; every other field starts at null, zero or false.
     */
    public AuthSession(IAuthConnection conn, boolean isDiscovery)
    {
        authConnection = conn;
        btAuthConn = null;
        isDiscoveryAuth = isDiscovery;
        requestId = 0;
        authForm = 0;
        peerId = null; // just peer deviceID
        isScanner = false;
        peerIp = null;
        peerPort = 0;
        candidateGroup = null;
        joinOwnerName = null;
        peerAuthState = null;
    }

    /**
     * Bluetooth session; isDiscoveryAuth is always false here.
     */
    public AuthSession(IBTAuthConn conn)
    {
        authConnection = null;
        btAuthConn = conn;
        isDiscoveryAuth = false;
        requestId = 0;
        authForm = 0;
        peerId = null; // just peer deviceID
        isScanner = false;
        peerIp = null;
        peerPort = 0;
        candidateGroup = null;
        joinOwnerName = null;
        peerAuthState = null;
    }

    public IAuthConnection getAuthConnection(){
        return authConnection;
    }

    public IBTAuthConn getBtAuthConn(){
        return btAuthConn;
    }

    public boolean getIsDiscoveryAuth(){
        return isDiscoveryAuth;
    }

    public String getPeerId(){
        return peerId;
    }

    public String getPeerIp(){
        return peerIp;
    }

    public int getPeerPort(){
        return peerPort;
    }

    public String getPeerAuthState(){
        return peerAuthState;
    }

    public int getAuthForm(){
        return authForm;
    }

    public boolean getIsScanner(){
        return isScanner;
    }

    public String getJoinOwnerName(){
        return joinOwnerName;
    }

    public void setPeerId(String id){
        peerId = id;
    }

    public void setPeerIp(String ip){
        peerIp = ip;
    }

    public void setPeerPort(int port){
        peerPort = port;
    }

    public void setPeerAuthState(String state){
        peerAuthState = state;
    }

    public void setAuthForm(int form){
        authForm = form;
    }

    public void setIsScanner(boolean needScan){
        isScanner = needScan;
    }

    public void setJoinOwnerName(String name){
        joinOwnerName = name;
    }
}
