/*
 * Parcelable channel object the data bus hands to an app. Its state comes from the parcel and from
 * the JSON channel properties, which fill the peer and bus fields. A channel starts alive and
 * disabled: enable() must succeed before send() passes anything on, and close() ends the channel
 * for good. Each send is checked, copied when it covers only part of the array, and routed by
 * routeType to a third-device, V, Matter or proxy call on the data bus; close makes the same
 * choice. Subclasses replace only sendToBus, closeOnBus and the parcel layout, so the state checks
 * here apply to them too.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.hihonor.hwddmp.sessionservice.IFileReceiveListener;
import com.hihonor.hwddmp.sessionservice.IFileSendListener;
import com.hihonor.hwddmp.sessionservice.NearbyInterface;
import com.hihonor.hwddmp.sessionservice.SessionImpl;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app side of a channel that the data bus carries for the app (proxy, Matter, V and
 * third-party MQTT channels): sends go back to the data bus, received data comes through the
 * app's IChannelListener. The route type in the channel properties picks the data bus call.
 */
public class StubChannel implements Parcelable, IChannel {
    public static final Parcelable.Creator<StubChannel> CREATOR = new Parcelable.Creator<StubChannel>() {
        @Override
        public StubChannel createFromParcel(Parcel in) {
            StubChannel channel = new StubChannel();
            channel.readFromParcel(in);
            return channel;
        }

        @Override
        public StubChannel[] newArray(int size) {
            return new StubChannel[size];
        }
    };

    /**
     * Route types come from ROUTE_TYPE in the properties; any other value, including the default
     * 0, takes the proxy calls in sendToBus and closeOnBus.
     */
    protected static final int ROUTE_TYPE_THIRD_DEV = 9;
    protected static final int ROUTE_TYPE_V = 10;
    protected static final int ROUTE_TYPE_MATTER = 11;
    private static final String TAG = "StubChannel";

    protected long channelId = -1;
    /**
     * Kept as the raw JSON string so writeToParcel can pass it on; the receiving side rebuilds the
     * parsed fields from it.
     */
    protected String channelProp;
    protected boolean serverSide;
    protected byte[] sessionKey;
    protected int sessionType;
    protected boolean forST;
    protected String peerDeviceId;
    protected String peerPkgName;
    protected String peerBusName;
    /**
     * -1 means unknown; setChannelProp also falls back to -1 when PEER_UID or PEER_PID is absent.
     */
    protected int peerUid = -1;
    protected int peerPid = -1;
    protected String peerCert;
    protected String myBusName;
    protected String groupId;
    protected int busVersion;
    protected int routeType;
    protected String myIp;
    protected String peerIp;
    /**
     * True from construction until the first close; getAndSet in close lets only one caller
     * succeed, even across threads.
     */
    private final AtomicBoolean aliveState = new AtomicBoolean(true);
    /**
     * Sends pass only while this is true; enable and disable flip it with getAndSet, so each
     * succeeds once per change of state.
     */
    private final AtomicBoolean enableState = new AtomicBoolean(false);

    /**
     * Reads in the same order writeToParcel writes; setChannelProp runs last, so the peer fields
     * come from the properties string in the parcel.
     */
    protected void readFromParcel(Parcel in) {
        channelId = in.readLong();
        serverSide = in.readInt() != 0;
        sessionKey = in.createByteArray();
        sessionType = in.readInt();
        forST = in.readInt() != 0;
        setChannelProp(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(channelId);
        out.writeInt(serverSide ? 1 : 0);
        out.writeByteArray(sessionKey);
        out.writeInt(sessionType);
        out.writeInt(forST ? 1 : 0);
        out.writeString(channelProp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    /**
     * Takes the JSON properties the data bus wrote for the channel (PEER_DEVICE_ID, MY_BUS_NAME, ...).
     */
    public void setChannelProp(String channelProp) {
        // The raw string is stored even when parsing fails; on failure the parsed fields keep
        // whatever values they had before.
        this.channelProp = channelProp;
        if (channelProp == null) {
            return;
        }
        try {
            JSONObject prop = new JSONObject(channelProp);
            // Missing keys give null, -1, 0 or an empty PEER_CERT, so a properties string of {}
            // resets every parsed field to these defaults.
            peerDeviceId = prop.optString("PEER_DEVICE_ID", null);
            peerPkgName = prop.optString("PEER_PKG_NAME", null);
            peerBusName = prop.optString("PEER_BUS_NAME", null);
            peerUid = prop.optInt("PEER_UID", -1);
            peerPid = prop.optInt("PEER_PID", -1);
            peerCert = prop.optString("PEER_CERT", "");
            myBusName = prop.optString("MY_BUS_NAME", null);
            groupId = prop.optString("GROUP_ID", null);
            busVersion = prop.optInt("BUS_VERSION", 0);
            routeType = prop.optInt("ROUTE_TYPE", 0);
            myIp = prop.optString("MY_IP", null);
            peerIp = prop.optString("PEER_IP", null);
        } catch (JSONException e) {
            LogUtil.e(TAG, "setChannelProp: invalid properties");
        }
    }

    public void setServerSide(boolean serverSide) {
        this.serverSide = serverSide;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setIsForST(boolean forST) {
        this.forST = forST;
    }

    /**
     * Hands the bytes to the data bus for this channel. Returns the data bus result, -1 on failure.
     */
    protected int sendToBus(byte[] data, int offset, int len, int timeout) throws RemoteException {
        IDataBus bus = NearbyInterface.getInstance().getDataBus();
        if (bus == null) {
            return -1;
        }
        // Only a partial range is copied: with a 10-byte array, offset 0 and len 10 pass the array
        // itself, while offset 2 and len 5 send a new 5-byte copy.
        byte[] buf = data;
        if (offset != 0 || len != data.length) {
            buf = new byte[len];
            System.arraycopy(data, offset, buf, 0, len);
        }
        // The third-device, V and Matter calls take no timeout, so timeout only affects the proxy
        // route.
        switch (routeType) {
            case ROUTE_TYPE_THIRD_DEV:
                return bus.sendThirdDevMessage(channelId, buf, peerDeviceId);
            case ROUTE_TYPE_V:
                return bus.sendVMessage(peerDeviceId, buf, channelId);
            case ROUTE_TYPE_MATTER:
                return bus.sendMatterMessage(peerDeviceId, buf, channelId);
            default:
                StubMessage message = new StubMessage();
                message.setBuf(buf);
                message.setOffset(0);
                message.setLength(buf.length);
                return bus.sendProxyMessageEx(channelId, message, timeout);
        }
    }

    /**
     * Tells the data bus to close this channel.
     */
    protected int closeOnBus() throws RemoteException {
        IDataBus bus = NearbyInterface.getInstance().getDataBus();
        if (bus == null) {
            return -1;
        }
        // Third-device, V and Matter channels are closed by peer device id; the proxy channel is
        // closed by channelId.
        switch (routeType) {
            case ROUTE_TYPE_THIRD_DEV:
                return bus.closeThirdDevChannel(peerDeviceId);
            case ROUTE_TYPE_V:
                return bus.closeVChannel(peerDeviceId);
            case ROUTE_TYPE_MATTER:
                return bus.closeMatterChannel(peerDeviceId);
            default:
                return bus.closeProxyChannel(channelId);
        }
    }

    @Override
    public int close(boolean notifyPeer) {
        // Only the first close gets past this check; any later close returns -1 without calling
        // the data bus.
        if (!aliveState.getAndSet(false)) {
            return -1;
        }
        enableState.set(false);
        // With notifyPeer false, only local state changes; with true, the result of closeOnBus and
        // any RemoteException are ignored, so close still returns 0.
        if (notifyPeer) {
            try {
                closeOnBus();
            } catch (RemoteException e) {
                LogUtil.e(TAG, "close: data bus died");
            }
        }
        return 0;
    }

    @Override
    public int send(byte[] buffer, int offset, int len, int timeout) {
        // Rejects a null buffer, a negative offset, a zero or negative length and a range past the
        // end: for an 8-byte buffer, offset 6 and len 3 give 9 > 8, so the result is -1.
        if (buffer == null || offset < 0 || len <= 0 || offset + len > buffer.length) {
            return -1;
        }
        // The channel must be alive and enabled; a new channel fails here until enable() has
        // returned 0.
        if (!isAlive() || !enableState.get()) {
            LogUtil.e(TAG, "send: channel not enabled");
            return -1;
        }
        try {
            return sendToBus(buffer, offset, len, timeout);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "send: data bus died");
            return -1;
        }
    }

    @Override
    public int sendBytes(byte[] data) {
        // A null array returns -1 here because send needs its length; both sendBytes forms pass a
        // timeout of 0.
        return data == null ? -1 : send(data, 0, data.length, 0);
    }

    @Override
    public int sendBytes(byte[] data, int offset, int len) {
        return send(data, offset, len, 0);
    }

    @Override
    public int sendMessage(byte[] data, boolean needEncrypt) {
        // needEncrypt is not consulted; the bytes take the same path as sendBytes.
        return sendBytes(data);
    }

    @Override
    public int disable() {
        // When alive, returns 0 only if the channel was enabled, and leaves it disabled; a closed
        // channel returns -1 and nothing changes.
        return isAlive() && enableState.getAndSet(false) ? 0 : -1;
    }

    @Override
    public int enable() {
        // Returns 0 only for the call that turns an alive, disabled channel on; a second enable
        // returns -1, but the channel stays enabled.
        return isAlive() && !enableState.getAndSet(true) ? 0 : -1;
    }

    @Override
    public boolean isAlive() {
        return aliveState.get();
    }

    @Override
    public byte[] decrypt(byte[] data, int offset, int len, int sideId) {
        return null;
    }

    @Override
    public byte[] encrypt(byte[] data, int offset, int len, int sideId) {
        return null;
    }

    @Override
    public int getBusVersion() {
        return busVersion;
    }

    @Override
    public long getChannelId() {
        return channelId;
    }

    @Override
    public int getChannelType() {
        return routeType;
    }

    @Override
    public int getEncryptOverhead() {
        return 0;
    }

    @Override
    public IFileReceiveListener getFileReceiveListener() {
        return null;
    }

    @Override
    public IFileSendListener getFileSendListener() {
        return null;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public String getMyBusName() {
        return myBusName;
    }

    @Override
    public String getMyIp() {
        return myIp;
    }

    @Override
    public String getPeerBusName() {
        return peerBusName;
    }

    @Override
    public String getPeerCert() {
        return peerCert;
    }

    @Override
    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    @Override
    public String getPeerIp() {
        return peerIp;
    }

    @Override
    public int getPeerPid() {
        return peerPid;
    }

    @Override
    public String getPeerPkgName() {
        return peerPkgName;
    }

    @Override
    public int getPeerUid() {
        return peerUid;
    }

    @Override
    public String getRootDir() {
        return null;
    }

    @Override
    public int getRouteType() {
        return routeType;
    }

    @Override
    public boolean isForST() {
        return forST;
    }

    @Override
    public boolean isServerSide() {
        return serverSide;
    }

    /**
     * Data is pushed to the session by the listener, so there is nothing to read here.
     */
    @Override
    public int onDataAvailable(SessionImpl session) {
        return -1;
    }

    /**
     * Received data goes straight to the session's listener.
     */
    @Override
    public int onDataAvailable(SessionImpl session, byte[] data) {
        // A null session gives -1; otherwise the session's onBytesReceived result is returned
        // unchanged.
        return session == null ? -1 : session.onBytesReceived(data);
    }

    @Override
    public int recv(byte[] buffer, int maxLen, int timeout) {
        return -1;
    }

    @Override
    public int sendFile(List<String> paths, List<String> destPaths) {
        return -1;
    }

    @Override
    public void setContext(Context context) {
    }

    @Override
    public boolean setFileReceiveListener(IFileReceiveListener listener, String dstPath) {
        return false;
    }

    @Override
    public boolean setFileSendListener(IFileSendListener listener) {
        return false;
    }

    @Override
    public int setWifiLowLatencyMode(boolean turnOn) {
        return 0;
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + "]channelId=" + channelId + " serverSide=" + serverSide;
    }
}
